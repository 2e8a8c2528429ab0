/*
 * Stand-in for the LY ad SDK (outside code, an ad service): a loaded feed (self-rendered native)
 * ad. Text, CTA, icon and image URLs come from the fill; a fill with a "video" object is a video
 * creative whose placeholder plays for its duration. Registering the app's view wires its click
 * and creative views to clicks and reports the exposure once the view is attached to a window. A
 * click on a download ad (interaction type 2) runs its download to the end, reported through the
 * status listener.
 */
package com.leyou.sdk.ads.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.leyou.sdk.ads.bean.AppMiitInfo;
import com.leyou.sdk.ads.bean.VideoOption;
import com.leyou.sdk.ads.view.MediaNativeView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.AdData;

public class FeedAd extends StandInAd {
    public static final int CREATIVE_IMAGE = 1;
    public static final int CREATIVE_VIDEO = 2;
    public static final int INTERACTION_BROWSER = 1;
    public static final int INTERACTION_DOWNLOAD = 2;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_DOWNLOADING = 4;
    public static final int STATUS_FINISHED = 8;
    public static final int ERROR_VIDEO = 3;
    static final long DOWNLOAD_STEP_MS = 1000L;

    private AdInteractionListener listener;
    private VideoListener videoListener;
    private StatusChangeListener statusChangeListener;
    private VideoOption videoOption;
    private View videoView;
    private Bitmap adLogo;
    private boolean exposed;
    private int downloadStatus = STATUS_IDLE;
    private int progress;
    private boolean playing;
    private long remainingMs;
    private long playStartedAt;
    private final Runnable videoEnd = () -> {
        playing = false;
        remainingMs = 0;
        if (videoListener != null) videoListener.onVideoComplete();
    };

    FeedAd(Context context, String codeId, JSONObject fill) {
        super(context, codeId, fill);
    }

    public String getTitle() {
        return title();
    }

    public String getDesc() {
        return fill.optString("description", "");
    }

    public String getButtonText() {
        return fill.optString("cta", "");
    }

    public String getIconUrl() {
        return AdData.url(fill.optString("icon", ""));
    }

    public List<String> getImageUrls() {
        List<String> urls = new ArrayList<>();
        String image = fill.optString("image", "");
        if (!image.isEmpty()) {
            urls.add(AdData.url(image));
        }
        return urls;
    }

    /** The small "ad" mark drawn beside the creative. */
    public Bitmap getAdLogo() {
        if (adLogo == null) {
            adLogo = Bitmap.createBitmap(dp(24), dp(12), Bitmap.Config.ARGB_8888);
            adLogo.eraseColor(Color.GRAY);
        }
        return adLogo;
    }

    public int getInteractionType() {
        return fill.optInt("interactionType", INTERACTION_BROWSER);
    }

    public int getCreativeType() {
        return fill.has("video") ? CREATIVE_VIDEO : CREATIVE_IMAGE;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void registerViewForInteraction(MediaNativeView view) {
        registerViewForInteraction(view, view.getClickViews(), view.getCreativeViews());
    }

    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews) {
        View.OnClickListener click = v -> click();
        for (List<View> views : List.of(clickViews == null ? List.<View>of() : clickViews,
                creativeViews == null ? List.<View>of() : creativeViews)) {
            for (View view : views) {
                view.setOnClickListener(click);
            }
        }
        whenAttached(container, this::expose);
    }

    // ---- video ----

    /** The video's placeholder for a video creative, else null. */
    public View getVideoView() {
        if (videoView == null && getCreativeType() == CREATIVE_VIDEO) {
            videoView = label("▶ " + title(), 18, Color.BLACK);
            videoView.setOnClickListener(v -> {
                if (videoListener != null) videoListener.onVideoClicked();
                click();
            });
        }
        return videoView;
    }

    public int getVideoWidth() {
        JSONObject video = fill.optJSONObject("video");
        return video == null ? 0 : video.optInt("width", 0);
    }

    public int getVideoHeight() {
        JSONObject video = fill.optJSONObject("video");
        return video == null ? 0 : video.optInt("height", 0);
    }

    public void setVideoOption(VideoOption videoOption) {
        this.videoOption = videoOption;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /** Loads and plays the video from its start, or from where stopVideo left it. */
    public void startVideo() {
        JSONObject video = fill.optJSONObject("video");
        if (video == null || playing || destroyed) {
            return;
        }
        if (remainingMs <= 0) {
            if (video.optInt("duration", 0) <= 0) {
                if (videoListener != null) videoListener.onVideoError(ERROR_VIDEO, "video has no duration");
                return;
            }
            remainingMs = 1000L * video.optInt("duration");
            if (videoListener != null) videoListener.onVideoLoad();
        }
        play();
        if (videoListener != null) videoListener.onVideoStart();
    }

    public void pauseVideo() {
        if (!playing) {
            return;
        }
        handler.removeCallbacks(videoEnd);
        playing = false;
        remainingMs -= SystemClock.uptimeMillis() - playStartedAt;
        if (videoListener != null) videoListener.onVideoPause();
    }

    public void resumeVideo() {
        if (playing || remainingMs <= 0 || destroyed) {
            return;
        }
        play();
        if (videoListener != null) videoListener.onVideoResume();
    }

    public void stopVideo() {
        if (!playing && remainingMs <= 0) {
            return;
        }
        handler.removeCallbacks(videoEnd);
        playing = false;
        remainingMs = 0;
        if (videoListener != null) videoListener.onVideoStop();
    }

    // ---- download ----

    public void setStatusChangeListener(StatusChangeListener statusChangeListener) {
        this.statusChangeListener = statusChangeListener;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    /** Download progress in percent. */
    public int getProgress() {
        return progress;
    }

    /** The app facts of a download ad, from the fill's "app" object; null without one. */
    public AppMiitInfo getAppMiitInfo() {
        JSONObject app = fill.optJSONObject("app");
        return app == null ? null : new AppMiitInfo(app);
    }

    @Override
    public void destroy() {
        super.destroy();
        playing = false;
    }

    private void expose() {
        if (exposed || destroyed) {
            return;
        }
        exposed = true;
        if (listener != null) listener.onAdShow();
        if (videoOption != null && videoOption.getAutoPlayPolicy() == VideoOption.AUTO_PLAY_ALWAYS) {
            startVideo();
        }
    }

    private void click() {
        if (destroyed) {
            return;
        }
        if (listener != null) listener.onAdClicked();
        if (getInteractionType() == INTERACTION_DOWNLOAD && downloadStatus == STATUS_IDLE) {
            setDownload(STATUS_DOWNLOADING, 0);
            handler.postDelayed(() -> setDownload(STATUS_DOWNLOADING, 50), DOWNLOAD_STEP_MS);
            handler.postDelayed(() -> setDownload(STATUS_FINISHED, 100), 2 * DOWNLOAD_STEP_MS);
        }
    }

    private void setDownload(int status, int percent) {
        downloadStatus = status;
        progress = percent;
        if (statusChangeListener != null) statusChangeListener.onAdStatusChanged();
    }

    private void play() {
        playing = true;
        playStartedAt = SystemClock.uptimeMillis();
        handler.postDelayed(videoEnd, remainingMs);
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();
    }

    public interface VideoListener {
        void onVideoStart();

        void onVideoPause();

        void onVideoStop();

        void onVideoResume();

        void onVideoComplete();

        void onVideoClicked();

        void onVideoLoad();

        void onVideoError(int errorCode, String errorMessage);
    }

    public interface StatusChangeListener {
        void onAdStatusChanged();
    }
}
