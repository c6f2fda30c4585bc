/*
 * Prepares app-wide state at startup and paces ads. onCreate initializes Prefs first, since every
 * later step reads it. It then sets up Fresco, the stored user id and first-run flag, and Mobile
 * Ads, and last loads current_stickers into the static counter that isSsaDue advances.
 */
package com.didi.createstickers;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;

import java.util.UUID;

public class App extends Application {

    private static int currentStickers;

    private static long adInterval = 3;


    /**
     * Runs only while USER_ID is absent. It stores the hashCode of ANDROID_ID plus the device
     * model as a string, or the hashCode of a random UUID when the id is null or the lookup
     * throws.
     */
    public static void initUserId(Context context) {

        if (Prefs.getString("USER_ID", null) == null)
            try {

                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                if (android_id != null) {
                    android_id = android_id + Build.MODEL;
                    Prefs.putString("USER_ID", String.valueOf(android_id.hashCode()));
                } else {
                    Prefs.putString("USER_ID", String.valueOf(UUID.randomUUID().toString().hashCode()));
                }
            } catch (Exception exception) {
                Prefs.putString("USER_ID", String.valueOf(UUID.randomUUID().toString().hashCode()));
            }

    }

    public static void initSaditi(Context context) {

        initUserId(context);

        if (Prefs.getBoolean("saditiCheck", true)) {


            if (Prefs.getInt("identifier", -1) == -1 && Prefs.getInt("current_stickers", 0) == 0) {

                Prefs.putBoolean("saditi", true);

            }


            // Clearing the flag skips this block on later launches; saditi was set only if
            // identifier and current_stickers were still at their defaults.
            Prefs.putBoolean("saditiCheck", false);


        }


    }

    public static boolean isSsaDue() {

        boolean result = Prefs.getBoolean("SSA", true);

        if (result) {

            currentStickers++;



            // True on every adInterval-th call: with interval 3 and a counter starting at 0, calls
            // one and two return false and call three returns true.
            return currentStickers % adInterval == 0;

        } else {
            return false;
        }


    }

    public static void setAdInterval(long adInterval) {

        // Zero is ignored, which keeps the modulo in isSsaDue from dividing by zero.
        if (adInterval != 0) {
            App.adInterval = adInterval;
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        Fresco.initialize(this);
        initSaditi(this);
        MobileAds.initialize(this, initializationStatus -> {
        });
        currentStickers = Prefs.getInt("current_stickers",0);
    }
}
