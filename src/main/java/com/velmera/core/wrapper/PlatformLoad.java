/*
 * The AdTask contract is met by forwarding: load goes to dispatch and buildErrorResult goes to
 * onException. A subclass therefore writes only those two methods and branches on taskType inside
 * dispatch. Two helpers are provided. runWithActivity turns a missing activity or a throwing
 * adapter call into an adapter error. release logs the unit and destroys its adapter.
 */
package com.velmera.core.wrapper;

import android.app.Activity;

import com.velmera.AdPlatformUnit;
import com.velmera.common.utils.ThreadUtils;
import com.velmera.core.loader.processor.AdTask;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.sdk.VelmeraSdkConfiguration;

import java.util.function.Consumer;

/**
 * One unit's task for the load managers. The same instance serves the LOAD, SHOW and DESTROY
 * tasks, picked by taskType before each dispatch; adapter calls run on the main thread.
 */
public abstract class PlatformLoad<A extends VelmeraAdapter, R> implements AdTask<R> {
    protected final AdPlatformUnit<A> unit;
    protected final A adapter;
    /**
     * volatile because it is set from one thread and read in dispatch on the main thread. It
     * starts as LOAD.
     */
    protected volatile AdTask.TaskType taskType = AdTask.TaskType.LOAD;

    public PlatformLoad(AdPlatformUnit<A> unit) {
        this.unit = unit;
        // The adapter is read once from the unit, so the task keeps this instance for LOAD, SHOW
        // and DESTROY alike.
        this.adapter = unit.adapter;
    }

    public void setTaskType(AdTask.TaskType taskType) {
        this.taskType = taskType;
    }

    public VelmeraAdInfo getAdInfo() {
        return unit.getAdInfo();
    }

    /**
     * Runs the current task; the callback completes it.
     */
    public abstract void dispatch(AdTask.TaskCallback<R> callback);

    /**
     * The result a thrown or timed-out task completes with.
     */
    public abstract R onException(Throwable throwable);

    @Override
    public AdTask.ThreadMode getThreadMode() {
        // Asks for the main thread for every task type.
        return AdTask.ThreadMode.MAIN;
    }

    @Override
    public void load(AdTask.TaskCallback<R> callback) {
        dispatch(callback);
    }

    @Override
    public R buildErrorResult(Throwable throwable) {
        return onException(throwable);
    }

    /**
     * Runs action when there is a live activity; otherwise, or when action throws, onFailure gets
     * the error instead.
     */
    protected void runWithActivity(Activity activity, Runnable action, Consumer<VelmeraAdapterError> onFailure) {
        // A finishing or destroyed activity counts as no activity: the action never runs and the
        // error carries AD_NOT_READY's code.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            onFailure.accept(new VelmeraAdapterError(VelmeraAdapterError.AD_NOT_READY.getCode(), "no activity"));
            return;
        }
        try {
            action.run();
        } catch (Throwable throwable) {
            // Catches Throwable, Errors included, and reports it with code 1000 together with the
            // throwable.
            onFailure.accept(new VelmeraAdapterError(1000, throwable));
        }
    }

    /**
     * Destroys the unit's adapter on the main thread.
     */
    protected void release(String tag) {
        VelmeraSdkConfiguration.Instance.logger.iLog(tag, "release " + unit.platformLabel + " " + unit.adUnitId);
        ThreadUtils.runOnMainThread(tag + " release", adapter::destroy);
    }
}
