/* Stand-in for the Velmera ad SDK (outside code, an ad service): a bid result notice (the winning
 * platform when known, and the price). */
package com.velmera.media;

public class VelmeRaLossInfo {
    private final VelmeRaPlatform winner;
    private final double price;

    public VelmeRaLossInfo(VelmeRaPlatform winner, double price) {
        this.winner = winner;
        this.price = price;
    }

    public VelmeRaLossInfo(double price) {
        this(null, price);
    }

    public double getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "winner=" + (winner == null ? "" : winner.getLabel()) + " price=" + price;
    }
}
