/*
 * Wraps the app's calls to a JSON backend: client initialisation followed by a script download, a
 * two-way script sync, and AI script generation. Each call runs on a cached thread pool and
 * reports back on the main thread through Callback. Every request builds its connection in
 * openConnection, reads the reply with parseResponse, and is reduced to an envelope holding "ok"
 * plus either "body" or "code" and "message". initializeAndLoad saves the client token in device
 * preferences, and syncScripts later reads it from there. mergeRemoteScripts folds a downloaded
 * list into AppStore, and shutdown stops pending delivery.
 */
package com.belvozo.yijing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ApiClient {
  /**
   * Receives one envelope per request on the main thread, and is skipped once shutdown has run.
   */
  interface Callback {
    void onResult(JSONObject result);
  }

  private final Context context;
  private final AppStore store;
  private final SharedPreferences devicePreferences;
  /**
   * A cached pool starts threads as needed and reuses idle ones; shutdownNow interrupts any that
   * are still running.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Volatile because worker threads read it in deliver while shutdown writes it from another
   * thread.
   */
  private volatile boolean closed;

  ApiClient(Context context, AppStore store) {
    // Keeps the application context rather than the passed one, so a short-lived context is not
    // retained by the worker threads.
    this.context = context.getApplicationContext();
    this.store = store;
    this.devicePreferences = this.context.getSharedPreferences("teleprompter_device", Context.MODE_PRIVATE);
  }

  /**
   * The callback gets the envelope from the GET scripts call, or an error envelope if
   * initialisation fails or no token is available.
   */
  void initializeAndLoad(Callback callback) {
    executor.execute(() -> {
      JSONObject result;
      try {
        String deviceId = getDeviceId();
        JSONObject init = new JSONObject();
        init.put("appCode", BuildConfig.APP_CODE);
        init.put("deviceId", deviceId);
        init.put("androidId", deviceId);
        init.put("osType", "ANDROID");
        init.put("osVersion", Build.VERSION.RELEASE);
        init.put("appVersion", BuildConfig.VERSION_NAME);
        init.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        init.put("packageChannelCode", BuildConfig.PACKAGE_CHANNEL_CODE);
        // On the first run no value is stored, so the current time becomes the install time and is
        // persisted below; later runs reuse the stored value.
        long installTime = devicePreferences.getLong("install_time", System.currentTimeMillis());
        init.put("installTime", installTime);
        if (!devicePreferences.contains("install_time")) {
          devicePreferences.edit().putLong("install_time", installTime).apply();
        }

        JSONObject initResult = executeJson("POST", "/api/client/init", init, false, null);
        // A failed init is given code "401" with the server's message, so callers see it the same
        // way as a missing token.
        if (!initResult.optBoolean("ok")) {
          throw new ApiException(messageOf(initResult), "401");
        }
        JSONObject data = dataOf(initResult);
        String initialToken = data == null ? "" : data.optString("token", "");
        if (!initialToken.isBlank()) {
          devicePreferences.edit().putString("client_token", initialToken).apply();
        }
        // A blank token from init falls back to the token saved on an earlier launch; loading
        // stops only if both are blank.
        String token = initialToken.isBlank()
            ? devicePreferences.getString("client_token", "")
            : initialToken;
        if (token == null || token.isBlank()) {
          throw new ApiException("客户端登录已失效，请重新启动应用", "401");
        }
        // Uses the trimmed channel code from the init data, and falls back to a fixed default when
        // the data is missing or the value is blank; generateAi later sends it as X-Channel-Code.
        String effectiveChannelCode = "oppo";
        if (data != null) {
          effectiveChannelCode = data.optString("channelCode", "").trim();
        }
        if (effectiveChannelCode.isEmpty()) {
          effectiveChannelCode = "oppo";
        }
        store.setEffectiveChannelCode(effectiveChannelCode);
        // This envelope has the shape mergeRemoteScripts reads: "ok" plus body.data.scripts.
        result = executeJson("GET", "/api/app/yjtc/client/v1/scripts", null, true, token);
      } catch (Exception error) {
        result = errorResult(error);
      }
      deliver(callback, result);
    });
  }

  /**
   * Pushes every local script and all deleted ids, using the token stored by initializeAndLoad.
   */
  void syncScripts(Callback callback) {
    // The store is read on the calling thread; only JSON building and the request run on the
    // worker.
    List<ScriptRecord> scripts = store.sortedScripts();
    Set<String> deletedIds = store.deletedIds();
    executor.execute(() -> {
      JSONObject result;
      try {
        String token = devicePreferences.getString("client_token", "");
        if (token == null || token.isBlank()) {
          throw new ApiException("客户端登录已失效，请重新启动应用", "401");
        }
        JSONObject sync = new JSONObject();
        JSONArray scriptPayload = new JSONArray();
        for (ScriptRecord script : scripts) {
          JSONObject payload = new JSONObject();
          payload.put("clientScriptId", script.id);
          payload.put("title", script.title);
          payload.put("content", script.content);
          // A null source is sent as "manual", the same default mergeRemoteScripts applies to
          // incoming scripts.
          payload.put("source", script.source == null ? "manual" : script.source);
          payload.put("clientCreatedAt", formatApiTime(script.createdAt));
          payload.put("clientUpdatedAt", formatApiTime(script.updatedAt));
          payload.put("lastUsedAt", formatApiTime(script.lastUsedAt));
          scriptPayload.put(payload);
        }
        sync.put("scripts", scriptPayload);
        sync.put("deletedScriptIds", new JSONArray(deletedIds));
        result = executeJson("POST", "/api/app/yjtc/client/v1/scripts/sync", sync, true, token);
      } catch (Exception error) {
        result = errorResult(error);
      }
      deliver(callback, result);
    });
  }

  void generateAi(String mode, String intent, String tone, int durationSec, Callback callback) {
    executor.execute(() -> {
      JSONObject result;
      try {
        JSONObject options = new JSONObject();
        options.put("tone", tone);
        options.put("durationSec", durationSec);
        options.put("platform", "LIVE");
        options.put("language", "zh-CN");
        JSONObject body = new JSONObject();
        body.put("mode", mode);
        body.put("input", intent);
        body.put("options", options);
        // One id serves as both clientRequestId and the Idempotency-Key header. X-Request-Id below
        // is a separate fresh value that replaces the one openConnection set.
        String requestId = UUID.randomUUID().toString();
        body.put("clientRequestId", requestId);

        HttpURLConnection connection = openConnection("/api/app/yjtc/client/v1/ai/script", "POST");
        connection.setRequestProperty("X-App-Code", BuildConfig.APP_CODE);
        connection.setRequestProperty("X-Channel-Code", store.effectiveChannelCode());
        connection.setRequestProperty("X-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));
        connection.setRequestProperty("X-Device-Id", getDeviceId());
        connection.setRequestProperty("X-Request-Id", UUID.randomUUID().toString());
        connection.setRequestProperty("Idempotency-Key", requestId);
        writeBody(connection, body);

        int status = connection.getResponseCode();
        JSONObject response = parseResponse(connection, status);
        // Success needs a 2xx status and a body code of "0". Otherwise a code sent by the server
        // is kept as it is; with no code, a 503 yields AI_50301, while a 400 or a 200 yields
        // AI_40001.
        if (status < 200 || status >= 300 || !"0".equals(response.optString("code"))) {
          String message = response.optString("message", "云端写稿服务异常");
          String code = response.optString("code", status >= 500 ? "AI_50301" : "AI_40001");
          throw new ApiException(message, code);
        }
        result = successResult(response);
      } catch (Exception error) {
        result = errorResult(error);
      }
      deliver(callback, result);
    });
  }

  /**
   * Removes local copies of remote deletions, adds unknown ids, and overwrites a known id only
   * when its remote update time is later. It changes the store on the calling thread and saves
   * once at the end.
   */
  void mergeRemoteScripts(JSONObject response) {
    if (response == null || !response.optBoolean("ok")) {
      return;
    }
    JSONObject data = dataOf(response);
    JSONArray scripts = data == null ? null : data.optJSONArray("scripts");
    if (scripts == null) {
      return;
    }
    for (int index = 0; index < scripts.length(); index++) {
      JSONObject payload = scripts.optJSONObject(index);
      if (payload == null) {
        continue;
      }
      // An entry without a clientScriptId cannot be matched to a local record, so it is skipped.
      String id = payload.optString("clientScriptId", "");
      if (id.isBlank()) {
        continue;
      }
      ScriptRecord local = store.findScript(id);
      // A deletion flag removes the local copy even if that copy was edited more recently.
      if (payload.optBoolean("deleted")) {
        if (local != null) {
          store.scripts().remove(local);
        }
        continue;
      }
      // Uses clientUpdatedAt, or updatedAt when that is absent; a missing or unparsable value
      // yields 0.
      long remoteUpdatedAt = parseApiTime(payload.optString("clientUpdatedAt", payload.optString("updatedAt", "")));
      // A new record fills missing times with now. lastUsedAt falls back to the update time, so an
      // entry carrying only clientUpdatedAt gets a lastUsedAt equal to it.
      if (local == null) {
        long now = System.currentTimeMillis();
        store.scripts().add(new ScriptRecord(
            id,
            payload.optString("title", "未命名台词"),
            payload.optString("content", ""),
            payload.optString("source", "manual"),
            null,
            positiveOr(parseApiTime(payload.optString("clientCreatedAt", "")), now),
            positiveOr(remoteUpdatedAt, now),
            positiveOr(parseApiTime(payload.optString("lastUsedAt", "")), positiveOr(remoteUpdatedAt, now))
        ));
      } else if (remoteUpdatedAt > local.updatedAt) {
        // Only a strictly later time is applied, so equal times and a remote time of 0 keep the
        // local copy. Content defaults to empty, while title and source keep their local values
        // when absent.
        local.title = payload.optString("title", local.title);
        local.content = payload.optString("content", "");
        local.source = payload.optString("source", local.source);
        local.updatedAt = remoteUpdatedAt;
        local.lastUsedAt = positiveOr(parseApiTime(payload.optString("lastUsedAt", "")), local.lastUsedAt);
      }
    }
    store.saveScripts();
  }

  String getDeviceId() {
    return store.getDeviceId();
  }

  /**
   * closed blocks new posts, removeCallbacksAndMessages drops posts already queued, and
   * shutdownNow interrupts running requests.
   */
  void shutdown() {
    closed = true;
    executor.shutdownNow();
    mainHandler.removeCallbacksAndMessages(null);
  }

  /**
   * HTTP errors come back as ok=false with the parsed body rather than being thrown; connection
   * and read failures, and a blank base URL, still throw.
   */
  private JSONObject executeJson(String method, String path, JSONObject body, boolean authenticated, String token) throws Exception {
    HttpURLConnection connection = openConnection(path, method);
    // The token is attached only when authenticated and non-blank, so the init call goes out
    // without Authorization.
    if (authenticated && token != null && !token.isBlank()) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    // A body passed with GET or HEAD is ignored.
    if (body != null && !"GET".equals(method) && !"HEAD".equals(method)) {
      writeBody(connection, body);
    }
    int status = connection.getResponseCode();
    JSONObject responseBody = parseResponse(connection, status);
    JSONObject result = new JSONObject();
    result.put("ok", status >= 200 && status < 300 && "0".equals(responseBody.optString("code")));
    result.put("body", responseBody);
    return result;
  }

  private HttpURLConnection openConnection(String path, String method) throws Exception {
    // Strips one trailing slash so the leading slash of each path does not double up.
    String baseUrl = BuildConfig.AI_API_BASE_URL.replaceAll("/$", "");
    if (baseUrl.isBlank()) {
      throw new ApiException("云端服务地址未配置", "AI_50301");
    }
    URL url = new URL(baseUrl + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method);
    // Connect and read each time out after 12 seconds; the resulting exception becomes an error
    // envelope.
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(12000);
    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("X-App-Code", BuildConfig.APP_CODE);
    connection.setRequestProperty("X-Device-Id", getDeviceId());
    connection.setRequestProperty("X-Request-Id", UUID.randomUUID().toString());
    return connection;
  }

  /**
   * doOutput must be set before getOutputStream; closing the stream completes the body before
   * getResponseCode reads the reply.
   */
  private void writeBody(HttpURLConnection connection, JSONObject body) throws Exception {
    connection.setDoOutput(true);
    try (OutputStream output = connection.getOutputStream()) {
      output.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  private JSONObject parseResponse(HttpURLConnection connection, int status) throws Exception {
    // A status of 400 or above reads the error stream, which may be null; readResponse turns null
    // into "{}".
    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
    String text = readResponse(stream);
    try {
      // Blank text becomes an empty object. Text that is not a JSON object becomes a fallback with
      // code AI_50301 for 5xx and AI_40001 otherwise. The finally block disconnects in every case.
      return new JSONObject(text == null || text.isBlank() ? "{}" : text);
    } catch (Exception error) {
      JSONObject fallback = new JSONObject();
      fallback.put("code", status >= 500 ? "AI_50301" : "AI_40001");
      fallback.put("message", "服务返回格式无效");
      return fallback;
    } finally {
      connection.disconnect();
    }
  }

  private String readResponse(InputStream stream) throws Exception {
    if (stream == null) {
      return "{}";
    }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      StringBuilder builder = new StringBuilder();
      String line;
      // readLine drops line breaks, which JSON parsing does not need.
      while ((line = reader.readLine()) != null) {
        builder.append(line);
      }
      return builder.toString();
    }
  }

  private JSONObject successResult(JSONObject body) throws Exception {
    JSONObject result = new JSONObject();
    result.put("ok", true);
    result.put("body", body);
    return result;
  }

  private JSONObject errorResult(Exception error) {
    JSONObject result = new JSONObject();
    try {
      result.put("ok", false);
      // Failures that are not ApiException, such as timeouts, get AI_50301; a null message gets a
      // generic text.
      result.put("code", error instanceof ApiException ? ((ApiException) error).code : "AI_50301");
      result.put("message", error.getMessage() == null ? "网络请求失败" : error.getMessage());
    } catch (Exception ignored) {
      // JSONObject.put with string keys cannot fail in practice.
    }
    return result;
  }

  private void deliver(Callback callback, JSONObject result) {
    // Checked again on the main thread, because shutdown can run between posting and execution.
    if (callback == null || closed) {
      return;
    }
    mainHandler.post(() -> {
      if (!closed) {
        callback.onResult(result);
      }
    });
  }

  /**
   * Returns body.data from the envelope, or null if either level is missing.
   */
  private static JSONObject dataOf(JSONObject response) {
    JSONObject body = response == null ? null : response.optJSONObject("body");
    return body == null ? null : body.optJSONObject("data");
  }

  private static String messageOf(JSONObject response) {
    JSONObject body = response == null ? null : response.optJSONObject("body");
    return body == null ? "网络请求失败" : body.optString("message", "网络请求失败");
  }

  /**
   * Formats in the device's default time zone with no zone suffix; for example, 0 ms on a UTC+8
   * device gives 1970-01-01T08:00:00.000.
   */
  private static String formatApiTime(long value) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
    return format.format(new Date(value));
  }

  /**
   * Tries the patterns with a zone designator first, then the zoneless ones in the default zone,
   * so values written by formatApiTime read back in the same zone. Returns 0 for blank input or
   * when no pattern matches.
   */
  private static long parseApiTime(String value) {
    if (value == null || value.isBlank()) {
      return 0;
    }
    String[] patterns = new String[] {
      "yyyy-MM-dd'T'HH:mm:ss.SSSX",
      "yyyy-MM-dd'T'HH:mm:ssX",
      "yyyy-MM-dd'T'HH:mm:ss.SSS",
      "yyyy-MM-dd'T'HH:mm:ss"
    };
    for (String pattern : patterns) {
      try {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (pattern.endsWith("X")) {
          format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        Date parsed = format.parse(value);
        if (parsed != null) {
          return parsed.getTime();
        }
      } catch (ParseException ignored) {
        // Try the next supported server timestamp format.
      }
    }
    return 0;
  }

  /**
   * Treats 0 and negative values, which parseApiTime returns for failure, as missing.
   */
  private static long positiveOr(long value, long fallback) {
    return value > 0 ? value : fallback;
  }

  /**
   * Carries a string code alongside the message, which errorResult copies into the envelope.
   */
  private static final class ApiException extends Exception {
    final String code;

    ApiException(String message, String code) {
      super(message);
      this.code = code;
    }
  }
}
