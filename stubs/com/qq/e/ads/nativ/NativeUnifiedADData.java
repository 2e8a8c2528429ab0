/*
 * Stand-in for the GDT ad SDK (outside code, an ad service): one loaded self-rendered native ad,
 * as far as the adapters call it (the bid result notices sent to the ad).
 */
package com.qq.e.ads.nativ;

import java.util.Map;

public interface NativeUnifiedADData {

    void sendWinNotification(Map<String, Object> map);

    void sendLossNotification(Map<String, Object> map);
}
