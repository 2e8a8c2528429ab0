/*
 * Sends one JSON POST request on an executor the caller supplies and reports the outcome through a
 * ResponseCallback. The body is serialized with GsonUtils, encrypted by the RequestCodec,
 * gzip-compressed when large, and written once configureConnection has applied the codec headers.
 * A 200 reply is read as text, decrypted, parsed into a BaseBean of the response class and passed
 * to onSuccess. A non-200 status, or an exception thrown before delivery, ends in one onFailure
 * call, with toErrorCode mapping exceptions to HTTP-style codes.
 */
package com.velmera.core.net;

import android.util.Log;

import com.velmera.ResponseCallback;
import com.velmera.GzipUtils;
import com.velmera.RequestCodec;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velmera.media.Logger;
import com.velmera.media.model.BaseBean;
import com.velmera.utils.GsonUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLHandshakeException;

public class HttpUtils {

    private static final String tag = "HttpUtils";

    /**
     * Same as the full overload with no TimingListener.
     */
    public static <T, R extends BaseBean<T>> void execute(ExecutorService executor, String url, Object requestBody, Class<T> responeClass, ResponseCallback<R> callback, int connectTimeout, int readTimeout, RequestCodec codec) {
        execute(executor, url, requestBody, responeClass, callback, connectTimeout, readTimeout, codec, null);
    }

    public static <T, R extends BaseBean<T>> void execute(ExecutorService executor, String url, Object requestBody, Class<T> responeClass, ResponseCallback<R> callback, int connectTimeout, int readTimeout, RequestCodec codec, TimingListener listener) {
        // Returns at once; the request and both callbacks run on an executor thread.
        executor.execute(() -> {
            HttpURLConnection conn = null;
            boolean delivered = false;
            String uri;
            try {
                // Only the text after the last slash is kept, for logging and timing. A url with
                // no slash gives lastIndexOf -1 and is kept whole.
                uri = url.substring(url.lastIndexOf("/") + 1);
            } catch (Exception e) {
                System.err.println(e.getMessage());
                uri = url;
            }
            try {
                String jsonBody = requestBody != null ? GsonUtils.toJson(requestBody) : null;
                // Timing starts before connecting and stops once the body is read. It covers
                // connect, upload and download, but not decryption or parsing.
                long start = System.currentTimeMillis();
                conn = (HttpURLConnection) new URL(url).openConnection();

                // bodies larger than 1 KB are sent gzip-compressed
                boolean isZip = jsonBody != null && jsonBody.getBytes(StandardCharsets.UTF_8).length > 1024;
                Map<String, String> headerMap = codec.getHeader();
                configureConnection(conn, uri, connectTimeout, readTimeout, headerMap, isZip);

                Logger.iInner(tag, (url.contains("pre-") ? "test " : "") + uri + " isZip " + isZip + "; request start:" + jsonBody);
                if (jsonBody != null) {
                    byte[] encryptedBytes = codec.onEncryption(jsonBody);

                    // compression is applied to the already encrypted body
                    byte[] finalBytes = isZip ? GzipUtils.compress(encryptedBytes) : encryptedBytes;

                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(finalBytes);
                    }
                }

                // Any status other than 200, such as 201 or 204, is reported as a failure, and its
                // body is not read.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    callback.onFailure(code, "HTTP Error " + code + ": " + conn.getResponseMessage());
                    Logger.e(tag, uri + " request error:" + code + "-" + conn.getResponseMessage());
                    return;
                }

                // No charset is given, so the platform default decodes the reply. readLine drops
                // line breaks, so a multi-line body is joined into one line.
                try (InputStream in = conn.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    long timed = System.currentTimeMillis() - start;
                    if (listener != null) {
                        listener.onTimed(uri, timed);
                    }

                    String res = builder.toString();
                    res = codec.onDecryption(res);
                    Logger.iInner(tag, uri + " response " + timed + " success " + res);
                    // response can be null, for example for empty text, and onSuccess then receives
                    // null.
                    R response = parseResponse(res, responeClass);
                    if (response != null) {
                        // The decrypted text is kept on the bean next to its parsed fields.
                        response.setDataJson(res);
                    }
                    delivered = true;
                    callback.onSuccess(response);
                }
            } catch (Exception e) {
                // A parse error from parseResponse arrives here as IllegalArgumentException and is
                // reported as 500.
                int code = toErrorCode(e);
                String uriMsg = "Request failed: " + Log.getStackTraceString(e);
                Logger.e(tag, uri + " request error:" + e.getMessage());
                // A failure thrown by onSuccess itself is only logged: the request succeeded.
                if (!delivered) {
                    callback.onFailure(code, uriMsg);
                }
            } finally {
                // Runs on every path, including the early return on a non-200 status.
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Builds the type BaseBean<type> at runtime. The cast to R is unchecked, so callers must
     * declare R as that type.
     */
    private static <T, R> R parseResponse(String json, Class<T> type) {
        try {
            return GsonUtils.fromJson(json, TypeToken.getParameterized(BaseBean.class, type).getType());
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException("JSON 格式错误或字段不匹配", e);
        }
    }

    /**
     * Codec headers are set first, so the gzip Content-Encoding set after them replaces any value
     * the codec gave for that header.
     */
    private static void configureConnection(HttpURLConnection conn, String uri, int connectTimeout, int readTimeout,  Map<String, String> header, boolean isZip) throws ProtocolException {
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        conn.setDoOutput(true);

        if (Logger.isEnableVerbose()) {
            Logger.iInner(tag, uri + " request header: " + GsonUtils.toJson(header));
        }
        if (header != null && !header.isEmpty()) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (isZip) {
            conn.setRequestProperty("Content-Encoding", "gzip");
        }
        conn.setDoInput(true);
    }

    /**
     * A timeout maps to 504, a refused connection to 503, a failed TLS handshake to 495, and
     * anything else to 500.
     */
    private static int toErrorCode(Exception err) {
        if (err instanceof SocketTimeoutException) {
            return HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
        } else if (err instanceof ConnectException) {
            return HttpURLConnection.HTTP_UNAVAILABLE;
        } else if (err instanceof SSLHandshakeException) {
            return 495; // SSL handshake failure
        }
        return HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * Receives the uri tail and the elapsed milliseconds on the executor thread, only after a 200
     * reply's body has been read.
     */
    public interface TimingListener {

        void onTimed(String path, long timed);
    }
}
