/*
 * Produces a per-device id string and caches it in a static field after the first non-empty
 * result. On Android M and later, the id is kept only in the given shared preferences; when it is
 * absent, a name-based UUID is made from the Android ID plus the fields of Build and
 * Build.VERSION. Before M, the id is looked up in shared preferences, then Settings.System, then a
 * file on external storage. A new pre-M id is hashed from the telephony id, a hardware string, the
 * Android ID and a random UUID, and is written back to all three stores where permissions allow.
 */
package me.ele.foundation;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.UUID;

import me.ele.util.PermissionUtil;

class DeviceUUID {

    private static final String SP_KEY_DEVICE_ID = "me.ele.foundation.device_id";
    private static final String SP_FOUNDATION_FILE_NAME = "me.ele.foundation";

    private static final String SEPARATOR = "-";
    private static final String DEVICE_ID_SDCARD_PATH = "/.security";
    private static final String DEVICE_ID_SDCARD_NAME = ".config";

    /**
     * Cache shared by every call to getDeviceUUID, whatever file and key are passed; once it is
     * set, later calls return it without touching storage.
     */
    private static String deviceId;
    private static final int MOD_UNIT = 10;

    private DeviceUUID() {
    }

    protected static String get() {
        return getDeviceUUID(SP_FOUNDATION_FILE_NAME, SP_KEY_DEVICE_ID);
    }

    protected static synchronized String getDeviceUUID(String spFileName, String deviceUUIDKey) {
        final Context context;
        // With the method synchronized, a non-empty deviceId is never recomputed; a null context
        // leaves it unset, so the next call tries again.
        if (TextUtils.isEmpty(deviceId)) {
            context = Application.getApplicationContext();
            if (context != null) {
                SharedPreferences sp = context.getSharedPreferences(spFileName,
                    Context.MODE_PRIVATE);
                if (!isAfterM()) {
                    deviceId = getDeviceIdFromLocal(sp, deviceUUIDKey);
                } else {
                    deviceId = sp.getString(deviceUUIDKey, "");
                }
                // Reached when no stored id exists; a null result from generateDeviceId is
                // returned as is and is not stored.
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = generateDeviceId();
                    if (!TextUtils.isEmpty(deviceId)) {
                        if (isAfterM()) {
                            sp.edit().putString(deviceUUIDKey, deviceId).apply();
                        } else {
                            addDeviceIdToLocal(sp, deviceUUIDKey, deviceId);
                        }
                    }
                }
            }
        }
        return deviceId;
    }

    private static String getDeviceIdFromLocal(SharedPreferences sp, String deviceUUIDKey) {
        final Context context = Application.getApplicationContext();
        String deviceId = null;
        if (context != null) {
            // Stops at the first non-empty source, and whatever is found is copied into shared
            // preferences so the next lookup succeeds at the first source.
            deviceId = sp.getString(deviceUUIDKey, "");
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.System.getString(context.getContentResolver(), deviceUUIDKey);
            }
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getDeviceIdFromSdcard(context);
            }
            if (!TextUtils.isEmpty(deviceId)) {
                sp.edit().putString(deviceUUIDKey, deviceId).apply();
            }
        }
        return deviceId;
    }

    private static String getDeviceIdFromSdcard(Context context) {
        String deviceId = null;
        BufferedReader br = null;
        if (PermissionUtil.canReadFromSdcard(context)) {
            File folder = new File(Environment.getExternalStorageDirectory(),
                    DEVICE_ID_SDCARD_PATH);
            File file = new File(folder, DEVICE_ID_SDCARD_NAME);
            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file)));
                // Only the first line of the file is used; a missing file or a read error leaves
                // null.
                deviceId = br.readLine();
                br.close();
            } catch (IOException e) {
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return deviceId;
    }

    private static boolean isAfterM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static String generateDeviceId() {
        byte[] secret;
        try {
            secret = isAfterM() ? getSecretAfterM() : getSecret();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // nameUUIDFromBytes hashes the bytes with MD5 into a version 3 UUID, so equal secrets give
        // equal ids; the pre-M secret includes a random UUID, so each generation there differs.
        return UUID.nameUUIDFromBytes(secret).toString();
    }

    private static void addDeviceIdToLocal(SharedPreferences sp,
                                           String deviceUUIDKey, String deviceId) {
        //always save in shared_preference;
        sp.edit().putString(deviceUUIDKey, deviceId).apply();
        final Context context = Application.getApplicationContext();
        if (context != null) {
            // The Settings.System write is attempted only with permission, and any exception is
            // ignored, so shared preferences are the only store written unconditionally.
            if (PermissionUtil.canWriteSetting(context)) {
                try {
                    Settings.System.putString(context.getContentResolver(), deviceUUIDKey, deviceId);
                } catch (Exception ignored) {
                }
            }

            addDeviceIdToSdcard(deviceId, context);
        }
    }

    private static void addDeviceIdToSdcard(String deviceId, Context context) {
        if (PermissionUtil.canWriteToSdcard(context)) {
            File folder = new File(Environment.getExternalStorageDirectory(),
                DEVICE_ID_SDCARD_PATH);
            // The folder is created when missing; if that fails, the id is not written to external
            // storage.
            if (folder.exists() || folder.mkdirs()) {
                File file = new File(folder, DEVICE_ID_SDCARD_NAME);
                PrintWriter pw = null;
                try {
                    pw = new PrintWriter(file);
                    pw.print(deviceId);
                    pw.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static byte[] getSecret() throws UnsupportedEncodingException {
        // Parts are joined with "-", and a null part is appended as the text "null", e.g. without
        // phone state permission the secret starts with "null-35".
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(getDeviceId());
        sbuf.append(SEPARATOR);
        sbuf.append(getHardwareID());
        sbuf.append(SEPARATOR);
        sbuf.append(getAndroidId());
        sbuf.append(SEPARATOR);
        sbuf.append(UUID.randomUUID().toString());
        return sbuf.toString().getBytes("UTF-8");
    }

    @TargetApi(Build.VERSION_CODES.M)
    static byte[] getSecretAfterM() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getAndroidId());
        try {
            // An exception stops the listing where it occurred, but what was already collected,
            // including the Android ID, is still returned.
            appendFields(Build.class, sb);
            appendFields(Build.VERSION.class, sb);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getBytes() uses the platform default charset here, unlike the explicit UTF-8 in
        // getSecret.
        return sb.toString().getBytes();
    }

    private static void appendFields(Class<?> cls, StringBuilder sb)
            throws Exception {
        Field fields[] = cls.getDeclaredFields();
        for (Field f : fields) {
            f.setAccessible(true);
            sb.append(f.getName()).append(":");
            // Static fields ignore the object passed to get; only String and Object[] values add
            // text, and other types leave just the name and colon.
            Object value = f.get(cls);
            if (value instanceof String) {
                sb.append(value);
            } else if (value instanceof Object[]) {
                sb.append(TextUtils.join(",", (Object[]) value));
            }
            sb.append("\n");
        }
    }

    private static String getDeviceId() {
        final Context ctx = Application.getApplicationContext();
        TelephonyManager telephonyMgr = null;
        String deviceId = null;
        // Returns null without a context or without the READ_PHONE_STATE permission.
        if (ctx != null && PermissionUtil.checkPermission(ctx, "android.permission.READ_PHONE_STATE")) {
            telephonyMgr = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyMgr.getDeviceId();
        }
        return deviceId;
    }

    private static String getHardwareID() {
        // Appends each listed Build field's length modulo 10 as one digit after "35", e.g. a BRAND
        // of 13 characters contributes "3".
        return "35"
                + (Build.BOARD.length() % MOD_UNIT)
                + (Build.BOARD.length() % MOD_UNIT)
                + (Build.BRAND.length() % MOD_UNIT)
                + (Build.CPU_ABI.length() % MOD_UNIT)
                + (Build.DEVICE.length() % MOD_UNIT)
                + (Build.DISPLAY.length() % MOD_UNIT)
                + (Build.HOST.length() % MOD_UNIT)
                + (Build.ID.length() % MOD_UNIT)
                + (Build.MANUFACTURER.length() % MOD_UNIT)
                + (Build.MODEL.length() % MOD_UNIT)
                + (Build.PRODUCT.length() % MOD_UNIT)
                + (Build.TAGS.length() % MOD_UNIT)
                + (Build.TYPE.length() % MOD_UNIT)
                + (Build.USER.length() % MOD_UNIT);
    }

    private static String getAndroidId() {
        final Context context = Application.getApplicationContext();
        // Null when no context is available; it then appears as "null" in the secrets.
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
    }
}
