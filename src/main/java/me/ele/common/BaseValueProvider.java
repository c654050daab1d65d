/*
 * Static helpers for process-wide values: a random id fixed when the class loads, a wrapping
 * counter, the last saved location in shared preferences, a TLS socket factory built by SSL, and a
 * channel string read once from the app's assets.
 */
package me.ele.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

import me.ele.annotations.Beta;
import me.ele.foundation.Application;
import me.ele.util.IOUtils;
import me.ele.util.SharedPreferencesUtils;

@Beta
public class BaseValueProvider {

    /**
     * Generated once at class initialization, so it stays the same for the life of the process.
     */
    private static final String START_ID = UUID.randomUUID().toString();
    private static final AtomicInteger id = new AtomicInteger();
    private static final int MAX_ID = 10001;

    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_LATITUDE = "latitude";

    @Beta
    public static String startId() {
        return START_ID;
    }

    @Beta
    public static int nextId() {
        int cur;
        int next;
        // Compare-and-set loop that returns the current value and stores its successor modulo
        // MAX_ID, so ids run 0 to 10000 and then wrap; if another thread changes the counter
        // first, the CAS fails and the loop retries. E.g. cur 10000 gives next 10001 % 10001 = 0.
        do {
            cur = id.get();
            next = (cur + 1) % MAX_ID;
        } while (!id.compareAndSet(cur, next));
        return cur;
    }

    @Beta
    public static void saveLocation(float longitude, float latitude) {
        final SharedPreferences sp = SharedPreferencesUtils.getSharedPreferences();
        if (sp != null) {
            sp.edit().putFloat(KEY_LONGITUDE, longitude).putFloat(KEY_LATITUDE, latitude).apply();
        }
    }

    @Beta
    public static float getLastLongitude() {
        final SharedPreferences sp = SharedPreferencesUtils.getSharedPreferences();
        // Both getters return 0 when no preferences are available or nothing has been saved yet.
        return sp != null ? sp.getFloat(KEY_LONGITUDE, 0) : 0;
    }

    @Beta
    public static float getLastLatitude() {
        final SharedPreferences sp = SharedPreferencesUtils.getSharedPreferences();
        return sp != null ? sp.getFloat(KEY_LATITUDE, 0) : 0;
    }

    @Beta
    public static SSLSocketFactory sslSocketFactory() {
        return SSL.get();
    }

    private static String channel = null;

    private static boolean initChannel = false;

    @Beta
    public synchronized static String channel() {
        final Context context;
        if (!initChannel) {
            // Set before reading, so a missing context or a failed read is never retried and later
            // calls return the cached value, which may be null.
            initChannel = true;

            context = Application.getApplicationContext();
            if (context != null) {
                try {
                    channel = IOUtils.readString(context.getAssets().open("channel"));
                } catch (IOException ignored) {
                }
            }
        }

        return channel;
    }
}
