/* Stand-in for the Velmera ad SDK (outside code, an ad service): the envelope of its backend's
 * answers ({"code", "message", "data"}). */
package com.velmera.media.model;

public class BaseBean<T> {
    private int code;
    private String message;
    private T data;
    private transient String dataJson;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }
}
