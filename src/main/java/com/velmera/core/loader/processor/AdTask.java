/*
 * One unit of work run by AdLoadManager or SingleLoadManager: it says which thread it wants,
 * reports through TaskCallback, and builds a result when it throws or times out.
 */
package com.velmera.core.loader.processor;

import com.velmera.media.VelmeraAdapterError;

public interface AdTask<T> {
    enum TaskType {
        LOAD,
        SHOW,
        DESTROY
    }

    enum ThreadMode {
        MAIN,
        ASYNC
    }

    ThreadMode getThreadMode();

    void load(TaskCallback<T> canWaitCallback);

    T buildErrorResult(Throwable throwable);

    interface TaskCallback<T> {
        void onSuccess(T data);
        void onError(T data, VelmeraAdapterError error);
    }
}
