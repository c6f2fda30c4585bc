// Stand-in for the Crashlytics crash-reporting SDK (not served): log() writes the message to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.i("Crashlytics", String.valueOf(msg));
    }
}
