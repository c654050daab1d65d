package me.ele.util;

import android.content.Context;
import android.content.SharedPreferences;

import me.ele.foundation.Application;

public final class SharedPreferencesUtils {

    private static final String FILE_NAME = "me.ele.foundation";

    private SharedPreferencesUtils() {
    }

    /**
     * The library's own preferences file, or null before the app has handed in its Context.
     */
    public static SharedPreferences getSharedPreferences() {
        final Context context = Application.getApplicationContext();
        return context == null ? null : context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
