/*
 * Stand-in for the app's backend (outside code, the app maker's web service): device init and
 * client token, per-device script storage and sync, AI script writing, ad slot dispatch (from the
 * table in slots.json), ad revenue reports, the placeholder ad images named in addata.json and the
 * Velmera bidding call. A com.sun.net.httpserver server on 127.0.0.1 that keeps all it is sent in
 * memory. Answers use the shape the app reads: {"code": "0", "message", "data"}, errors carry
 * their own code ("401", "AI_40001", ...) with the HTTP status.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class BackendServer {
    /** Read by the app's BuildConfig.AI_API_BASE_URL. */
    public static final String API_PROPERTY = "yijing.api.base";
    /** Read by standin.AdData.url for "{server}". */
    public static final String URL_PROPERTY = "stubs.server.url";

    /** The Velmera SDK's bidding call (its BiddingApi posts here). */
    public static final String BIDDING_PATH = "/api/velmera/bidding";

    private static BackendServer running;

    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final JSONObject slots;
    private final Map<String, String> deviceByToken = new HashMap<>();
    private final Map<String, String> tokenByDevice = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> scriptsByDevice = new HashMap<>();
    private final Map<String, JSONObject> aiByIdempotencyKey = new HashMap<>();
    private final List<JSONObject> revenueReports = new ArrayList<>();

    private BackendServer(HttpServer http, JSONObject slots) {
        this.http = http;
        this.slots = slots;
        InetSocketAddress address = http.getAddress();
        baseUrl = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "backend-standin");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /**
     * Starts the server (or returns the one already running) and points both system properties at
     * its base URL, e.g. "http://127.0.0.1:40123/". The app reads the API setting once per class
     * loader, so a restart in the same JVM takes the earlier port again while it is free.
     */
    public static synchronized BackendServer start() throws IOException {
        if (running != null) {
            return running;
        }
        int port = 0;
        try {
            port = Math.max(0, URI.create(System.getProperty(URL_PROPERTY, "")).getPort());
        } catch (IllegalArgumentException ignored) {
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        } catch (BindException busy) {
            http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        }
        BackendServer server = new BackendServer(http, jsonResource("/server/slots.json"));
        http.start();
        System.setProperty(API_PROPERTY, server.baseUrl);
        System.setProperty(URL_PROPERTY, server.baseUrl);
        running = server;
        return server;
    }

    /** Stops serving; the system properties keep the last base URL. */
    public void stop() {
        synchronized (BackendServer.class) {
            if (running == this) {
                running = null;
            }
        }
        http.stop(0);
        executor.shutdownNow();
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Copies of the kept revenue reports in arrival order: {"token", "deviceId", "report"}. */
    public synchronized List<JSONObject> revenueReports() {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject kept : revenueReports) {
            copies.add(copy(kept));
        }
        return copies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(method) && path.startsWith("/ad/img/")) {
                serveImage(exchange, path.substring("/ad/img/".length()));
                return;
            }
            int status = 200;
            JSONObject answer;
            try {
                JSONObject body = readBody(exchange);
                synchronized (this) {
                    answer = route(exchange, method, path, body);
                }
            } catch (Failure failure) {
                status = failure.status;
                answer = new JSONObject().put("code", failure.code).put("message", failure.getMessage());
            } catch (Exception error) {
                status = 400;
                answer = new JSONObject().put("code", "400").put("message", "bad request: " + error.getMessage());
            }
            send(exchange, status, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            System.err.println("backend stand-in: " + error);
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(HttpExchange exchange, String method, String path, JSONObject body) throws Exception {
        String route = method + " " + path;
        switch (route) {
            case "POST /api/client/init":
                return init(body);
            case "GET /api/app/yjtc/client/v1/scripts":
                return ok(scriptList(deviceOf(exchange)));
            case "POST /api/app/yjtc/client/v1/scripts/sync":
                return sync(deviceOf(exchange), body);
            case "POST /api/app/yjtc/client/v1/ai/script":
                return writeScript(exchange.getRequestHeaders().getFirst("Idempotency-Key"), body);
            case "GET /api/client/dispatch/slot":
                return dispatch(query(exchange.getRequestURI().getRawQuery()));
            case "POST /api/client/ad-revenue":
                return revenue(exchange, body);
            case "POST " + BIDDING_PATH:
                return bid(body);
            default:
                throw new Failure(404, "404", "no route " + route);
        }
    }

    /** Registers the device on its first call; later calls answer the same token. */
    private JSONObject init(JSONObject body) throws Exception {
        String deviceId = body.optString("deviceId", "").trim();
        if (deviceId.isEmpty()) {
            throw new Failure(400, "400", "deviceId 不能为空");
        }
        String token = tokenByDevice.get(deviceId);
        if (token == null) {
            token = "tk_" + UUID.randomUUID().toString().replace("-", "");
            tokenByDevice.put(deviceId, token);
            deviceByToken.put(token, deviceId);
        }
        return ok(new JSONObject()
                .put("token", token)
                .put("deviceId", deviceId)
                .put("channelCode", body.optString("packageChannelCode", "")));
    }

    /** Upserts each script whose clientUpdatedAt is newer, then marks the deleted ids. */
    private JSONObject sync(String deviceId, JSONObject body) throws Exception {
        Map<String, JSONObject> kept = scriptsOf(deviceId);
        JSONArray scripts = body.optJSONArray("scripts");
        for (int index = 0; scripts != null && index < scripts.length(); index++) {
            JSONObject script = scripts.optJSONObject(index);
            String id = script == null ? "" : script.optString("clientScriptId", "");
            if (id.isBlank()) {
                continue;
            }
            JSONObject old = kept.get(id);
            if (old == null || time(script.optString("clientUpdatedAt")) > time(old.optString("clientUpdatedAt"))) {
                kept.put(id, copy(script));
            }
        }
        JSONArray deleted = body.optJSONArray("deletedScriptIds");
        for (int index = 0; deleted != null && index < deleted.length(); index++) {
            String id = deleted.optString(index, "");
            if (!id.isBlank()) {
                JSONObject entry = kept.computeIfAbsent(id, key -> new JSONObject());
                entry.put("clientScriptId", id).put("deleted", true);
            }
        }
        return ok(scriptList(deviceId));
    }

    /** A plain writer: the script is built from the intent, the tone and the duration asked for. */
    private JSONObject writeScript(String idempotencyKey, JSONObject body) throws Exception {
        if (idempotencyKey != null && aiByIdempotencyKey.containsKey(idempotencyKey)) {
            return aiByIdempotencyKey.get(idempotencyKey);
        }
        String input = body.optString("input", "").trim();
        if (input.isEmpty()) {
            throw new Failure(400, "AI_40001", "请输入写稿需求");
        }
        JSONObject options = body.optJSONObject("options");
        String tone = options == null ? "" : options.optString("tone", "").trim();
        if (tone.isEmpty()) {
            tone = "自然";
        }
        int seconds = Math.max(10, options == null ? 60 : options.optInt("durationSec", 60));
        StringBuilder content = new StringBuilder("大家好，今天用" + tone + "的语气聊聊：" + input + "。");
        for (int part = 1; part <= Math.max(1, seconds / 20); part++) {
            content.append("\n第").append(part).append("点：围绕“").append(input).append("”说一个要点，约 20 秒。");
        }
        content.append("\n以上就是关于“").append(input).append("”的分享，谢谢大家。");
        String title = (input.length() > 12 ? input.substring(0, 12) : input) + "（" + seconds + "秒）";
        JSONObject answer = ok(new JSONObject()
                .put("title", title)
                .put("content", content.toString())
                .put("model", "standin-writer-1")
                .put("mode", body.optString("mode", ""))
                .put("clientRequestId", body.optString("clientRequestId", "")));
        if (idempotencyKey != null) {
            aiByIdempotencyKey.put(idempotencyKey, answer);
        }
        return answer;
    }

    /** The slot's row of slots.json for its app code; any other slot or app is not matched. */
    private JSONObject dispatch(Map<String, String> query) throws Exception {
        String slotCode = query.getOrDefault("slotCode", "");
        JSONObject app = slots.optJSONObject(query.getOrDefault("appCode", ""));
        JSONObject slot = app == null ? null : app.optJSONObject(slotCode);
        JSONObject data = slot == null
                ? new JSONObject().put("matched", false).put("reason", "NOT_MATCHED")
                : copy(slot);
        return ok(data.put("slotCode", slotCode));
    }

    private JSONObject revenue(HttpExchange exchange, JSONObject report) throws Exception {
        String deviceId = deviceOf(exchange);
        String token = bearer(exchange);
        revenueReports.add(new JSONObject().put("token", token).put("deviceId", deviceId).put("report", report));
        System.out.println("backend stand-in: ad revenue #" + revenueReports.size() + " " + report.optString("ritType")
                + " " + report.optString("adnName") + " slot " + report.optString("adnSlotId")
                + " ecpm " + report.opt("ecpmRaw") + " device " + deviceId);
        return ok(new JSONObject().put("accepted", true));
    }

    /**
     * A Velmera bidding round: the unit with the highest price among those sent wins, told the
     * runner-up's price as secondPrice. Velmera's envelope: code 200 with the winner, else 204.
     */
    private static JSONObject bid(JSONObject body) throws Exception {
        JSONArray units = body.optJSONArray("units");
        JSONObject winner = null;
        double second = 0;
        for (int index = 0; units != null && index < units.length(); index++) {
            JSONObject unit = units.optJSONObject(index);
            if (unit == null || unit.optString("adUnitId", "").isBlank()) {
                continue;
            }
            double price = unit.optDouble("price", 0);
            if (winner == null || price > winner.optDouble("price", 0)) {
                if (winner != null) {
                    second = winner.optDouble("price", 0);
                }
                winner = unit;
            } else {
                second = Math.max(second, price);
            }
        }
        System.out.println("backend stand-in: bidding " + body.optString("adUnitId") + " winner "
                + (winner == null ? "none" : winner.optString("adUnitId") + " at " + winner.opt("price")));
        if (winner == null) {
            return new JSONObject().put("code", 204).put("message", "no bid");
        }
        return new JSONObject().put("code", 200).put("message", "ok")
                .put("data", new JSONObject().put("winningAd", copy(winner).put("secondPrice", second)));
    }

    private void serveImage(HttpExchange exchange, String name) throws IOException {
        InputStream in = name.matches("[a-z_]+\\.png") ? BackendServer.class.getResourceAsStream("/server/img/" + name) : null;
        if (in == null) {
            send(exchange, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (in) {
            send(exchange, 200, "image/png", in.readAllBytes());
        }
    }

    private String deviceOf(HttpExchange exchange) throws Failure {
        String deviceId = deviceByToken.get(bearer(exchange));
        if (deviceId == null) {
            throw new Failure(401, "401", "客户端登录已失效，请重新启动应用");
        }
        return deviceId;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    private Map<String, JSONObject> scriptsOf(String deviceId) {
        return scriptsByDevice.computeIfAbsent(deviceId, key -> new LinkedHashMap<>());
    }

    private JSONObject scriptList(String deviceId) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject script : scriptsOf(deviceId).values()) {
            list.put(copy(script));
        }
        return new JSONObject().put("scripts", list);
    }

    private static JSONObject ok(JSONObject data) throws Exception {
        return new JSONObject().put("code", "0").put("message", "ok").put("data", data);
    }

    /** ISO times with an offset, or local ones as the app writes them; anything else is 0. */
    private static long time(String value) {
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (RuntimeException withoutOffset) {
            try {
                return LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (RuntimeException unreadable) {
                return 0;
            }
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject jsonResource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing resource " + name);
            }
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException unreadable) {
            throw new IOException("unreadable resource " + name, unreadable);
        }
    }

    private static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
