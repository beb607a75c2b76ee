/*
 * Handles load requests one at a time on the IntentService worker thread, hands the map it read to
 * AudioCacheService and tells listeners through a local broadcast. The static read helper is also
 * used directly by AudioCacheUpdater, so both read the file the same way.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map from the app's private file named in FILENAME, one request at a time, and
 * registers it with AudioCacheService under that name before it replies LOADED. A missing file
 * replies FILE_NOT_FOUND and an unreadable one ERROR. Every reply echoes the request's extras, so
 * FILENAME and MERGE_AND_DELETE come back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
            action = "com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // AtomicFile.openRead falls back to the backup left by an interrupted write, and the try
        // block closes the stream even when parsing throws.
        try (InputStream in = new AtomicFile(context.getFileStreamPath(fileName)).openRead()) {
            return AudioCacheMap.read(in);
        }
    }
}
