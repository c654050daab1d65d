/*
 * Chooses which of UpgradePath's two URLs a check goes to.
 */
package me.ele.upgrademanager;

import okhttp3.RequestBody;

public enum UpgradeEnv {
    PRODUCTION,
    TESTING;

    public interface RequestBodyFactory {
        RequestBody create();
    }
}
