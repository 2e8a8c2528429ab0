/*
 * Adapts a Velmera banner view to WindMill's custom banner contract. loadAd reads the placement
 * and an optional "WxH" size from the server extras, then builds the view. It also forwards each
 * Velmera listener callback to the matching WindMill call. WindMill then fetches the view through
 * getBannerView, reports the auction outcome through notifyBiddingResult and releases the view
 * with destroyAd. The bannerView field is the state all these methods share, and each loadAd call
 * replaces it.
 */
package com.velrilio.limo;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraBannerListener;
import com.velmera.media.VelmeraError;
import com.velmera.media.ad.VelmeraBannerView;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomBannerAdapter;
import com.velrilio.sdk.models.BidPrice;

import java.util.Map;

import org.json.JSONObject;

/**
 * Banner adapter holding one VelmeraBannerView per load. WindMill shows the view itself; it is null
 * before loadAd and after destroyAd.
 */
public class LimoCustomerBanner extends WMCustomBannerAdapter {
    private final String TAG = getClass().getSimpleName();
    private VelmeraBannerView bannerView;

    @Override
    public void loadAd(Context context, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        try {
            String placementId = (String)serverExtras.get("placementId");
            // Width and height stay 0 unless custom_info yields a size that parses, and 0 is then
            // passed to setAdSize as it is.
            int width = 0;
            int height = 0;
            String customInfo = (String)serverExtras.get("custom_info");
            if (customInfo != null && !TextUtils.isEmpty(customInfo)) {
                try {
                    JSONObject jsonObject = new JSONObject(customInfo);
                    String adSize = jsonObject.optString("adSize");
                    // adSize is split on the first 'x', and each side is parsed as a float and
                    // then truncated: "320x50" gives 320 and 50, and "320.5x50" gives 320 and 50.
                    // If there is no 'x', or the key is absent (optString then yields ""), indexOf
                    // returns -1 and substring throws, so the catch leaves both sizes at 0.
                    int i = adSize.indexOf("x");
                    width = (int) Float.parseFloat(adSize.substring(0, i));
                    height = (int) Float.parseFloat(adSize.substring(i + 1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "loadAd:" + placementId + ":" + width + ":" + height);
            // A view can't be built without a context, so control falls through to the load
            // failure below.
            if (context != null) {
                bannerView = new VelmeraBannerView(context);
                bannerView.setUnitId(placementId);
                bannerView.setAdSize(width, height);
                bannerView.setBannerAdListener(new VelmeraBannerListener() {
                    @Override
                    public void onBannerLoad(VelmeraAdInfo velmeraAdInfo) {
                        // The price is truncated to an int before it is reported, so 12.9 is bid
                        // as "12".
                        int price = (int) velmeraAdInfo.getPrice();
                        // A bid price is reported only when getBiddingType() returns 1.
                        // callLoadSuccess follows in every case, after any price.
                        if (getBiddingType() == 1){
                            callLoadBiddingSuccess(new BidPrice(String.valueOf(price)));
                        }
                        callLoadSuccess();
                    }

                    @Override
                    public void onBannerFail(String positionId, VelmeraError velmeraError) {
                        // Velmera's own error code and message are passed through unchanged.
                        callLoadFail(new WMAdapterError(velmeraError.getCode(), velmeraError.getMessage()));
                    }

                    @Override
                    public void onBannerShow(VelmeraAdInfo velmeraAdInfo) {
                        callBannerAdShow();
                    }

                    @Override
                    public void onBannerClose(VelmeraAdInfo velmeraAdInfo) {
                        callBannerAdClosed();
                    }

                    @Override
                    public void onBannerClicked(VelmeraAdInfo velmeraAdInfo) {
                        callBannerAdClick();
                    }
                });
                bannerView.loadAd();
                // This return means the failure call below runs only for a null context.
                return;
            }
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "loadAd with activity is null or adSize is error"));
        } catch (Throwable th) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), th.getMessage()));
        }
    }

    public void notifyBiddingResult(boolean win, String price, Map<String, Object> extra) {
        Log.d(TAG, "notifyBiddingResult " + win + ":" + price);
        // Before loadAd or after destroyAd there is no view to notify, so the result is dropped.
        if (bannerView == null) {
            return;
        }
        if (win) {
            // price must parse as a double. A null or non-numeric string throws out of this
            // method, because nothing here catches it.
            bannerView.winNotice(Double.parseDouble(price));
        } else {
            bannerView.lossNotice(new VelmeRaLossInfo(Double.parseDouble(price)));
        }
    }

    @Override
    public boolean isReady() {
        // Returns true as soon as a view has been built, whether or not Velmera's load callback
        // has arrived yet.
        return bannerView != null;
    }

    @Override
    public View getBannerView() {
        return bannerView;
    }

    @Override
    public void destroyAd() {
        if (bannerView != null) {
            bannerView.destroy();
            // Clearing the field makes isReady return false, makes getBannerView return null and
            // makes later bidding notices return early.
            bannerView = null;
        }
    }
}
