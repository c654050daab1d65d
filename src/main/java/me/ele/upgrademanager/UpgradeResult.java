package me.ele.upgrademanager;

/**
 * The check's reply: {"code": .., "message": .., "data": {..}}, data null without a new version.
 */
class UpgradeResult {
    private int code;
    private String message;
    private AppVersionInfo data;

    int code() {
        return code;
    }

    String message() {
        return message;
    }

    AppVersionInfo data() {
        return data;
    }
}
