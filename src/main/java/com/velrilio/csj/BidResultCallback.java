package com.velrilio.csj;

/**
 * Receives the outcome of a bidding round from {@link AdapterProxy#notifyBiddingResult}, already
 * in Chuanshanjia's terms, and hands it to the ad.
 */
public interface BidResultCallback {

    /**
     * @param ecpm the price to settle the won auction at
     */
    void win(Double ecpm);

    /**
     * @param ecpm       the winning price, or null when unknown
     * @param lossReason the Chuanshanjia reason code, or null when unmapped
     * @param winAdn     the Chuanshanjia name of the winning channel, or null when unmapped
     */
    void loss(Double ecpm, String lossReason, String winAdn);
}
