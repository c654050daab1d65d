package me.ele.upgrademanager.callback;

import me.ele.upgrademanager.AppVersionInfo;
import me.ele.upgrademanager.DownloadedApk;
import me.ele.upgrademanager.UpgradeError;

/**
 * Callbacks for one upgrade check. Upgrader delivers them on the main thread, ending in
 * onNewVersion, onNoNewVersion or onFailure.
 */
public interface UpgradeListener {
    /**
     * Upgrade listener of request check new version.
     */
    void onNewVersion(AppVersionInfo appVersionInfo);

    /**
     * Upgrade listener with no new version.
     */
    void onNoNewVersion();

    /**
     * apk download success callback.
     * <p>
     * NOTE: This callback is just available when add 'autoDownloadOnWifi()' in UpgradeRequest under wifi
     *
     * @param downloadedApk downloaded result
     */
    void onApkDownloaded(DownloadedApk downloadedApk);

    /**
     * Fail reason
     */
    void onFailure(UpgradeError error);
}
