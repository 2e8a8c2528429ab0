/*
 * Stand-in for the AdGain ad SDK (outside code, an ad service): the NativeAdData that
 * NativeUnifiedAd serves, built from one fill of the ad data. Fill fields: title, description,
 * cta, image, icon, ecpm, interactionType (the ad data's shared coding: 2 downloads an app, which
 * is AdGain's 3; anything else opens a page, AdGain's 1), and optionally "template": true (the ad
 * draws itself in a feed view), "video": {duration (s), width, height} and "app" (the downloaded
 * app's facts).
 *
 * The ad acts as a user would meet it: it is exposed once its view is on screen, a bound view's
 * click is reported and, for a download ad, starts the download (a click while downloading pauses
 * it, the next resumes it), which ends and installs by itself; a video plays once its view is on
 * screen and completes after its duration. The placeholder views show the title on a solid colour.
 */
package com.adgain.sdk.api;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AdData;

class NativeAdDataImpl implements NativeAdData {
    private static final long CHECK_MS = 300;
    private static final int CHECKS = 20;
    private static final long DOWNLOAD_MS = 3000;
    private static final long INSTALL_MS = 1500;

    private enum Download { IDLE, RUNNING, PAUSED, INSTALLING, INSTALLED }

    private enum Video { NONE, LOADED, PLAYING, PAUSED, STOPPED, COMPLETED }

    private final NativeUnifiedAd owner;
    private final JSONObject fill;
    private final JSONObject video;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<View> boundViews = new ArrayList<>();
    private final Runnable downloadStep = this::downloadStep;
    private final Runnable videoEnd = this::videoEnd;
    private NativeAdEventListener eventListener;
    private NativeAdMediaListener mediaListener;
    private TextView feedView;
    private TextView mediaView;
    private boolean exposed;
    private boolean muted = true;
    private boolean destroyed;
    private Download download = Download.IDLE;
    private long downloadLeftMs = DOWNLOAD_MS;
    private long downloadFrom;
    private Video videoState = Video.NONE;
    private long videoLeftMs;
    private long videoFrom;

    NativeAdDataImpl(NativeUnifiedAd owner, JSONObject fill) {
        this.owner = owner;
        this.fill = fill;
        this.video = fill.optJSONObject("video");
    }

    @Override
    public String getTitle() {
        return fill.optString("title");
    }

    @Override
    public String getDesc() {
        return fill.optString("description");
    }

    @Override
    public String getCTAText() {
        return fill.optString("cta");
    }

    @Override
    public String getIconUrl() {
        return AdData.url(fill.optString("icon"));
    }

    @Override
    public List<AdGainImage> getImageList() {
        String image = fill.optString("image");
        return image.isEmpty() ? Collections.emptyList()
                : Collections.singletonList(new AdGainImage(AdData.url(image), 0, 0));
    }

    @Override
    public int getAdPatternType() {
        return video != null ? 2 : 1;
    }

    @Override
    public int getAdInteractiveType() {
        return fill.optInt("interactionType") == 2 ? 3 : 1;
    }

    @Override
    public double getPrice() {
        return fill.optDouble("ecpm", 0);
    }

    @Override
    public View getFeedView() {
        if (!fill.optBoolean("template") || destroyed) {
            return null;
        }
        if (feedView == null) {
            feedView = placeholder(Color.rgb(38, 110, 170));
            feedView.setMinHeight(dp(160));
            feedView.setOnClickListener(v -> click(eventListener));
            feedView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    whenShown(v, CHECKS, () -> {
                        expose(eventListener);
                        prepareVideo();
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
        return feedView;
    }

    @Override
    public int getVideoWidth() {
        return video != null ? video.optInt("width") : 0;
    }

    @Override
    public int getVideoHeight() {
        return video != null ? video.optInt("height") : 0;
    }

    @Override
    public int getVideoDuration() {
        return video != null ? video.optInt("duration") : 0;
    }

    @Override
    public AdAppInfo getAdAppInfo() {
        JSONObject app = fill.optJSONObject("app");
        return app != null && getAdInteractiveType() == 3 ? new AdAppInfo(app) : null;
    }

    @Override
    public void setNativeAdEventListener(NativeAdEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void setNativeAdMediaListener(NativeAdMediaListener listener) {
        mediaListener = listener;
    }

    @Override
    public void bindViewForInteraction(View container, List<View> clickViews, NativeAdEventListener listener) {
        if (destroyed) {
            return;
        }
        eventListener = listener;
        for (View view : clickViews) {
            view.setOnClickListener(v -> click(eventListener));
            boundViews.add(view);
        }
        whenShown(container, CHECKS, () -> expose(eventListener));
    }

    @Override
    public void bindMediaView(ViewGroup mediaContainer, NativeAdMediaListener listener) {
        if (destroyed) {
            return;
        }
        mediaListener = listener;
        if (video == null) {
            handler.post(() -> {
                if (mediaListener != null) {
                    mediaListener.onVideoError(new AdError(AdError.ERROR_NO_VIDEO, "the ad has no video"));
                }
            });
            return;
        }
        mediaView = placeholder(Color.rgb(30, 30, 40));
        mediaContainer.addView(mediaView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        whenShown(mediaView, CHECKS, this::prepareVideo);
    }

    @Override
    public View getWidgetView(int degreeX, int degreeY) {
        return null;
    }

    @Override
    public void startVideo() {
        if (videoState == Video.LOADED || videoState == Video.STOPPED) {
            videoState = Video.PLAYING;
            videoLeftMs = getVideoDuration() * 1000L;
            videoFrom = SystemClock.uptimeMillis();
            handler.postDelayed(videoEnd, videoLeftMs);
            if (mediaListener != null) {
                mediaListener.onVideoStart();
            }
        }
    }

    @Override
    public void pauseVideo() {
        if (videoState == Video.PLAYING) {
            handler.removeCallbacks(videoEnd);
            videoLeftMs -= SystemClock.uptimeMillis() - videoFrom;
            videoState = Video.PAUSED;
            if (mediaListener != null) {
                mediaListener.onVideoPause();
            }
        }
    }

    @Override
    public void resumeVideo() {
        if (videoState == Video.PAUSED) {
            videoState = Video.PLAYING;
            videoFrom = SystemClock.uptimeMillis();
            handler.postDelayed(videoEnd, videoLeftMs);
            if (mediaListener != null) {
                mediaListener.onVideoResume();
            }
        }
    }

    @Override
    public void stopVideo() {
        if (videoState == Video.PLAYING || videoState == Video.PAUSED) {
            handler.removeCallbacks(videoEnd);
            videoState = Video.STOPPED;
        }
    }

    @Override
    public void setVideoMute(boolean mute) {
        muted = mute;
    }

    @Override
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        for (View view : boundViews) {
            view.setOnClickListener(null);
        }
        boundViews.clear();
        detach(feedView);
        detach(mediaView);
        eventListener = null;
        mediaListener = null;
        videoState = Video.NONE;
    }

    /** Runs action once the view is on screen, checking a few times while it is not yet. */
    private void whenShown(View view, int checksLeft, Runnable action) {
        handler.postDelayed(() -> {
            if (destroyed) {
                return;
            }
            if (view.isAttachedToWindow() && view.isShown()) {
                action.run();
            } else if (checksLeft > 1) {
                whenShown(view, checksLeft - 1, action);
            }
        }, CHECK_MS);
    }

    private void expose(NativeAdEventListener listener) {
        if (!exposed) {
            exposed = true;
            if (listener != null) {
                listener.onAdExposed();
            }
        }
    }

    private void prepareVideo() {
        if (video == null || videoState != Video.NONE) {
            return;
        }
        videoState = Video.LOADED;
        if (mediaListener != null) {
            mediaListener.onVideoLoad();
        }
        startVideo();
    }

    private void videoEnd() {
        videoState = Video.COMPLETED;
        if (mediaListener != null) {
            mediaListener.onVideoCompleted();
        }
    }

    private void click(NativeAdEventListener listener) {
        if (destroyed) {
            return;
        }
        if (listener != null) {
            listener.onAdClicked();
        }
        if (getAdInteractiveType() != 3) {
            return;
        }
        ApkDownloadListener apk = owner.apkDownloadListener();
        switch (download) {
            case IDLE:
            case PAUSED:
                boolean canDownload = getAdAppInfo() != null && !TextUtils.isEmpty(getAdAppInfo().getPackageName());
                if (canDownload) {
                    download = Download.RUNNING;
                    downloadFrom = SystemClock.uptimeMillis();
                    handler.postDelayed(downloadStep, downloadLeftMs);
                }
                if (apk != null) {
                    apk.onDownloadStart(canDownload);
                }
                break;
            case RUNNING:
                handler.removeCallbacks(downloadStep);
                downloadLeftMs -= SystemClock.uptimeMillis() - downloadFrom;
                download = Download.PAUSED;
                if (apk != null) {
                    apk.onDownloadPaused(true);
                }
                break;
            default:
                break;
        }
    }

    /** Ends the download and starts the install, then ends the install. */
    private void downloadStep() {
        ApkDownloadListener apk = owner.apkDownloadListener();
        if (download == Download.RUNNING) {
            download = Download.INSTALLING;
            handler.postDelayed(downloadStep, INSTALL_MS);
            if (apk != null) {
                apk.onDownloadEnd(true);
                apk.onInstallStart(true);
            }
        } else if (download == Download.INSTALLING) {
            download = Download.INSTALLED;
            if (apk != null) {
                apk.onInstallEnd(true);
            }
        }
    }

    private TextView placeholder(int colour) {
        TextView view = new TextView(owner.context());
        view.setText(getTitle());
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(colour);
        return view;
    }

    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private int dp(int value) {
        return Math.round(value * owner.context().getResources().getDisplayMetrics().density);
    }
}
