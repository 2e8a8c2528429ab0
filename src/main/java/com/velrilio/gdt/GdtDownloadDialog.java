/*
 * The constructor lays out two text lines and wires both buttons and the dismiss listener to
 * answer. The answered flag lets only the first of these reach the SDK callback. onCreate starts a
 * daemon thread that fetches the info URL with fetch and formats it with describe. The thread then
 * posts the text, or a failure text, back to the main thread for the info line. setInstallTip can
 * be called at any time to reveal the second line.
 */
package com.velrilio.gdt;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.comm.compliance.DownloadConfirmCallBack;
import com.velrilio.sdk.common.logger.LogFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks the user before a GDT app download starts. The download's details are fetched as JSON from
 * the info URL that the SDK hands over ({"ret": 0, "data": {appName, versionName, authorName,
 * fileSize, apkPublishTime, permissions}}), and the SDK's callback is answered exactly once:
 * confirm from the download button, cancel from the cancel button or any other way the dialog
 * goes away.
 */
public class GdtDownloadDialog extends AlertDialog {

    private static final String TAG = "gdt.GdtDownloadDialog";

    private final String infoUrl;
    private final DownloadConfirmCallBack callBack;
    /**
     * Bound to the main looper, so text from the loader thread is set on the UI thread, where
     * views may be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView infoView;
    private final TextView tipView;
    /**
     * A plain field: the buttons and the dismiss listener that write it all run on the main
     * thread.
     */
    private boolean answered;

    public GdtDownloadDialog(Activity activity, String infoUrl, DownloadConfirmCallBack callBack) {
        super(activity);
        this.infoUrl = infoUrl;
        this.callBack = callBack;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(48, 24, 48, 0);
        infoView = new TextView(activity);
        infoView.setText("\u6b63\u5728\u52a0\u8f7d\u5e94\u7528\u4fe1\u606f\u2026");
        content.addView(infoView);
        tipView = new TextView(activity);
        tipView.setText("\u4e0b\u8f7d\u5b8c\u6210\u540e\u5c06\u81ea\u52a8\u5b89\u88c5");
        tipView.setPadding(0, 16, 0, 0);
        tipView.setVisibility(View.GONE);
        content.addView(tipView);
        setTitle("\u4e0b\u8f7d\u786e\u8ba4");
        setView(content);
        setButton(BUTTON_POSITIVE, "\u7acb\u5373\u4e0b\u8f7d", (dialog, which) -> answer(true));
        // A button click runs before the dialog's own dismiss. After a confirm, the dismiss
        // listener's answer(false) finds answered already set and does nothing.
        setButton(BUTTON_NEGATIVE, "\u53d6\u6d88", (dialog, which) -> answer(false));
        // Back, a touch outside or the activity going away all end here: no choice means cancel.
        setOnDismissListener(dialog -> answer(false));
    }

    /** Shows the line that the download installs by itself once it is done. */
    public void setInstallTip() {
        // tipView starts GONE, and nothing here hides it again.
        tipView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once, at the first show.
        Thread loader = new Thread(() -> {
            String text;
            try {
                // Every failure ends in the catch and shows the fixed failure text instead: a
                // network error, a non-200 status, bad JSON or a nonzero ret.
                text = describe(new JSONObject(fetch(infoUrl)));
            } catch (Exception e) {
                LogFactory.getLogger().e(TAG, () -> "load download info fail: " + e);
                text = "\u5e94\u7528\u4fe1\u606f\u52a0\u8f7d\u5931\u8d25";
            }
            // Copied into a final local because the posted lambda can capture only effectively
            // final variables.
            final String shown = text;
            mainHandler.post(() -> infoView.setText(shown));
        }, "gdt-download-info");
        // Daemon, so the thread does not keep the process alive. The dialog never joins or
        // interrupts it; the 5-second connect and read timeouts bound each fetch.
        loader.setDaemon(true);
        loader.start();
    }

    private void answer(boolean confirm) {
        // Answers once; every later call does nothing.
        if (answered) {
            return;
        }
        // The flag is set before the callback runs, so a callback that throws or re-enters cannot
        // cause a second answer.
        answered = true;
        try {
            if (confirm) {
                callBack.onConfirm();
            } else {
                callBack.onCancel();
            }
        } catch (Throwable e) {
            // A throw from the callback is only logged, so a click or dismiss cannot crash the
            // dialog.
            LogFactory.getLogger().e(TAG, () -> "download confirm callback fail: " + e);
        }
    }

    private static String fetch(String url) throws IOException {
        // A null or empty URL raises IOException before any connection is made, which leads to the
        // failure text.
        if (TextUtils.isEmpty(url)) {
            throw new IOException("no info url");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status but 200 counts as a failure, and the status goes into the exception
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The loop stops when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8, whatever charset the response declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Being in finally, disconnect runs on success and on every error path.
            connection.disconnect();
        }
    }

    /**
     * One "label: value" line per field that the info has, the size in MB; a ret other than 0 is
     * a failure.
     */
    private static String describe(JSONObject info) throws IOException {
        // A missing ret reads as -1 and so fails. The msg text goes into the exception, which
        // onCreate logs.
        if (info.optInt("ret", -1) != 0 || info.optJSONObject("data") == null) {
            throw new IOException("ret " + info.optInt("ret", -1) + ": " + info.optString("msg"));
        }
        JSONObject data = info.optJSONObject("data");
        StringBuilder text = new StringBuilder();
        appendLine(text, "\u5e94\u7528\u540d\u79f0", data.optString("appName"));
        appendLine(text, "\u7248\u672c", data.optString("versionName"));
        appendLine(text, "\u5f00\u53d1\u8005", data.optString("authorName"));
        long size = data.optLong("fileSize");
        // Bytes become MB with one decimal, and Locale.US keeps the decimal point a dot. For
        // example, 15728640 / 1048576 gives "15.0 MB". A size of 0 or a missing size gives an
        // empty value, so the line is left out.
        appendLine(text, "\u5927\u5c0f", size > 0 ? String.format(Locale.US, "%.1f MB", size / 1048576.0) : "");
        appendLine(text, "\u66f4\u65b0\u65f6\u95f4", data.optString("apkPublishTime"));
        JSONArray permissions = data.optJSONArray("permissions");
        if (permissions != null) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < permissions.length(); i++) {
                // The separator goes only before the second and later names. An empty array yields
                // an empty string, which appendLine then skips.
                names.append(i == 0 ? "" : "\u3001").append(permissions.optString(i));
            }
            appendLine(text, "\u6743\u9650", names.toString());
        }
        return text.toString();
    }

    private static void appendLine(StringBuilder text, String label, String value) {
        // Empty values add nothing. A newline goes only between lines, so the text never starts or
        // ends with one.
        if (!TextUtils.isEmpty(value)) {
            text.append(text.length() == 0 ? "" : "\n").append(label).append('\uff1a').append(value);
        }
    }
}
