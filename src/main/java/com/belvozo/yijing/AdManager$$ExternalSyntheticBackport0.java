/*
 * An empty final class with no members, in the ad manager's package.
 */
package com.belvozo.yijing;

public final class AdManager$$ExternalSyntheticBackport0 {}
