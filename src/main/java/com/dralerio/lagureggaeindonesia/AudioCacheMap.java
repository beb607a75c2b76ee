package com.dralerio.lagureggaeindonesia;

public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String key) { return false; }
    boolean hasEntry(String key) { return false; }
    void copyFrom(AudioCacheMap other) { }
    String getDirectory() { return ""; }
    String getFilePath(String key) { return ""; }
    String getPath(String key) { return ""; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    CacheItem.CacheState getState(String key) { return CacheItem.CacheState.NONE; }
    String newFilePath(String url) { return ""; }
    void setFlag(String key, boolean flag) { }
    void setIndex(String key, int index) { }
    void setIndexAndState(String key, int index, CacheItem.CacheState state) { }
    void setPath(String key, String path) { }
    void setState(String key, CacheItem.CacheState state) { }
}
