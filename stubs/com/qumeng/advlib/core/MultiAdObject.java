/*
 * Stand-in for the Qumeng ad SDK (outside code, an ad service): a loaded ad from the ad data. It
 * shows the creative's title on a solid colour (in the given container for splash and banner, over
 * the activity's content for interstitial and rewarded video) and ends by itself as a user would:
 * the splash countdown runs out, the interstitial is closed, the video completes, grants its reward
 * and closes. Bid notices are kept here and logged.
 */
package com.qumeng.advlib.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class MultiAdObject implements IMultiAdObject {
    static final int TYPE_INTERACTION = 2;
    static final int TYPE_BANNER = 3;
    static final int TYPE_REWARD = 4;
    static final int TYPE_SPLASH = 6;
    static final int ERR_SHOW = 3001;
    private static final int INTERACTION_DOWNLOAD = 2;
    private static final int SPLASH_SECONDS = 3;
    private static final long INTERACTION_MS = 3000L;
    private static final long VIDEO_MS = 5000L;
    private static final long CLOSE_AFTER_VIDEO_MS = 1000L;
    private static final long DOWNLOAD_MS = 1000L;
    private static final long APK_BYTES = 8L << 20;

    private final int adType;
    private final String slotId;
    private final String title;
    private final int ecpm;
    private final int interactionType;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ADStateListener stateListener;
    private IAppDownloadListener downloadListener;
    private View shownView;
    private boolean shown;
    private boolean destroyed;
    // Bid notices from the host: the price it reports and, for a loss, its code and channel.
    private Integer winPrice;
    private Integer lossPrice;
    private String lossCode;
    private String lossChannel;

    MultiAdObject(int adType, String slotId, JSONObject fill) {
        this.adType = adType;
        this.slotId = slotId;
        this.title = fill.optString("title");
        this.ecpm = fill.optInt("ecpm", 0);
        this.interactionType = fill.optInt("interactionType", 1);
    }

    static boolean isKnownType(int adType) {
        return adType == TYPE_INTERACTION || adType == TYPE_BANNER || adType == TYPE_REWARD || adType == TYPE_SPLASH;
    }

    @Override
    public int getECPM() {
        return ecpm;
    }

    @Override
    public void winNotice(int price) {
        winPrice = price;
        Log.i(MultiAdRequest.TAG, "winNotice slot=" + slotId + " price=" + winPrice);
    }

    @Override
    public void lossNotice(int winPrice, String code, String winChannel) {
        lossPrice = winPrice;
        lossCode = code;
        lossChannel = winChannel;
        Log.i(MultiAdRequest.TAG, "lossNotice slot=" + slotId + " price=" + lossPrice + " code=" + lossCode
                + " channel=" + lossChannel);
    }

    @Override
    public void setADStateListener(ADStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setOnMediaStateListener(MediaStateListener listener) {
        // The creatives here are still images: no video plays, so no media state is reported.
    }

    @Override
    public void setDownloadListener(IAppDownloadListener listener) {
        downloadListener = listener;
    }

    @Override
    public void bindView(ViewGroup container, ADEventListener listener) {
        String problem = showProblem(TYPE_BANNER, container == null ? null : container.getContext());
        if (problem != null) {
            listener.onAdFailed(MultiAdRequest.error(ERR_SHOW, 0, problem));
            return;
        }
        View view = placeholder(container.getContext(), Color.rgb(0x6D, 0x4C, 0x41), "×", listener::onAdClick);
        control(view).setOnClickListener(v -> {
            if (end() && stateListener != null) {
                stateListener.onAdEvent(2, new Bundle());
            }
        });
        show(container, view);
        // The banner counts as exposed once its view is on screen.
        if (view.isAttachedToWindow()) {
            handler.post(listener::onADExposed);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attached) {
                    attached.removeOnAttachStateChangeListener(this);
                    handler.post(listener::onADExposed);
                }

                @Override
                public void onViewDetachedFromWindow(View detached) {
                }
            });
        }
    }

    @Override
    public void showSplashView(ViewGroup container, SplashEventListener listener) {
        String problem = showProblem(TYPE_SPLASH, container == null ? null : container.getContext());
        if (problem != null) {
            // The splash listener has no error callback.
            throw new IllegalStateException(problem);
        }
        View view = placeholder(container.getContext(), Color.rgb(0x3F, 0x51, 0xB5), "跳过 " + SPLASH_SECONDS,
                listener::onObClicked);
        TextView skip = control(view);
        skip.setOnClickListener(v -> {
            if (end()) {
                listener.onObSkip();
            }
        });
        show(container, view);
        handler.post(listener::onObShow);
        for (int left = SPLASH_SECONDS - 1; left >= 0; left--) {
            final int secondsLeft = left;
            handler.postDelayed(() -> {
                if (secondsLeft > 0) {
                    skip.setText("跳过 " + secondsLeft);
                } else if (end()) {
                    listener.onObTimeOver();
                }
            }, (SPLASH_SECONDS - left) * 1000L);
        }
    }

    @Override
    public void showInteractionAd(Activity activity, AdRequestParam.ADInteractionListener listener) {
        String problem = showProblem(TYPE_INTERACTION, activity);
        if (problem != null) {
            listener.onAdFailed(MultiAdRequest.error(ERR_SHOW, 0, problem));
            return;
        }
        View view = placeholder(activity, Color.rgb(0x00, 0x89, 0x7B), "×", listener::onAdClick);
        Runnable close = () -> {
            if (end()) {
                listener.onAdClose(new Bundle());
            }
        };
        control(view).setOnClickListener(v -> close.run());
        show(content(activity), view);
        handler.post(listener::onADExposed);
        handler.postDelayed(close, INTERACTION_MS);
    }

    @Override
    public void showRewardVideo(Activity activity, AdRequestParam.ADRewardVideoListener listener) {
        String problem = showProblem(TYPE_REWARD, activity);
        if (problem != null) {
            Bundle error = new Bundle();
            error.putInt("err_code", ERR_SHOW);
            error.putString("err_msg", problem);
            listener.onVideoError(error);
            return;
        }
        Bundle extra = new Bundle();
        boolean[] completed = {false};
        View view = placeholder(activity, Color.rgb(0xE6, 0x51, 0x00), "×", () -> listener.onAdClick(extra));
        // Closing before the video ends skips it, and no reward is granted.
        control(view).setOnClickListener(v -> {
            if (!completed[0] && shownView != null) {
                listener.onSkippedVideo(extra);
            }
            if (end()) {
                listener.onAdClose(extra);
            }
        });
        show(content(activity), view);
        handler.post(() -> listener.onAdShow(extra));
        handler.postDelayed(() -> {
            completed[0] = true;
            listener.onVideoComplete(extra);
            listener.onReward(extra);
            handler.postDelayed(() -> {
                if (end()) {
                    listener.onAdClose(extra);
                }
            }, CLOSE_AFTER_VIDEO_MS);
        }, VIDEO_MS);
    }

    @Override
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        end();
    }

    /** Why this ad cannot be shown as the given type now, or null when it can. */
    private String showProblem(int type, Context context) {
        if (destroyed) {
            return "ad destroyed";
        }
        if (shown) {
            return "ad already shown";
        }
        if (adType != type) {
            return "ad of type " + adType + " cannot show as type " + type;
        }
        if (context == null || context instanceof Activity && ((Activity) context).isFinishing()) {
            return "no live activity or container";
        }
        return null;
    }

    private View placeholder(Context context, int colour, String controlText, Runnable onClick) {
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(colour);
        TextView text = new TextView(context);
        text.setText(title);
        text.setTextColor(Color.WHITE);
        text.setTextSize(20);
        text.setGravity(Gravity.CENTER);
        frame.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView control = new TextView(context);
        control.setText(controlText);
        control.setTextColor(Color.WHITE);
        control.setPadding(24, 12, 24, 12);
        frame.addView(control, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        frame.setOnClickListener(v -> {
            onClick.run();
            startDownload();
        });
        return frame;
    }

    private static TextView control(View placeholder) {
        return (TextView) ((ViewGroup) placeholder).getChildAt(1);
    }

    private static ViewGroup content(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    private void show(ViewGroup parent, View view) {
        shown = true;
        shownView = view;
        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Takes the ad off the screen; false when it was not showing. */
    private boolean end() {
        View view = shownView;
        if (view == null) {
            return false;
        }
        shownView = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return true;
    }

    /** An app-download ad starts its download on click. */
    private void startDownload() {
        IAppDownloadListener listener = downloadListener;
        if (interactionType != INTERACTION_DOWNLOAD || listener == null) {
            return;
        }
        String file = slotId + ".apk";
        listener.onDownloadActive(0L, APK_BYTES, file);
        handler.postDelayed(() -> listener.onDownloadCompleted(file), DOWNLOAD_MS);
    }
}
