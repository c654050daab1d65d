/*
 * Writes debug lines to the Android log under one tag, which the tests read back to see download
 * failures.
 */
package me.ele.upgrademanager;

import android.util.Log;

public final class Logger {
    private static final String TAG = "UpgradeManager";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
