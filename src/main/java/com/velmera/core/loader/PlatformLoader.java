/*
 * Turns platform names into adapter instances and drives their initialization. createAdapter
 * builds an adapter class name from the platform name, instantiates it through AdapterFactory and
 * stores it in the shared VelmeraCore.adapterCache, so later calls for the same name get that
 * cached instance. initPlatform selects either every entry of VelmeraCore.initParams or just the
 * requested one and passes them to initAll. initAll wraps each platform in an AdTask and runs the
 * batch through AdLoadManager under VelmeraCore.loadTimeout. preload writes to the same cache from
 * its own thread, so the cache can be written from several threads at once.
 */
package com.velmera.core.loader;

import android.text.TextUtils;

import com.velmera.AdapterClassResolver;
import com.velmera.AdapterFactory;
import com.velmera.common.utils.ThreadUtils;
import com.velmera.core.VelmeraCore;
import com.velmera.core.loader.processor.AdLoadManager;
import com.velmera.core.loader.processor.AdTask;
import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.media.VelmeRaPlatform;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.Logger;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.sdk.VelmeraSdkConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds platform adapters by class name, caches them in VelmeraCore.adapterCache, and initializes
 * platforms in parallel through AdLoadManager.
 */
public class PlatformLoader {


    /**
     * Appended after the platform name when the adapter class name is built in createAdapter and
     * preload.
     */
    private static final String adapterSuffix = "PlatformAdapter";
    /**
     * The adapter class name is package + platform name + suffix, so a platform "Foo" maps to
     * com.velmera.platform.adapters.FooPlatformAdapter.
     */
    private static final String adapterPackage = "com.velmera.platform.adapters.";

    /**
     * Tag for the log lines written by createAdapter, initPlatform and the init tasks.
     */
    private static final String logTag = "VelmeraPlatformInit";


    /**
     * Outcome for one platform. It travels as the data of AdTask callbacks and ends up inside a
     * LoadResult. success is true only when the adapter reported INITIALIZED_SUCCESS.
     */
    public static class PlatformInitResult {
        String platformName;
        boolean success;
        VelmeraAdapterError error;
        /**
         * Stays null when the three-argument constructor is used: when no adapter could be
         * created, or when the task threw or timed out.
         */
        private String sdkVersion;

        public PlatformInitResult(String platformName, boolean success, VelmeraAdapterError error) {
            this.platformName = platformName;
            this.success = success;
            this.error = error;
        }

        /**
         * Used once an adapter exists, so the adapter's SDK version is reported even when its
         * initialization failed.
         */
        public PlatformInitResult(String platformName, boolean success, String sdkVersion,VelmeraAdapterError error) {
            this.sdkVersion=sdkVersion;
            this.platformName = platformName;
            this.success = success;
            this.error = error;
        }

        public VelmeraAdapterError getError() {
            return error;
        }

        public String getPlatformName() {
            return platformName;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getSdkVersion() {
            return sdkVersion;
        }
    }

    /**
     * 根据 platformName 创建对应的 VelmeraAdapter 实例。
     * <p>
     * 这个方法会根据平台名称构造对应的 Adapter 全类名，并通过反射创建实例，创建成功后放入缓存。
     *
     * @param platformName 平台名称
     * @param logger       用于输出调试日志的 Logger 实例
     * @return 返回对应的 Adapter 实例，创建失败时返回 null
     */
    public static VelmeraAdapter createAdapter(String platformName, Logger logger) {
        VelmeraAdapter adAdapter = null; // 默认返回 null

        try {
            // 优先判断：如果已经在缓存中存在这个平台的 Adapter，就直接返回已有实例
            if (VelmeraCore.adapterCache.containsKey(platformName)) {
                return VelmeraCore.adapterCache.get(platformName);
            }

            // The platform whose label equals VelmeRaPlatform.LM's is built with an extra
            // argument, a class resolved from the configured Application, placed before the
            // logger. Every other platform gets only the logger.
            if (TextUtils.equals(platformName, VelmeRaPlatform.LM.getLabel())) {
                Class<?> resolvedClass = AdapterClassResolver.resolve(VelmeraSdkConfiguration.getApplication());
                adAdapter = AdapterFactory.create(
                        logger,
                        VelmeraAdapter.class,
                        adapterPackage + platformName + adapterSuffix,
                        resolvedClass,
                        logger
                );
            } else {
                adAdapter = AdapterFactory.create(
                        logger,
                        VelmeraAdapter.class,
                        adapterPackage + platformName + adapterSuffix,
                        logger
                );
            }

            // A null from the factory is not cached, so the next call for this platform tries
            // reflection again.
            if (adAdapter != null) {
                // 创建成功后放入缓存，下次就不用再重新反射了
                VelmeraCore.adapterCache.put(platformName, adAdapter);
            }

            // 记录创建状态日志（成功/失败）
            logger.iLog(logTag, "create adapter " + platformName + " state " + (adAdapter != null));

        } catch (Exception e) {
            // 捕获并打印任何反射或运行期异常（避免崩溃）
            Logger.e(logTag, "getVelmeraAdapter", e);
        }

        // Null when the factory returned null or anything in the try block threw; callers such as
        // initAll treat null as "no such class".
        return adAdapter;
    }

    /**
     * A null or empty curPlatform means every platform in VelmeraCore.initParams. The listener
     * receives null, not an empty list, when there are no params at all or when curPlatform has no
     * entry, so listeners must handle a null list.
     */
    public static void initPlatform(Logger logger, String curPlatform, AdLoadManager.LoadListener<PlatformInitResult> listener) {
        if (VelmeraCore.initParams.isEmpty()) {
            listener.onLoaded(null);
            return;
        }
        logger.iLog(logTag, "initPlatform start");
        Map<String, VelmeraInitAdapterParamsImpl> initParams = VelmeraCore.initParams;
        if(!TextUtils.isEmpty(curPlatform)){
            VelmeraInitAdapterParamsImpl initAdapterParams = initParams.get(curPlatform);
            if (initAdapterParams == null) {
                listener.onLoaded(null);
                return;
            }
            // Single-entry immutable map; initAll only iterates it, so immutability is enough.
            initParams = Map.of(curPlatform, initAdapterParams);
        }

        initAll(initParams, logger, listener);
    }

    /**
     * Returns at once and builds adapters on a new thread. Platforms already in the cache are
     * skipped. The LM platform is left to createAdapter, the only path that passes its extra class
     * argument. platformNames must not be null, since isEmpty is called on it directly.
     */
    public static void preload(List<String> platformNames) {
        Logger.iInner(logTag, "preload platform");
        if (platformNames.isEmpty()) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                StringBuilder sb = new StringBuilder();
                for (String platformName : platformNames) {
                    try {
                        // Each name sits in its own try, so an exception for one platform is
                        // printed and the loop continues with the next.
                        boolean notExit = !VelmeraCore.adapterCache.containsKey(platformName);
                        boolean notLMP = !TextUtils.equals(platformName, VelmeRaPlatform.LM.getLabel());
                        if (notExit && notLMP) {
                            VelmeraAdapter adAdapter = AdapterFactory.create(VelmeraSdkConfiguration.Instance.logger, VelmeraAdapter.class, adapterPackage + platformName + adapterSuffix, VelmeraSdkConfiguration.Instance.logger);
                            if (adAdapter != null) {
                                // An adapter that initialization cached meanwhile is kept.
                                VelmeraCore.adapterCache.putIfAbsent(platformName, adAdapter);
                                sb.append(platformName).append(" ");
                            }
                        }
                    }catch (Exception e){
                        System.err.println(e.getMessage());
                    }
                }
                // sb lists only adapters created by this thread, space separated; for example, two
                // new platforms A and B give "A B ".
                Logger.iInner("VelmeraSdk", "check adapter " + sb + " exist");
            }
        }.start();


    }

    /**
     * One task per entry, all under the shared VelmeraCore.loadTimeout. The listener gets one result
     * per platform.
     */
    private static void initAll(Map<String, VelmeraInitAdapterParamsImpl> initParams, Logger logger, AdLoadManager.LoadListener<PlatformInitResult> listener) {
        // The listener gets one result per platform: a success, an error or a timeout.
        List<AdTask<PlatformInitResult>> tasks = new ArrayList<>();
        for (Map.Entry<String, VelmeraInitAdapterParamsImpl> item : initParams.entrySet()) {
            String platform = item.getKey();
            AdTask<PlatformInitResult> platformInitResultAdTask = new AdTask<>() {
                @Override
                public AdTask.ThreadMode getThreadMode() {
                    // Null is not ThreadMode.MAIN, so AdLoadManager runs this task on its CPU
                    // background pool.
                    return null;
                }

                @Override
                public void load(TaskCallback<PlatformInitResult> canWaitCallback) {
                    // Reuses the cached adapter if preload or an earlier call created one;
                    // otherwise it builds and caches one.
                    VelmeraAdapter adapter = createAdapter(platform, logger);

                    if (adapter != null) {
                        // The adapter may call this from any thread. AdLoadManager's per-task flag
                        // keeps only the first report and drops one that arrives after this task
                        // was already counted as timed out.
                        VelmeraAdapter.OnCompletionListener completeCallback = (state, description) -> {
                                if (state == VelmeraAdapter.InitializationStatus.INITIALIZED_SUCCESS) {
                                    canWaitCallback.onSuccess(new PlatformInitResult(platform, true, adapter.getSdkVersion(), null));
                                } else {
                                    // The same code 1000 and adapter description appear both
                                    // inside the result data and as the callback error.
                                    canWaitCallback.onError(
                                            new PlatformInitResult(platform, false, adapter.getSdkVersion(), new VelmeraAdapterError(1000, description)),
                                            new VelmeraAdapterError(1000, description)
                                    );
                                }
                                logger.iLog(logTag, "initPlatform init: " + platform + ", initState:" + state.name());

                        };
                        // Initialization only starts here; load returns right away and the outcome
                        // arrives later through completeCallback, possibly after the timeout.
                        if(adapter.shouldInitializeOnUiThread() == Boolean.TRUE){
                            ThreadUtils.runOnMainThread("VelmeraPlatformInit main init", () -> {
                                adapter.initializes(item.getValue(), null, completeCallback);
                            });
                        }else {
                            adapter.initializes(item.getValue(), null, completeCallback);
                        }

                    } else {
                        // Reached when createAdapter returned null, because the factory failed or
                        // it threw.
                        VelmeraAdapterError error = new VelmeraAdapterError(1000, "no such class");
                        canWaitCallback.onError(new PlatformInitResult(platform, false, error), error);
                    }
                }

                @Override
                public PlatformInitResult buildErrorResult(Throwable e) {
                    logger.eLog(logTag, "initPlatform reflect or init error: " + e.getMessage());
                    return new PlatformInitResult(platform, false, new VelmeraAdapterError(1000, e));
                }
            };
            tasks.add(platformInitResultAdTask);
        }
        // A fresh manager per call; the listener is invoked once, from an IO pool thread, with
        // results in completion order.
        AdLoadManager.create().loadAll(tasks, VelmeraCore.loadTimeout, listener);
    }
}
