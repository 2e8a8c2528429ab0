/* Stand-in for the Velmera ad SDK (outside code, an ad service): the params of a signal
 * collection. */
package com.velmera.media.adapter.params;

import android.os.Bundle;

import com.velmera.media.VelmeraAdFormat;

public interface VelmeraSignalCollectParams {
    VelmeraAdFormat adFormat();

    Bundle collectExtraParameters();
}
