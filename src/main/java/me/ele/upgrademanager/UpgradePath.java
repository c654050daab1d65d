package me.ele.upgrademanager;

import okhttp3.Request;

/**
 * The check URL of each environment, given by the caller.
 */
public final class UpgradePath {
    private final String productionUrl;
    private final String testingUrl;
    private final UpgradeEnv env;

    public UpgradePath(String productionUrl, String testingUrl) {
        this(productionUrl, testingUrl, UpgradeEnv.PRODUCTION);
    }

    private UpgradePath(String productionUrl, String testingUrl, UpgradeEnv env) {
        this.productionUrl = productionUrl;
        this.testingUrl = testingUrl;
        this.env = env;
    }

    public UpgradePath withEnv(UpgradeEnv env) {
        return new UpgradePath(productionUrl, testingUrl, env);
    }

    /**
     * A POST of the factory's body to this environment's URL.
     */
    public Request create(UpgradeEnv.RequestBodyFactory factory) {
        final String url = env == UpgradeEnv.PRODUCTION ? productionUrl : testingUrl;
        return new Request.Builder().url(url).post(factory.create()).build();
    }
}
