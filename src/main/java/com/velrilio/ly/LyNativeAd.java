/*
 * Wraps one Leyou native load for a WindMill native adapter and keeps the loaded ads until they
 * are destroyed. loadAd builds an AdCode from the placement id and hands a fresh SDK ad native to
 * the subclass's load. The subclass's SDK callback wraps each ad and passes the list to onLoaded.
 * onLoaded stores the list and reports it with the highest eCPM, and getLyAds later exposes the
 * same ads so bid outcomes can reach them. A destroyed flag, set once and never cleared, silences
 * every later callback and keeps isReady false for the rest of this instance's life.
 */
package com.velrilio.ly;

import android.content.Context;

import com.leyou.sdk.ads.AdSdk;
import com.leyou.sdk.ads.config.AdCode;
import com.leyou.sdk.ads.interfaces.BiddingAd;
import com.leyou.sdk.ads.interfaces.FusionAdNative;
import com.velrilio.ly.compat.v4.LyNativeAdDataV4;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.custom.WMCustomNativeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The native delegate that LyCustomerNativeAdapter creates on each load. A subclass loads one kind
 * of Leyou ad (express or feed); every loaded ad is wrapped in a LyNativeAdDataV4 and the list goes
 * to the listener with the highest eCPM among them.
 */
public abstract class LyNativeAd {

    /**
     * This is the host's view of a load: success carries the wrapped ads as plain Objects together
     * with their top eCPM as a boxed int, and failure carries an adapter error.
     */
    public interface AdListener {
        void onNativeAdLoadSuccess(List<Object> list, Object ecpm);

        void onNativeAdFailToLoad(WMAdapterError error);
    }

    /**
     * This is package-visible so subclasses can give the owning adapter to every LyNativeAdDataV4
     * they build.
     */
    final WMCustomNativeAdapter adAdapter;
    private final AdListener listener;
    /**
     * Each successful load replaces this list and destroy empties it, so it only ever holds the
     * ads of the last load.
     */
    private final List<LyNativeAdDataV4> nativeAdDataList = new ArrayList<>();
    /**
     * Set by destroy; nothing in this class resets it, so a destroyed delegate stays inert.
     */
    private boolean destroyed;

    LyNativeAd(WMCustomNativeAdapter adAdapter, AdListener listener) {
        this.adAdapter = adAdapter;
        this.listener = listener;
    }

    /** Loads through the SDK's ad native for the context; a null context is a load error. */
    public void loadAd(Context context, String placementId, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        if (context == null) {
            // Code 0 is used for this local failure, and it goes through onError so a destroyed
            // delegate stays silent.
            onError(0, "context is null");
            return;
        }
        // Only the placement id reaches the SDK; the extras maps are not read here.
        AdCode adCode = new AdCode.Builder()
                .setCodeId(placementId)
                .build();
        // A new ad native is created for every load, so no SDK loader object is shared between
        // loads.
        load(AdSdk.getAdManager().createAdNative(context), adCode);
    }

    /**
     * Implementations start the SDK request for their ad kind and must end in onLoaded, which
     * reports success or no-fill.
     */
    abstract void load(FusionAdNative adNative, AdCode adCode);

    public List<LyNativeAdDataV4> getNativeAdDataList() {
        return nativeAdDataList;
    }

    /**
     * The Leyou ads behind the loaded data, feed or express, in load order; the bid result goes to
     * each of them.
     */
    public List<BiddingAd> getLyAds() {
        List<BiddingAd> ads = new ArrayList<>();
        for (LyNativeAdDataV4 data : nativeAdDataList) {
            // Each data object wraps one ad kind and leaves the other null, so the non-null one is
            // picked and the feed ad is checked first.
            ads.add(data.getLyFeedAd() != null ? data.getLyFeedAd() : data.getLyExpressAd());
        }
        return ads;
    }

    public boolean isReady() {
        // A delegate is ready only while it holds at least one ad and has not been destroyed.
        return !destroyed && !nativeAdDataList.isEmpty();
    }

    /** Destroys every loaded ad; an answer still on its way is then dropped. */
    public void destroy() {
        // The flag is raised before the ads are torn down, so a load answer arriving during or
        // after destroy is already ignored.
        destroyed = true;
        for (LyNativeAdDataV4 data : nativeAdDataList) {
            data.destroy();
        }
        // Clearing makes getLyAds return an empty list afterwards, so a later bid report reaches
        // no destroyed ad.
        nativeAdDataList.clear();
    }

    /** An empty list is a no-fill. */
    void onLoaded(List<? extends BiddingAd> ads, List<LyNativeAdDataV4> dataList) {
        if (destroyed) {
            return;
        }
        // Subclasses build one data object per SDK ad, so an empty data list means the SDK
        // returned no ads or a null list.
        if (dataList.isEmpty()) {
            listener.onNativeAdFailToLoad(new WMAdapterError(0, "ad list is empty"));
            return;
        }
        // The top price starts at 0, so eCPMs of 1200 and 1500 report 1500, and only negative
        // eCPMs would report 0.
        int ecpm = 0;
        for (BiddingAd ad : ads) {
            ecpm = Math.max(ecpm, ad.getEcpm());
        }
        // Clearing before adding means a second load on the same delegate replaces the first
        // load's ads instead of adding to them.
        nativeAdDataList.clear();
        nativeAdDataList.addAll(dataList);
        // The listener gets a copy, so changes it makes to its list cannot alter the stored ads.
        listener.onNativeAdLoadSuccess(new ArrayList<Object>(dataList), ecpm);
    }

    /**
     * This is public so load errors can be forwarded here from outside the class as well as from
     * loadAd; like onLoaded, it drops the error once the delegate is destroyed.
     */
    public void onError(int code, String message) {
        if (!destroyed) {
            listener.onNativeAdFailToLoad(new WMAdapterError(code, message));
        }
    }
}
