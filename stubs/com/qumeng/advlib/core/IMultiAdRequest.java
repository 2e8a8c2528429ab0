/* Stand-in for the Qumeng ad SDK (outside code, an ad service): one ad request. */
package com.qumeng.advlib.core;

public interface IMultiAdRequest {
    void invokeADV(AdRequestParam param);
}
