package me.ele.upgrademanager;

import android.content.Context;

import me.ele.upgrademanager.download.Cancellable;

/**
 * The library's start: checks for a new version of the app.
 */
public final class UpgradeManager {

    private UpgradeManager() {
    }

    /**
     * Starts a check. With a null context, the one handed to me.ele.foundation.Application is
     * used. The request's listener hears the outcome on the main thread.
     */
    public static Cancellable checkNewVersion(Context context, UpgradeRequest upgradeRequest) {
        final Mount mount = new Mount(Util.findAppContext(context));
        return new Upgrader(mount).call(upgradeRequest);
    }

    public interface UpgradeCallback {
        void onNewVersion(AppVersionInfo appVersionInfo);

        void onNoNewVersion();

        void onApkDownloaded(DownloadedApk downloadedApk);

        void onFailure(UpgradeError upgradeError);
    }
}
