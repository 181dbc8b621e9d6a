package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error, which the app only logs.
 */
public class FacebookError extends RuntimeException {

    /**
     * Takes only a message. The SDK's FacebookError also has a form taking an error type and code.
     */
    public FacebookError(String message) {
        super(message);
    }
}
