/*
 * Handed back by a check or download so the caller can stop it and ask whether it was stopped.
 */
package me.ele.upgrademanager.download;

public interface Cancellable {
    boolean isCancelled();

    void cancel();
}
