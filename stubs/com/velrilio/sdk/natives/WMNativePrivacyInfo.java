/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the app details a download ad must disclose. */
package com.velrilio.sdk.natives;

public class WMNativePrivacyInfo {
    private final String appName;
    private final String versionName;
    private final long appSize;
    private final String packageName;
    private final String developer;
    private final String privacyUrl;
    private final String permissionsText;
    private final String permissionsUrl;
    private final String descriptionUrl;

    public WMNativePrivacyInfo(String appName, String versionName, long appSize, String packageName, String developer,
                               String privacyUrl, String permissionsText, String permissionsUrl, String descriptionUrl) {
        this.appName = appName;
        this.versionName = versionName;
        this.appSize = appSize;
        this.packageName = packageName;
        this.developer = developer;
        this.privacyUrl = privacyUrl;
        this.permissionsText = permissionsText;
        this.permissionsUrl = permissionsUrl;
        this.descriptionUrl = descriptionUrl;
    }

    @Override
    public String toString() {
        return "WMNativePrivacyInfo{" + appName + " " + versionName + " (" + appSize + " B) " + packageName + " by " + developer
                + ", privacy " + privacyUrl + ", permissions " + permissionsText + " " + permissionsUrl + ", about " + descriptionUrl + "}";
    }
}
