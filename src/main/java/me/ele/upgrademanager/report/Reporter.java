package me.ele.upgrademanager.report;

import me.ele.upgrademanager.Logger;

/**
 * The report service is outside this library: each report is written to the log as one line.
 */
public final class Reporter {

    private Reporter() {
    }

    public static void report(Status status, String version, int appBuildNo) {
        Logger.log("report " + status + ": version " + version + ", build " + appBuildNo);
    }
}
