/* Stand-in for the WindMill mediation SDK (outside code, an ad service): what the public listeners learn about the ad shown. */
package com.velrilio.sdk.models;

public class AdInfo {
    private final String placementId;
    private final String networkName;
    private final String networkPlacementId;
    private final String loadId;
    private final String eCPM;
    private final int bidType;

    public AdInfo(String placementId, String networkName, String networkPlacementId, String loadId, String eCPM, int bidType) {
        this.placementId = placementId;
        this.networkName = networkName;
        this.networkPlacementId = networkPlacementId;
        this.loadId = loadId;
        this.eCPM = eCPM;
        this.bidType = bidType;
    }

    /** The WindMill placement id. */
    public String getPlacementId() {
        return placementId;
    }

    public String getNetworkName() {
        return networkName;
    }

    /** The network's own placement id. */
    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    /** One id per load request. */
    public String getLoadId() {
        return loadId;
    }

    public String geteCPM() {
        return eCPM;
    }

    /** 1 client bidding, 2 server bidding, else waterfall. */
    public int getBidType() {
        return bidType;
    }

    public boolean isHeaderBidding() {
        return bidType == 1 || bidType == 2;
    }

    @Override
    public String toString() {
        return "AdInfo{" + placementId + " " + networkName + "/" + networkPlacementId + " eCPM=" + eCPM + " bidType=" + bidType + " loadId=" + loadId + "}";
    }
}
