/*
 * Stand-in for the GDT ad SDK (outside code, an ad service): the base of GDT's ad objects, as far
 * as the adapters call it (the bid result notices sent to the ad).
 */
package com.qq.e.ads;

import java.util.Map;

public abstract class LiteAbstractAD {

    /** Tells the ad it won the auction; the map carries expectCostPrice and highestLossPrice. */
    public abstract void sendWinNotification(Map<String, Object> map);

    /** Tells the ad it lost; the map carries winPrice, lossReason and adnId. */
    public abstract void sendLossNotification(Map<String, Object> map);
}
