/*
 * Stand-in for the AdGain ad SDK (outside code, an ad service): an error that the SDK hands to its
 * listeners, a numeric code with a message.
 */
package com.adgain.sdk.api;

public class AdError {
    /** A blank code id or a missing context. */
    public static final int ERROR_PARAM = 40001;
    /** The code id has no ad to serve. */
    public static final int ERROR_NO_FILL = 40004;
    /** A media view was asked of an ad that carries no video. */
    public static final int ERROR_NO_VIDEO = 50001;

    private final int errorCode;
    private final String message;

    public AdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError{" + errorCode + ", " + message + "}";
    }
}
