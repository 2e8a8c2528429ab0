/* Stand-in for the Velmera ad SDK (outside code, an ad service): the rewarded ad, which loads and
 * shows the position's units through RewardedWrapper. */
package com.velmera.media.ad;

import com.velmera.AdRequestParams;
import com.velmera.common.utils.ThreadUtils;
import com.velmera.core.VelmeraCore;
import com.velmera.core.wrapper.RewardedWrapper;
import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraError;
import com.velmera.media.VelmeraRewardListener;

import java.util.Map;

public class VelmeraRewarded {
    private final AdRequestParams params;
    private final RewardedWrapper wrapper = new RewardedWrapper(VelmeraAdFormat.REWARDED);

    public VelmeraRewarded(String positionId) {
        params = new AdRequestParams(positionId, VelmeraAdFormat.REWARDED);
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        params.setLocalExtra(localExtra);
    }

    public void setAdListener(VelmeraRewardListener listener) {
        params.listener = listener;
    }

    public void loadAd() {
        VelmeraError error = VelmeraAdBase.loadError(params.getAdUnitId());
        if (error != null) {
            ThreadUtils.getMainHandler().post(() -> params.listener.onAdLoadFail(params.getAdUnitId(), error));
            return;
        }
        wrapper.loadAds(params, VelmeraCore.configPositions.get(params.getAdUnitId()).getPlatforms());
    }

    public void showAd() {
        wrapper.show(params);
    }

    public boolean isReady() {
        return wrapper.isReady2();
    }

    public void winNotice(double price) {
        wrapper.onWinPrice(price);
    }

    public void lossNotice(VelmeRaLossInfo info) {
        wrapper.onLoss(info);
    }

    public void destroy() {
        wrapper.onDestroy(params);
    }
}
