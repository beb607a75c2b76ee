/*
 * Runs one download at a time on the IntentService worker thread, taking the source URI, target
 * path and options from intent extras. Each stage is announced through LocalBroadcastManager
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), and each broadcast carries the request's
 * own extras plus the URI. A CANCEL intent is handled in onStartCommand on the main thread, while
 * the worker is still busy. It matches the request against the URI and timestamp of the running
 * job, then sets volatile flags. The progress reporter hands its flag back to Downloader on each
 * report, and onHandleIntent checks the flag after the transfer.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread for each download and read on the main thread by cancel and
     * destroy, hence volatile.
     */
    volatile DownloadProgressReporter progressReporter;
    /**
     * fromUri and timestamp describe the running job; onHandleIntent sets them and onStartCommand
     * matches cancel requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Returns the target file after a transfer, or at once when the file exists and overwrite is
     * false. Returns null on null arguments or an IOException (after an ERROR broadcast); an
     * undeterminable file name throws.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent sourceIntent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);

            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }

            // An existing file counts as done: nothing is broadcast here and the caller reports
            // DOWNLOADED.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally undoes acquire no
                    // matter how often acquire ran; if acquire is unsupported the download
                    // continues without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toPathActual = toFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.example.lagureggaeindonesia.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.lagureggaeindonesia.extra.TO_PATH", toPathActual);
                broadcastManager.sendBroadcast(intent);

                // A fresh reporter per download, kept in the field so a cancel from the main
                // thread can flag it.
                progressReporter = new DownloadProgressReporter(fromUri, new Intent(sourceIntent));
                Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
                return toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(fromUri, e.getMessage(), sourceIntent);
            } finally {
                // Runs on every exit, including the successful return, so the Wi-Fi lock never
                // outlives the transfer.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagureggaeindonesia.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagureggaeindonesia.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent!=null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagureggaeindonesia.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so every broadcast finds the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running download so its next reportProgress returns true.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.example.lagureggaeindonesia.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.example.lagureggaeindonesia.extra.TIMESTAMP", 0);
                // a cancel request older than the running download is ignored
                boolean notOlder = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && notOlder)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // Reports the running job's URI, with the cancel intent's extras.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        // super still queues the intent, which is why onHandleIntent must skip CANCEL actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is queued too, but onStartCommand has already handled it.
        if ("com.example.lagureggaeindonesia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so cancel requests arriving meanwhile can be matched
        // against this job.
        fromUri = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.lagureggaeindonesia.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.example.lagureggaeindonesia.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.lagureggaeindonesia.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.lagureggaeindonesia.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.example.lagureggaeindonesia.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancelled job reports CANCELLED even when a file
            // came back.
            if (cancelled) {
                sendCancelled(fromUri, intent);
                return;
            }

            // Inputs are non-null here, so a null file means the IOException path already sent
            // ERROR.
            if (toFile != null) {
                String toPathActual = toFile.getAbsolutePath();
                Intent signalIntent = new Intent();
                signalIntent.setAction("com.example.lagureggaeindonesia.FileDownloader.broadcast.DOWNLOADED");
                signalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    signalIntent.putExtras(intent.getExtras());
                }
                signalIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", fromUri);
                signalIntent.putExtra("com.example.lagureggaeindonesia.extra.TO_PATH", toPathActual);
                broadcastManager.sendBroadcast(signalIntent);
            }
        } else {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Progress listener for one download that turns each report into a PROGRESS broadcast.
     */
    final class DownloadProgressReporter implements Downloader.ProgressListener {
        /**
         * Set from the main thread while the worker reads it in reportProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        DownloadProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // progress is reported every 5% of the total, but at least every 2 MiB
        @Override
        public final int getChunkSize() {
            // E.g. 100 MiB total gives 5 MiB; 10 MiB gives 0.5 MiB, so the 2 MiB floor applies; a
            // total of 0 (not yet set) also gives 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent; the flag is still returned
            // to Downloader.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.example.lagureggaeindonesia.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.lagureggaeindonesia.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.example.lagureggaeindonesia.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
