package me.ele.upgrademanager;

import java.io.File;

public class DownloadedApk {
    private final File file;

    DownloadedApk(File file) {
        this.file = file;
    }

    /**
     * The APK, ready to be installed.
     */
    public File getFile() {
        return file;
    }
}
