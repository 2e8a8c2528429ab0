package com.velmera.impl.params;

import android.os.Bundle;

import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.adapter.params.VelmeraSignalCollectParams;

/**
 * Base for signal collection params. Subclasses must supply the ad format.
 */
public abstract class VelmeraSignalCollectParamsImpl extends VelmeraAdapterParamsBaseImpl implements VelmeraSignalCollectParams {
    /**
     * @return returns the ad format
     */
    @Override
    public abstract VelmeraAdFormat adFormat();

    /**
     * @return Returns extra parameters, none by default
     */
    @Override
    public Bundle collectExtraParameters() {
        // Null means no extra parameters; override to add some.
        return null;
    }
}
