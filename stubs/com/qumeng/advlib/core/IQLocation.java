/* Stand-in for the Qumeng ad SDK (outside code, an ad service): a location the host hands over. */
package com.qumeng.advlib.core;

public interface IQLocation {
    double getLatitude();

    double getLongitude();

    int getType();
}
