/*
 * Adapts the ad network's splash ad to the mediation framework's custom splash adapter contract.
 * loadAd reads the placement id, view size and timeout from the two extra maps and starts an
 * asynchronous load with this object as the load listener. The load and render callbacks then
 * report a price and success or failure back through the framework's call* methods. The rendered
 * ad is kept in ttSplashAd, which drives isReady, showAd, bidding notifications and media extra
 * info until destroyAd clears it. The hasCalledBiddingResultC2S flag lets a client-side price be
 * reported at most once per load.
 */
package com.velrilio.csj;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.czhj.sdk.logger.SigmobLog;
import com.velrilio.sdk.base.TBError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.common.util.UIUtils;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.Map;

/**
 * 穿山甲splash
 */
public class SplashAdAdapter extends WMCustomSplashAdapter implements TTAdNative.CSJSplashAdListener, CSJSplashAd.SplashAdListener {
    private static final String TAG = "csj.SplashAdAdapter";
    
    private String placementId;
    private CSJSplashAd ttSplashAd;
    /**
     * Reset by every loadAd and set just before a price is reported, so that when both the
     * load-success and render-success callbacks see a price for the same load, only the first one
     * reports it; volatile so a write in one thread is visible to callbacks running in another.
     */
    private volatile boolean hasCalledBiddingResultC2S = false;
    
    @Override
    public Object getChannelObject() {
        // Null until a render succeeds, and null again after destroyAd.
        return ttSplashAd;
    }
    
    @Override
    public void loadAd(final Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        try {
            // Cleared first so a reused adapter can report a price for the new load.
            hasCalledBiddingResultC2S = false;
            placementId = (String) serverExtra.get("placementId");
            LogFactory.getLogger().i(TAG, () -> "loadAd: " + placementId);
            // A missing or empty placement id fails the load at once with internal code 141,
            // before the SDK is touched.
            if (TextUtils.isEmpty(placementId)) {
                TBError error = TBError.ERROR_ADN_LOAD.copy();
                error.setInternalCode(141);
                error.setMessage(error.getMessage() + ": \u4f20\u5165\u7684\u6e20\u9053\u4ee3\u7801\u4f4d\u7b49\u53c2\u6570\u4e3a\u7a7a");
                callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
                return;
            }
            
            TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(context.getApplicationContext());
            
            //默认宽高
            int[] screenSize = UIUtils.getScreenSize(context);
            int screenWidth = screenSize[0];
            int screenHeight = screenSize[1];
            // The screen size, converted by UIUtils.px2dip, is the default express view size when
            // localExtra gives no width or height.
            float adWidth = UIUtils.px2dip(context, screenWidth);
            float adHeight = UIUtils.px2dip(context, screenHeight);
            
            final int loadTimeOutMilli;
            //单位 秒
            int loadTimeout = 5;
            // Any failure while reading the optional overrides, such as a value that is not an
            // Integer failing the (int) cast, is only printed; values set before the failure stay,
            // so loading goes on with them.
            try {
                
                Object widthObj = localExtra.get("ad_key_width");
                
                // A width of 0 counts as absent and keeps the screen width; the same holds for the
                // height below.
                if (widthObj != null && (int) widthObj != 0) {
                    adWidth = UIUtils.px2dip(context, NumberUtils.parseInt(String.valueOf(widthObj)));
                }
                Object heightObj = localExtra.get("ad_key_height");
                if (heightObj != null && ((int) heightObj != 0)) {
                    adHeight = UIUtils.px2dip(context, NumberUtils.parseInt(String.valueOf(heightObj)));
                }
                // The server value is in seconds; when the key is absent the default of 5 stays.
                Object loadTimeoutObj = serverExtra.get("load_timeout");
                if (loadTimeoutObj != null) {
                    loadTimeout = NumberUtils.parseInt(String.valueOf(loadTimeoutObj));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Example: a load_timeout of "3" gives 3000 ms, and no load_timeout gives 5000 ms.
            loadTimeOutMilli = loadTimeout * 1000;
            
            AdSlot.Builder builder = new AdSlot.Builder()
                    .setCodeId(placementId)
                    .setExpressViewAcceptedSize(adWidth, adHeight)
                    .setSupportDeepLink(true);
            
            // Only bidding type 0 passes the bid response string to the slot; other types load
            // without it.
            if (getBiddingType() == 0) {
                builder.withBid(getHbResponseStr());
            }
            
            AdSlot adSlot = builder.build();
            // Results arrive later on this object's CSJSplashAdListener methods; nothing is
            // reported from this call itself.
            mTTAdNative.loadSplashAd(adSlot, this, loadTimeOutMilli);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(142);
            error.setMessage(error.getMessage() + ": \u8c03\u7528\u4e09\u65b9 load \u65b9\u6cd5\u5f02\u5e38\u5d29\u6e83: " + throwable.getMessage());
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
        }
    }
    
    @Override
    public boolean isReady() {
        // True only between a successful render and destroyAd, because ttSplashAd is assigned only
        // in onSplashRenderSuccess.
        return ttSplashAd != null;
    }
    
    @Override
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return AdapterProxy.getBiddingToken(context, localExtra, serverExtra);
    }
    
    @Override
    public Map<String, Object> getMediaExtraOption() {
        if (ttSplashAd != null) {
            // Before any ad has rendered, the superclass value is returned instead.
            return AdapterProxy.getRequestId(ttSplashAd.getMediaExtraInfo());
        }
        return super.getMediaExtraOption();
    }
    
    @Override
    public void notifyBiddingResult(WMBidResult bidResult) {
        try {
            LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult: " + bidResult.isWin + ':' + bidResult.winEcpm);
            // Both callback methods return quietly when no ad is held, for example after destroyAd
            // or a failed load, so a late result is dropped.
            AdapterProxy.notifyBiddingResult(bidResult, new BidResultCallback() {
                @Override
                public void win(Double ecpm) {
                    if (ttSplashAd == null) {
                        return;
                    }
                    ttSplashAd.win(ecpm);
                }
                
                @Override
                public void loss(Double ecpm, String lossReason, String winAdn) {
                    if (ttSplashAd == null) {
                        return;
                    }
                    ttSplashAd.loss(ecpm, lossReason, winAdn);
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
    
    @Override
    public void showAd(ViewGroup container, Map<String, Object> serverExtra) {
        try {
            LogFactory.getLogger().i(TAG, () -> "showAd: " + placementId);
            if (isReady()) {
                int bidType = getBiddingType();
                // For bidding type 1 the server's eCpm string is set as the ad's price before
                // showing; a missing value skips this, and a non-numeric one throws into the catch
                // below.
                if (bidType == 1) {
                    Object eCpm_obj = serverExtra.get("eCpm");
                    if (eCpm_obj != null) {
                        String eCpm = (String) eCpm_obj;
                        ttSplashAd.setPrice(Double.parseDouble(eCpm));
                    }
                }
                
                // The listener is attached here, so show, click and close events reach the
                // framework only for ads shown through this method.
                ttSplashAd.showSplashView(container);
                ttSplashAd.setSplashAdListener(this);
                
            } else {
                // When no rendered ad is held, a not-ready show error is reported without calling
                // the SDK.
                TBError error = TBError.ERROR_ADN_NOT_READY.copy();
                callSplashAdShowError(new WMAdapterError(error.getErrorCode(), error.getMessage()));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // A crash while showing is reported with internal code 163, and the throwable's
            // message is kept as the internal message.
            TBError error = TBError.ERROR_ADN_SHOW.copy();
            error.setInternalCode(163);
            error.setMessage(error.getMessage() + "; \u6e20\u9053\u5c55\u793a\u5d29\u6e83\u5f02\u5e38");
            error.setInternalMsg(throwable.getMessage());
            callSplashAdShowError(new WMAdapterError(error.getErrorCode(), String.valueOf(error.getInternalCode()), error.getMessage()));
        }
        
    }
    
    @Override
    public void destroyAd() {
        super.destroyAd();
        if (ttSplashAd != null) {
            // The mediation manager is destroyed first, then the listeners are detached and the
            // field is cleared, so isReady turns false and later bidding callbacks are ignored.
            ttSplashAd.getMediationManager().destroy();
            
            ttSplashAd.setSplashAdListener(null);
            ttSplashAd.setDownloadListener(null);
            ttSplashAd = null;
        }
    }
    
    //------------TTAdNative.CSJSplashAdListener--------start-----------
    @Override
    public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
        LogFactory.getLogger().i(TAG, () -> "onSplashLoadSuccess");
        // Runs only for bidding type 1 and only if no price has been sent yet. With a null
        // default, an ad without a price reports nothing here and leaves the report to
        // onSplashRenderSuccess; load success itself waits for the render.
        if (!hasCalledBiddingResultC2S && getBiddingType() == 1) {
            String ecpm = getPrice(csjSplashAd, null);
            SigmobLog.i(getClass().getSimpleName() + " onSplashLoadSuccess eCpm = " + ecpm);
            if (!TextUtils.isEmpty(ecpm)) {
                hasCalledBiddingResultC2S = true;
                callLoadBiddingSuccess(new BidPrice(ecpm));
            }
        }
    }
    
    @Override
    public void onSplashLoadFail(CSJAdError error) {
        LogFactory.getLogger().i(TAG, () -> "onSplashLoadFail: " + (error == null ? "null" : error));
        // The SDK error's code and message are forwarded, and AdapterProxy derives the middle
        // field from the message.
        callLoadFail(new WMAdapterError(error.getCode(), AdapterProxy.getReason(error.getMsg()), error.getMsg()));
    }
    
    @Override
    public void onSplashRenderSuccess(CSJSplashAd ttSplashAd) {
        LogFactory.getLogger().i(TAG, () -> "onSplashRenderSuccess");
        // A null ad at render time fails the load with internal code 143.
        if (ttSplashAd == null) {
            TBError error = TBError.ERROR_ADN_LOAD.copy();
            error.setInternalCode(143);
            error.setMessage(error.getMessage() + ": \u52a0\u8f7d\u56de\u8c03\u7684\u53c2\u6570\u5e7f\u544a\u5bf9\u8c61/\u5217\u8868\u4e3a\u7a7a");
            callLoadFail(new WMAdapterError(error.getErrorCode(), error.getExtraErrorCode(), error.getMessage()));
            return;
        }
        
        // Stored before callLoadSuccess so the framework already sees isReady as true when it is
        // notified.
        this.ttSplashAd = ttSplashAd;
        //c2s
        if (!hasCalledBiddingResultC2S && getBiddingType() == 1) {
            // With a default of "0", a price is always reported here if the load callback did not
            // report one; an ad with no price gives BidPrice("0").
            String ecpm = getPrice(ttSplashAd, "0");
            SigmobLog.i(getClass().getSimpleName() + " onSplashRenderSuccess eCpm = " + ecpm);

                hasCalledBiddingResultC2S = true;
                callLoadBiddingSuccess(new BidPrice(ecpm));

        }
        
        // Load success is reported only after the render succeeds, never from onSplashLoadSuccess.
        callLoadSuccess();
        
    }
    
    @Override
    public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError error) {
        LogFactory.getLogger().i(TAG, () -> "onSplashRenderFail: " + (error == null ? "null" : error));
        // A render failure is also reported as a load failure, and ttSplashAd stays unset.
        callLoadFail(new WMAdapterError(error.getCode(), AdapterProxy.getReason(error.getMsg()), error.getMsg()));
    }
    
    //------------TTAdNative.CSJSplashAdListener--------end-----------
    
    
    //------------CSJSplashAd.SplashAdListener--------start-----------
    
    @Override
    public void onSplashAdShow(CSJSplashAd csjSplashAd) {
        LogFactory.getLogger().i(TAG, () -> "onSplashAdShow");
        callSplashAdShow();
    }
    
    @Override
    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
        LogFactory.getLogger().i(TAG, () -> "onSplashAdClick");
        callSplashAdClick();
    }
    
    @Override
    public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
        LogFactory.getLogger().i(TAG, () -> "onSplashAdClose");
        // Every closeType is reported as the same closed event.
        callSplashAdClosed();
    }
    
    //------------CSJSplashAd.SplashAdListener--------end-----------
    
    
    private static String getPrice(CSJSplashAd ad, String def) {
        // Reads "price" from the ad's media extra info as a string, so an Integer 150 gives "150";
        // a null ad, a null map, a missing key or an exception while reading gives def.
        if (ad != null) try {
            Map<String, Object> map = ad.getMediaExtraInfo();
            if (map != null) {
                Object object = map.get("price");
                if (object != null) {
                    return String.valueOf(object);
                }
            }
        } catch (Exception e) {
            SigmobLog.e(e.getMessage());
        }
        return def;
    }
}
