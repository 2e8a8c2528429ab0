/*
 * Forwards a mediation bidding outcome to a qumeng ad object, shared by the reward and splash
 * adapters through their notifyBiddingResult methods.
 */
package com.velrilio.qumeng;

import com.qumeng.advlib.core.IMultiAdObject;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.models.WMBidResult;

class Utils {
    static final String TAG = "Qumeng";

    private Utils() {

    }

    /**
     * Null inputs are logged and ignored. Otherwise a win sends winNotice with the parsed winning
     * eCPM, and a loss sends lossNotice with that price, the fixed code "101" and the channel
     * "other". Exceptions are logged, not rethrown.
     */
    public static void notifyBiddingResult(IMultiAdObject adObject, WMBidResult bidResult) {
        if (adObject == null || bidResult == null) {
            LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult: adObject or bidResult is null");
            return;
        }
        try {
            boolean isWin = bidResult.isWin;
            String winEcpm = bidResult.winEcpm;
            if (isWin) {
                LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult: isWin = true price = " + winEcpm);
                adObject.winNotice(NumberUtils.parseInt(winEcpm));
            } else {
                String code = "101";
                String channel_type = "other";
                LogFactory.getLogger().d(TAG, () -> "notifyBiddingResult: isWin = false price = " + winEcpm + " code = " + code + " channel = " + channel_type);
                adObject.lossNotice(NumberUtils.parseInt(winEcpm), code, channel_type);
            }
        } catch (Exception e) {
            LogFactory.getLogger().e(TAG, () -> "notifyBiddingResult: " + e);
        }
    }
}
