package me.ele.upgrademanager.callback;

import me.ele.upgrademanager.DownloadedApk;

/**
 * Hears that an APK was downloaded and its md5 checked.
 */
public abstract class SimpleDownloadListener {
    public void onDownloadSuccess(DownloadedApk downloadedApk) {

    }
}
