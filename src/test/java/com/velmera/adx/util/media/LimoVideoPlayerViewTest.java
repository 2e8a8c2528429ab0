/*
 * Drives LimoVideoPlayerView on Robolectric's ShadowMediaPlayer, where each registered clip has a
 * 30000 ms duration and no preparation delay. The first test plays a clip through a cache that
 * rewrites its URL. It then pauses, resumes, seeks, stops and releases, and compares the ordered
 * listener calls with the expected list. The second test makes the shadow emulate a device's
 * invalid-state errors and checks play in three awkward states. Surface creation and loss are
 * faked by calling the SurfaceView holder's callbacks directly, and idle advances simulated time
 * on the main looper.
 */
package com.velmera.adx.util.media;

import static com.velmera.VelmeraTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velmera.VelmeraTestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LimoVideoPlayerViewTest {
    private static void idle(long millis) {
        // The shadow player's position follows this simulated clock, so idle is what makes
        // playback progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesSeeksStopsAndReleases() throws Exception {
        String url = "http://127.0.0.1/ad/video/clip.mp4";
        // Media info is registered for the cached URL only, because the view plays whatever
        // getCacheUrl returns.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "?cached"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LimoVideoPlayerView view = new LimoVideoPlayerView(activity);
        activity.setContentView(view);
        // A thread-safe list, since listener and cache calls may arrive off the test thread.
        List<String> calls = new CopyOnWriteArrayList<>();
        view.setVideoPlayerListener(VelmeraTestSupport.recorder(LimoVideoPlayerView.VideoPlayerListener.class, calls));
        view.setVideoCache(new IVideoCache() {
            @Override public void preLoad(String video, String key) { calls.add("preLoad"); }
            @Override public String getCacheUrl(String video) { return video + "?cached"; }
        });

        view.setDataSource(Uri.parse(url));
        // The play request waits for the surface, whose creation prepares the player.
        view.play();
        surface(view, true);
        await(view::isPlaying, 3000);
        assertEquals(30000, view.getDuration());
        // 2000 ms of simulated play, so the position read after pause is at least 2000.
        idle(2000);
        view.pause();
        int paused = view.getCurrentPosition();
        assertTrue(paused >= 2000 && !view.isPlaying());
        // After a second of pause and the resume, the position is only required not to fall back.
        idle(1000);
        view.resume();
        idle(100);
        assertTrue(view.isPlaying() && view.getCurrentPosition() >= paused);
        // 100 ms after the seek, the position must be at or past the 20000 ms target.
        view.seekTo(20000);
        idle(100);
        assertTrue(view.getCurrentPosition() >= 20000);
        view.stop();
        // stop leaves the player unprepared, so a later play has to prepare it again.
        assertFalse(view.isPrepared());
        view.release();
        assertFalse(view.isPlaying());
        List<String> names = new ArrayList<>();
        for (String call : calls) {
            // The recorder writes "method args", so the first word is the listener method's name.
            String name = call.split(" ")[0];
            // Repeats (progress ticks) count once; the frame grab depends on the platform.
            if (!name.equals("firstFrameBitmap") && (names.isEmpty() || !names.get(names.size() - 1).equals(name))) {
                names.add(name);
            }
        }
        // preLoad comes before playback starts, and onStart repeats after resume. No call with a
        // different name follows onStop, so release adds no new event.
        assertEquals(List.of("preLoad", "onStart", "onPrepared", "onProgressUpdate", "onPause", "onStart",
                "onProgressUpdate", "onStop"), names);
    }

    private static void surface(LimoVideoPlayerView view, boolean created) {
        // The view's first child is its SurfaceView, whose fake holder keeps the callbacks the
        // view registered.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** The player throws, as a device's does, when it is prepared in a state that does not allow it. */
    @Test
    public void playDuringPreparationAfterAPausedStopAndWithoutASurfaceEachPlays() throws Exception {
        String url = "http://127.0.0.1/ad/video/other.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Cleared in finally so other tests keep the shadow's default invalid-state behaviour.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LimoVideoPlayerView view = new LimoVideoPlayerView(activity);
            activity.setContentView(view);
            view.setDataSource(Uri.parse(url));
            surface(view, true);
            // The surface started a preparation; play waits for it and prepares nothing more.
            view.play();
            // A real pause while the first preparation is in flight and play is pending; await
            // then steps the looper until playback starts.
            Thread.sleep(200);
            await(view::isPlaying, 3000);
            assertTrue(view.isPlaying());

            // Stopped while paused: play prepares the stopped player again.
            view.pause();
            view.stop();
            view.play();
            await(view::isPlaying, 3000);
            assertTrue(view.isPlaying());

            // Prepared and paused when the surface goes: play starts on the next surface.
            view.pause();
            surface(view, false);
            view.play();
            surface(view, true);
            await(view::isPlaying, 3000);
            assertTrue(view.isPlaying());
            // No log message may mention prepareAsync(): across the three plays the player must
            // never have been prepared in a state that forbids it.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(item -> String.valueOf(item.msg).contains("prepareAsync()")));
        } finally {
            System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        }
    }
}
