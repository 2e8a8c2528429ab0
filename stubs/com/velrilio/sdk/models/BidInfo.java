/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the previous auction of a placement, as networks ask for it. */
package com.velrilio.sdk.models;

public class BidInfo {
    private final String winner;
    private final String eCpm;
    private final String bidType;
    private final String failReason;
    private final String secondPrice;
    private final String bidTime;
    private final String requestId;
    private final String exposureStatus;
    private final String clickStatus;

    public BidInfo(String winner, String eCpm, String bidType, String failReason, String secondPrice,
                   String bidTime, String requestId, boolean exposed, boolean clicked) {
        this.winner = winner;
        this.eCpm = eCpm;
        this.bidType = bidType;
        this.failReason = failReason;
        this.secondPrice = secondPrice;
        this.bidTime = bidTime;
        this.requestId = requestId;
        this.exposureStatus = exposed ? "1" : "0";
        this.clickStatus = clicked ? "1" : "0";
    }

    public String getWinner() {
        return winner;
    }

    public String getECpm() {
        return eCpm;
    }

    public String getBidType() {
        return bidType;
    }

    public String getExposureStatus() {
        return exposureStatus;
    }

    public String getClickStatus() {
        return clickStatus;
    }

    public String getFailReason() {
        return failReason;
    }

    public String getSecondPrice() {
        return secondPrice;
    }

    public String getBidTime() {
        return bidTime;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "BidInfo{winner=" + winner + ", eCpm=" + eCpm + ", bidType=" + bidType + ", failReason=" + failReason
                + ", secondPrice=" + secondPrice + ", requestId=" + requestId + "}";
    }
}
