/* Stand-in for the Velmera ad SDK (outside code, an ad service): one unit of a position: platform
 * label, unit id, bidding flags (a non-bidding unit is priced by its fixed "price"), price ratio and
 * material paths (material key -> FieldPathResolver path into the loaded ad object). */
package com.velmera.media.model.config;

import java.util.Map;

public class ConfigUnitBean {
    private String platform;
    private String adUnitId;
    private boolean bidding = true;
    private boolean serverBidding;
    private double price;
    private double priceRatio = 1;
    private Map<String, String> material;

    public String getPlatform() {
        return platform;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isBidding() {
        return bidding;
    }

    public boolean isServerBidding() {
        return serverBidding;
    }

    public double getPrice() {
        return price;
    }

    public double getPriceRatio() {
        return priceRatio;
    }

    public Map<String, String> getMaterial() {
        return material;
    }
}
