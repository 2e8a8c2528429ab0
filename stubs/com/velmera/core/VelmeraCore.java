/* Stand-in for the Velmera ad SDK (outside code, an ad service): the SDK's shared state: adapters,
 * platform init params and positions from the ad data, and the settings the loaders read
 * (load_timeout, single_timeout, local_bidding, local_bid_on_failure, skip_win_callback, preload,
 * biding_callback_platforms). */
package com.velmera.core;

import com.velmera.impl.params.VelmeraInitAdapterParamsImpl;
import com.velmera.media.adapter.VelmeraAdapter;
import com.velmera.media.model.config.ConfigPositionBean;
import com.velmera.utils.GsonUtils;
import com.velmera.utils.VelmeraUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VelmeraCore {
    public static final Map<String, VelmeraAdapter> adapterCache = new ConcurrentHashMap<>();
    /** Adapters that a platform registers itself (the LM platform); none in this stand-in's data. */
    public static final Map<String, VelmeraAdapter> adapters = new ConcurrentHashMap<>();
    public static final Map<String, VelmeraInitAdapterParamsImpl> initParams = new ConcurrentHashMap<>();
    public static final Map<String, ConfigPositionBean> configPositions = new ConcurrentHashMap<>();
    public static volatile long loadTimeout = 5000;
    public static volatile long singleTimeout = 5000;
    public static volatile boolean preloadEnabled;
    public static volatile boolean skipWinCallback;
    public static volatile boolean localBidOnFailure = true;
    private static volatile boolean localBidding;
    private static volatile List<String> bidingCallbackPlatforms = Collections.emptyList();

    private VelmeraCore() {
    }

    public static long getLoadTimeout(String appId, String positionId) {
        ConfigPositionBean position = positionId == null ? null : configPositions.get(positionId);
        return position != null && position.getLoadTimeout() > 0 ? position.getLoadTimeout() : loadTimeout;
    }

    /** The position's own flag when it has one, else the settings'. */
    public static boolean useLocalBidding(String appId, String positionId) {
        ConfigPositionBean position = positionId == null ? null : configPositions.get(positionId);
        return position != null && position.getLocalBidding() != null ? position.getLocalBidding() : localBidding;
    }

    public static boolean supportsBidingCallback(String platformLabel) {
        return bidingCallbackPlatforms.contains(platformLabel);
    }

    /** Called by the SDK's initialize with the settings map and the ad data's velmera section. */
    public static void configure(Map<String, Object> settings, JSONObject section) {
        int load = VelmeraUtils.safeToInt(settings.get("load_timeout"));
        int single = VelmeraUtils.safeToInt(settings.get("single_timeout"));
        loadTimeout = load > 0 ? load : 5000;
        singleTimeout = single > 0 ? single : 5000;
        localBidding = Boolean.TRUE.equals(settings.get("local_bidding"));
        localBidOnFailure = !Boolean.FALSE.equals(settings.get("local_bid_on_failure"));
        skipWinCallback = Boolean.TRUE.equals(settings.get("skip_win_callback"));
        preloadEnabled = Boolean.TRUE.equals(settings.get("preload"));
        List<String> labels = new ArrayList<>();
        if (settings.get("biding_callback_platforms") instanceof List) {
            for (Object label : (List<?>) settings.get("biding_callback_platforms")) {
                labels.add(String.valueOf(label));
            }
        }
        bidingCallbackPlatforms = labels;

        configPositions.clear();
        JSONObject positions = section.optJSONObject("positions");
        for (Iterator<String> it = positions == null ? Collections.emptyIterator() : positions.keys(); it.hasNext(); ) {
            String id = it.next();
            configPositions.put(id, GsonUtils.fromJson(positions.optJSONObject(id).toString(), ConfigPositionBean.class));
        }
        initParams.clear();
        JSONObject platforms = section.optJSONObject("platforms");
        for (Iterator<String> it = platforms == null ? Collections.emptyIterator() : platforms.keys(); it.hasNext(); ) {
            String platform = it.next();
            Map<String, Object> params = GsonUtils.fromJson(platforms.optJSONObject(platform).toString(),
                    GsonUtils.getMapType(String.class, Object.class));
            initParams.put(platform, new VelmeraInitAdapterParamsImpl(platform, params));
        }
    }
}
