/*
 * Gives empty bodies for all four UpgradeListener callbacks, so a subclass overrides only the ones
 * it needs; being abstract, it must be subclassed before use.
 */
package me.ele.upgrademanager.callback;

import me.ele.upgrademanager.AppVersionInfo;
import me.ele.upgrademanager.DownloadedApk;
import me.ele.upgrademanager.UpgradeError;

public abstract class SimpleUpgradeListener implements UpgradeListener {
    @Override
    public void onApkDownloaded(DownloadedApk downloadedApk) {

    }

    @Override
    public void onNewVersion(AppVersionInfo appVersionInfo) {

    }

    @Override
    public void onNoNewVersion() {

    }

    @Override
    public void onFailure(UpgradeError upgradeError) {

    }
}
