/*
 * Tests Device.getAppUUID under Robolectric: an id is made once, kept in the library's preferences
 * and read back, and below Android M it is also stored in system settings and in a file on
 * external storage. forgetId clears both the in-memory id and the preferences, so each test starts
 * with no id.
 */
package me.ele.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceUUIDTest {
    /**
     * The key the test expects the id under in system settings.
     */
    private static final String KEY = "me.ele.foundation.device_id";

    private android.app.Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Application.init(app);
        forgetId();
    }

    private void forgetId() {
        // Drops the cached id so the next call must look in storage instead of returning the
        // field.
        ReflectionHelpers.setStaticField(DeviceUUID.class, "deviceId", null);
        // Clears the same "me.ele.foundation" preferences file that SharedPreferencesUtils opens;
        // commit writes synchronously, so the next read sees it empty.
        app.getSharedPreferences("me.ele.foundation", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void idIsMadeOnceAndReadBackFromPreferences() {
        final String id = Device.getAppUUID();
        assertFalse(id.isEmpty());
        assertEquals(id, Device.getAppUUID());

        // Only the in-memory copy is cleared, so the equal id must come back from the preferences.
        ReflectionHelpers.setStaticField(DeviceUUID.class, "deviceId", null);
        assertEquals(id, Device.getAppUUID());
    }

    @Test
    public void beforeMIdIsAlsoKeptInSettingsAndExternalStorage() throws Exception {
        final int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 22, below M, where the extra copies are expected; the static
        // field is restored in finally so other tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            // Grants the permissions needed to write system settings and read and write external
            // storage.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            final String id = Device.getAppUUID();
            final File sdcard = new File(Environment.getExternalStorageDirectory(), ".security/.config");
            assertEquals(id, Settings.System.getString(app.getContentResolver(), KEY));
            assertEquals(id, new String(Files.readAllBytes(sdcard.toPath()), "UTF-8"));

            forgetId();
            // Cache and preferences are gone, so system settings hold the only remaining copy.
            assertEquals("read back from system settings", id, Device.getAppUUID());

            forgetId();
            // With settings also emptied, the external-storage file is the last copy left.
            Settings.System.putString(app.getContentResolver(), KEY, null);
            assertEquals("read back from external storage", id, Device.getAppUUID());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
