/*
 * Stand-in for the LY ad SDK (outside code, an ad service): what every loaded ad offers a
 * bidder: its eCPM and the win/loss notices (prices in cents), which the ad keeps.
 */
package com.leyou.sdk.ads.interfaces;

import java.util.List;

public interface BiddingAd {
    int getEcpm();

    /** On a win the bidder passes the second price it won against. */
    void sendWinNotification(int secondPrice);

    /** On a loss the bidder passes the winning price. */
    void sendLossNotification(int winnerPrice);

    /** The notices this ad was given, in order ("win 900", "loss 2000"). */
    List<String> getBidNotices();
}
