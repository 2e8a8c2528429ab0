/*
 * Drives the main looper until finished sees both the screen and the MainActivity log settle, then
 * prints and draws what is there. finished and the printout both walk the view tree with
 * collectText, so only visible text counts. Native graphics mode is what lets drawing the decor
 * view into a bitmap produce real pixels for the screenshot.
 */
package com.belvozo.yijing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import server.BackendServer;
import standin.TestSupport;

/**
 * The README's start command (not part of the test suite): starts the backend stand-in on
 * loopback, launches MainActivity in Robolectric, accepts the consent dialog as a user would,
 * keeps the main looper going until the start-up flow has ended, then prints the screen's text
 * and the ad events and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Without preset privacy consent, setup leaves the consent dialog as the latest dialog,
        // and accepting it starts the flow.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + shadowOf(consent).getTitle() + " / " + shadowOf(consent).getMessage());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Whether the run ended by finished or by the time limit is not checked; the output is
        // printed either way.
        TestSupport.runFor(() -> finished(activity), 60_000L, 100, 20);
        View window = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        List<String> screen = new ArrayList<>();
        collectText(window, screen);
        screen.forEach(line -> System.out.println("  " + line));
        System.out.println("Ad events:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            System.out.println("  " + item.msg);
        }
        // createBitmap rejects a zero width or height, so the window must have been laid out by
        // now.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        controller.pause().stop().destroy();
        backend.stop();
    }

    /** The scripts have loaded and the three start-up ad requests have each ended or shown. */
    private static boolean finished(MainActivity activity) {
        List<String> screen = new ArrayList<>();
        collectText(activity.getWindow().getDecorView(), screen);
        // This is an exact match on the loading line, ellipsis included, because collectText has
        // already joined a multi-line text with " | ".
        if (screen.contains("正在加载云端脚本…")) {
            return false;
        }
        int ended = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            // Only INFO entries whose message lacks " ready " count, so a request that logged
            // ready and then closed counts once, for its close.
            if (item.type == Log.INFO && !item.msg.contains(" ready ")) {
                ended++;
            }
        }
        // At least three, not exactly three, so extra events from later requests still end the
        // run.
        return ended >= 3;
    }

    private static void collectText(View view, List<String> lines) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become " | " so each view prints as one line.
            lines.add(((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }
}
