/*
 * Stand-in support, not outside code: reads the one ad data file (addata.json) that every ad
 * SDK stand-in under stubs/ serves from. The system property "stubs.addata" may name another
 * file, so that a run or a test can route a placement elsewhere; "{server}" in a URL stands for
 * the backend stand-in's base URL (system property "stubs.server.url").
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AdData {
    public static final String FILE_PROPERTY = "stubs.addata";
    public static final String SERVER_PROPERTY = "stubs.server.url";

    private static String loadedFrom;
    private static JSONObject root;

    private AdData() {
    }

    /** The whole file, read again whenever the property names another file. */
    public static synchronized JSONObject root() {
        String file = System.getProperty(FILE_PROPERTY, "");
        if (root == null || !file.equals(loadedFrom)) {
            try (InputStream in = file.isEmpty()
                    ? AdData.class.getResourceAsStream("/addata.json") : new FileInputStream(file)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                loadedFrom = file;
            } catch (IOException | RuntimeException | JSONException e) {
                throw new IllegalStateException("ad data unreadable: " + file, e);
            }
        }
        return root;
    }

    /** A top-level section, e.g. "windmill" or "velmera"; empty when absent. */
    public static JSONObject section(String name) {
        JSONObject section = root().optJSONObject(name);
        return section != null ? section : new JSONObject();
    }

    /** The WindMill entries of a placement in their order; empty when the placement is unknown. */
    public static JSONArray placement(String placementId) {
        JSONObject placements = section("windmill").optJSONObject("placements");
        JSONArray entries = placements == null ? null : placements.optJSONArray(placementId);
        return entries != null ? entries : new JSONArray();
    }

    /** A network's fill for its placement id, or null for a no-fill. */
    public static JSONObject fill(String network, String placementId) {
        JSONObject fills = section("fills").optJSONObject(network);
        return fills == null || placementId == null ? null : fills.optJSONObject(placementId);
    }

    /** Resolves "{server}" against the backend stand-in's base URL. */
    public static String url(String value) {
        if (value == null) {
            return null;
        }
        String server = System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:8080");
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return value.replace("{server}", server);
    }
}
