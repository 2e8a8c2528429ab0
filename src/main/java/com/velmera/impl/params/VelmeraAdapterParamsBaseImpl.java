package com.velmera.impl.params;

/**
 * Common base of the params handed to platform adapters. Each kind of params (init, platform load,
 * signal collection) adds its own members.
 */
public abstract class VelmeraAdapterParamsBaseImpl {
}
