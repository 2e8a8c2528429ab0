/*
 * Immutable outcome of one task. SUCCESS results are built with a null error. ERROR takes its
 * error from the task or a thrown exception, and TIMEOUT uses VelmeraAdapterError.LOAD_TIMEOUT.
 */
package com.velmera.core.loader.processor;

import com.velmera.media.VelmeraAdapterError;

public class LoadResult<T> {
    private final Status status;
    private final T data;
    private final VelmeraAdapterError error;

    public LoadResult(Status status, T data, VelmeraAdapterError error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    public Status getStatus() {
        return status;
    }

    public VelmeraAdapterError getError() {
        return error;
    }

    public T getData() {
        return data;
    }

    public enum Status {
        SUCCESS,
        ERROR,
        TIMEOUT
    }
}
