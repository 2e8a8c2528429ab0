/*
 * Tests AdGainNativeAdData on its own: wrap() builds it around a FakeAdGainAd and an adapter whose
 * getNativeAd() returns sdkAd. Its overridden WindMill callbacks turn each price and download
 * event into a word in events. sdkAd keeps the ApkDownloadListener the wrapper registers, so a
 * test can drive download steps by hand and compare the words they produce.
 */
package com.zalrolio.adapter.adgain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adgain.sdk.api.AdGainImage;
import com.adgain.sdk.api.ApkDownloadListener;
import com.adgain.sdk.api.NativeUnifiedAd;
import com.velrilio.sdk.core.api.ad.feed.WMImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules by which AdGainNativeAdData turns an AdGain ad into WindMill's terms. */
@RunWith(RobolectricTestRunner.class)
public class AdGainNativeAdDataTest {
    /**
     * A field of the test, not of the wrapper subclass, so it already exists when
     * AdGainNativeAdData's constructor calls the overridden setEcpm, as the price test expects it
     * to.
     */
    private final List<String> events = new ArrayList<>();
    private ApkDownloadListener downloadListener;
    /**
     * Stores the listener without calling super, so downloadListener stays null until a wrapper
     * registers one.
     */
    private final NativeUnifiedAd sdkAd = new NativeUnifiedAd(RuntimeEnvironment.getApplication(), "ag_test", null) {
        @Override
        public void setApkDownloadListener(ApkDownloadListener listener) {
            downloadListener = listener;
        }
    };
    private final AdGainCustomerNative adapter = new AdGainCustomerNative() {
        @Override
        public NativeUnifiedAd getNativeAd() {
            return sdkAd;
        }
    };

    /** Wraps the ad as the adapter does, recording the price and download events it passes on. */
    private AdGainNativeAdData wrap(FakeAdGainAd ad) {
        return new AdGainNativeAdData(ad, adapter) {
            @Override
            public void setEcpm(String ecpm) {
                events.add("ecpm " + ecpm);
            }

            @Override
            public void callNativeAdAPKDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                events.add("active");
            }

            @Override
            public void callNativeAdAPKDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                events.add("paused");
            }

            @Override
            public void callNativeAdAPKDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                events.add("failed");
            }

            @Override
            public void callNativeAdAPKDownloadFinished(long totalBytes, String fileName, String appName) {
                events.add("finished");
            }

            @Override
            public void callNativeAdAPKDownloadInstalled(String fileName, String appName) {
                events.add("installed");
            }
        };
    }

    private FakeAdGainAd ad(int patternType, int interactiveType) {
        FakeAdGainAd ad = new FakeAdGainAd();
        ad.patternType = patternType;
        ad.interactiveType = interactiveType;
        return ad;
    }

    @Test
    public void interactionAndPatternTypesMapToWindMillValues() {
        // AdGain 1 (opens a page) and 2 (opens another app) both give 2, 3 (downloads an app)
        // gives 1, and the undefined 0 and 4 give 0.
        int[] adGainInteraction = {0, 1, 2, 3, 4};
        int[] windMillInteraction = {0, 2, 2, 1, 0};
        for (int i = 0; i < adGainInteraction.length; i++) {
            assertEquals("interaction " + adGainInteraction[i], windMillInteraction[i],
                    wrap(ad(1, adGainInteraction[i])).getInteractionType());
        }
        // Single image 1 gives 2, video 2 gives 4 and image group 3 gives 3; 0 and 5, outside
        // AdGain's codes, give 0.
        int[] adGainPattern = {0, 1, 2, 3, 5};
        int[] windMillPattern = {0, 2, 4, 3, 0};
        for (int i = 0; i < adGainPattern.length; i++) {
            assertEquals("pattern " + adGainPattern[i], windMillPattern[i], wrap(ad(adGainPattern[i], 1)).getAdPatternType());
        }
    }

    @Test
    public void priceIsPassedOnInItsDecimalForm() {
        // The price is passed as Java prints a double: 12.5 stays "12.5" and the whole 1550
        // becomes "1550.0", never "1550".
        FakeAdGainAd ad = ad(1, 1);
        ad.price = 12.5;
        wrap(ad);
        ad.price = 1550;
        wrap(ad);
        assertEquals(Arrays.asList("ecpm 12.5", "ecpm 1550.0"), events);
    }

    @Test
    public void imagesWithoutUrlAreDroppedFromBothLists() {
        FakeAdGainAd ad = ad(1, 1);
        // Of these five, the null entry and the empty and null URLs are dropped; an unknown 0×0
        // size does not drop an image, and that image still counts as valid.
        ad.images = Arrays.asList(null, new AdGainImage("", 10, 10), new AdGainImage("http://127.0.0.1/a.png", 300, 200),
                new AdGainImage(null, 10, 10), new AdGainImage("http://127.0.0.1/b.png", 0, 0));
        AdGainNativeAdData data = wrap(ad);
        List<WMImage> images = data.getImageList();
        assertEquals(2, images.size());
        assertEquals("http://127.0.0.1/a.png", images.get(0).getImageUrl());
        assertEquals(300, images.get(0).getWidth());
        assertEquals(200, images.get(0).getHeight());
        assertTrue(images.get(1).isValid());
        assertEquals(Arrays.asList("http://127.0.0.1/a.png", "http://127.0.0.1/b.png"), data.getImageUrlList());

        // A null list from the SDK must give empty lists, not null.
        ad.images = null;
        assertTrue(wrap(ad).getImageList().isEmpty());
        assertTrue(wrap(ad).getImageUrlList().isEmpty());
    }

    @Test
    public void downloadStepsOfADownloadAdMapToWindMillDownloadEvents() {
        // Interactive types 1 and 2 are not download ads, so wrapping them registers no listener.
        wrap(ad(1, 1));
        wrap(ad(1, 2));
        assertNull("only download ads listen", downloadListener);

        wrap(ad(1, 3));
        assertNotNull(downloadListener);
        events.clear();
        // Nine calls give seven events: a successful start or pause gives active or paused, and
        // any failed start, pause or end gives failed. A successful end gives finished, install
        // start gives nothing, and only a successful install end gives installed.
        downloadListener.onDownloadStart(true);
        downloadListener.onDownloadPaused(true);
        downloadListener.onDownloadStart(false);
        downloadListener.onDownloadPaused(false);
        downloadListener.onDownloadEnd(false);
        downloadListener.onDownloadEnd(true);
        downloadListener.onInstallStart(true);
        downloadListener.onInstallEnd(false);
        downloadListener.onInstallEnd(true);
        assertEquals(Arrays.asList("active", "paused", "failed", "failed", "failed", "finished", "installed"), events);
    }
}
