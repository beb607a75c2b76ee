/*
 * Handles one request at a time on its worker thread: it picks a map, marks the record through
 * three separate setters, saves it with AudioCacheSaver.save and answers by local broadcast. With
 * a registered map it changes that in-memory object too; otherwise it works on a map read from
 * disk that lives only for this request.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the record of KEY in
 * the map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new one) gets the
 * flag, state DOWNLOADED and PATH, and the map is saved. The reply, SAVED or ERROR, carries all
 * the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.lagureggaeindonesia.extra.KEY");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            try {
                // A map read here is not registered with AudioCacheService.
                cacheMap = AudioCacheLoader.read(this, fileName);
            } catch (FileNotFoundException e) {
                // A missing file means no map yet, so a new empty one is started and saved under
                // the name.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            } catch (IOException | IllegalArgumentException e) {
                // An unreadable file is left as it is, and the reply is ERROR.
            }
        }
        boolean saved = false;
        if (cacheMap != null) {
            // Each setter takes the lock on its own and may call a status listener; when KEY has
            // no record yet, the first call creates it.
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A null PATH extra leaves the record's path as it was.
            cacheMap.setPath(key, intent.getStringExtra("com.example.lagureggaeindonesia.extra.PATH"));
            saved = AudioCacheSaver.save(this, fileName, cacheMap);
        }
        Intent reply = new Intent(saved
                ? "com.example.lagureggaeindonesia.AudioCacheUpdater.broadcast.SAVED"
                : "com.example.lagureggaeindonesia.AudioCacheUpdater.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
