/*
 * Asks the Context whether the app holds a permission; checkCallingOrSelfPermission covers both
 * the IPC caller and the app itself.
 */
package me.ele.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    public static boolean checkPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED counts, so a denied or undeclared permission gives false.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canReadFromSdcard(Context context) {
        return checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean canWriteToSdcard(Context context) {
        return checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean canWriteSetting(Context context) {
        return checkPermission(context, Manifest.permission.WRITE_SETTINGS);
    }
}
