/*
 * Holds six constant slot identifier strings, one for each display format, in a class that cannot
 * be instantiated.
 */
package com.belvozo.yijing;

final class AdSlots {
  static final String SPLASH = "10003_SPLASH_000001";
  static final String BANNER = "10003_BANNER_000001";
  static final String HOME_NATIVE = "10003_NATIVE_000001";
  static final String SECONDARY_NATIVE = "10003_NATIVE_000002";
  static final String INTERSTITIAL = "10003_INTERSTITIAL_000001";
  static final String REWARDED = "10003_REWARDED_000001";

  private AdSlots() {
  }
}
