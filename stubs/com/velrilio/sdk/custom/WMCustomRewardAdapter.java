/* Stand-in for the WindMill mediation SDK (outside code, an ad service): the base of a rewarded-video adapter. */
package com.velrilio.sdk.custom;

public abstract class WMCustomRewardAdapter extends WMCustomFullScreenAdapter {
}
