/* Stand-in for the Velmera ad SDK (outside code, an ad service): posts a bidding round through
 * HttpUtils (plain JSON codec, gzip past 1 KB) to the backend stand-in, whose base URL is the
 * system property "stubs.server.url".
 *
 * POST {base}/api/velmera/bidding
 *   request:  {"adUnitId": position id, "requestId": ..., "adFormat": "rewarded",
 *              "units": [{"adUnitId", "platform", "price", "originPrice", "secondPrice",
 *                         "material": {key: value}}]}
 *   response: {"code": 200, "message": "ok", "data": {"winningAd": {the unit with the highest
 *              price, as sent, with "secondPrice" = the highest price among the others, else 0}}};
 *             {"code": 204, "message": "no bid"} when no unit is sent.
 */
package com.velmera.core.net;

import com.velmera.RequestCodec;
import com.velmera.ResponseCallback;
import com.velmera.common.utils.ThreadUtils;
import com.velmera.media.model.BaseBean;
import com.velmera.media.model.bidding.BiddingBean;
import com.velmera.media.model.bidding.BiddingParams;

import standin.AdData;

public final class BiddingApi {
    public static final String PATH = "/api/velmera/bidding";
    private static final int TIMEOUT_MS = 3000;

    private BiddingApi() {
    }

    public static void request(BiddingParams params, ResponseCallback<BaseBean<BiddingBean>> callback) {
        HttpUtils.execute(ThreadUtils.ioPool(), AdData.url("{server}" + PATH), params, BiddingBean.class, callback,
                TIMEOUT_MS, TIMEOUT_MS, RequestCodec.PLAIN);
    }
}
