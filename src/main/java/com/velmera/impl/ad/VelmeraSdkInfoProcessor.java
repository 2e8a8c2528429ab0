/*
 * Collects server-bidding tokens from the mediated platforms configured for a position and hands
 * them back to the caller as one encrypted JSON string. getSdkInfo checks the SDK state.
 * requestSdkInfo then looks up the position config, createTokenTasks builds one async task per
 * eligible unit, and AdLoadManager runs them all under the shared sdkInfoTimeout.
 * SdkInfoResultCallback keeps the successful tokens and passes them to buildSdkInfo. Every result
 * goes through SafeSdkInfoCallback, so the caller's callback fires at most once, even when several
 * paths try to answer.
 */
package com.velmera.impl.ad;

import android.text.TextUtils;

import com.velmera.VelmeraCrypto;
import com.velmera.SdkInfoToken;
import com.velmera.adx.provider.AdxProviderManager;
import com.velmera.core.VelmeraCore;
import com.velmera.core.loader.PlatformLoader;
import com.velmera.core.loader.processor.AdLoadManager;
import com.velmera.core.loader.processor.AdTask;
import com.velmera.core.loader.processor.LoadResult;
import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.media.VelmeRaPlatform;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.Logger;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.media.adapter.VelmeraS2STokenCallback;
import com.velmera.media.model.config.ConfigPositionBean;
import com.velmera.media.model.config.ConfigUnitBean;
import com.velmera.sdk.VelmeraSdk;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.sdk.VelmeraSdkCore;
import com.velmera.sdk.VelmeraSdkInfoCallback;
import com.velmera.utils.VelmeraUtils;
import com.velmera.utils.AdxSdkInfoFallback;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VelmeraSdkInfoProcessor {

    private static final String logTag = "VelmeraSdkInfoProcessor";

    private VelmeraSdkInfoProcessor() {
    }

    /**
     * Shared timeout passed to AdLoadManager.loadAll for every request. It is rewritten by
     * updateSdkInfoTimeout, which puts back 270 when the configured value is not positive.
     */
    private static long sdkInfoTimeout = 270;

    //region getSdkInfo task
    public static final class SafeSdkInfoCallback {
        private VelmeraSdkInfoCallback callback;
        private final AtomicBoolean invoked = new AtomicBoolean(false);

        private SafeSdkInfoCallback(VelmeraSdkInfoCallback callback) {
            this.callback = callback;
        }

        /**
         * compareAndSet lets only the first caller through, whether that is an error path, the
         * early ADX answer or the task result; later calls return without touching the callback.
         * The reference is cleared after use so the wrapper stops holding the caller's callback.
         */
        private void deliver(String result) {
            if (!invoked.compareAndSet(false, true)) return;
            VelmeraSdkInfoCallback cb = callback;
            if (cb != null) {
                cb.onInfoCallback(result);
            }
            callback = null;
        }
    }

    public static final class SdkInfoResultCallback implements AdLoadManager.LoadListener<SdkInfoToken> {
        private final String positionId;
        private final SafeSdkInfoCallback resultHolder;

        private SdkInfoResultCallback(String positionId, SafeSdkInfoCallback resultHolder) {
            this.positionId = positionId;
            this.resultHolder = resultHolder;
        }

        /**
         * Drops null results, non-SUCCESS statuses and null data, then builds the payload from
         * what is left. An empty list makes buildSdkInfo return null, and that null is delivered.
         * Any build or encryption failure is logged and delivered as null, so the caller is still
         * answered.
         */
        @Override
        public void onLoaded(List<LoadResult<SdkInfoToken>> results) {
            try {
                List<SdkInfoToken> records = new ArrayList<>();
                for (LoadResult<SdkInfoToken> result : results) {
                    if (result == null || result.getStatus() != LoadResult.Status.SUCCESS) {
                        continue;
                    }
                    SdkInfoToken sdkInfoToken = result.getData();
                    if (sdkInfoToken == null) {
                        continue;
                    }
                    records.add(sdkInfoToken);
                }
                resultHolder.deliver(buildSdkInfo(positionId, records));
            } catch (Throwable t) {
                Logger.e(logTag, "build sdkInfo result error", t);
                resultHolder.deliver(null);
            }
        }
    }

    /**
     * Turns an adapter's token reply into a task callback result. The shared invoked flag makes an
     * adapter that answers twice count once. With useAdxFallback, which only LM passes, an empty
     * token is replaced by fetchAdxSdkInfo. For other platforms an empty token becomes onError
     * with code 1000.
     */
    private static VelmeraS2STokenCallback createTokenCallback(final String platform, final String unitId,
                                                             final AdTask.TaskCallback<SdkInfoToken> callback, final boolean useAdxFallback, final AtomicBoolean invoked) {
        return sdkInfo -> {
            if (!invoked.compareAndSet(false, true)) {
                return;
            }

            String finalSdkInfo = sdkInfo;
            if (useAdxFallback && TextUtils.isEmpty(finalSdkInfo)) {
                finalSdkInfo = fetchAdxSdkInfo();
            }

            if (!TextUtils.isEmpty(finalSdkInfo)) {
                Logger.iInner(logTag, "getSdkInfo task success, platform=" + platform
                        + ", unitId=" + unitId + ", sdkInfo=" + finalSdkInfo);
                callback.onSuccess(new SdkInfoToken(platform, finalSdkInfo, unitId));
            } else {
                callback.onError(new SdkInfoToken(platform, finalSdkInfo, unitId),
                        new VelmeraAdapterError(1000, "getSdkInfo is null"));
                Logger.iInner(logTag, "getSdkInfo task fail, platform=" + platform + ", unitId=" + unitId);
            }
        };
    }

    /**
     * Asks AdxProviderManager for remote info and uses AdxSdkInfoFallback when that call throws or
     * returns null or empty. Exceptions are logged, not rethrown.
     */
    private static String fetchAdxSdkInfo() {
        String remoteInfo = null;
        try {
            remoteInfo = AdxProviderManager.getInstance().getAdxSdkInfo();
        } catch (Throwable t) {
            Logger.e(logTag, "remote sdkInfo error", t);
        }
        return TextUtils.isEmpty(remoteInfo) ? AdxSdkInfoFallback.buildSdkInfoFallback() : remoteInfo;
    }

    /**
     * Builds one ASYNC task per unit that is non-null, marked server bidding, and whose platform
     * is not on the settings' forbid list; a null forbid list turns that filter off. A position
     * with no such unit yields an empty list.
     */
    private static List<AdTask<SdkInfoToken>> createTokenTasks(ConfigPositionBean configPosition) {
        List<AdTask<SdkInfoToken>> taskList = new ArrayList<>();
        List<VelmeRaPlatform> forbidList = VelmeraSdk.getInstance(VelmeraSdkConfiguration.getApplication())
                .getSetting().getForbidShowPlatformList();
        for (ConfigUnitBean configUnit : configPosition.getPlatforms()) {
            if (configUnit != null && forbidList != null && forbidList.contains(VelmeRaPlatform.getByLabel(configUnit.getPlatform()))) {
                continue;
            }
            if (configUnit == null || !configUnit.isServerBidding()) {
                continue;
            }
            final String platform = configUnit.getPlatform();
            final boolean isLatentMediation = TextUtils.equals(platform, VelmeRaPlatform.LM.getLabel());
            final String unitId = configUnit.getAdUnitId();
            taskList.add(new AdTask<SdkInfoToken>() {
                @Override
                public ThreadMode getThreadMode() {
                    return ThreadMode.ASYNC;
                }

                @Override
                public void load(TaskCallback<SdkInfoToken> callback) {
                    try {
                        // Raises this worker thread's priority before collecting the token. If
                        // that fails, the error is only printed and loading goes on.
                        android.os.Process.setThreadPriority(-1);
                    } catch (Exception e) {
                        System.err.println(e.getMessage());
                    }
                    VelmeraAdapter adapter;
                    // LM reuses the adapter registered in VelmeraCore.adapters; other platforms get
                    // a new adapter from PlatformLoader on every load.
                    if (isLatentMediation) {
                        adapter = VelmeraCore.adapters.get(platform);
                    } else {
                        adapter = PlatformLoader.createAdapter(platform, VelmeraSdkConfiguration.Instance.logger);
                    }
                    // A missing LM adapter still succeeds, using ADX info as the token, while a
                    // missing adapter for any other platform fails the task.
                    if (adapter == null) {
                        if (isLatentMediation) {
                            callback.onSuccess(new SdkInfoToken(platform, fetchAdxSdkInfo(), unitId));
                        } else {
                            callback.onError(new SdkInfoToken(platform, null, unitId),
                                    new VelmeraAdapterError(1000, "adapter not found"));
                        }
                        return;
                    }

                    VelmeraInitAdapterParamsImpl initParams = VelmeraCore.initParams.get(platform);
                    final AtomicBoolean invoked = new AtomicBoolean(false);
                    // Non-LM adapters need the stored init params for their four-argument
                    // getS2SBidToken; LM uses the two-argument call and skips this check.
                    if (!isLatentMediation && initParams == null) {
                        callback.onError(new SdkInfoToken(platform, null, unitId), VelmeraAdapterError.NOT_INITIALIZED);
                        return;
                    }

                    if (isLatentMediation) {
                        VelmeraS2STokenCallback cb = createTokenCallback(platform, unitId, callback, true, invoked);
                        adapter.getS2SBidToken(unitId, cb);
                    } else {
                        VelmeraS2STokenCallback cb = createTokenCallback(platform, unitId, callback, false, invoked);
                        adapter.getS2SBidToken(unitId, initParams, null, cb);
                    }
                }

                @Override
                public SdkInfoToken buildErrorResult(Throwable error) {
                    Logger.e(logTag, "getSdkInfo task error, platform=" + platform + ", unitId=" + unitId, error);
                    return null;
                }
            });
        }
        return taskList;
    }

    /**
     * Delivers null at once when the position has no config, no platforms or no eligible tasks.
     * Otherwise the tasks go to a fresh AdLoadManager with the current sdkInfoTimeout, and the
     * answer arrives through SdkInfoResultCallback. Any throwable during setup also delivers null.
     */
    public static void requestSdkInfo(SafeSdkInfoCallback resultCallback, String positionId) {

        try {
            ConfigPositionBean configPosition = VelmeraCore.configPositions.get(positionId);
            if (configPosition == null || configPosition.getPlatforms() == null ||
                    configPosition.getPlatforms().isEmpty()) {
                resultCallback.deliver(null);
                return;
            }
            List<AdTask<SdkInfoToken>> taskList = createTokenTasks(configPosition);
            if (taskList.isEmpty()) {
                resultCallback.deliver(null);
                return;
            }
            AdLoadManager.create().loadAll(taskList, sdkInfoTimeout, new SdkInfoResultCallback(positionId, resultCallback));
        } catch (Throwable e) {
            Logger.e(logTag, "requestSdkInfo", e);
            resultCallback.deliver(null);
        }
    }

    /**
     * A null callback means nothing is done. Null is delivered when init has not started (no init
     * config) or when the core cannot be obtained.
     */
    public static void getSdkInfo(String positionId, final VelmeraSdkInfoCallback callback) {
        if (callback == null) {
            return;
        }
        final SafeSdkInfoCallback resultHolder = new SafeSdkInfoCallback(callback);
        VelmeraSdkCore velmeraSdkCore = null;
        try {
            velmeraSdkCore = VelmeraSdk.getInstance(VelmeraSdkConfiguration.getApplication()).getVelmeraCore();
            if (velmeraSdkCore.getInitConfig() == null) {
                Logger.e(logTag, "get sdk info error: not start init");
                resultHolder.deliver(null);
                return;
            }
        } catch (Exception e) {
            // The exception is only logged. If it came from getting the core, velmeraSdkCore is
            // still null and the check below answers the caller; otherwise the flow continues.
            Logger.e(logTag, e.getMessage());
        }

        if (velmeraSdkCore == null) {
            resultHolder.deliver(null);
            return;
        }

        // When the init state is not ready, an LM token with ADX info and an empty unit id is
        // delivered at once. Execution then still runs into the request below, but that request's
        // later delivery is ignored because the holder has already fired.
        if (!SdkInitState.isReady()) {
            try {
                String adxSdkInfo = fetchAdxSdkInfo();
                List<SdkInfoToken> records = new ArrayList<>();
                records.add(new SdkInfoToken(VelmeRaPlatform.LM.getLabel(), adxSdkInfo, ""));
                resultHolder.deliver(buildSdkInfo(positionId, records));
            } catch (Exception e) {
                Logger.e(logTag, "", e);
                resultHolder.deliver(null);
            }
        }

        // The request is deferred until SDK initialization completes; an init error delivers null.
        if (!velmeraSdkCore.getVelmeraSdkConfiguration().isInit()) {
            velmeraSdkCore.runAfterSdkInitialized(
                    () -> requestSdkInfo(resultHolder, positionId),
                    error -> resultHolder.deliver(null));
        } else {
            requestSdkInfo(resultHolder, positionId);
        }
    }

    /**
     * Reads sdk_info_timeout through safeToInt. For example, 500 sets the timeout to 500, while 0
     * or a negative value resets it to 270. A null or empty map leaves the current value as it is.
     */
    public static void updateSdkInfoTimeout(Map<String, Object> map) {
        try {
            if (map == null || map.isEmpty()) {
                return;
            }
            int timeout = VelmeraUtils.safeToInt(map.get("sdk_info_timeout"));
            if (timeout > 0) {
                sdkInfoTimeout = timeout;
            } else {
                sdkInfoTimeout = 270;
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }
    //endregion

    //region sdk info build
    private static String buildSdkInfo(String positionId, List<SdkInfoToken> records)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Builds {version, positon_id, tokens[]} with one {platform, info, unit_id} object for
        // each token whose info is non-empty, writing null fields as empty strings. For example,
        // two records with info and one without give a tokens array of length 2. If no token
        // remains, null is returned without encrypting; otherwise the JSON text is encrypted with
        // VelmeraCrypto and that string is returned.
        JSONObject sdkInfoJson = new JSONObject();
        sdkInfoJson.put("version", "2.1.0.21");
        sdkInfoJson.put("positon_id", positionId == null ? "" : positionId);
        JSONArray tokenArray = new JSONArray();
        sdkInfoJson.put("tokens", tokenArray);
        for (SdkInfoToken sdkInfoToken : records) {
            if (sdkInfoToken == null || TextUtils.isEmpty(sdkInfoToken.getInfo())) {
                continue;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform", sdkInfoToken.getPlatform() == null ? "" : sdkInfoToken.getPlatform());
            jsonObject.put("info", sdkInfoToken.getInfo() == null ? "" : sdkInfoToken.getInfo());
            jsonObject.put("unit_id", sdkInfoToken.getUnitId() == null ? "" : sdkInfoToken.getUnitId());
            tokenArray.put(jsonObject);
        }
        if (tokenArray.length() <= 0) {
            Logger.iInner(logTag, "sdkInfo: empty");
            return null;
        }
        Logger.iInner(logTag, "sdkInfo: startAes");
        String encryptedData = VelmeraCrypto.encrypt(sdkInfoJson.toString(), "AES_KEY_PLACEHOLDER");
        Logger.iInner(logTag, "sdkInfo: " + sdkInfoJson);
        return encryptedData;
    }
    //endregion
}
