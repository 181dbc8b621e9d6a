package com.cybozu.labs.langdetect;

/**
 * Stand-in for langdetect's exception: no profile could be loaded, or no language was found.
 */
public class LangDetectException extends Exception {

    /**
     * Takes only a message. langdetect's own exception also takes an ErrorCode, which getCode
     * returns.
     */
    public LangDetectException(String message) {
        super(message);
    }
}
