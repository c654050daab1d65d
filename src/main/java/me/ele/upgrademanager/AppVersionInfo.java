/*
 * The new version named in the check reply's data object; Mount downloads from getDownloadUrl and
 * compares the file's hex md5 with getMd5, ignoring case.
 */
package me.ele.upgrademanager;

public class AppVersionInfo {
    private String version;
    private int appBuildNo;
    private String md5;
    private String downloadUrl;

    public String getVersion() {
        return version;
    }

    public int getAppBuildNo() {
        return appBuildNo;
    }

    public String getMd5() {
        return md5;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
