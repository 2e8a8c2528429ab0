/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the auction outcome told to each bidder. */
package com.velrilio.sdk.models;

public class WMBidResult {
    public enum LoseReason {
        BID_FAIL, LOW_FLOOR_PRICE, NO_FILL, TIMEOUT, CACHE_EXPIRED, OTHER
    }

    public boolean isWin;
    /** The winner's price. */
    public String winEcpm;
    /** The best price below the winner's (the winner's own when it bid alone). */
    public String lossEcpm;
    /** Why this bidder lost; null for the winner. */
    public LoseReason loseReason;
    /** The winner's network id (see WMCustomBaseAdapter#getChannelId). */
    public int adn;
    /** The winner's bidding type (1 client bidding, 2 server bidding, else waterfall). */
    public int bidType;

    /**
     * The winner's kind in a network's own terms, for a network with id adnId that lost: "4" a
     * bidder, "2" a waterfall source.
     */
    public static String getBidType(int adnId, int bidType) {
        return bidType == 1 || bidType == 2 ? "4" : "2";
    }

    @Override
    public String toString() {
        return "WMBidResult{isWin=" + isWin + ", winEcpm=" + winEcpm + ", lossEcpm=" + lossEcpm
                + ", loseReason=" + loseReason + ", adn=" + adn + ", bidType=" + bidType + "}";
    }
}
