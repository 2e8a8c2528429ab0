/* Stand-in for the Velmera ad SDK (outside code, an ad service): the answer of an HTTP call. */
package com.velmera;

public interface ResponseCallback<T> {
    void onSuccess(T data);

    void onFailure(int code, String message);
}
