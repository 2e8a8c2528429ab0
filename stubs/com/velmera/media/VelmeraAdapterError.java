/* Stand-in for the Velmera ad SDK (outside code, an ad service): the SDK's error codes. */
package com.velmera.media;

public class VelmeraAdapterError extends VelmeraError {
    public static final VelmeraAdapterError NO_FILL = new VelmeraAdapterError(204, "no fill");
    public static final VelmeraAdapterError BAD_REQUEST = new VelmeraAdapterError(400, "bad request");
    public static final VelmeraAdapterError NOT_INITIALIZED = new VelmeraAdapterError(-5001, "sdk not initialized");
    public static final VelmeraAdapterError AD_NOT_READY = new VelmeraAdapterError(-5002, "ad not ready");
    public static final VelmeraAdapterError LOAD_TIMEOUT = new VelmeraAdapterError(-5003, "load timeout");
    public static final VelmeraAdapterError LOAD_DESTROY = new VelmeraAdapterError(-5004, "destroyed while loading");
    public static final VelmeraAdapterError BIDDING_DESTROY = new VelmeraAdapterError(-5005, "destroyed while bidding");
    public static final VelmeraAdapterError AD_THREAD_ERROR = new VelmeraAdapterError(-6201, "thread error");
    public static final VelmeraAdapterError AD_THREAD_POOL_ERROR = new VelmeraAdapterError(-6202, "thread pool unhealthy");

    public VelmeraAdapterError(int code, String message) {
        super(code, message);
    }

    public VelmeraAdapterError(int code, Throwable throwable) {
        super(code, throwable == null ? null : throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
    }
}
