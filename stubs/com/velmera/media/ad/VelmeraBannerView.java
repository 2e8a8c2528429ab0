/* Stand-in for the Velmera ad SDK (outside code, an ad service): the banner view. The loaded ad
 * shows inside the view once the view is on screen; the user closes it after a few seconds. */
package com.velmera.media.ad;

import android.content.Context;
import android.widget.FrameLayout;

import com.velmera.media.VelmeRaLossInfo;
import com.velmera.media.VelmeraAdFormat;
import com.velmera.media.VelmeraAdInfo;
import com.velmera.media.VelmeraBannerListener;
import com.velmera.media.VelmeraError;

public class VelmeraBannerView extends FrameLayout {
    private String unitId;
    private VelmeraBannerListener listener;
    private VelmeraAdBase ad;
    private boolean shown;

    public VelmeraBannerView(Context context) {
        super(context);
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    /** Sizes in pixels; 0 leaves that side to the layout. */
    public void setAdSize(int width, int height) {
        setMinimumWidth(width);
        setMinimumHeight(height);
    }

    public void setBannerAdListener(VelmeraBannerListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        ad = new VelmeraAdBase(unitId, VelmeraAdFormat.BANNER) {
            @Override
            void onLoaded(VelmeraAdInfo info) {
                listener.onBannerLoad(info);
                showWhenAttached();
            }

            @Override
            void onLoadFailed(VelmeraError error) {
                listener.onBannerFail(positionId, error);
            }

            @Override
            void onShown(VelmeraAdInfo info) {
                listener.onBannerShow(info);
            }

            @Override
            void onShowFailed(VelmeraAdInfo info, VelmeraError error) {
                listener.onBannerFail(positionId, error);
            }

            @Override
            void onClicked(VelmeraAdInfo info) {
                listener.onBannerClicked(info);
            }

            @Override
            void onHidden(VelmeraAdInfo info) {
                listener.onBannerClose(info);
            }
        };
        ad.loadAd();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showWhenAttached();
    }

    private void showWhenAttached() {
        if (!shown && ad != null && ad.isReady() && isAttachedToWindow()) {
            shown = true;
            ad.show(this);
        }
    }

    public void winNotice(double price) {
        if (ad != null) {
            ad.winNotice(price);
        }
    }

    public void lossNotice(VelmeRaLossInfo info) {
        if (ad != null) {
            ad.lossNotice(info);
        }
    }

    public void destroy() {
        if (ad != null) {
            ad.destroy();
        }
        removeAllViews();
    }
}
