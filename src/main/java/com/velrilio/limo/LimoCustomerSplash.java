/*
 * Adapts a Velmera app-open ad to WindMill's splash contract, with this adapter registered as the
 * ad's own listener. loadAd builds the ad from the placement id, and showAd renders it into the
 * container WindMill supplies. The listener methods translate Velmera callbacks into WindMill's
 * splash load, show, close and click calls. Every method reads the mSplashAD field. Once destroyAd
 * clears it, readiness is false and bidding notices are dropped.
 */
package com.velrilio.limo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraError;
import com.velmera.media.VelmeraListener;
import com.velmera.media.ad.VelmeraAppOpen;
import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomSplashAdapter;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.splash.IWMSplashEyeAd;

import java.util.Map;

/**
 * Splash adapter that acts as its own VelmeraListener, so callbacks always refer to whatever
 * mSplashAD currently holds.
 */
public class LimoCustomerSplash extends WMCustomSplashAdapter implements VelmeraListener {
    private final String TAG = getClass().getSimpleName();
    private VelmeraAppOpen mSplashAD;

    public void loadAd(Context context, ViewGroup viewGroup, Map<String, Object> localExtras, Map<String, Object> serverExtras) {
        try {
            // A null context fails the load at once, though the context is not otherwise used.
            if (context == null) {
                callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "activity is null"));
                return;
            }
            String placementId = (String) serverExtras.get("placementId");
            // Each load replaces the previous ad object, and 5000 is passed to the constructor as
            // it is.
            mSplashAD = new VelmeraAppOpen(placementId, 5000);
            // Registering this adapter means the listener methods below handle every callback from
            // this ad.
            mSplashAD.setAdListener(this);
            mSplashAD.loadAd();
        } catch (Exception e) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), e.getMessage()));
        }
    }

    public void showAd(Activity activity, ViewGroup container, Map<String, Object> localExtras) {
        try {
            // Showing needs an ad object that Velmera reports ready, and the ad is drawn into
            // WindMill's container.
            if (mSplashAD != null && isReady()) {
                mSplashAD.showAd(container);
                return;
            }
            // The same "mSplashAD is null" message is also sent when the ad exists but is not
            // ready.
            callSplashAdShowError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), "mSplashAD is null"));
        } catch (Exception e) {
            callSplashAdShowError(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_PLAY.getErrorCode(), e.getMessage()));
        }
    }

    @Override
    public boolean isReady() {
        if (mSplashAD != null) {
            // Returns false before loadAd and after destroyAd. Otherwise it defers to Velmera.
            return mSplashAD.isReady();
        }
        return false;
    }

    public void notifyBiddingResult(boolean win, String price, Map<String, Object> extra) {
        Log.d(TAG, "notifyBiddingResult " + win + ":" + price);
        // Results that arrive with no ad object are dropped.
        if (mSplashAD == null) {
            return;
        }
        if (win) {
            // price must parse as a double. Parse errors are not caught and reach the caller.
            mSplashAD.winNotice(Double.parseDouble(price));
        } else {
            mSplashAD.lossNotice(new VelmeRaLossInfo(Double.parseDouble(price)));
        }
    }

    @Override
    public void destroyAd() {
        if (mSplashAD != null) {
            mSplashAD.destroy();
            // Clearing the field also makes a load callback that arrives afterwards report
            // failure.
            mSplashAD = null;
        }
    }

    @Override
    public void onAdLoad(VelmeraAdInfo velmeraAdInfo) {
        Log.d(TAG, "onSplashRenderSuccess");
        // If destroyAd has cleared the field when the load callback arrives, a load failure is
        // reported instead of success.
        if (mSplashAD == null) {
            callLoadFail(new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "limo splash is null"));
            return;
        }
        // The price is read only when getBiddingType() returns 1, and it is truncated to an int,
        // so 7.8 becomes "7".
        if (getBiddingType() == 1) {
            int price = (int) velmeraAdInfo.getPrice();
            callLoadBiddingSuccess(new BidPrice(String.valueOf(price)));
        }
        callLoadSuccess();
    }

    @Override
    public void onAdLoadFail(String positionId, VelmeraError velmeraError) {
        Log.d(TAG, "onAdLoadFail");
        // Velmera's error code and message are forwarded unchanged.
        callLoadFail(new WMAdapterError(velmeraError.getCode(), velmeraError.getMessage()));
    }

    @Override
    public void onAdDisplayed(VelmeraAdInfo velmeraAdInfo) {
        Log.d(TAG, "onAdDisplayed");
        callSplashAdShow();
    }

    @Override
    public void onAdDisplayedFailed(VelmeraAdInfo velmeraAdInfo, VelmeraError velmeraError) {
        Log.d(TAG, "onAdDisplayedFailed");
        // A display failure maps to WindMill's splash show error, the same call showAd uses.
        callSplashAdShowError(new WMAdapterError(velmeraError.getCode(), velmeraError.getMessage()));
    }

    @Override
    public void onAdHidden(VelmeraAdInfo velmeraAdInfo) {
        Log.d(TAG, "onAdHidden");
        callSplashAdClosed();
    }

    @Override
    public void onAdClicked(VelmeraAdInfo velmeraAdInfo) {
        Log.d(TAG, "onAdClicked");
        callSplashAdClick();
    }

    public IWMSplashEyeAd getSplashEyeAd() {
        // Returns null, so no splash-eye ad is offered.
        return null;
    }
}
