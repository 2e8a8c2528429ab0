/*
 * Only an interface: the caching itself, and where the cached data lives, belong to the
 * implementation the caller supplies.
 */
package com.velmera.adx.util.media;

/**
 * A video cache that the view's caller hands in. preLoad starts caching a URL; getCacheUrl returns
 * the URL to play, the cached one when there is one, else the original.
 */
public interface IVideoCache {
    void preLoad(String url, String key);

    String getCacheUrl(String url);
}
