/*
 * Wraps an access-ordered LinkedHashMap so that every get or put by URL counts as a use and the
 * map doubles as a least-recently-used list. All setters go through one synchronized update, which
 * creates records on demand and calls the status listener only on a real change; reads hand out
 * copies, and write and read turn a whole map into a versioned binary stream and back. newFilePath
 * places files in the static directory field.
 */
package com.dralerio.lagureggaeindonesia;

import com.dralerio.lagureggaeindonesia.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records by URL: saved position (index), state, downloaded flag and file path.
 * Services and the screens' sync tasks use a map from several threads, so every access locks it.
 * Past its capacity the least recently used record is dropped and its file deleted, which the
 * delete listener hears. Every change of a record is reported to the status listener.
 */
public class AudioCacheMap {
    /**
     * Told of each file removed by eviction, with the record's key, the file's path and whether
     * File.delete succeeded.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * Shared map without a delete listener, sized by AudioCacheService.
     */
    public static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Where new files go. No Context reaches a map, so AudioCacheService sets it when it is created.
     */
    static volatile String directory = "";

    /**
     * Written first by write and checked first by read; a stream holding any other value is
     * refused.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Package access; while it is null, changes go unreported.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders iteration from least to most recently accessed, and get
        // counts as an access, so getItem and getState also refresh a record.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put; with capacity 2 and a third record added, the eldest is
                // evicted and the map returns to 2 records.
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().fileName);
                // Only an existing file is deleted and reported, but the record is dropped either
                // way.
                if (file.exists()) {
                    boolean result = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), file.getPath(), result);
                    }
                }
                return true;
            }
        };
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Takes a copy of every record of the other map; on the same URL the other map's record wins.
     */
    synchronized void copyFrom(AudioCacheMap other) {
        // putAll counts each copied key as a use, so copied records become the most recently used
        // and can push this map's own oldest records past capacity.
        items.putAll(other.snapshot());
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The file path of the record for a URL. Anything else, such as a file path taken from a
     * record, is returned as it is, and null gives "".
     */
    synchronized String getFilePath(String keyOrPath) {
        CacheItem item = items.get(keyOrPath);
        // For a key without a record, the argument itself comes back.
        return item != null ? item.fileName : keyOrPath != null ? keyOrPath : "";
    }

    /**
     * A copy, so callers on other threads read a record that does not change under them.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing record gives CacheItem.empty() and is not added to the map.
        return item != null ? copy(item) : CacheItem.empty();
    }

    synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * A path in the cache directory, named after the URL's last segment, that neither an existing
     * file nor another record uses; a number in front tells apart URLs that end alike.
     */
    synchronized String newFilePath(String url) {
        // Every character other than letters, digits, underscore, dot and hyphen becomes '_', so a
        // URL ending in /my song.mp3 gives my_song.mp3.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        File file = new File(directory, name);
        // When my_song.mp3 is taken, 1_my_song.mp3, then 2_my_song.mp3 and so on are tried until
        // one is free.
        for (int i = 1; file.exists() || isUsedByOther(url, file.getPath()); i++) {
            file = new File(directory, i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isUsedByOther(String url, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URL's own record does not count, so asking again for the same URL is blocked
            // only by the file already existing.
            if (path.equals(entry.getValue().fileName) && !entry.getKey().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each setter passes null for the fields it leaves alone, so update changes only the one value
     * given.
     */
    void setFlag(String key, boolean flag) {
        update(key, flag, null, null, null);
    }

    void setIndex(String key, int index) {
        update(key, null, index, null, null);
    }

    void setIndexAndState(String key, int index, CacheState state) {
        update(key, null, index, state, null);
    }

    void setPath(String key, String path) {
        update(key, null, null, null, path);
    }

    void setState(String key, CacheState state) {
        update(key, null, null, state, null);
    }

    /**
     * Creates the record when the URL has none and applies the values that are not null.
     */
    private synchronized void update(String key, Boolean flag, Integer index, CacheState state, String path) {
        CacheItem item = items.get(key);
        // A newly created record counts as a change even when the values given match its defaults,
        // so the listener hears of it.
        boolean changed = item == null;
        if (changed) {
            item = new CacheItem();
            items.put(key, item);
        }
        if (flag != null && flag != item.downloaded) {
            item.downloaded = flag;
            changed = true;
        }
        if (index != null && index != item.index) {
            item.index = index;
            changed = true;
        }
        if (state != null && state != item.state) {
            item.state = state;
            changed = true;
        }
        // The path is compared with equals, so setting the same path again is not a change.
        if (path != null && !path.equals(item.fileName)) {
            item.fileName = path;
            changed = true;
        }
        if (changed && statusListener != null) {
            // The listener runs while the map's lock is held and receives the record's state, even
            // when another field was the one that changed.
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * Iterates instead of calling get, so taking a snapshot does not change the access order;
     * records come out least recently used first.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> snapshot = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            snapshot.put(entry.getKey(), copy(entry.getValue()));
        }
        return snapshot;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.index = item.index;
        return copy;
    }

    /**
     * The file format that AudioCacheSaver and AudioCacheUpdater write and AudioCacheLoader reads:
     * a version, the record count, then each record, least recently used first.
     */
    void write(OutputStream stream) throws IOException {
        // Only the snapshot is taken under the lock; writing to the stream happens without it.
        Map<String, CacheItem> snapshot = snapshot();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // States are stored by enum name, so a renamed CacheState no longer reads back from
            // older files.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.index);
            out.writeUTF(item.fileName);
        }
        out.flush();
    }

    /**
     * Reads a new map without listeners. A file in another format ends in an IOException, and an
     * unknown state name in an IllegalArgumentException.
     */
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // An empty or short stream ends in an EOFException from readInt.
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache file format");
        }
        // Records go in in file order, which restores the saved use order; a file with more
        // records than the capacity loses its first records while reading, and their files are
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // A zero or negative count reads no records.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.index = in.readInt();
            item.fileName = in.readUTF();
            map.items.put(key, item);
        }
        return map;
    }
}
