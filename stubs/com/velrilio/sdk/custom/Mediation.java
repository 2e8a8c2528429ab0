/*
 * Stand-in for the WindMill mediation SDK (outside code, an ad service): the host side that the
 * public ad classes (WMSplashAd, WMInterstitialAd, WMRewardAd, WMNativeAd) share. A placement's
 * entries come from the ad data (standin.AdData.placement): client-bidding entries (biddingType 1)
 * load together and the highest callLoadBiddingSuccess price wins, every bidder hearing
 * notifyBiddingResult; when none fills, the other entries load one after another in their order.
 * Each network's proxy is created once and initialised before its first adapter loads; adapters
 * are created by class name and loaded with the network's init extras overlaid by the entry's.
 * Everything runs on the main thread.
 */
package com.velrilio.sdk.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velrilio.sdk.WindMillError;
import com.velrilio.sdk.base.WMAdapterError;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.common.util.NumberUtils;
import com.velrilio.sdk.models.AdInfo;
import com.velrilio.sdk.models.BidInfo;
import com.velrilio.sdk.models.BidPrice;
import com.velrilio.sdk.models.WMBidResult;
import com.velrilio.sdk.natives.WMNativeAdData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import standin.AdData;

public final class Mediation {
    private static final String TAG = "WindMill";

    public static final String LOAD_SUCCESS = "loadSuccess";
    public static final String LOAD_FAIL = "loadFail";
    public static final String BID_PRICE = "bidPrice";
    public static final String SHOW = "show";
    public static final String SHOW_ERROR = "showError";
    public static final String CLICK = "click";
    public static final String SKIP = "skip";
    public static final String COMPLETE = "complete";
    public static final String REWARD = "reward";
    public static final String DOWNLOAD = "download";
    public static final String CLOSE = "close";

    /** How long one stage (the client bidding round, or one waterfall entry) may take. */
    static final long STAGE_TIMEOUT_MS = 3000L;
    public static final int ERROR_NO_FILL = 600300;
    public static final int ERROR_NO_PLACEMENT = 600301;

    private static final Map<String, Network> NETWORKS = new ConcurrentHashMap<>();
    private static final Map<String, BidInfo> LAST_BIDS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> CHANNEL_IDS = Map.of("csj", 13, "gdt", 16, "baidu", 21, "gromore", 22);

    private Mediation() {
    }

    /** What a public ad object hears from its load. */
    public interface Listener {
        void onLoaded(Slot winner);

        void onLoadFailed(WindMillError error);

        /** An event of the winning adapter after the load (SHOW, CLICK, CLOSE, REWARD, ...). */
        void onAdEvent(String event, Object arg, Slot winner);
    }

    static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else main().post(task);
    }

    /** Creates and initialises every network proxy that the ad data names. */
    public static void initNetworks(Context context) {
        JSONObject networks = AdData.section("windmill").optJSONObject("networks");
        if (networks == null) return;
        for (Iterator<String> names = networks.keys(); names.hasNext(); ) {
            network(names.next()).whenReady(context, error -> {
            });
        }
    }

    /** Passes a privacy switch change to each initialised proxy. */
    public static void privacyStatusChanged() {
        for (Network network : NETWORKS.values()) {
            if (network.state == Network.READY && network.proxy != null) {
                try {
                    network.proxy.notifyPrivacyStatusChange();
                } catch (Throwable error) {
                    LogFactory.getLogger().e(TAG, () -> network.name + " notifyPrivacyStatusChange: " + error);
                }
            }
        }
    }

    static int channelId(String network) {
        Integer id = CHANNEL_IDS.get(network);
        return id != null ? id : 999;
    }

    static BidInfo lastBidInfo(String placementId) {
        return placementId == null ? null : LAST_BIDS.get(placementId);
    }

    static Network network(String name) {
        return NETWORKS.computeIfAbsent(name, Network::new);
    }

    /**
     * Loads placementId with the adapters of kind that its entries name; the answer comes on the
     * main thread through listener.
     */
    public static Load load(Context context, String placementId, Class<? extends WMCustomBaseAdapter> kind,
                            Map<String, Object> localExtra, Listener listener) {
        Load load = new Load(context, placementId, kind, localExtra, listener);
        onMain(load::start);
        return load;
    }

    /** One network: its proxy, created once, and whether it has initialised. */
    static final class Network {
        static final int NONE = 0;
        static final int INITIALISING = 1;
        static final int READY = 2;

        final String name;
        volatile int state = NONE;
        WMCustomAdapterProxy proxy;
        private final List<Consumer<String>> waiting = new ArrayList<>();

        Network(String name) {
            this.name = name;
        }

        JSONObject config() {
            JSONObject networks = AdData.section("windmill").optJSONObject("networks");
            JSONObject config = networks == null ? null : networks.optJSONObject(name);
            return config != null ? config : new JSONObject();
        }

        Map<String, Object> initExtras() {
            return toMap(config().optJSONObject("extras"));
        }

        /** Runs then with null once the network is ready, or with the reason it is not. */
        void whenReady(Context context, Consumer<String> then) {
            if (state == READY) {
                then.accept(null);
                return;
            }
            waiting.add(then);
            if (state == INITIALISING) return;
            String proxyClass = config().optString("proxy", "");
            if (proxyClass.isEmpty()) {
                // Networks without a proxy need no start of their own.
                initDone(true, null);
                return;
            }
            state = INITIALISING;
            try {
                if (proxy == null) {
                    proxy = (WMCustomAdapterProxy) Class.forName(proxyClass).getDeclaredConstructor().newInstance();
                    proxy.network = this;
                }
                LogFactory.getLogger().i(TAG, () -> "initializeADN " + name + " " + proxyClass);
                proxy.initializeADN(context, initExtras());
            } catch (Throwable error) {
                initDone(false, "proxy " + proxyClass + ": " + error);
            }
        }

        /** The proxy's answer (it may come from any thread). */
        void initDone(boolean success, String reason) {
            onMain(() -> {
                if (state == READY) return;
                state = success ? READY : NONE;
                LogFactory.getLogger().i(TAG, () -> "network " + name + (success ? " ready" : " failed: " + reason));
                List<Consumer<String>> callbacks = new ArrayList<>(waiting);
                waiting.clear();
                for (Consumer<String> callback : callbacks) {
                    callback.accept(success ? null : "init " + name + " failed: " + reason);
                }
            });
        }

        /**
         * A waiter leaves; when it timed out, the start that never answered is tried again by the
         * next load.
         */
        void abandon(Consumer<String> then, boolean timedOut) {
            waiting.remove(then);
            if (timedOut && state == INITIALISING) state = NONE;
        }
    }

    /** One entry of a load: the adapter, its extras and what it answered. */
    public static final class Slot {
        final Load load;
        final String network;
        final String placementId;
        final String networkPlacementId;
        final int biddingType;
        final String entryEcpm;
        final String adapterClass;
        final Map<String, Object> serverExtra;
        String hbResponse;
        WMCustomBaseAdapter adapter;
        Consumer<String> initWaiter;
        boolean answered;
        boolean filled;
        String price;
        WMAdapterError error;
        List<WMNativeAdData> nativeAds;
        private AdInfo adInfo;

        Slot(Load load, JSONObject entry) {
            this.load = load;
            this.network = entry.optString("network");
            this.placementId = load.placementId;
            this.biddingType = entry.optInt("biddingType", 0);
            this.entryEcpm = entry.optString("ecpm", "0");
            this.adapterClass = entry.optString("adapter");
            this.serverExtra = network(network).initExtras();
            this.serverExtra.putAll(toMap(entry.optJSONObject("extras")));
            Object id = serverExtra.get("placementId");
            this.networkPlacementId = id == null ? null : String.valueOf(id);
        }

        public WMCustomBaseAdapter adapter() {
            return adapter;
        }

        /** The extras the adapter was loaded with (its show calls get them too). */
        public Map<String, Object> serverExtra() {
            return serverExtra;
        }

        /** A native load's ads, as the adapter delivered them. */
        public List<WMNativeAdData> nativeAds() {
            return nativeAds;
        }

        public AdInfo adInfo() {
            if (adInfo == null) {
                adInfo = new AdInfo(placementId, network, networkPlacementId, load.loadId,
                        price != null ? price : entryEcpm, biddingType);
            }
            return adInfo;
        }

        /** An adapter call (from any thread), handled in order on the main thread. */
        void event(String name, Object arg) {
            main().post(() -> load.onEvent(this, name, arg));
        }

        @Override
        public String toString() {
            return network + "/" + networkPlacementId + "(" + adapterClass + ", biddingType " + biddingType + ")";
        }
    }

    /** One load of one placement. */
    public static final class Load {
        final Context context;
        final String placementId;
        final Class<? extends WMCustomBaseAdapter> kind;
        final Map<String, Object> localExtra;
        final Listener listener;
        final String loadId = UUID.randomUUID().toString();
        private final List<Slot> bidders = new ArrayList<>();
        private final List<Slot> waterfall = new ArrayList<>();
        private int waterfallIndex = -1;
        private boolean bidding;
        private boolean finished;
        private boolean destroyed;
        private Slot winner;
        /** The best price below the winner's in the client bidding, for the bid record. */
        private Slot winnerSecond;
        private WMAdapterError lastError;
        private Runnable stageTimeout;
        private final Handler handler = main();

        Load(Context context, String placementId, Class<? extends WMCustomBaseAdapter> kind,
             Map<String, Object> localExtra, Listener listener) {
            this.context = context;
            this.placementId = placementId;
            this.kind = kind;
            this.localExtra = localExtra == null ? new HashMap<>() : new HashMap<>(localExtra);
            this.listener = listener;
        }

        public Slot winner() {
            return winner;
        }

        /** Stops the load and destroys every adapter it created. */
        public void destroy() {
            onMain(() -> {
                if (destroyed) return;
                destroyed = true;
                finished = true;
                cancelTimeout();
                for (Slot slot : all()) {
                    if (slot.initWaiter != null) network(slot.network).abandon(slot.initWaiter, false);
                    destroyAdapter(slot);
                }
            });
        }

        private List<Slot> all() {
            List<Slot> slots = new ArrayList<>(bidders);
            slots.addAll(waterfall);
            return slots;
        }

        void start() {
            JSONArray entries = AdData.placement(placementId);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                Slot slot = new Slot(this, entry);
                (slot.biddingType == 1 ? bidders : waterfall).add(slot);
            }
            LogFactory.getLogger().i(TAG, () -> "load " + placementId + ": bidders " + bidders + ", waterfall " + waterfall);
            if (bidders.isEmpty() && waterfall.isEmpty()) {
                fail(new WindMillError(ERROR_NO_PLACEMENT, "placement not found: " + placementId));
                return;
            }
            if (bidders.isEmpty()) {
                nextWaterfall();
                return;
            }
            bidding = true;
            startTimeout();
            for (Slot slot : bidders) startSlot(slot);
        }

        private void startSlot(Slot slot) {
            slot.initWaiter = reason -> {
                slot.initWaiter = null;
                if (destroyed || slot.answered) return;
                if (reason != null) {
                    slotFailed(slot, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), reason));
                    return;
                }
                try {
                    Object adapter = Class.forName(slot.adapterClass).getDeclaredConstructor().newInstance();
                    if (!kind.isInstance(adapter)) {
                        throw new IllegalStateException(slot.adapterClass + " is not a " + kind.getSimpleName());
                    }
                    slot.adapter = (WMCustomBaseAdapter) adapter;
                    slot.adapter.slot = slot;
                    if (slot.biddingType == 2) {
                        Map<String, String> token = slot.adapter.getBiddingToken(context, localExtra, slot.serverExtra);
                        if (token != null) {
                            slot.serverExtra.putAll(token);
                            slot.hbResponse = new JSONObject(token).toString();
                        }
                    }
                    LogFactory.getLogger().i(TAG, () -> "loadAd " + slot + " " + slot.serverExtra);
                    slot.adapter.loadAd(context, localExtra, slot.serverExtra);
                } catch (Throwable error) {
                    slotFailed(slot, new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), String.valueOf(error)));
                }
            };
            network(slot.network).whenReady(context, slot.initWaiter);
        }

        void onEvent(Slot slot, String name, Object arg) {
            if (destroyed) return;
            LogFactory.getLogger().d(TAG, () -> "event " + name + " from " + slot + (arg == null ? "" : ": " + arg));
            switch (name) {
                case BID_PRICE:
                    if (!slot.answered && arg instanceof BidPrice) slot.price = ((BidPrice) arg).getPrice();
                    return;
                case LOAD_SUCCESS:
                    if (slot.answered || finished) return;
                    slot.answered = true;
                    slot.filled = true;
                    if (arg instanceof List) {
                        @SuppressWarnings("unchecked") List<WMNativeAdData> ads = (List<WMNativeAdData>) arg;
                        slot.nativeAds = ads;
                    }
                    stageAnswered(slot);
                    return;
                case LOAD_FAIL:
                    // A failure after the adapter already filled (e.g. a later cache error) is
                    // only logged.
                    if (slot.answered || finished) return;
                    slotFailed(slot, arg instanceof WMAdapterError ? (WMAdapterError) arg : null);
                    return;
                default:
                    if (slot != winner) return;
                    if (SHOW.equals(name) || CLICK.equals(name)) recordBid(SHOW.equals(name), CLICK.equals(name));
                    listener.onAdEvent(name, arg, slot);
            }
        }

        private void slotFailed(Slot slot, WMAdapterError error) {
            slot.answered = true;
            slot.error = error;
            lastError = error;
            LogFactory.getLogger().i(TAG, () -> "no ad from " + slot + ": " + error);
            stageAnswered(slot);
        }

        private void stageAnswered(Slot slot) {
            if (bidding) {
                for (Slot bidder : bidders) {
                    if (!bidder.answered) return;
                }
                settleBidding();
            } else if (waterfallIndex >= 0 && waterfallIndex < waterfall.size() && waterfall.get(waterfallIndex) == slot) {
                cancelTimeout();
                if (slot.filled) win(slot);
                else {
                    destroyAdapter(slot);
                    nextWaterfall();
                }
            }
        }

        private void settleBidding() {
            bidding = false;
            cancelTimeout();
            Slot best = null;
            Slot second = null;
            for (Slot bidder : bidders) {
                if (!bidder.filled) continue;
                if (best == null || price(bidder) > price(best)) {
                    second = best;
                    best = bidder;
                } else if (second == null || price(bidder) > price(second)) {
                    second = bidder;
                }
            }
            for (Slot bidder : bidders) {
                if (bidder.adapter == null) continue;
                WMBidResult result = new WMBidResult();
                result.isWin = bidder == best;
                result.winEcpm = best == null ? "0" : priceText(best);
                if (result.isWin) {
                    result.lossEcpm = second == null ? priceText(best) : priceText(second);
                } else {
                    result.lossEcpm = bidder.filled ? priceText(bidder) : "0";
                    result.loseReason = bidder.filled ? WMBidResult.LoseReason.BID_FAIL
                            : bidder.error != null && bidder.error.getMessage() != null && bidder.error.getMessage().contains("timeout")
                            ? WMBidResult.LoseReason.TIMEOUT : WMBidResult.LoseReason.NO_FILL;
                }
                result.adn = channelId(best == null ? bidder.network : best.network);
                result.bidType = best == null ? 0 : best.biddingType;
                LogFactory.getLogger().i(TAG, () -> "notifyBiddingResult " + bidder + " " + result);
                try {
                    bidder.adapter.notifyBiddingResult(result);
                } catch (Throwable error) {
                    LogFactory.getLogger().e(TAG, () -> "notifyBiddingResult " + bidder + ": " + error);
                }
                if (!result.isWin) destroyAdapter(bidder);
            }
            if (best != null) {
                winnerSecond = second;
                win(best);
            } else {
                nextWaterfall();
            }
        }

        private void nextWaterfall() {
            waterfallIndex++;
            if (waterfallIndex >= waterfall.size()) {
                String reason = lastError == null ? "no fill" : lastError.getErrorCode() + ": " + lastError.getMessage();
                fail(new WindMillError(ERROR_NO_FILL, "no ad filled " + placementId + " (" + reason + ")"));
                return;
            }
            startTimeout();
            startSlot(waterfall.get(waterfallIndex));
        }

        private void win(Slot slot) {
            finished = true;
            winner = slot;
            recordBid(false, false);
            if (slot.nativeAds != null) {
                for (WMNativeAdData data : slot.nativeAds) {
                    if (data instanceof WMCustomNativeAdData) ((WMCustomNativeAdData) data).adInfo = slot.adInfo();
                }
            }
            LogFactory.getLogger().i(TAG, () -> "load " + placementId + " filled by " + slot + " " + slot.adInfo());
            listener.onLoaded(slot);
        }

        private void fail(WindMillError error) {
            finished = true;
            cancelTimeout();
            LogFactory.getLogger().i(TAG, () -> "load " + placementId + " failed: " + error);
            listener.onLoadFailed(error);
        }

        private void recordBid(boolean exposed, boolean clicked) {
            if (winner == null || winner.biddingType != 1) return;
            BidInfo previous = LAST_BIDS.get(placementId);
            boolean wasExposed = previous != null && "1".equals(previous.getExposureStatus()) && loadId.equals(previous.getRequestId());
            boolean wasClicked = previous != null && "1".equals(previous.getClickStatus()) && loadId.equals(previous.getRequestId());
            LAST_BIDS.put(placementId, new BidInfo(winner.network, priceText(winner), String.valueOf(winner.biddingType),
                    null, winnerSecond == null ? null : priceText(winnerSecond), String.valueOf(System.currentTimeMillis()),
                    loadId, exposed || wasExposed, clicked || wasClicked));
        }

        private void startTimeout() {
            cancelTimeout();
            stageTimeout = () -> {
                stageTimeout = null;
                if (finished) return;
                WMAdapterError timeout = new WMAdapterError(WindMillError.ERROR_AD_ADAPTER_LOAD.getErrorCode(), "load timeout");
                List<Slot> late = new ArrayList<>();
                if (bidding) {
                    for (Slot bidder : bidders) if (!bidder.answered) late.add(bidder);
                } else if (waterfallIndex < waterfall.size()) {
                    late.add(waterfall.get(waterfallIndex));
                }
                for (Slot slot : late) {
                    if (slot.initWaiter != null) network(slot.network).abandon(slot.initWaiter, true);
                }
                for (Slot slot : late) slotFailed(slot, timeout);
            };
            handler.postDelayed(stageTimeout, STAGE_TIMEOUT_MS);
        }

        private void cancelTimeout() {
            if (stageTimeout != null) handler.removeCallbacks(stageTimeout);
            stageTimeout = null;
        }

        private void destroyAdapter(Slot slot) {
            if (slot.adapter == null) return;
            try {
                slot.adapter.destroyAd();
            } catch (Throwable error) {
                LogFactory.getLogger().e(TAG, () -> "destroyAd " + slot + ": " + error);
            }
        }
    }

    static double price(Slot slot) {
        return NumberUtils.parseDouble(slot.price);
    }

    static String priceText(Slot slot) {
        return slot.price != null ? slot.price : "0";
    }

    static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) return map;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
