/* Stand-in for the WindMill mediation SDK (outside code, an ad service): error templates that adapters copy and fill in. */
package com.velrilio.sdk.base;

public class TBError {
    public static final TBError ERROR_ADN_INIT = new TBError(600400, "adn init error");
    public static final TBError ERROR_ADN_LOAD = new TBError(600401, "adn load error");
    public static final TBError ERROR_ADN_SHOW = new TBError(600402, "adn show error");
    public static final TBError ERROR_ADN_NOT_READY = new TBError(600403, "adn ad not ready");

    private final int errorCode;
    private String message;
    private int internalCode;
    private String internalMsg;

    private TBError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /** A fresh error to fill in; the template itself stays as it is. */
    public TBError copy() {
        return new TBError(errorCode, message);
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

    public int getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(int internalCode) {
        this.internalCode = internalCode;
    }

    public void setInternalMsg(String internalMsg) {
        this.internalMsg = internalMsg;
    }

    /** The internal code as text, or null while none is set. */
    public String getExtraErrorCode() {
        return internalCode == 0 ? null : String.valueOf(internalCode);
    }

    @Override
    public String toString() {
        return "TBError{" + errorCode + ": " + message + (internalMsg == null ? "" : " (" + internalMsg + ")") + "}";
    }
}
