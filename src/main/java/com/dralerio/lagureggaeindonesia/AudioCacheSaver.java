/*
 * Handles each save request on the IntentService worker thread: it looks up the map
 * AudioCacheService has registered, writes it through save and reports the outcome by a local
 * broadcast that carries only FILENAME back. The static helpers enterForeground and save are
 * shared with AudioCacheUpdater, so both services show the same notification and write files the
 * same way.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name and
 * replies SAVED, or ERROR when no map is registered or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done once per service instance, before the first request runs.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // The && skips save when no map is registered, so no file is written for an unknown name.
        Intent reply = new Intent(cacheMap != null && save(this, fileName, cacheMap)
                ? "com.example.lagureggaeindonesia.AudioCacheSaver.broadcast.SAVED"
                : "com.example.lagureggaeindonesia.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.lagureggaeindonesia.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, so each enters
     * the foreground as soon as it is created. Its own notification id keeps the download
     * notification when it ends.
     */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /**
     * Writes the whole file or, on failure, keeps the one written before.
     */
    static boolean save(Context context, String fileName, AudioCacheMap cacheMap) {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = null;
        try {
            // startWrite moves the current file aside as a backup; finishWrite syncs the new file
            // and deletes that backup, while failWrite removes the new file so the backup is used
            // again.
            out = file.startWrite();
            cacheMap.write(out);
            file.finishWrite(out);
            return true;
        } catch (IOException e) {
            // failWrite accepts the null stream left when startWrite itself threw.
            file.failWrite(out);
            return false;
        }
    }
}
