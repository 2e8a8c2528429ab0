/* Stand-in for the Velmera ad SDK (outside code, an ad service): one loaded unit in a bidding
 * round, and the winner in its answer. */
package com.velmera.media.model.bidding;

import java.util.Map;

public class BidingUnitData {
    private String adUnitId;
    private String platform;
    private double price;
    private double originPrice;
    private double secondPrice;
    private Map<String, String> material;

    public BidingUnitData(String adUnitId, String platform, double price, Map<String, String> material) {
        this.adUnitId = adUnitId;
        this.platform = platform;
        this.price = price;
        this.originPrice = price;
        this.material = material;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getOriginPrice() {
        return originPrice;
    }

    public void setOriginPrice(double originPrice) {
        this.originPrice = originPrice;
    }

    public double getSecondPrice() {
        return secondPrice;
    }
}
