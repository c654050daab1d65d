/*
 * The statuses Reporter.report can log; REQUESTED is the only one.
 */
package me.ele.upgrademanager.report;

public enum Status {
    REQUESTED
}
