// Stand-in for OkGo's CacheMode (com.lzy.okgo, not served by a registry): the cache modes the app uses.
package com.lzy.okgo.cache;

public enum CacheMode {
    /** Neither reads nor writes the cache. */
    NO_CACHE,
    /** Delivers a live cached body through onCacheSuccess first, then requests and caches the fresh body. */
    FIRST_CACHE_THEN_REQUEST
}
