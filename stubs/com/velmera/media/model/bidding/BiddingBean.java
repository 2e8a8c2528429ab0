/* Stand-in for the Velmera ad SDK (outside code, an ad service): a bidding round's answer. */
package com.velmera.media.model.bidding;

public class BiddingBean {
    private BidingUnitData winningAd;

    public BidingUnitData getWinningAd() {
        return winningAd;
    }
}
