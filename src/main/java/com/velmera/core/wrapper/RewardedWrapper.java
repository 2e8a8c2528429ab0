/*
 * Runs a rewarded-ad auction across several network adapters and shows the winner. loadAds starts
 * one PlatformRewardedLoad per platform unit through AdLoadManager and tracks the best local
 * price. requestBidding then picks a winner, either locally or from BiddingApi. applyWinningUnit
 * stores the winner in currentLoad and failRemaining sends loss notices to the other loads and
 * releases them. show reruns currentLoad as a SHOW task and onDestroy reruns it as a DESTROY task,
 * so show needs a finished load and comes before destroy. PlatformRewardedLoad moves adapter
 * callbacks onto the main thread.
 */
package com.velmera.core.wrapper;

import android.os.Bundle;

import com.velmera.AdPlatformUnit;
import com.velmera.AdRequestParams;
import com.velmera.AdWrapperBase;
import com.velmera.MaterialLoader;
import com.velmera.ReportTracker;
import com.velmera.ResponseCallback;
import com.velmera.core.VelmeraCore;
import com.velmera.core.loader.processor.AdLoadManager;
import com.velmera.core.loader.processor.AdTask;
import com.velmera.core.loader.processor.LoadResult;
import com.velmera.core.loader.processor.SingleLoadManager;
import com.velmera.core.manager.ClickTracker;
import com.velmera.core.net.BiddingApi;
import com.velmera.core.risk.RiskMonitor;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeRaPlatform;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdapterError;
import com.velmera.media.VelmeraError;
import com.velmera.media.VelmeraMaterialInfo;
import com.velmera.media.VelmeraRewardListener;
import com.velmera.media.adapter.VelmeraRewardedAdapter;
import com.velmera.media.adapter.listener.VelmeraRewardedAdapterListener;
import com.velmera.media.model.BaseBean;
import com.velmera.media.model.bidding.BiddingBean;
import com.velmera.media.model.bidding.BiddingParams;
import com.velmera.media.model.bidding.BidingUnitData;
import com.velmera.media.model.config.ConfigUnitBean;
import com.velmera.common.utils.ThreadUtils;
import com.velmera.sdk.VelmeraSdkConfiguration;
import com.velmera.utils.ActivityUtils;
import com.velmera.utils.VelmeraReportUtils;
import com.velmera.utils.FlagUtils;
import com.velmera.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class RewardedWrapper extends AdWrapper<VelmeraRewardedAdapter,AdRequestParams> {
    /**
     * Highest rounded price-times-ratio seen among loaded units. It starts at Double.MIN_VALUE, so
     * any unit whose weighted price is above zero replaces it, and a unit priced at zero never
     * does. When no winner is chosen, it also feeds the second price, bestPrice × 1.2, that is
     * sent with loss notices.
     */
    double bestPrice = Double.MIN_VALUE;
    /**
     * Winning load chosen by bidding. show displays it and onDestroy destroys it and sets it back
     * to null, so it is null before bidding finishes and after destroy.
     */
    private PlatformRewardedLoad currentLoad;
    /**
     * Bidding snapshot of the unit that set bestPrice. It is used for local bidding and for the
     * fallback when the bidding request fails.
     */
    private BidingUnitData bestUnit;
    /**
     * Times the load and bidding phases. Its report data goes out with every allBiding report.
     */
    private final ReportTracker reportState = new ReportTracker();

    public RewardedWrapper(VelmeraAdFormat adFormat) {
        super(adFormat);
    }

    /**
     * Price ratio of the unit that set bestPrice. applyDiscountedUnit applies it again to the raw
     * price. It stays 1 until a unit is loaded.
     */
    private double priceRatio = 1;


    /**
     * True only when a winner exists and its adapter reports ready. Any exception from the adapter
     * counts as not ready instead of reaching the caller.
     */
    @Override
    public boolean isReady2() {
        try {
            return currentLoad != null && currentLoad.adapter.isReady();
        }catch (Exception e){
            return false;
        }
    }

    @Override
    public void show(AdRequestParams params) {
        log("load "+adFormat.getLabel()+" start show ready: "+isReady2());
        // The display request is reported before the readiness check, so failed show attempts are
        // counted too. It uses the winner's ad info when there is one, otherwise the request's.
        VelmeraReportUtils.allDisplayedRequest(currentLoad != null?currentLoad.getAdInfo():params.getAdInfo());
        if (isReady2()) {
            // Show-time custom data replaces the load-time value, so the reward report, which
            // reads unit.customData, carries what was passed to show.
            currentLoad.unit.customData = params.getCustomData();
            PlatformRewardedLoad load = currentLoad;
            // The same load object moves from LOAD to SHOW, and dispatch picks the adapter call by
            // task type. The result succeeds through onRewardedAdDisplayed and fails through
            // onRewardedAdDisplayFailed or onException.
            load.setTaskType(AdTask.TaskType.SHOW);
            SingleLoadManager.load(load, result -> {
                if (result.getStatus() == LoadResult.Status.SUCCESS) {
                    log("load "+adFormat.getLabel()+" start show success");
                    RiskMonitor.onAdShow(currentLoad.getAdInfo());
                    // Click, hide and reward events reach the app listener only through this
                    // listener. It is attached here, once display has succeeded.
                    currentLoad.setClientListener(new RewardedAdapterListenerImpl(){
                        @Override
                        public void onRewardedAdClicked(Bundle bundle) {
                            log("RewardedAdapterListenerImpl onRewardedAdClicked");
                            if (!destroyed && params.listener != null) {
                                params.listener.onAdClicked(currentLoad.getAdInfo());
                            }
                        }

                        @Override
                        public void onRewardedAdHidden(Bundle bundle) {
                            log("RewardedAdapterListenerImpl onRewardedAdHidden");
                            if (!destroyed && params.listener != null) {
                                params.listener.onAdHidden(currentLoad.getAdInfo());
                            }
                            // Hiding ends the ad's life. onDestroy runs the DESTROY task and
                            // clears currentLoad, so the wrapper cannot show again.
                            onDestroy(params);
                            RiskMonitor.onAdHidden();
                        }

                        @Override
                        public void onUserRewarded(Bundle bundle) {
                            // Rewards go only to listeners of the reward subtype. Plain listeners
                            // receive the other events but no reward.
                            if (!destroyed && params.listener instanceof VelmeraRewardListener) {
                                ((VelmeraRewardListener) params.listener).onUserReward(currentLoad.getAdInfo());
                            }
                        }
                    });
                    if (!destroyed && params.listener != null) {
                        params.listener.onAdDisplayed(currentLoad.getAdInfo());
                    }
                } else {
                    if (result.getError() != null){
                        log("load  "+adFormat.getLabel()+" start show fail: "+result.getError().getMessage());
                    }
                    if (!destroyed && params.listener != null) {
                        params.listener.onAdDisplayedFailed(currentLoad.getAdInfo(), result.getError());
                    }
                }
            });
        } else {
            // The not-ready failure is delivered on the main thread with AD_NOT_READY. The
            // display-failure report is sent at once, with no report params.
            ThreadUtils.runOnMainThread("AdRewardedWrapper show fail", () -> {
                if (!destroyed && params.listener != null) {
                    params.listener.onAdDisplayedFailed(currentLoad==null? params.getAdInfo() :currentLoad.getAdInfo(), VelmeraAdapterError.AD_NOT_READY);
                }
            });
            VelmeraReportUtils.adDisplayed(currentLoad==null? params.getAdInfo() :currentLoad.getAdInfo(), null,  VelmeraAdapterError.AD_NOT_READY);
        }
    }

    @Override
    public void loadAds(AdRequestParams params, List<ConfigUnitBean> unitList) {


        // Starts the timing whose elapsed value later appears in the bidding report.
        reportState.startLoad();
        List<AdPlatformUnit<VelmeraRewardedAdapter>> platforms = createPlatforms(params, unitList);

        // No adapters could be built, so the load ends with BAD_REQUEST for the app and error code
        // 1000 in the report.
        if (platforms.isEmpty()) {
            ThreadUtils.runOnMainThread("AdRewardedWrapper loadFail", () -> {
                if (!destroyed && params.listener != null) {
                    params.listener.onAdLoadFail(params.getAdUnitId(), VelmeraAdapterError.BAD_REQUEST);
                }
            });

            VelmeraReportUtils.allBiding(params.getAdInfo(), reportState.getReportData(), new VelmeraAdapterError(1000, "load platform empty"));

            log("load "+adFormat.getLabel()+" create platform empty");

            return;
        }
        // sources and baseLoads hold the same objects. baseLoads has the base type that
        // AdLoadManager takes, and sources keeps the subtype for pruning in the callback.
        List<PlatformRewardedLoad> sources = new ArrayList<>();
        List<PlatformLoad<VelmeraRewardedAdapter, Bundle>> baseLoads = new ArrayList<>();
        Map<String, Object> reportMap = new HashMap<>();

        // Collects the platform labels joined by commas. For example, units labelled a and b give
        // "a,b", which is logged and reported as request_platform.
        StringBuilder builder = new StringBuilder();
        for (AdPlatformUnit<VelmeraRewardedAdapter> platform : platforms) {
            PlatformRewardedLoad load = new PlatformRewardedLoad(platform);
            load.setTaskType(AdTask.TaskType.LOAD);
            sources.add(load);
            baseLoads.add(load);

            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(platform.platformLabel);
        }
        log("load "+adFormat.getLabel()+" create platform "+builder);
        reportMap.put("request_platform", builder.toString());
        VelmeraReportUtils.allLoadRequest(params.getAdInfo(), reportMap);
        // Runs every load together under the timeout set for this app and ad unit. The callback
        // judges each load by its unit's loaded flag, which onRewardedAdLoaded sets after material
        // loading finishes.
        AdLoadManager.create().loadAll(
                baseLoads,
                VelmeraCore.getLoadTimeout(params.getAppId(), params.getAdUnitId()),
                 (results)->{
                    Iterator<PlatformRewardedLoad> it = sources.iterator();
                    List<String> loadSuccess = new ArrayList<>();
                    List<String> loadErrors = new ArrayList<>();
                    List<BidingUnitData> unitDataList = new ArrayList<>();
                    Map<String, PlatformRewardedLoad> sourcesCache = new HashMap<>();
                    while (it.hasNext()) {
                        PlatformRewardedLoad load = it.next();
                        AdPlatformUnit<VelmeraRewardedAdapter> unit = load.unit;
                        // Units that failed or did not finish in time are dropped from sources and
                        // released, and their labels go to load_error. Because they never enter
                        // sourcesCache, they can neither win nor receive a loss notice.
                        if (!unit.loaded) {
                            it.remove();
                            loadErrors.add(load.unit.platformLabel);
                            load.logDestroy();
                            continue;
                        }
                        unitDataList.add(unit.toBidingUnitData());
                        // The cache is keyed by ad unit id. Two loads with the same id keep only
                        // the later one here, though both still appear in unitDataList.
                        sourcesCache.put(load.unit.adUnitId, load);
                        loadSuccess.add(load.unit.platformLabel);
                        // Weighted price example: price 100 with ratio 0.8 gives 80. If 80 beats
                        // bestPrice, bestPrice becomes round(80) = 80, and bestUnit and priceRatio
                        // 0.8 are recorded for later local bidding.
                        final double price = unit.getPrice() * unit.priceRatio;

                        if (price > bestPrice) {
                            bestPrice = Math.round(unit.getPrice() * unit.priceRatio);
                            bestUnit = unit.toBidingUnitData();
                            priceRatio = unit.priceRatio;
                        }
                    }
                    Map<String, Object> reportMapResult = new HashMap<>();
                    reportMapResult.put("load_success", String.join(",", loadSuccess));
                    reportMapResult.put("load_error", String.join(",", loadErrors));
                    VelmeraReportUtils.allLoad(params.getAdInfo(), reportMapResult);
                    log("load success size: " + sources.size());
                    // Every platform failed, so the app gets NO_FILL and the bidding report
                    // records the same error, both on the main thread.
                    if (sources.isEmpty()) {
                        ThreadUtils.runOnMainThread("AdRewardedWrapper cache empty loadFail", () -> {
                            if (!destroyed && params.listener != null) {
                                params.listener.onAdLoadFail(params.getAdUnitId(), VelmeraAdapterError.NO_FILL);
                            }
                            VelmeraReportUtils.allBiding(params.getAdInfo(), reportState.getReportData(), VelmeraAdapterError.NO_FILL);
                        });
                        return;
                    }
                    // If the wrapper was destroyed during loading, bidding is skipped. Each
                    // survivor gets a loss notice with second price round(bestPrice × 1.2), so 80
                    // gives 96, and is released.
                    if (!destroyed) {
                        requestBidding(params, unitDataList, sourcesCache);
                    } else {
                        failRemaining(sourcesCache, Math.round(bestPrice*1.2));
                        ThreadUtils.runOnMainThread("load destroy", () -> {
                            VelmeraReportUtils.allBiding(params.getAdInfo(), reportState.getReportData(), VelmeraAdapterError.LOAD_DESTROY);
                        });
                    }
                });
    }

    /**
     * Chooses the winner among the loaded sources. Local bidding skips the network and takes
     * bestUnit when it is enabled for this ad unit and bestUnit's load is still cached. Otherwise
     * the server decides.
     */
    private void requestBidding(
            AdRequestParams params,
            List<BidingUnitData> unitDataList,
            Map<String, PlatformRewardedLoad> sourcesCache) {
        reportState.startBidding();
        if (VelmeraCore.useLocalBidding(params.getAppId(),params.getAdUnitId())
                && bestUnit != null
                && sourcesCache.containsKey(bestUnit.getAdUnitId())){
            applyDiscountedUnit(bestUnit, sourcesCache, params);
            return;
        }
        // 1. 准备请求
        BiddingParams request = new BiddingParams(params.getAdUnitId(), params.getRequestId(),adFormat.getLabel(), unitDataList);
        // 2. 发起请求
        BiddingApi.request(request,new ResponseCallback<BaseBean<BiddingBean>>() {
            @Override
            public void onSuccess(BaseBean<BiddingBean> data) {
                // A destroyed wrapper, a null response, a non-200 code or a missing body all count
                // as failure. A null response is reported with code -5213.
                if (destroyed || data == null || data.getCode() != 200 || data.getData() == null) {
                    bidingFailed(sourcesCache,params,data==null?-5213:data.getCode(),data == null?"biding ad not find":data.getMessage());
                    return;
                }
                BiddingBean resp = data.getData();

                if (resp.getWinningAd()==null || !sourcesCache.containsKey(resp.getWinningAd().getAdUnitId())){
                    //无匹配广告单元
                    bidingFailed(sourcesCache,params,data.getCode(),data.getMessage());
                    return;
                }
                applyWinningUnit(resp.getWinningAd(), sourcesCache, params);

            }
            @Override
            public void onFailure(int code, String message) {
                //如果在竞价时出现错误，读取本地竞价结果，如果不存在，则统计竞价失败
                if (localBidOnFailure && !destroyed) {
                    // The fallback goes through applyDiscountedUnit, so the local winner is priced
                    // at its raw price times the stored ratio, just as in local bidding.
                    if (bestUnit != null && sourcesCache.containsKey(bestUnit.getAdUnitId())){
                        applyDiscountedUnit(bestUnit, sourcesCache, params);
                        return;
                    }
                }

                bidingFailed(sourcesCache,params,code,message);
            }
        });
    }

    /**
     * Both callers pass bestUnit itself, so its prices are updated in place. The origin price is
     * the raw unit price and the price is round(origin × priceRatio): raw 100 at ratio 0.8 gives
     * price 80 and origin 100.
     */
    private void applyDiscountedUnit(
            BidingUnitData unitData,
            Map<String, PlatformRewardedLoad> sourcesCache,
            AdRequestParams params) {
        unitData.setOriginPrice(
                bestUnit.getPrice()
        );
        unitData.setPrice(
                Math.round(
                        unitData.getOriginPrice()*priceRatio
                )
        );
        applyWinningUnit(unitData, sourcesCache, params);
    }

    /**
     * Makes the given unit the winner. If its id is not in the cache nothing happens, which is why
     * every caller checks containsKey first.
     */
    private void applyWinningUnit(
            BidingUnitData winningAd,
            Map<String, PlatformRewardedLoad> sourcesCache,
            AdRequestParams params) {
        currentLoad = sourcesCache.get(winningAd.getAdUnitId());
        if (currentLoad != null) {
            // Copies the winning prices into the unit so that later ad info and reports carry the
            // bid result.
            currentLoad.unit.setPrice(winningAd.getPrice());
            currentLoad.unit.setOriginPrice(winningAd.getOriginPrice());
            // Sends a win notice unless wins are skipped globally. The loss info carries the
            // winner's platform and the bid's second price.
            if (!VelmeraCore.skipWinCallback) {
                currentLoad.adapter.onBidingCallback(
                        true,
                        new VelmeRaLossInfo(
                                VelmeRaPlatform.getByLabel(currentLoad.unit.platformLabel),
                                winningAd.getSecondPrice()
                        )
                );
            }

            // The load success reaches the app on the main thread. The runnable reads currentLoad
            // when it runs, not when it is scheduled.
            ThreadUtils.runOnMainThread("AdAppOpenWrapper biding success", () -> {
                if (params.listener != null) {
                    params.listener.onAdLoad(currentLoad.getAdInfo());
                }
            });
            // Bidding timing ends before the report is sent, and the winner's report params are
            // merged into the report data.
            reportState.endBidding();
            if (currentLoad.unit.reportParams != null){
                reportState.getReportData().putAll(currentLoad.unit.reportParams);
            }
            VelmeraReportUtils.allBiding(currentLoad.getAdInfo(), reportState.getReportData(), null);
            log("load "+reportState.getElapsed() + " " + adFormat.getLabel()+" binding win: "+currentLoad.unit.platformLabel+" local cache size: "+sourcesCache.size());
            // The winner is removed first so that failRemaining notifies and releases only the
            // losers. The winner's origin price is passed to them as the second price.
            sourcesCache.remove(winningAd.getAdUnitId());
            failRemaining(sourcesCache, winningAd.getOriginPrice());
        }
    }

    /**
     * Ends bidding with no winner. When the wrapper was destroyed the app is not called back and
     * the report records BIDDING_DESTROY. Otherwise the app gets the code and message. Every
     * cached load then receives a loss notice at round(bestPrice × 1.2) and is released.
     */
    private void bidingFailed(Map<String, PlatformRewardedLoad> sourcesCache, AdRequestParams params, int code, String message) {
        VelmeraError error = destroyed ? VelmeraAdapterError.BIDDING_DESTROY : new VelmeraAdapterError(code, message);
        if (!destroyed) {
            ThreadUtils.runOnMainThread("AdAppOpenWrapper biding failure", () -> {
                log("load "+adFormat.getLabel() +" load win error: "+message);
                if (params.listener != null) {
                    params.listener.onAdLoadFail(params.getAdUnitId(), error);
                }
            });
        }
        reportState.endBidding();
        VelmeraReportUtils.allBiding(params.getAdInfo(), reportState.getReportData(), error);
        failRemaining(sourcesCache,  Math.round(bestPrice*1.2));
    }

    /**
     * For each remaining load it sends a loss notice when its platform supports bidding callbacks,
     * then releases it. The notice names the winner's platform, or Other when no winner was set.
     * Loads without callback support are released as well.
     */
    public void failRemaining(Map<String, PlatformRewardedLoad> remainingSources, double secondPrice) {
        if (!remainingSources.isEmpty()) {
            for (Map.Entry<String, PlatformRewardedLoad> item : remainingSources.entrySet()) {
                PlatformRewardedLoad source = item.getValue();
                if (VelmeraCore.supportsBidingCallback(source.unit.platformLabel)) {
                    source.adapter.onBidingCallback(false, new VelmeRaLossInfo(VelmeRaPlatform.getByLabel(currentLoad == null ? VelmeRaPlatform.Other.getLabel() : currentLoad.unit.platformLabel), secondPrice));
                }
                source.logDestroy();
            }
        }

    }

    /**
     * Handles a loss reported from outside after this wrapper won. It is recorded as a win notice
     * with false and passed to the adapter only when the platform supports bidding callbacks.
     */
    @Override
    public void onLoss(VelmeRaLossInfo loss) {
        if (currentLoad != null && loss != null) {
            VelmeraReportUtils.winNotice(false, currentLoad.getAdInfo(), loss);
            if (VelmeraCore.supportsBidingCallback(currentLoad.unit.platformLabel)) {
                currentLoad.adapter.onBidingCallback(false, loss);
            }
        }

    }

    /**
     * Records the final win price and passes it to the adapter, without the supportsBidingCallback
     * check used for losses.
     */
    @Override
    public void onWinPrice(double price) {
        if (currentLoad != null) {
            VelmeraReportUtils.winNotice(true, currentLoad.getAdInfo(), new VelmeRaLossInfo(price));
            currentLoad.adapter.onBidingCallback(true, new VelmeRaLossInfo(price));
        }

    }

    /**
     * Once destroyed is set, repeat calls do nothing. The DESTROY task keeps its own reference to
     * the load, so currentLoad can be cleared right after the task is started.
     */
    @Override
    public void onDestroy(AdWrapperBase adWrapper) {
        if (!destroyed) {
            super.onDestroy(adWrapper);
            log("load "+adFormat.getLabel()+" destroy");
            VelmeraReportUtils.adDestroy(currentLoad == null ? adWrapper.getAdInfo() : currentLoad.getAdInfo());
            if (currentLoad != null) {
                currentLoad.setTaskType(AdTask.TaskType.DESTROY);
                SingleLoadManager.load(currentLoad, (result) -> log("load "+adFormat.getLabel()+" destroy success"));
                currentLoad = null;
            }
        }

    }

    /**
     * One load per platform unit, used for LOAD, then SHOW, then DESTROY by changing taskType
     * before each run through a load manager.
     */
    public static class PlatformRewardedLoad extends PlatformLoad<VelmeraRewardedAdapter, Bundle> {

        private static final String TAG = "PlatformRewardedLoad";
        /**
         * Passed to each load report. Nothing in this class changes it.
         */
        private final AtomicBoolean firstLoad = new AtomicBoolean(true);

        /**
         * App-facing listener that the wrapper sets after a successful show. It is cleared when
         * the DESTROY task runs.
         */
        private RewardedAdapterListenerImpl clientListener;
        /**
         * Callback of the task now running. Each LOAD or SHOW dispatch replaces it, and adapter
         * events complete it.
         */
        AdTask.TaskCallback<Bundle> loadCallback;
        /**
         * Adapter events move to the main thread before they touch unit state, complete the task
         * callback or send reports.
         */
        private final RewardedAdapterListenerImpl innerListener = new RewardedAdapterListenerImpl() {
            @Override
            public void onRewardedAdClicked(Bundle bundle) {
                ThreadUtils.runOnMainThread("onRewardedAdClicked", () -> {
                    if(clientListener != null){
                        clientListener.onRewardedAdClicked(bundle);
                    }
                    ClickTracker.onClick(getAdInfo());
                    VelmeraReportUtils.adClick(getAdInfo(), unit.reportParams);
                });
            }

            @Override
            public void onRewardedAdDisplayFailed(Bundle bundle, VelmeraAdapterError error) {
                ThreadUtils.runOnMainThread("onRewardedAdDisplayFailed", () -> {
                    // The unit is marked displayed even when display fails, so it counts as used.
                    unit.displayed = true;
                    VelmeraSdkConfiguration.Instance.logger.iLog(TAG, "onRewardedAdDisplayFailed: " + (error == null ? "null" : error.getMessage()));
                    // A null error is replaced with AD_NOT_READY so that the failed show task
                    // always carries an error.
                    loadCallback.onError(bundle, error == null ? VelmeraAdapterError.AD_NOT_READY : error);
                    VelmeraReportUtils.adDisplayed(getAdInfo(), unit.reportParams, error);
                });
            }

            @Override
            public void onRewardedAdDisplayed(Bundle bundle) {
                ThreadUtils.runOnMainThread("onRewardedAdDisplayed", () -> {
                    unit.displayed = true;
                    VelmeraSdkConfiguration.Instance.logger.iLog(TAG, "onRewardedAdDisplayed");
                    loadCallback.onSuccess(bundle);
                    VelmeraReportUtils.adDisplayed(getAdInfo(), unit.reportParams, null);
                });
            }

            @Override
            public void onRewardedAdHidden(Bundle bundle) {
                ThreadUtils.runOnMainThread("onRewardedAdHidden", () -> {
                    if(clientListener != null){
                        clientListener.onRewardedAdHidden(bundle);
                    }
                    VelmeraReportUtils.adHidden(getAdInfo());
                });
            }

            @Override
            public void onRewardedAdLoadFailed(Bundle bundle, VelmeraAdapterError error) {
                ThreadUtils.runOnMainThread("onRewardedAdLoadFailed", () -> {
                    VelmeraSdkConfiguration.Instance.logger.iLog(TAG, "onRewardedAdLoadFailed: " + (error == null ? "null" : error.getMessage()));
                    // A null error becomes NO_FILL, so the failed load task always carries an
                    // error.
                    loadCallback.onError(bundle, error == null ? VelmeraAdapterError.NO_FILL : error);
                    VelmeraReportUtils.adLoad(firstLoad,getAdInfo(), unit.reportParams, error);
                });
            }

            @Override
            public void onRewardedAdLoaded(Bundle bundle, Object ad) {
                // The load time is taken on the adapter's callback thread, before the move to the
                // main thread.
                unit.loadTime = FlagUtils.getBidingTime();
                ThreadUtils.runOnMainThread("onRewardedAdLoaded", () -> {
                    // Reads currency, revenue and a JSON material description from the bundle. A
                    // missing revenue key gives 0.0. A material string that fails to parse is
                    // printed and skipped, so the load still finishes.
                    if (bundle != null) {
                        unit.currency = bundle.getString("currency");
                        unit.setRevenue(bundle.getDouble("revenue"));
                        if (bundle.containsKey("material")) {
                            try {
                                unit.materialInfo = GsonUtils.fromJson(bundle.getString("material"), VelmeraMaterialInfo.class);
                            } catch (Exception e) {
                                System.err.println(e.getMessage());
                            }
                        }
                        unit.applyBundle(bundle);
                    }

                    // The load counts as finished only after MaterialLoader calls back. The
                    // callback sets loaded and completes the task whatever the error argument
                    // holds.
                    MaterialLoader.load(ad, unit.getAdInfo(), unit.materialParams, ((material, error) -> {
                        unit.loaded = true;
                        VelmeraSdkConfiguration.Instance.logger.iLog(TAG, "onRewardedAdLoaded");
                        unit.material = material;
                        loadCallback.onSuccess(bundle);
                        VelmeraReportUtils.adLoad(firstLoad, getAdInfo(), unit.reportParams, null);
                    }));
                });
            }

            @Override
            public void onUserRewarded(Bundle bundle) {
                ThreadUtils.runOnMainThread("onUserRewarded", () -> {
                    if(clientListener != null){
                        clientListener.onUserRewarded(bundle);
                    }
                    VelmeraReportUtils.adReward(getAdInfo(), unit.customData);
                });
            }
        };

        /**
         * Reports the exception as error 1000, tagged as a load or a display by task type. A
         * DESTROY task is only logged. The task's result is null.
         */
        @Override
        public Bundle onException(Throwable throwable) {
            if(taskType == AdTask.TaskType.LOAD){
                VelmeraReportUtils.adLoad(firstLoad,getAdInfo(), unit.reportParams, new VelmeraAdapterError(1000, throwable));
            }else if(taskType == AdTask.TaskType.SHOW){
                VelmeraReportUtils.adDisplayed(getAdInfo(), unit.reportParams, new VelmeraAdapterError(1000, throwable));
            }
            VelmeraSdkConfiguration.Instance.logger.eLog(TAG, unit.platformLabel+" "+taskType+" onException: " + throwable.getMessage());
            return null;
        }

        /**
         * Releases through the base class under this class's tag. It is used for loads that
         * failed, lost or were dropped.
         */
        public void logDestroy(){
            release(TAG);
        }

        @Override
        public void dispatch(AdTask.TaskCallback<Bundle> callback) {
            // LOAD runs the adapter under the top activity, and an error from runWithActivity goes
            // through onRewardedAdLoadFailed so it follows the normal failure path. SHOW calls the
            // adapter directly. Any other task type destroys the adapter, drops the client
            // listener and completes with null.
            if(taskType == AdTask.TaskType.LOAD){
                loadCallback = callback;
                runWithActivity(ActivityUtils.getTopActivity(), ()-> adapter.loadRewardedAd(
                        new AdWrapper.LoadRequest(unit.adUnitId, unit.localExtras, unit.customData, unit.serverExtras, getAdInfo()),
                        ActivityUtils.getTopActivity(),
                        innerListener),
                        (exception)-> innerListener.onRewardedAdLoadFailed(null, exception)
                );
            }else if(taskType == AdTask.TaskType.SHOW){
                loadCallback = callback;
                adapter.showRewardedAd(
                        new AdWrapper.LoadRequest(unit.adUnitId, unit.localExtras, unit.customData, unit.serverExtras, getAdInfo()),
                        ActivityUtils.getTopActivity(),
                        innerListener);
            }else{
                adapter.destroy();
                this.clientListener = null;
                callback.onSuccess(null);
            }
        }

        public void setClientListener(RewardedAdapterListenerImpl clientListener) {
            this.clientListener = clientListener;
        }

        public PlatformRewardedLoad(AdPlatformUnit<VelmeraRewardedAdapter> unit) {
            super(unit);
        }
    }
    /**
     * Adapter listener whose methods do nothing, so subclasses override only the events they
     * handle.
     */
    public static class RewardedAdapterListenerImpl implements VelmeraRewardedAdapterListener {

        @Override
        public void onRewardedAdClicked(Bundle info) {

        }

        @Override
        public void onRewardedAdDisplayFailed(Bundle info, VelmeraAdapterError error) {

        }

        @Override
        public void onRewardedAdDisplayed(Bundle info) {

        }

        @Override
        public void onRewardedAdHidden(Bundle info) {

        }

        @Override
        public void onRewardedAdLoadFailed(Bundle info, VelmeraAdapterError error) {

        }

        @Override
        public void onRewardedAdLoaded(Bundle info, Object ad) {

        }

        @Override
        public void onUserRewarded(Bundle info) {

        }
    }
}
