/*
 * Plays one video with MediaPlayer onto a SurfaceView inside this FrameLayout, with a black mask
 * view on top until the first frame renders. setDataSource releases any earlier player, builds a
 * new one and starts asynchronous preparation once a valid surface exists. play() records a
 * request that is served directly, by the prepared callback or by surfaceCreated. Shared flags
 * decide when to prepare, start or resume across the public calls, MediaPlayer callbacks and
 * surface callbacks. Surface loss saves the position and pauses, and a recreated surface seeks
 * back and resumes unless the client paused. A main-looper Handler reports progress each second
 * while playing, and the surface is resized for crop or fit once both video and view sizes are
 * known.
 */
package com.velmera.adx.util.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.velmera.common.utils.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class LimoVideoPlayerView extends FrameLayout {

    private static final String TAG = "LimoVideoPlayer";
    /**
     * Delay in milliseconds between progress messages while playing.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;
    /**
     * Any fitType other than VIDEO_CENTER_CROP is handled as fit-center by startPlayback and
     * resizeSurfaceView.
     */
    public static final int VIDEO_FIT_CENTER = 0;
    public static final int VIDEO_CENTER_CROP = 1;
    private final Context context;
    private SurfaceView surfaceView;
    private View renderMaskView;
    private MediaPlayer mediaPlayer;
    /**
     * Set by surfaceCreated and by setDataSource when the holder's surface is already valid;
     * cleared by surfaceDestroyed and release.
     */
    private boolean isSurfaceCreated = false;
    private boolean isDataSourceSet = false;
    /**
     * Cleared by stop, release, the error and completion listeners and setDataSource, so every
     * getter and control call treats the player as unusable until the next onPrepared.
     */
    private boolean isMediaPlayerPrepared = false;
    /** Set once prepareAsync is requested, until the prepared callback or a reset. */
    private boolean isPreparing = false;
    /**
     * A play request waiting for preparation, served by the prepared callback; cleared when
     * playback starts, on pause and on stop.
     */
    private boolean isUserRequestedPlay = false;
    /**
     * Starts true, so a new player is silent until setMuted(false).
     */
    boolean isMuted = true;
    /**
     * Gate checked by the progress Handler; clearing it ends the message loop at its next tick.
     */
    private boolean isProgressUpdateEnabled = false;
    private Bitmap firstFrameBitmap;
    private int fitType = VIDEO_CENTER_CROP;
    private VideoPlayerListener videoPlayerListener;
    private Handler progressHandler;
    private IVideoCache videoCache;
    /**
     * Set when playback was halted by surface loss, or when play/resume ran with a prepared player
     * but no surface; surfaceCreated consumes it unless clientPaused.
     */
    private AtomicBoolean shouldResumeAfterSurfaceRecreated = new AtomicBoolean(false);
    /**
     * Position saved on pause and on surface destruction; 0 means nothing to restore.
     */
    private int lastPlaybackPositionMs = 0;
    /**
     * Marks an explicit pause(), so that a recreated surface does not restart playback on its own.
     */
    private boolean clientPaused = false;
    /**
     * When true, the seek-complete listener starts playback; set only by
     * restoreLastPlaybackPosition.
     */
    private boolean startAfterSeekComplete = false;
    /**
     * Video size cached by onPrepared so that onSizeChanged can resize the surface again later.
     */
    private int cachedVideoWidth = 0;
    private int cachedVideoHeight = 0;

    public LimoVideoPlayerView(final Context context) {
        this(context, null);
    }

    /**
     * The Handler is built before the views, and initView adds the mask after the surface, so the
     * mask draws above the video.
     */
    public LimoVideoPlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context.getApplicationContext();
        initProgressHandler();
        initView();
    }

    public interface VideoPlayerListener {
        void firstFrameBitmap(Bitmap frameBitmap);

        void onPrepared(final MediaPlayer mediaPlayer);

        void onProgressUpdate(final MediaPlayer mediaPlayer, int currentPosition, int duration);

        void onCompletion(final MediaPlayer mediaPlayer);

        void onError(final MediaPlayer mediaPlayer, int what, int extra);

        void onBufferingUpdate(final MediaPlayer mediaPlayer, int percent);

        void onStart(final MediaPlayer mediaPlayer);

        void onStop(final MediaPlayer mediaPlayer);

        void onPause(final MediaPlayer mediaPlayer);
    }

    public void setVideoPlayerListener(final VideoPlayerListener listener) {
        this.videoPlayerListener = listener;
    }

    /**
     * When a cache is set, setDataSource preloads the URL and plays from the URL the cache
     * returns.
     */
    public void setVideoCache(final IVideoCache videoCache) {
        this.videoCache = videoCache;
    }

    // 音量管理
    public void setMuted(final boolean muted) {
        isMuted = muted;
        applyMutedState();
    }

    /**
     * Uses volume 0 or 1 on both channels; a failure, for example on a player in a bad state, is
     * only logged.
     */
    private void applyMutedState() {
        if (mediaPlayer == null)
            return;
        try {
            final float volume = isMuted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        } catch (Throwable throwable) {
            Log.w(TAG, "applyMutedState failed: " + throwable.getMessage());
        }
    }

    // 初始化进度更新Handler
    private void initProgressHandler() {
        // The loop reschedules itself only while every condition holds. After a pause, for
        // example, isPlaying() is false, the chain ends and startProgressUpdate must restart it.
        progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1 && isProgressUpdateEnabled && mediaPlayer != null && isMediaPlayerPrepared && mediaPlayer.isPlaying()) {
                    updateProgress();
                    sendEmptyMessageDelayed(1, PROGRESS_UPDATE_INTERVAL);
                }
            }
        };
    }

    // 初始化视图
    private void initView() {
        // The surface fills the view until resizeSurfaceView replaces its layout size.
        surfaceView = new SurfaceView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(surfaceView, params);

        // Mask view sits on top of the surface and hides the frame before first playback frame.
        renderMaskView = new View(getContext());
        renderMaskView.setBackgroundColor(Color.BLACK);
        addView(renderMaskView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The surface callbacks drive deferred preparation and resumption, so they must be
        // registered before any data source is set.
        setupSurfaceHolder();
    }

    /**
     * Position and duration stay -1 when there is no prepared player or the query throws.
     */
    private void logPlaybackState(final String event) {
        int position = -1;
        int duration = -1;
        boolean playing = false;
        try {
            if (mediaPlayer != null && isMediaPlayerPrepared) {
                position = mediaPlayer.getCurrentPosition();
                duration = mediaPlayer.getDuration();
                playing = mediaPlayer.isPlaying();
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "logPlaybackState failed: " + throwable.getMessage());
        }
        Log.i(TAG, event
                + " state{prepared=" + isMediaPlayerPrepared
                + ", dataSource=" + isDataSourceSet
                + ", surface=" + isSurfaceCreated
                + ", playing=" + playing
                + ", clientPaused=" + clientPaused
                + ", pendingSurfaceResume=" + shouldResumeAfterSurfaceRecreated.get()
                + ", lastPosition=" + lastPlaybackPositionMs
                + ", currentPosition=" + position
                + ", duration=" + duration
                + "}");
    }

    // 设置播放地址
    public void setDataSource(final Uri videoUri) {
        setDataSource(videoUri, VIDEO_CENTER_CROP);
    }

    /**
     * release() runs first, clearing isSurfaceCreated as well, and the flags are reset before the
     * new player exists. Any exception reports onError(player, -1, 0), where the player may be
     * null if construction failed, and tears everything down.
     */
    public void setDataSource(Uri videoUri, int fitType) {
        this.fitType = fitType;
        release(); // 先释放原有资源
        resetStateFlags(); // 重置状态
        renderMaskView.setVisibility(VISIBLE);
        try {
            String playUrl = videoUri.toString();
            if (videoCache != null) {
                // The cache may return a different URL, which then becomes the one played and used
                // for frame extraction.
                videoCache.preLoad(playUrl, "");
                playUrl = videoCache.getCacheUrl(playUrl);
            }
            mediaPlayer = new MediaPlayer();
            // Muting is applied before preparation so that no sound can play before the caller's
            // choice.
            applyMutedState();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The final URL is passed so that onPrepared extracts the first frame from the same
            // source the player uses.
            setupMediaPlayerListeners(playUrl);
            mediaPlayer.setDataSource(getContext(), Uri.parse(playUrl));
            isDataSourceSet = true;
            SurfaceHolder holder = surfaceView.getHolder();
            // Because release() cleared isSurfaceCreated, the holder is checked again; if its
            // surface is not valid, preparation is left to surfaceCreated.
            if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                isSurfaceCreated = true;
            }
            // 如果Surface已经创建，立即设置并准备
            if (isSurfaceCreated) {
                mediaPlayer.setDisplay(surfaceView.getHolder());
                // isPreparing is set before the task is queued, so surfaceCreated and play() do
                // not start a second prepareAsync on this player.
                isPreparing = true;
                // The task prepares this player even if release() or another setDataSource runs
                // first.
                final MediaPlayer player = mediaPlayer;
                // prepareAsync is issued from the background pool; completion arrives through the
                // prepared or error listeners.
                ThreadUtils.cpuBackgroundPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        player.prepareAsync();
                    }
                });
            }
        } catch (Exception e) {
            Log.i(TAG, "setDataSource Exception: " + e.getMessage());
            if (videoPlayerListener != null) {
                videoPlayerListener.onError(mediaPlayer, -1, 0);
            }
            release();
        }
    }

    /**
     * Clearing the flag and removing pending messages together make sure no queued tick updates
     * once more.
     */
    private void pauseProgressUpdate() {
        isProgressUpdateEnabled = false;
        progressHandler.removeMessages(1);
    }

    /**
     * Leaves the player, isSurfaceCreated and the cached video size alone; release() clears those.
     */
    private void resetStateFlags() {
        isMediaPlayerPrepared = false;
        isPreparing = false;
        isUserRequestedPlay = false;
        isDataSourceSet = false;
        shouldResumeAfterSurfaceRecreated.set(false);
        lastPlaybackPositionMs = 0;
        clientPaused = false;
        startAfterSeekComplete = false;
    }

    /**
     * Negative positions are clamped to 0, which restoreLastPlaybackPosition treats as nothing
     * saved.
     */
    private void savePlaybackPosition() {
        if (mediaPlayer == null || !isMediaPlayerPrepared) {
            return;
        }
        try {
            lastPlaybackPositionMs = Math.max(0, mediaPlayer.getCurrentPosition());
        } catch (Throwable throwable) {
            Log.w(TAG, "savePlaybackPosition failed: " + throwable.getMessage());
        }
    }

    /**
     * Returns -1 instead of throwing; used only for logging.
     */
    private int safeCurrentPosition() {
        if (mediaPlayer == null || !isMediaPlayerPrepared) {
            return -1;
        }
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Throwable throwable) {
            return -1;
        }
    }

    /**
     * On API 26 and newer the seek asks for the closest frame, while older versions use the
     * single-argument seek. The caller must ensure mediaPlayer is non-null.
     */
    private void seekToInternal(final int positionMs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
        } else {
            mediaPlayer.seekTo(positionMs);
        }
    }

    /**
     * Returns true only when a seek was issued; the caller then leaves the start to the
     * seek-complete listener if resumeAfterSeek is set. Example: saved 12000 with duration 30000
     * seeks to 12000 and returns true, while saved 30000 with duration 30000 returns false and the
     * caller starts from the current position. A duration of 0 or less does not block the seek.
     */
    private boolean restoreLastPlaybackPosition(final boolean resumeAfterSeek) {
        if (mediaPlayer == null || !isMediaPlayerPrepared || lastPlaybackPositionMs <= 0) {
            return false;
        }
        try {
            final int duration = mediaPlayer.getDuration();
            if (duration > 0 && lastPlaybackPositionMs >= duration) {
                return false;
            }
            Log.i(TAG, "restoreLastPlaybackPosition position=" + lastPlaybackPositionMs + ", duration=" + duration);
            startAfterSeekComplete = resumeAfterSeek;
            seekToInternal(lastPlaybackPositionMs);
            return true;
        } catch (Throwable throwable) {
            Log.w(TAG, "restoreLastPlaybackPosition failed: " + throwable.getMessage());
            startAfterSeekComplete = false;
            return false;
        }
    }

    /**
     * Does nothing if already playing. Mute and scaling mode are applied on every start because
     * setMuted and setScaType can change them at any time.
     */
    private void startPlayback() {
        if (mediaPlayer == null || mediaPlayer.isPlaying()) {
            return;
        }
        applyMutedState();
        // Any fitType other than center crop maps to scale-to-fit.
        final int videoScalingMode = fitType == VIDEO_CENTER_CROP
                ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
        mediaPlayer.setVideoScalingMode(videoScalingMode);
        mediaPlayer.start();
        clientPaused = false;
        isUserRequestedPlay = false;
        startProgressUpdate();
        Log.i(TAG, "play: start");
        if (videoPlayerListener != null) {
            videoPlayerListener.onStart(mediaPlayer);
        }
    }

    // MediaPlayer监听器设置
    private void setupMediaPlayerListeners() {
        // The empty URL makes onPrepared skip first-frame extraction.
        setupMediaPlayerListeners("");
    }

    private void setupMediaPlayerListeners(final String playUrl) {
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The flags are reset, so play() will not restart this player until a
        // new setDataSource.
        mediaPlayer.setOnErrorListener((player, what, extra) -> {
            Log.i(TAG, "MediaPlayer Error: what=" + what + ", extra=" + extra);
            if (videoPlayerListener != null) {
                videoPlayerListener.onError(player, what, extra);
            }
            resetStateFlags(); // 错误时重置状态
            pauseProgressUpdate();
            return true;
        });

        // 首帧开始渲染后隐藏遮罩
        mediaPlayer.setOnInfoListener((player, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // The mask hides the surface until real video is drawn, and setDataSource and
                // release show it again.
                renderMaskView.setVisibility(GONE);
            }
            return false;
        });

        // The size is cached and the surface resized first. Playback then starts only after the
        // resize, which may wait for the next layout pass, and only if play() was requested and a
        // surface exists.
        mediaPlayer.setOnPreparedListener(player -> {
            try {
                isMediaPlayerPrepared = true;
                isPreparing = false;
                Log.i(TAG, "setDataSource: onPrepared");
                cachedVideoWidth = player.getVideoWidth();
                cachedVideoHeight = player.getVideoHeight();
                resizeSurfaceViewSafe(cachedVideoWidth, cachedVideoHeight, () -> {
                    if (isSurfaceCreated && mediaPlayer != null && isUserRequestedPlay) {
                        startPlayback();
                    }
                });
                if (videoPlayerListener != null) {
                    videoPlayerListener.onPrepared(player);
                }
                // Frame extraction runs synchronously in this callback, after onPrepared has been
                // delivered; the retriever is released in finally even if extraction throws.
                if (!TextUtils.isEmpty(playUrl)) {
                    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(playUrl);
                        if (videoPlayerListener != null) {
                            videoPlayerListener.firstFrameBitmap(retriever.getFrameAtTime());
                        }
                    } finally {
                        retriever.release();
                    }
                }
            } catch (Throwable throwable) {
                // Failures here are only logged; the prepared flags set above stay in effect.
                Log.e(TAG, "onPrepared error", throwable);
            }
        });

        mediaPlayer.setOnCompletionListener(player -> {
            if (videoPlayerListener != null) {
                // A final update with position equal to duration lets listeners show completion,
                // for example onProgressUpdate(15000, 15000).
                final int duration = mediaPlayer.getDuration();
                videoPlayerListener.onProgressUpdate(mediaPlayer, duration, duration);
                videoPlayerListener.onCompletion(player);
            }
            Log.i(TAG, "Playback completed");
            pauseProgressUpdate();
            // This clears isDataSourceSet and isMediaPlayerPrepared, so a later play() only
            // records the request, and setDataSource begins the next run.
            resetStateFlags();
        });

        mediaPlayer.setOnBufferingUpdateListener((player, bufferingUpdate) -> {
            if (videoPlayerListener != null) {
                videoPlayerListener.onBufferingUpdate(player, bufferingUpdate);
            }
        });

        mediaPlayer.setOnSeekCompleteListener(player -> {
            Log.i(TAG, "Seek completed position=" + safeCurrentPosition());
            // The flag is cleared before starting, so a later user seekTo does not also trigger
            // playback.
            if (startAfterSeekComplete) {
                startAfterSeekComplete = false;
                startPlayback();
                logPlaybackState("seekComplete start");
            }
        });
    }

    // Surface生命周期管理
    private void setupSurfaceHolder() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i(TAG, "surfaceCreated");
                isSurfaceCreated = true;
                logPlaybackState("surfaceCreated");

                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                    // Prepares here when setDataSource ran before any surface existed and no
                    // preparation is under way. Otherwise it resumes only playback halted by
                    // surface loss or asked for by play() without a surface, never a client pause.
                    if (isDataSourceSet && !isMediaPlayerPrepared && !isPreparing) {
                        isPreparing = true;
                        mediaPlayer.prepareAsync();
                    } else if (isMediaPlayerPrepared
                            && shouldResumeAfterSurfaceRecreated.get()
                            && !clientPaused) {
                        // This tries to seek back to the saved position and defers the start to
                        // seek completion; if nothing can be restored, playback starts at once.
                        if (!restoreLastPlaybackPosition(true)) {
                            startPlayback();
                        }
                        // The pending flag is consumed whether playback started now or waits for
                        // the seek.
                        shouldResumeAfterSurfaceRecreated.set(false);
                        logPlaybackState("surfaceCreated resumeAfterRecreated");
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i(TAG, "init: surfaceDestroyed");
                // The position is saved while the player is still prepared, before the surface
                // flag drops.
                savePlaybackPosition();
                isSurfaceCreated = false;
                logPlaybackState("surfaceDestroyed");
                // Playback is paused only if it is actually running. A resume is scheduled only
                // when the client had not paused, so surface loss alone never cancels a user
                // pause.
                if (mediaPlayer != null && isMediaPlayerPrepared && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    if (!clientPaused) {
                        shouldResumeAfterSurfaceRecreated.set(true);
                    }
                    if (videoPlayerListener != null) {
                        videoPlayerListener.onPause(mediaPlayer);
                    }
                }
                // The progress loop stops whether or not a pause happened.
                pauseProgressUpdate();
            }
        });
    }

    // 开始播放逻辑
    public void play() {
        // Called right after setDataSource with a surface, preparation is already under way, so
        // only the request is recorded and the prepared callback starts playback. After stop(),
        // the data source is still set and nothing is preparing, so this branch prepares again.
        if (mediaPlayer == null) {
            Log.w(TAG, "Play called but MediaPlayer is null.");
            return;
        }
        clientPaused = false;
        isUserRequestedPlay = true; // 标记用户请求播放
        if (isMediaPlayerPrepared && isSurfaceCreated) {
            // 媒体就绪，直接开始播放
            if (!mediaPlayer.isPlaying()) {
                startPlayback();
            }
        } else if (!isMediaPlayerPrepared) {
            Log.i(TAG, "play: Media not ready, caching play request.");
            // Without a surface, or while a preparation is under way, the request stays in
            // isUserRequestedPlay and is served by the prepared callback.
            if (isSurfaceCreated && isDataSourceSet && !isMediaPlayerPrepared && !isPreparing) {
                try {
                    // A setDisplay failure is caught before isPreparing is set, so a later play()
                    // or surfaceCreated can retry.
                    mediaPlayer.setDisplay(surfaceView.getHolder());
                    isPreparing = true;
                    final MediaPlayer player = mediaPlayer;
                    ThreadUtils.cpuBackgroundPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            player.prepareAsync();
                        }
                    });
                } catch (IllegalStateException e) {
                    Log.i(TAG, "play: Failed to start preparation error: " + e.getMessage());
                }
            }
        } else {
            // Prepared but without a surface: surfaceCreated starts playback.
            shouldResumeAfterSurfaceRecreated.set(true);
        }
    }

    // 开始定时更新进度
    private void startProgressUpdate() {
        // Removing before sending keeps a single chain. The first update fires immediately, then
        // one every PROGRESS_UPDATE_INTERVAL.
        isProgressUpdateEnabled = true;
        progressHandler.removeMessages(1);
        progressHandler.sendEmptyMessage(1);
    }

    // 暂停
    public void pause() {
        // The flags change even when nothing is playing, so a later surface recreation cannot
        // restart playback. onPause fires only when a pause actually happens.
        clientPaused = true;
        isUserRequestedPlay = false;
        shouldResumeAfterSurfaceRecreated.set(false);
        savePlaybackPosition();
        logPlaybackState("pause");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pauseProgressUpdate();
            if (videoPlayerListener != null) {
                videoPlayerListener.onPause(mediaPlayer);
            }
        }
    }

    /**
     * Needs a prepared player that is not playing. With no surface it defers to surfaceCreated;
     * otherwise it seeks to the saved position and starts on seek completion, or starts
     * immediately if nothing was saved. For example, paused at 8000 means seek to 8000, then
     * start.
     */
    public void resume() {
        clientPaused = false;
        logPlaybackState("resume request");
        if (mediaPlayer != null && !mediaPlayer.isPlaying() && isMediaPlayerPrepared) {
            if (!isSurfaceCreated) {
                shouldResumeAfterSurfaceRecreated.set(true);
                logPlaybackState("resume waitSurface");
                return;
            }
            if (restoreLastPlaybackPosition(true)) {
                shouldResumeAfterSurfaceRecreated.set(false);
                return;
            }
            // Mute is applied again, since setMuted may have changed while paused.
            applyMutedState();
            mediaPlayer.start();
            shouldResumeAfterSurfaceRecreated.set(false);
            startProgressUpdate();
            logPlaybackState("resume start");
            if (videoPlayerListener != null) {
                videoPlayerListener.onStart(mediaPlayer);
            }
        }
    }

    public void seekTo(final int milliseconds) {
        // Ignored before preparation. It uses the player's default seek and does not start
        // playback by itself.
        if (mediaPlayer != null && isMediaPlayerPrepared) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    // 停止播放
    public void stop() {
        if (mediaPlayer != null && isMediaPlayerPrepared) {
            // A prepared player is stopped, playing or paused, so that play() can prepare it
            // again. The flags below are reset either way.
            mediaPlayer.stop();
            pauseProgressUpdate();
            if (videoPlayerListener != null) {
                videoPlayerListener.onStop(mediaPlayer);
            }
        }
        isUserRequestedPlay = false;
        // isDataSourceSet and isPreparing are left as they are, which lets play() prepare the
        // stopped player again.
        isMediaPlayerPrepared = false; // 标记为未准备，以便 play() 能尝试重新 prepare
        shouldResumeAfterSurfaceRecreated.set(false);
        lastPlaybackPositionMs = 0;
        clientPaused = false;
        startAfterSeekComplete = false;
    }

    public void release() {
        // isSurfaceCreated is cleared even if the surface still exists; setDataSource checks the
        // holder again for that reason.
        resetStateFlags();
        isSurfaceCreated = false;
        pauseProgressUpdate();
        renderMaskView.setVisibility(VISIBLE);
        cachedVideoWidth = 0;
        cachedVideoHeight = 0;
        if (mediaPlayer != null) {
            // reset() comes before release(); afterwards mediaPlayer is null, so the control
            // methods return early or do nothing.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // 是否在播放
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    // 是否媒体准备就绪
    public boolean isPrepared() {
        return isMediaPlayerPrepared;
    }


    // 获取当前播放位置
    public int getCurrentPosition() {
        // Returns 0, not an error, when no prepared player exists; getDuration follows the same
        // rule.
        return (mediaPlayer != null && isMediaPlayerPrepared) ? mediaPlayer.getCurrentPosition() : 0;
    }

    // 获取视频总时长
    public int getDuration() {
        return (mediaPlayer != null && isMediaPlayerPrepared) ? mediaPlayer.getDuration() : 0;
    }

    // 通知当前播放位置与总时长
    private void updateProgress() {
        // Reads position and duration together so that each callback carries a consistent pair.
        if (mediaPlayer != null && isMediaPlayerPrepared && videoPlayerListener != null) {
            final int currentPosition = mediaPlayer.getCurrentPosition();
            final int duration = mediaPlayer.getDuration();
            videoPlayerListener.onProgressUpdate(mediaPlayer, currentPosition, duration);
        }
    }

    /**
     * Takes effect on the next startPlayback and the next resize, not on the current layout.
     */
    public void setScaType(int fitType) {
        this.fitType = fitType;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (cachedVideoWidth > 0 && cachedVideoHeight > 0 && w > 0 && h > 0) {
            resizeSurfaceView(cachedVideoWidth, cachedVideoHeight);
        }
    }

    /**
     * Example: a 1920x1080 video (ratio 1.778) in a 1080x1920 view (ratio 0.5625). Center crop
     * gives height 1920 and width 3413, which is centered with the sides outside the view. Fit
     * gives width 1080 and height 607 (607.49 truncated), leaving bars above and below.
     */
    private void resizeSurfaceView(int videoWidth, int videoHeight) {
        if (videoWidth == 0 || videoHeight == 0) return;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0) return;

        float videoRatio = (float) videoWidth / videoHeight;
        float viewRatio = (float) viewWidth / viewHeight;

        int targetWidth, targetHeight;

        if (fitType == VIDEO_CENTER_CROP) {
            // Fill the view and crop overflow.
            if (videoRatio > viewRatio) {
                targetHeight = viewHeight;
                targetWidth = (int) (viewHeight * videoRatio);
            } else {
                targetWidth = viewWidth;
                targetHeight = (int) (viewWidth / videoRatio);
            }
        } else {
            // Fit inside the view and letterbox overflow.
            if (videoRatio > viewRatio) {
                targetWidth = viewWidth;
                targetHeight = (int) (viewWidth / videoRatio);
            } else {
                targetHeight = viewHeight;
                targetWidth = (int) (viewHeight * videoRatio);
            }
        }

        // The cast relies on the FrameLayout.LayoutParams given to the surface in initView.
        LayoutParams params = (LayoutParams) surfaceView.getLayoutParams();
        params.width = targetWidth;
        params.height = targetHeight;
        params.gravity = Gravity.CENTER;

        surfaceView.setLayoutParams(params);
    }

    private void resizeSurfaceViewSafe(int videoWidth, int videoHeight) {
        resizeSurfaceViewSafe(videoWidth, videoHeight, null);
    }

    /**
     * A zero video size, as with audio-only media, skips resizing but still runs afterResize, so a
     * pending play start is not lost. If the view has no size yet, one global-layout pass is
     * awaited: the listener removes itself, then resizes and runs afterResize.
     */
    private void resizeSurfaceViewSafe(int videoWidth, int videoHeight, Runnable afterResize) {
        if (videoWidth == 0 || videoHeight == 0) {
            if (afterResize != null) {
                afterResize.run();
            }
            return;
        }
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (viewWidth == 0 || viewHeight == 0) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    resizeSurfaceView(videoWidth, videoHeight);
                    if (afterResize != null) {
                        afterResize.run();
                    }
                }
            });
            return;
        }
        resizeSurfaceView(videoWidth, videoHeight);
        if (afterResize != null) {
            afterResize.run();
        }
    }
}
