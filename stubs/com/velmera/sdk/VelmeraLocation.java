/* Stand-in for the Velmera ad SDK (outside code, an ad service): a location the app hands in. */
package com.velmera.sdk;

public class VelmeraLocation {
    private final double latitude;
    private final double longitude;

    private VelmeraLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static class Builder {
        private final double latitude;
        private final double longitude;

        public Builder(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public VelmeraLocation build() {
            return new VelmeraLocation(latitude, longitude);
        }
    }
}
