/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the price a client-bidding adapter bids. */
package com.velrilio.sdk.models;

public class BidPrice {
    private final String price;
    private final String currency;
    private final String extra;

    public BidPrice(String price) {
        this(price, null, null);
    }

    /** A numeric price with its currency and a network-specific price text (both may be null). */
    public BidPrice(double price, String currency, String extra) {
        this(String.valueOf(price), currency, extra);
    }

    private BidPrice(String price, String currency, String extra) {
        this.price = price;
        this.currency = currency;
        this.extra = extra;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "BidPrice{" + price + (currency == null ? "" : " " + currency) + (extra == null ? "" : ", " + extra) + "}";
    }
}
