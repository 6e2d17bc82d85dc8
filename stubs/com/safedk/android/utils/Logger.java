// Stand-in for SafeDK's com.safedk.android.utils.Logger, which no registry serves.
// Called members only: d(message) and d(tag, message), written to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
