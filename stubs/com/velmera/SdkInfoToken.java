/* Stand-in for the Velmera ad SDK (outside code, an ad service): one platform's server-bidding
 * token for a unit. */
package com.velmera;

public class SdkInfoToken {
    private final String platform;
    private final String info;
    private final String unitId;

    public SdkInfoToken(String platform, String info, String unitId) {
        this.platform = platform;
        this.info = info;
        this.unitId = unitId;
    }

    public String getPlatform() {
        return platform;
    }

    public String getInfo() {
        return info;
    }

    public String getUnitId() {
        return unitId;
    }
}
