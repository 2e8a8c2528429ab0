/* Stand-in for the Velmera ad SDK (outside code, an ad service): a position of the SDK's config
 * (read with Gson from the ad data's velmera.positions). */
package com.velmera.media.model.config;

import java.util.List;

public class ConfigPositionBean {
    private long loadTimeout;
    private Boolean localBidding;
    private List<ConfigUnitBean> platforms;

    public List<ConfigUnitBean> getPlatforms() {
        return platforms;
    }

    public long getLoadTimeout() {
        return loadTimeout;
    }

    /** Null when the position leaves it to the settings. */
    public Boolean getLocalBidding() {
        return localBidding;
    }
}
