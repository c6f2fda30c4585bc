package com.didi.createstickers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/**
 * The messaging apps that take sticker packs, consumer and business, and whether a pack is
 * already added to them.
 */
public class WhatsAppPackages {

    public static final String WHATSAPP_PACKAGE = "com.whatsapp";
    public static final String SMB_PACKAGE = "com.whatsapp.w4b";

    /**
     * True when the pack is added to every messaging app that is installed; false when neither is
     * installed.
     */
    public static boolean isPackPublished(Context context, String identifier) {
        boolean consumer = isInstalled(context, WHATSAPP_PACKAGE);
        boolean business = isInstalled(context, SMB_PACKAGE);
        if (!consumer && !business) {
            return false;
        }
        return (!consumer || isAdded(context, WHATSAPP_PACKAGE, identifier))
                && (!business || isAdded(context, SMB_PACKAGE, identifier));
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the app's whitelist provider; its "result" column is 1 when the pack is added. An app
     * without that provider answers null and counts as not added.
     */
    private static boolean isAdded(Context context, String packageName, String identifier) {
        Uri uri = new Uri.Builder().scheme("content").authority(packageName + ".provider.sticker_whitelist_check")
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", "com.didi.createstickers.stickercontentprovider")
                .appendQueryParameter("identifier", identifier)
                .build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }
}
