/* Stand-in for the Velmera ad SDK (outside code, an ad service): one unit of a load, with its
 * adapter, config and what its load reported (price, currency, material). */
package com.velmera;

import android.os.Bundle;

import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraMaterialInfo;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.media.model.bidding.BidingUnitData;
import com.velmera.media.model.config.ConfigUnitBean;

import java.util.HashMap;
import java.util.Map;

public class AdPlatformUnit<A extends VelmeraAdapter> {
    public final A adapter;
    public final String platformLabel;
    public final String adUnitId;
    public final double priceRatio;
    public final Map<String, String> materialParams;
    public final Map<String, Object> reportParams = new HashMap<>();
    public final Map<String, Object> serverExtras = new HashMap<>();
    public Map<String, Object> localExtras;
    public String customData;
    public volatile boolean loaded;
    public volatile boolean displayed;
    public long loadTime;
    public String currency;
    public Map<String, String> material;
    public VelmeraMaterialInfo materialInfo;

    private final String positionId;
    private final VelmeraAdFormat format;
    private final String requestId;
    private final boolean bidding;
    private volatile double price;
    private volatile double originPrice;
    private double revenue;

    public AdPlatformUnit(A adapter, ConfigUnitBean config, AdRequestParams params) {
        this.adapter = adapter;
        this.platformLabel = config.getPlatform();
        this.adUnitId = config.getAdUnitId();
        this.priceRatio = config.getPriceRatio();
        this.materialParams = config.getMaterial() == null ? new HashMap<>() : config.getMaterial();
        this.bidding = config.isBidding();
        this.price = config.getPrice();
        this.originPrice = price;
        this.positionId = params.getAdUnitId();
        this.format = params.adFormat;
        this.requestId = params.getRequestId();
        this.localExtras = params.getLocalExtra();
        this.customData = params.getCustomData();
        serverExtras.put("position_id", positionId);
        reportParams.put("unit_id", adUnitId);
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setOriginPrice(double originPrice) {
        this.originPrice = originPrice;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    /** A bidding unit takes the eCPM its load reported; a non-bidding unit keeps its fixed price. */
    public void applyBundle(Bundle bundle) {
        if (bidding) {
            price = bundle.getDouble("ecpm", 0);
            originPrice = price;
        }
        reportParams.put("ecpm", price);
        reportParams.put("revenue", revenue);
    }

    public BidingUnitData toBidingUnitData() {
        BidingUnitData data = new BidingUnitData(adUnitId, platformLabel, price, material);
        data.setOriginPrice(originPrice);
        return data;
    }

    public VelmeraAdInfo getAdInfo() {
        return new VelmeraAdInfo(positionId, adUnitId, platformLabel, format, requestId, price);
    }
}
