/*
 * Picks one of two LyNativeAd implementations on each load and relays its outcome to the WM custom
 * native contract. loadAd reads isExpress from the JSON in serverMap's custom_info and builds an
 * express or unified ad with this adapter as listener. It then hands that ad the placement id and
 * both maps. The chosen object answers through onNativeAdLoadSuccess or onNativeAdFailToLoad, and
 * readiness, the data list, destroy and bidding calls are delegated to it.
 */
package com.velrilio.ly;

import android.content.Context;

import com.velrilio.ly.compat.LyBidCompat;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LyCustomerNativeAdapter extends WMCustomNativeAdapter implements LyNativeAd.AdListener {

    private String TAG = this.getClass().getSimpleName();
    private LyNativeAd lyNativeAdAdapter;
    /**
     * Chosen fresh on each load and returned by isExpressRender, so it matches the most recent
     * request.
     */
    private boolean isExpress;

    @Override
    public void destroyAd() {
        // Does nothing before the first load.
        if (lyNativeAdAdapter != null) {
            lyNativeAdAdapter.destroy();
        }
    }


    /**
     * Returns null before any load.
     */
    public List getNativeAdDataList() {
        return lyNativeAdAdapter != null ? lyNativeAdAdapter.getNativeAdDataList() : null;
    }

    @Override
    public boolean isExpressRender() {
        return isExpress;
    }

    @Override
    public boolean isReady() {
        return lyNativeAdAdapter != null && lyNativeAdAdapter.isReady();
    }

    @Override
    public void loadAd(Context context, Map<String, Object> localMap, Map<String, Object> serverMap) {
        try {
            String placementId = (String) serverMap.get("placementId");
            // Reset first, so a missing or malformed custom_info leaves it false and selects the
            // unified ad.
            isExpress = false;
            try {
                String custom_info = (String) serverMap.get("custom_info");
                JSONObject jsonObject = new JSONObject(custom_info);
                isExpress = jsonObject.optBoolean("isExpress");
            } catch (Throwable th) {
            }
            lyNativeAdAdapter = isExpress ? new LyNativeExpressAd(this, this) : new LyNativeUnifiedAd(this, this);
            lyNativeAdAdapter.loadAd(context, placementId, localMap, serverMap);
        } catch (Throwable e) {
            // Any throw, including a null serverMap, becomes a load failure with code 0.
            callLoadFail(new WMAdapterError(0, e.getMessage()));
        }
    }

    @Override
    public void notifyBiddingResult(WMBidResult result) {
        if (result == null) {
            return;
        }
        LyBidCompat.report(lyNativeAdAdapter, result.isWin, result.isWin ? result.lossEcpm : result.winEcpm);
    }

    public void notifyBiddingResult(boolean isWin, String price, Map<String,Object> localExtra) {
        LyBidCompat.report(lyNativeAdAdapter, isWin, price);
    }

    @Override
    public void onNativeAdLoadSuccess(List<Object> list, Object ecpm) {
        // A null ecpm is reported as the price "0".
        if (getBiddingType() == 1) {
            String price = "0";
            if (ecpm != null) {
                price = String.valueOf(ecpm);
            }
            callLoadBiddingSuccess(new BidPrice(price));
        }
        callLoadSuccess((List) list);
    }

    @Override
    public void onNativeAdFailToLoad(WMAdapterError error) {
        callLoadFail(error);
    }
}
