/*
 * Adapts an UpgradeManager.UpgradeCallback to UpgradeListener by passing each of the four listener
 * calls, with the same argument, straight to the callback.
 */
package me.ele.upgrademanager.compat;

import me.ele.upgrademanager.AppVersionInfo;
import me.ele.upgrademanager.DownloadedApk;
import me.ele.upgrademanager.UpgradeError;
import me.ele.upgrademanager.UpgradeManager;
import me.ele.upgrademanager.callback.UpgradeListener;

public class UpgradeCallbackWrapper implements UpgradeListener {
    /**
     * May be null; each method then does nothing, so a wrapper built from no callback acts as a
     * silent listener.
     */
    private UpgradeManager.UpgradeCallback callback;

    public UpgradeCallbackWrapper(UpgradeManager.UpgradeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onApkDownloaded(DownloadedApk downloadedApk) {
        if (callback != null) {
            callback.onApkDownloaded(downloadedApk);
        }
    }

    @Override
    public void onNewVersion(AppVersionInfo appVersionInfo) {
        if (callback != null) {
            callback.onNewVersion(appVersionInfo);
        }
    }

    @Override
    public void onNoNewVersion() {
        if (callback != null) {
            callback.onNoNewVersion();
        }
    }

    @Override
    public void onFailure(UpgradeError upgradeError) {
        if (callback != null) {
            callback.onFailure(upgradeError);
        }
    }
}
