/* Stand-in for the Velmera ad SDK (outside code, an ad service): the body of a bidding round
 * (see BiddingApi). */
package com.velmera.media.model.bidding;

import java.util.List;

public class BiddingParams {
    private final String adUnitId;
    private final String requestId;
    private final String adFormat;
    private final List<BidingUnitData> units;

    public BiddingParams(String adUnitId, String requestId, String adFormat, List<BidingUnitData> units) {
        this.adUnitId = adUnitId;
        this.requestId = requestId;
        this.adFormat = adFormat;
        this.units = units;
    }
}
