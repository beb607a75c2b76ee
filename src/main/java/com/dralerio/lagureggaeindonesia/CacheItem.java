/*
 * Mutable record, changed through its public fields; empty() gives the defaults: not downloaded,
 * empty file name, state NONE and index 0.
 */
package com.dralerio.lagureggaeindonesia;

/**
 * What the audio cache knows about one URL.
 */
public class CacheItem {
    public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public boolean downloaded;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int index;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
