package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's login dialog error, which the app only logs.
 */
public class DialogError extends Throwable {

    /**
     * Takes only a message. The SDK's DialogError also takes an error code and the failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
