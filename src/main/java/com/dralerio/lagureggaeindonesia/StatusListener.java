/*
 * Callback reporting a cache item's new CacheState under its key.
 */
package com.dralerio.lagureggaeindonesia;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
