/*
 * Opens the GDT download-confirmation dialog through the proxy's listener and lets it fetch app
 * details from a loopback HTTP server that is started before each test. It then reads the dialog's
 * visible text once loading ends. Each test picks a way out of the dialog and checks which SDK
 * callback, confirm or cancel, was recorded in answers. Each open builds a fresh Activity for the
 * dialog.
 */
package com.velrilio.gdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The download confirmation that GDT's SDK asks for through DOWNLOAD_CONFIRM_LISTENER. */
@RunWith(RobolectricTestRunner.class)
public class GdtDownloadDialogTest {
    /**
     * The body served for /info. A fileSize of 26214400 bytes divided by 1048576 gives 25, which
     * the dialog prints as "25.0 MB". The two permissions come out joined by "、".
     */
    private static final String INFO = "{\"ret\":0,\"data\":{\"appName\":\"Line Coach\",\"versionName\":\"3.2.1\","
            + "\"authorName\":\"Example Studio\",\"fileSize\":26214400,\"permissions\":[\"网络访问\",\"存储读写\"]}}";

    /** Plays the SDK's download-info service on loopback. */
    private HttpServer infoService;
    private String base;
    /**
     * Filled by callBack in the order the dialog answers. JUnit builds a new instance for each
     * test, so the list starts empty every time.
     */
    private final List<String> answers = new ArrayList<>();
    private final DownloadConfirmCallBack callBack = new DownloadConfirmCallBack() {
        @Override
        public void onConfirm() {
            answers.add("confirm");
        }

        @Override
        public void onCancel() {
            answers.add("cancel");
        }
    };

    @Before
    public void startInfoService() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for base.
        infoService = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        infoService.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /info gets the app details; every other path gets a ret 1 body. /missing also
            // gets status 404, so the failure text is reached both through a bad body and through
            // a bad status.
            byte[] body = (path.equals("/info") ? INFO : "{\"ret\":1,\"msg\":\"expired\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        infoService.start();
        base = "http://127.0.0.1:" + infoService.getAddress().getPort();
    }

    @After
    public void stopInfoService() {
        infoService.stop(0);
    }

    @Test
    public void sdkCallOpensTheDialogAndTheChoiceReachesTheSdk() throws Exception {
        AlertDialog dialog = open(0x100, base + "/info");
        assertTrue(dialog instanceof GdtDownloadDialog);
        String text = waitForInfo(dialog);
        assertTrue(text, text.contains("Line Coach"));
        assertTrue(text, text.contains("3.2.1"));
        assertTrue(text, text.contains("25.0 MB"));
        assertTrue(text, text.contains("网络访问、存储读写"));
        // With flags 0x100 the dialog adds the install tip; the second test shows that flags 0
        // leaves it out.
        assertTrue(text, text.contains("下载完成后将自动安装"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("confirm"), answers);
    }

    @Test
    public void failedInfoNoTipAndEveryOtherWayOutCancels() throws Exception {
        // /expired answers 200 with ret 1, so here the failure must come from the body and not
        // from the status.
        AlertDialog expired = open(0, base + "/expired");
        String text = waitForInfo(expired);
        assertTrue(text, text.contains("应用信息加载失败"));
        assertFalse(text, text.contains("下载完成后将自动安装"));
        expired.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog missing = open(0x1, base + "/missing");
        assertTrue(waitForInfo(missing).contains("应用信息加载失败"));
        // cancel() leaves the dialog without any button, and it must still report cancel, just as
        // the negative button does.
        missing.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel", "cancel"), answers);
    }

    private AlertDialog open(int flags, String infoUrl) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener shows the dialog before it returns, so the latest dialog is the one just
        // opened.
        AdapterProxy.DOWNLOAD_CONFIRM_LISTENER.onDownloadConfirm(activity, flags, infoUrl, callBack);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The dialog's visible text once the info request has answered. */
    private static String waitForInfo(AlertDialog dialog) throws InterruptedException {
        String text = "";
        // Polls up to 200 times, sleeping 20 ms each round and idling the main looper so the
        // dialog can apply the response. It stops once there is text and the loading text is gone;
        // if time runs out it returns whatever it saw last.
        for (int i = 0; i < 200 && (text.isEmpty() || text.contains("正在加载应用信息")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            text = visibleText(dialog.getWindow().getDecorView());
        }
        return text;
    }

    private static String visibleText(View view) {
        boolean shown = view.getVisibility() == View.VISIBLE;
        // Depth-first: each shown TextView adds its text and a newline, and a view that is not
        // VISIBLE hides its whole subtree.
        StringBuilder text = new StringBuilder(shown && view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; shown && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(visibleText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
