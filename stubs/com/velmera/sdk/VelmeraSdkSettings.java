/* Stand-in for the Velmera ad SDK (outside code, an ad service): settings read by the SDK's parts
 * (the platforms whose ads must not be shown, from the settings key "forbid_show_platforms"). */
package com.velmera.sdk;

import com.velmera.media.VelmeRaPlatform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VelmeraSdkSettings {
    private volatile List<VelmeRaPlatform> forbidShowPlatformList = Collections.emptyList();

    public List<VelmeRaPlatform> getForbidShowPlatformList() {
        return forbidShowPlatformList;
    }

    void apply(Map<String, Object> settings) {
        List<VelmeRaPlatform> forbidden = new ArrayList<>();
        if (settings.get("forbid_show_platforms") instanceof List) {
            for (Object label : (List<?>) settings.get("forbid_show_platforms")) {
                forbidden.add(VelmeRaPlatform.getByLabel(String.valueOf(label)));
            }
        }
        forbidShowPlatformList = forbidden;
    }
}
