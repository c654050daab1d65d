/*
 * Carries a failure's message and cause to the listener's onFailure; only this package can create
 * one, through the two factories.
 */
package me.ele.upgrademanager;

import java.io.IOException;

public class UpgradeError {
    private final String message;
    private final Throwable cause;

    private UpgradeError(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    static UpgradeError checkNewVersionError(IOException e) {
        // The message is the exception's own, e.g. "unexpected end of stream" when the reply
        // breaks off, as the tests expect.
        return new UpgradeError(e.getMessage(), e);
    }

    static UpgradeError checkNewVersionError(String message, Throwable cause) {
        return new UpgradeError(message, cause);
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }
}
