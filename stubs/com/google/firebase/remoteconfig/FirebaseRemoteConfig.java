// Stand-in for Firebase Remote Config: a fetch reads <firebase.dir>/remote_config.json (a JSON object of values); no folder set = offline, the fetch fails.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private JSONObject active = new JSONObject();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The settings hold the minimum fetch interval, which only spares a server (see fetchAndActivate). */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads the values from the folder that the system property firebase.dir (or env FIREBASE_DIR)
     * names and makes them the active ones; a folder without the file holds no values. No folder:
     * the task fails as offline and the active values stay.
     */
    public Task<Boolean> fetchAndActivate() {
        String dir = System.getProperty("firebase.dir", System.getenv("FIREBASE_DIR"));
        if (dir == null) {
            return Tasks.forException(new IOException("Remote Config is offline"));
        }
        File file = new File(dir, "remote_config.json");
        try {
            byte[] bytes = new byte[(int) file.length()];
            if (file.isFile()) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                }
            }
            active = new JSONObject(bytes.length > 0 ? new String(bytes, "UTF-8") : "{}");
            return Tasks.forResult(true);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** The active value, false when the key has none. */
    public boolean getBoolean(String key) {
        return active.optBoolean(key, false);
    }

    /** The active value, 0 when the key has none. */
    public long getLong(String key) {
        return active.optLong(key, 0);
    }

    /** The active value, "" when the key has none. */
    public String getString(String key) {
        return active.optString(key, "");
    }
}
