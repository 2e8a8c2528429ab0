/* Stand-in for the Velmera ad SDK (outside code, an ad service): the platform labels. */
package com.velmera.media;

public enum VelmeRaPlatform {
    Velmera("Velmera"),
    LM("LM"),
    Other("Other");

    private final String label;

    VelmeRaPlatform(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** Other for an unknown or null label. */
    public static VelmeRaPlatform getByLabel(String label) {
        for (VelmeRaPlatform platform : values()) {
            if (platform.label.equals(label)) {
                return platform;
            }
        }
        return Other;
    }
}
