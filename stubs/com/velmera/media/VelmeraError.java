/* Stand-in for the Velmera ad SDK (outside code, an ad service): the error handed to listeners. */
package com.velmera.media;

public class VelmeraError {
    private final int code;
    private final String message;

    public VelmeraError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
