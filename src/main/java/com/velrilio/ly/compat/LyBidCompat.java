/*
 * Turns a WindMill bid outcome into the Leyou SDK's win or loss notification. A native delegate is
 * expanded into its loaded ads, and each of those goes through the same path. Any other BiddingAd
 * gets the price converted to whole cents by toCents.
 */
package com.velrilio.ly.compat;

import com.leyou.sdk.ads.interfaces.BiddingAd;
import com.velrilio.ly.LyNativeAd;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Hands a bidding outcome to whichever Leyou ad it is given: a splash, interstitial, rewarded or
 * banner ad, or a native delegate, whose loaded ads each get it. WindMill's price text becomes the
 * whole cents the SDK takes.
 */
public final class LyBidCompat {

    /**
     * The class offers only static helpers, so the private constructor stops it from being
     * instantiated.
     */
    private LyBidCompat() {
    }

    /**
     * A win passes the second price and a loss the winning price. A null ad, or one that is not a
     * Leyou ad, is ignored.
     */
    public static void report(Object ad, boolean isWin, String price) {
        // A native delegate holds several ads, and each receives the same outcome and price
        // through a recursive call.
        if (ad instanceof LyNativeAd) {
            for (BiddingAd lyAd : ((LyNativeAd) ad).getLyAds()) {
                report(lyAd, isWin, price);
            }
        } else if (ad instanceof BiddingAd) {
            // The price is converted once per ad; a price that cannot be read still sends the
            // notification, with 0 cents.
            int cents = toCents(price);
            if (isWin) {
                ((BiddingAd) ad).sendWinNotification(cents);
            } else {
                ((BiddingAd) ad).sendLossNotification(cents);
            }
        }
    }

    /**
     * Rounds half up to whole cents: "1250.5" gives 1251. A blank, unparsable or negative price
     * gives 0.
     */
    static int toCents(String price) {
        try {
            // HALF_UP applies at exactly half, so "99.5" gives 100 and "99.49" gives 99.
            BigDecimal value = new BigDecimal(price.trim()).setScale(0, RoundingMode.HALF_UP);
            // intValueExact throws ArithmeticException for a value above Integer.MAX_VALUE, and
            // the catch below turns that into 0.
            return value.signum() < 0 ? 0 : value.intValueExact();
        } catch (RuntimeException e) {
            // This also covers a null price, because price.trim() throws NullPointerException,
            // which is a RuntimeException.
            return 0;
        }
    }
}
