/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the error the public listeners receive. */
package com.velrilio.sdk;

public class WindMillError {
    public static final WindMillError ERROR_AD_PLAY = new WindMillError(600202, "ad play error");
    public static final WindMillError ERROR_AD_ADAPTER_LOAD = new WindMillError(600601, "adapter load error");
    public static final WindMillError ERROR_AD_ADAPTER_PLAY = new WindMillError(600602, "adapter play error");

    private final int errorCode;
    private String message;

    public WindMillError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "WindMillError{" + errorCode + ": " + message + "}";
    }
}
