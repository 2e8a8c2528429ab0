/* Stand-in for the Velmera ad SDK (outside code, an ad service): the ad formats. */
package com.velmera.media;

public enum VelmeraAdFormat {
    APPOPEN("appopen"),
    REWARDED("rewarded"),
    INTERSTITIAL("interstitial"),
    BANNER("banner");

    private final String label;

    VelmeraAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
