/*
 * Reads device facts through static methods: the active network's kind through the
 * ConnectivityManager of the Context handed to Application, the app UUID from DeviceUUID, and the
 * OS release, brand and model from Build.
 */
package me.ele.foundation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class Device {

    private Device() {
    }

    /**
     * "WIFI" on Wi-Fi, else the active network's type name (its number where it has no name),
     * "NONE" without a network.
     */
    public static String getNetworkTypeAsString() {
        // Before Application.init the context is null, and the chain of null checks down to info
        // turns that into "NONE" rather than an exception.
        final Context context = Application.getApplicationContext();
        final ConnectivityManager cm = context == null ? null
            : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return "NONE";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // A network with a type name gives that name, such as "MOBILE"; a null name gives the type
        // number as text instead, so the result is never null.
        return info.getTypeName() == null ? String.valueOf(info.getType()) : info.getTypeName();
    }

    public static String getAppUUID() {
        return DeviceUUID.get();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
