/* Stand-in for the Velmera ad SDK (outside code, an ad service): what a listener learns of an ad. */
package com.velmera.media;

public class VelmeraAdInfo {
    private final String positionId;
    private final String unitId;
    private final String platform;
    private final VelmeraAdFormat format;
    private final String requestId;
    private final double price;

    public VelmeraAdInfo(String positionId, String unitId, String platform, VelmeraAdFormat format,
                         String requestId, double price) {
        this.positionId = positionId;
        this.unitId = unitId;
        this.platform = platform;
        this.format = format;
        this.requestId = requestId;
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    public String getUnitId() {
        return unitId;
    }

    @Override
    public String toString() {
        return "{position=" + positionId + ", unit=" + unitId + ", platform=" + platform + ", format="
                + (format == null ? "" : format.getLabel()) + ", request=" + requestId + ", price=" + price + "}";
    }
}
