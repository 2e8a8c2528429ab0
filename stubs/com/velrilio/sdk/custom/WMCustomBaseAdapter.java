/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): the base of every custom
 * adapter. WindMill creates the adapter by class name, calls loadAd with the placement entry's
 * server extras and hears the outcome through the call... methods.
 */
package com.velrilio.sdk.custom;

import android.content.Context;

import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.BidInfo;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;

import java.util.HashMap;
import java.util.Map;

public abstract class WMCustomBaseAdapter {
    /** The host's record of this load; null while the adapter is used outside WindMill. */
    Mediation.Slot slot;

    public abstract void loadAd(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra);

    public abstract boolean isReady();

    public void destroyAd() {
    }

    /**
     * Tells a client bidder whether it won; see WMBidResult. By default it passes on to the older
     * form with the price that matters to the bidder: the best losing price on a win, the
     * winner's price on a loss.
     */
    public void notifyBiddingResult(WMBidResult result) {
        notifyBiddingResult(result.isWin, result.isWin ? result.lossEcpm : result.winEcpm, new HashMap<>());
    }

    /** The older form of the bidding notice, for adapters written against it. */
    public void notifyBiddingResult(boolean win, String price, Map<String, Object> extra) {
    }

    /** A server-bidding entry's token, asked for before its load; null for none. */
    public Map<String, String> getBiddingToken(Context context, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        return null;
    }

    public Map<String, Object> getMediaExtraOption() {
        return new HashMap<>();
    }

    /** The network's own ad object, when the adapter exposes it. */
    public Object getChannelObject() {
        return null;
    }

    /** 1 client bidding, 2 server bidding, else waterfall. */
    public int getBiddingType() {
        return slot == null ? 0 : slot.biddingType;
    }

    /** For a server-bidding entry, the bid answer to load with (the token, as JSON); else null. */
    public String getHbResponseStr() {
        return slot == null ? null : slot.hbResponse;
    }

    /** The previous auction of this placement, or null before the first one. */
    public BidInfo getLastBidInfo() {
        return slot == null ? null : Mediation.lastBidInfo(slot.placementId);
    }

    /** When true, isReady asks the network's ad object rather than the adapter's own flag. */
    public boolean isUseChannelIsReady() {
        return slot != null && slot.serverExtra.get("useChannelIsReady") != null
                && "1".equals(String.valueOf(slot.serverExtra.get("useChannelIsReady")));
    }

    /** 0: the load counts once the material is cached; 1: once the ad data arrives. */
    public int getFillType() {
        Object value = slot == null ? null : slot.serverExtra.get("fillType");
        return value == null ? 0 : NumberUtils.parseInt(String.valueOf(value));
    }

    /** WindMill's id for the network. */
    public int getChannelId() {
        return slot == null ? 0 : Mediation.channelId(slot.network);
    }

    /** The AdInfo of this load (entry and price). */
    public AdInfo getAdInFo() {
        return slot == null ? null : slot.adInfo();
    }

    public void callLoadSuccess() {
        event(Mediation.LOAD_SUCCESS, null);
    }

    public void callLoadFail(WMAdapterError error) {
        event(Mediation.LOAD_FAIL, error);
    }

    public void callLoadBiddingSuccess(BidPrice price) {
        event(Mediation.BID_PRICE, price);
    }

    void event(String name, Object arg) {
        Mediation.Slot current = slot;
        if (current != null) current.event(name, arg);
    }
}
