/*
 * Holds one check's settings, set through Builder and copied once into final fields by build().
 * The builder starts at PRODUCTION, with the other references null and auto-download off; build()
 * validates nothing. The maps are kept by reference, so changes the caller makes to them
 * afterwards are seen through the request.
 */
package me.ele.upgrademanager;

import java.util.Map;

import me.ele.upgrademanager.callback.UpgradeListener;

public final class UpgradeRequest {
    /**
     * Separate from the path's own env: UpgradePath.create picks its URL by the env given to
     * withEnv, not by this field.
     */
    private final UpgradeEnv env;
    private final UpgradePath path;
    private final String city;
    /**
     * The tests find these as a nested "customConditions" object in the check's JSON body.
     */
    private final Map<String, String> customConditions;
    private final Map<String, Object> location;
    private final UpgradeListener listener;
    /**
     * False unless autoDownloadOnWifi() was called on the builder; a builder offers no way to turn
     * it back off.
     */
    private final boolean autoDownloadOnWifi;

    private UpgradeRequest(Builder builder) {
        this.env = builder.env;
        this.path = builder.path;
        this.city = builder.city;
        this.customConditions = builder.customConditions;
        this.location = builder.location;
        this.listener = builder.listener;
        this.autoDownloadOnWifi = builder.autoDownloadOnWifi;
    }

    public UpgradeEnv env() {
        return env;
    }

    public UpgradePath path() {
        return path;
    }

    public String city() {
        return city;
    }

    public Map<String, String> getCustomConditions() {
        return customConditions;
    }

    public Map<String, Object> getLocation() {
        return location;
    }

    public UpgradeListener listener() {
        return listener;
    }

    public boolean autoDownloadOnWifi() {
        return autoDownloadOnWifi;
    }

    public static class Builder {
        /**
         * PRODUCTION unless env() is called; env(null) stores null as given.
         */
        private UpgradeEnv env = UpgradeEnv.PRODUCTION;
        private UpgradePath path;
        private String city;
        private Map<String, String> customConditions;
        private Map<String, Object> location;
        private UpgradeListener listener;
        private boolean autoDownloadOnWifi;

        public Builder env(UpgradeEnv env) {
            this.env = env;
            return this;
        }

        public Builder path(UpgradePath path) {
            this.path = path;
            return this;
        }

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder customConditions(Map<String, String> customConditions) {
            this.customConditions = customConditions;
            return this;
        }

        public Builder location(Map<String, Object> location) {
            this.location = location;
            return this;
        }

        public Builder listener(UpgradeListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Downloads the new version's APK when the device is on Wi-Fi.
         */
        public Builder autoDownloadOnWifi() {
            // Only sets the flag; the tests show a download starts on Wi-Fi and none starts off
            // Wi-Fi or without this flag.
            this.autoDownloadOnWifi = true;
            return this;
        }

        public UpgradeRequest build() {
            // Each call makes a new request from the builder's current values, so one builder can
            // yield several requests.
            return new UpgradeRequest(this);
        }
    }
}
