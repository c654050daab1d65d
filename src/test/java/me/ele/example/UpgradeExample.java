/*
 * Runs one real check against the URL in the upgrade.url system property, with Robolectric as the
 * host app. It marks the network as Wi-Fi so the auto-download applies, then pumps the main looper
 * until a final callback sets done or about 30 seconds pass. Results go to standard out rather
 * than into assertions.
 */
package me.ele.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import me.ele.foundation.Application;
import me.ele.upgrademanager.AppVersionInfo;
import me.ele.upgrademanager.DownloadedApk;
import me.ele.upgrademanager.UpgradeError;
import me.ele.upgrademanager.UpgradeManager;
import me.ele.upgrademanager.UpgradePath;
import me.ele.upgrademanager.UpgradeRequest;
import me.ele.upgrademanager.callback.SimpleUpgradeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's part, with Robolectric as the host: checks the server at -Dupgrade.url and downloads
 * the new APK on Wi-Fi. Not part of the test run; the README tells how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
    /**
     * Written by listener callbacks, which run on the main looper as the loop below idles it, so
     * one thread both writes and reads it.
     */
    private boolean done;

    @Test
    public void run() throws InterruptedException {
        final Context app = RuntimeEnvironment.getApplication();
        Application.init(app);
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's shadow makes the active network Wi-Fi, so Device.getNetworkTypeAsString
        // returns "WIFI" and the download can start.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        final String url = System.getProperty("upgrade.url");
        // The same URL serves as both production and testing URL, so the chosen environment makes
        // no difference here.
        final UpgradeRequest request = new UpgradeRequest.Builder()
            .path(new UpgradePath(url, url))
            .autoDownloadOnWifi()
            .listener(new SimpleUpgradeListener() {
                @Override
                public void onNewVersion(AppVersionInfo info) {
                    // Leaves done unset, since on Wi-Fi a download is expected to follow the new
                    // version.
                    System.out.println("new version " + info.getVersion() + ", build " + info.getAppBuildNo() + ", md5 " + info.getMd5());
                }

                @Override
                public void onNoNewVersion() {
                    System.out.println("no new version");
                    done = true;
                }

                @Override
                public void onApkDownloaded(DownloadedApk apk) {
                    System.out.println("downloaded " + apk.getFile() + " (" + apk.getFile().length() + " bytes)");
                    done = true;
                }

                @Override
                public void onFailure(UpgradeError error) {
                    System.out.println("failure: " + error.getMessage());
                    done = true;
                }
            }).build();
        // The returned Cancellable is dropped; the check runs to its end.
        UpgradeManager.checkNewVersion(app, request);

        // Up to 3000 rounds of 10 ms, about 30 seconds; each round runs pending main-looper tasks,
        // which is where listener callbacks arrive. On timeout the loop just ends, without
        // failing.
        for (int i = 0; i < 3000 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
