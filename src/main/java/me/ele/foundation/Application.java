package me.ele.foundation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Holds the app's Context, handed in once at start-up, and reads the app's package info from it.
 */
public final class Application {

    private static Context context;

    private Application() {
    }

    /**
     * Called by the app at start-up, before any other part of the library is used.
     */
    public static void init(Context context) {
        Application.context = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    private static PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
