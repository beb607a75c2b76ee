/*
 * Declares the cache operations a client can call by URL key: reading records and paths, changing
 * a record's index, state or flag, starting or cancelling downloads, deleting files, and choosing
 * or merging which cache file is current.
 */
package com.dralerio.lagureggaeindonesia;

/**
 * The operations of the audio cache that AudioCacheService offers to its clients.
 */
public interface AudioCacheManager {
    boolean deleteCachedFile(String url);

    void selectFile(String fileName);

    void setItemIndex(String key, int index);

    void loadAndMerge(String fileName);

    void setItemIndexAndStatus(String key, int index, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flag);

    boolean downloadFile(String url);

    String getCacheDirectory();

    void cancelDownload(String url);

    CacheItem getItem(String key);

    boolean hasEntry(String key);

    String getFilePath(String key);

    String getPath(String key);
}
