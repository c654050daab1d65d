/*
 * Tests UpgradeManager end to end against a MockWebServer: the check's POST body, each callback
 * case, cancellation, and the Wi-Fi download with its md5 check and stored-APK reuse. check()
 * points each request's URL at the server and its listener at one Recorder. Recorder turns
 * callbacks into strings and asserts each arrives on the main looper; await idles that looper
 * until a string with the expected prefix appears, and awaitLog polls the "UpgradeManager" log tag
 * for download outcomes the listener does not hear.
 */
package me.ele.upgrademanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.ele.foundation.Application;
import me.ele.foundation.Device;
import me.ele.upgrademanager.callback.SimpleUpgradeListener;
import me.ele.upgrademanager.compat.UpgradeCallbackWrapper;
import me.ele.upgrademanager.download.Cancellable;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    /**
     * The bytes served as the APK; tests announce their md5 so the download passes its check.
     */
    private static final byte[] APK = "the new version's apk".getBytes();

    private final MockWebServer server = new MockWebServer();
    private final Recorder recorder = new Recorder();
    private Context app;
    /**
     * Where Mount keeps the finished APK: upgrade/upgrade.apk under the app's files directory.
     */
    private File stored;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Application.init(app);
        stored = new File(app.getFilesDir(), "upgrade/upgrade.apk");
        // Each test instance gets its own server, whose URLs serve both the check and the
        // download.
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void newVersionReachesTheListenerOnTheMainThreadWithTheAppAndDeviceFields() throws Exception {
        // Announces version 2.0, build 2, with this APK's md5 and a download URL on the same
        // server.
        server.enqueue(newVersion(md5(APK)));
        final UpgradeRequest.Builder request = new UpgradeRequest.Builder().city("shanghai")
            .customConditions(Collections.singletonMap("gray", "on"))
            .location(Collections.<String, Object>singletonMap("lat", 31.2));
        check(request);

        // The full event text checks all four AppVersionInfo fields at once: version, build, md5
        // and the server's /app.apk URL.
        await("new 2.0 2 " + md5(APK) + " " + server.url("/app.apk"));
        final RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        // The check body is JSON; each field is read back and compared with what the app and
        // device report.
        final JsonObject body = new Gson().fromJson(recorded.getBody().readUtf8(), JsonObject.class);
        assertEquals(app.getPackageName(), body.get("appId").getAsString());
        // Read with getAsString, so the build number passes whether the body holds it as a JSON
        // number or a string.
        assertEquals("1", body.get("appBuildNo").getAsString());
        assertEquals("1.0", body.get("appVersion").getAsString());
        assertEquals(Device.getAppUUID(), body.get("deviceId").getAsString());
        assertEquals(Device.getNetworkTypeAsString(), body.get("networkType").getAsString());
        assertEquals("Android", body.get("platform").getAsString());
        assertEquals(Build.VERSION.RELEASE, body.get("osVersion").getAsString());
        assertEquals(Build.BRAND, body.get("brand").getAsString());
        assertEquals(Build.MODEL, body.get("model").getAsString());
        assertEquals("shanghai", body.get("city").getAsString());
        assertEquals("example-channel", body.get("channel").getAsString());
        assertEquals("on", body.getAsJsonObject("customConditions").get("gray").getAsString());
        assertEquals(31.2, body.getAsJsonObject("location").get("lat").getAsDouble(), 0);
        // The request lacks autoDownloadOnWifi, so no APK request may reach the server within 300
        // ms.
        assertNull("no download without autoDownloadOnWifi", server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void noNewVersionWhenDataIsNull() {
        // Code 200 with null data counts as no new version.
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"message\":\"ok\",\"data\":null}"));
        check(new UpgradeRequest.Builder());
        await("none");
    }

    @Test
    public void failuresSayWhich() throws Exception {
        // Three replies queued at once, taken in order by the next three checks: HTTP 500, a code
        // other than 200 with its message, and a body that is not JSON.
        server.enqueue(new MockResponse().setResponseCode(500).setStatus("HTTP/1.1 500 Server Error"));
        server.enqueue(new MockResponse().setBody("{\"code\":403,\"message\":\"app unknown\"}"));
        server.enqueue(new MockResponse().setBody("<html>"));
        check(new UpgradeRequest.Builder());
        // An HTTP error reports the reason phrase of the status line, here "Server Error".
        await("failure Server Error");
        check(new UpgradeRequest.Builder());
        // A non-200 code in the JSON passes the server's message through.
        await("failure app unknown");
        check(new UpgradeRequest.Builder());
        await("failure data format is illegal");
        // The connection drops during the body, so reading the reply fails with OkHttp's
        // "unexpected end of stream".
        server.enqueue(newVersion(md5(APK)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        check(new UpgradeRequest.Builder());
        await("failure unexpected end of stream");

        // With the server down, the connect error names the host.
        server.shutdown();
        check(new UpgradeRequest.Builder());
        await("failure Failed to connect to " + server.getHostName());
    }

    @Test
    public void cancelEndsTheCheckInFailure() {
        // The 2-second header delay keeps the call in flight when cancel runs.
        server.enqueue(newVersion(md5(APK)).setHeadersDelay(2, TimeUnit.SECONDS));
        final Cancellable cancellable = check(new UpgradeRequest.Builder());
        cancellable.cancel();
        assertTrue(cancellable.isCancelled());
        await("failure");
        // Exactly one event: the cancel yields a single failure and nothing after it.
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void callbackWrapperForwardsToTheUpgradeCallback() {
        // The reply has no "message" field and still counts as no new version.
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"data\":null}"));
        final List<String> heard = new ArrayList<>();
        final UpgradeRequest request = new UpgradeRequest.Builder()
            .path(new UpgradePath(server.url("/check").toString(), null))
            .listener(new UpgradeCallbackWrapper(new UpgradeManager.UpgradeCallback() {
                public void onNewVersion(AppVersionInfo appVersionInfo) {
                    heard.add("new");
                }

                public void onNoNewVersion() {
                    heard.add("none");
                }

                public void onApkDownloaded(DownloadedApk downloadedApk) {
                    heard.add("apk");
                }

                public void onFailure(UpgradeError upgradeError) {
                    heard.add("failure");
                }
            })).build();
        // A null context makes UpgradeManager use the one handed to Application in setUp.
        UpgradeManager.checkNewVersion(null, request);
        // UpgradeCallbackWrapper turns listener events into UpgradeCallback calls; "none" shows
        // onNoNewVersion arrived.
        awaitTrue(heard, "none");
    }

    @Test
    public void apkIsDownloadedOnWifi() throws Exception {
        onWifi();
        server.enqueue(newVersion(md5(APK)));
        // The second queued response is the APK body, served at the download URL from the reply.
        server.enqueue(new MockResponse().setBody(new Buffer().write(APK)));
        check(new UpgradeRequest.Builder().autoDownloadOnWifi());

        await("apk " + stored);
        // After the move from the .part file, the stored file holds exactly the served bytes.
        assertArrayEquals(APK, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void noDownloadOffWifi() throws Exception {
        // onWifi is not called here, so the flag alone must not start a download.
        server.enqueue(newVersion(md5(APK)));
        check(new UpgradeRequest.Builder().autoDownloadOnWifi());
        await("new");
        // Takes the check request; any second request within 300 ms would be the APK download.
        server.takeRequest();
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void apkWithAnotherMd5IsDropped() throws Exception {
        onWifi();
        // The reply announces another file's md5, so the downloaded bytes fail the check.
        server.enqueue(newVersion(md5("another apk".getBytes())));
        server.enqueue(new MockResponse().setBody(new Buffer().write(APK)));
        check(new UpgradeRequest.Builder().autoDownloadOnWifi());

        // A failed download reaches only the log, so the test waits for the log line.
        awaitLog("apk download failed: java.io.IOException: md5 differs");
        assertFalse(recorder.events.toString(), recorder.events.contains("apk " + stored));
        // The .part file was deleted and no APK was kept, leaving the folder empty.
        assertEquals(0, stored.getParentFile().list().length);
    }

    @Test
    public void storedApkIsKeptOnlyUnderTheAnnouncedMd5() throws Exception {
        stored.getParentFile().mkdirs();
        // An older APK whose md5 differs from the one the next reply announces.
        Files.write(stored.toPath(), "an older apk".getBytes());
        server.enqueue(newVersion(md5(APK)));
        check(new UpgradeRequest.Builder());
        await("new");
        // The test expects a new-version reply to remove a stored APK under another md5, even
        // without a download.
        assertFalse(stored.exists());

        // One stored under the announced md5 is handed back without a new download.
        onWifi();
        Files.write(stored.toPath(), APK);
        server.enqueue(newVersion(md5(APK)));
        check(new UpgradeRequest.Builder().autoDownloadOnWifi());
        await("apk " + stored);
        // Two requests in total, both checks: the second check found the stored APK and skipped
        // the download.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        onWifi();
        // 64 KiB sent at 1 KiB per 100 ms takes over six seconds, so the cancel lands while the
        // body is still arriving.
        final byte[] large = new byte[64 * 1024];
        server.enqueue(newVersion(md5(large)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(large)).throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        final Cancellable cancellable = check(new UpgradeRequest.Builder().autoDownloadOnWifi());
        server.takeRequest();
        // Waits until the download request reaches the server, then 200 ms more so body bytes are
        // flowing.
        server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(200);

        // The Cancellable from the check reaches the running download, which ends in the logged
        // failure awaited below.
        cancellable.cancel();
        assertTrue(cancellable.isCancelled());
        awaitLog("apk download failed");
        assertFalse(recorder.events.contains("apk " + stored));
        // The cancel takes the failure path, which deletes the partial file.
        assertEquals(0, stored.getParentFile().list().length);
    }

    private Cancellable check(UpgradeRequest.Builder builder) {
        return UpgradeManager.checkNewVersion(app,
            builder.path(new UpgradePath(server.url("/check").toString(), null)).listener(recorder).build());
    }

    /**
     * A reply with code 200 and a data object whose downloadUrl points at /app.apk on this server.
     */
    private MockResponse newVersion(String md5) {
        return new MockResponse().setBody("{\"code\":200,\"message\":\"ok\",\"data\":{\"version\":\"2.0\","
            + "\"appBuildNo\":2,\"md5\":\"" + md5 + "\",\"downloadUrl\":\"" + server.url("/app.apk") + "\"}}");
    }

    private void onWifi() {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The same lower-case hex form Mount computes, so the announced md5 matches the downloaded
     * file's.
     */
    private static String md5(byte[] bytes) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void await(String event) {
        awaitTrue(recorder.events, event);
    }

    /**
     * Turns the main looper until an event that starts with the given text arrives.
     */
    private static void awaitTrue(List<String> events, String event) {
        // Up to 1000 rounds of 10 ms, about 10 seconds, then fails listing the events seen so far.
        for (int i = 0; i < 1000; i++) {
            // Idling the main looper delivers the callbacks posted to it; without this the
            // listener would never run.
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                // A prefix match, so "failure" accepts any failure message and "new" accepts any
                // version.
                if (e.startsWith(event)) {
                    return;
                }
            }
            sleep();
        }
        fail("no " + event + " in " + events);
    }

    private static void awaitLog(String message) {
        for (int i = 0; i < 1000; i++) {
            // Reads the lines Logger wrote under its tag; no looper idling is needed, since Mount
            // logs straight from OkHttp's thread.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpgradeManager")) {
                if (item.msg.startsWith(message)) {
                    return;
                }
            }
            sleep();
        }
        fail("no log " + message);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static class Recorder extends SimpleUpgradeListener {
        final List<String> events = new ArrayList<>();

        private void record(String event) {
            // Fails if a callback runs off the main looper, holding the listener to its threading
            // rule.
            assertEquals("on the main thread", Looper.getMainLooper(), Looper.myLooper());
            events.add(event);
        }

        @Override
        public void onNewVersion(AppVersionInfo info) {
            // Joins all four AppVersionInfo fields so one prefix check covers them.
            record("new " + info.getVersion() + " " + info.getAppBuildNo() + " " + info.getMd5() + " " + info.getDownloadUrl());
        }

        @Override
        public void onNoNewVersion() {
            record("none");
        }

        @Override
        public void onApkDownloaded(DownloadedApk downloadedApk) {
            record("apk " + downloadedApk.getFile());
        }

        @Override
        public void onFailure(UpgradeError error) {
            record("failure " + error.getMessage());
        }
    }
}
