/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the error an adapter hands to its host. */
package com.velrilio.sdk.base;

public class WMAdapterError {
    private final int errorCode;
    private final String extraErrorCode;
    private final String message;

    public WMAdapterError(int errorCode, String message) {
        this(errorCode, null, message);
    }

    public WMAdapterError(int errorCode, String extraErrorCode, String message) {
        this.errorCode = errorCode;
        this.extraErrorCode = extraErrorCode;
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
        return "WMAdapterError{" + errorCode + (extraErrorCode == null ? "" : "/" + extraErrorCode) + ": " + message + "}";
    }
}
