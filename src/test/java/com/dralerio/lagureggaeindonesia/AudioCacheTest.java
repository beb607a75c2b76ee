/*
 * Drives the audio cache service through its action intents, with a local test server to download
 * from, and records every broadcast the service sends. A receiver keeps the last word of each
 * cache broadcast action in `heard`, in arrival order, so a test can compare the whole sequence of
 * outcomes. `send` and `download` run the queued service work before they return, so assertions
 * that follow see the finished state. `newProcess` can be called again partway through a test to
 * model a restarted process: the host is new but the app's files are still there, and the save and
 * load tests depend on that.
 */
package com.dralerio.lagureggaeindonesia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dralerio.lagureggaeindonesia.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * This path is what the test server serves. Its last segment, "roots_riddim.wav", is also the
     * file name expected in the cache directory.
     */
    static final String PATH = "/files/roots_riddim.wav";
    /**
     * Cache entries are keyed by this full address, so `item()` looks entries up by it.
     */
    static final String URL = TestServer.BASE + PATH;
    /**
     * The server's answer body. Downloaded files are compared byte for byte against it.
     */
    static final byte[] AUDIO = "RIFF....WAVEfmt the riddim".getBytes();

    private AppHost host;
    /**
     * `newProcess` never clears this list, so entries from before a simulated restart stay in it.
     * That is why the later assertions use `get(1)` or `contains` rather than comparing the whole
     * list.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        newProcess();
    }

    /**
     * A new host, as after the app's process was killed; files stay. The test hears the cache
     * service's broadcasts by their last word.
     */
    private void newProcess() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Each suffix becomes a full action. For example, "DOWNLOADED" becomes
        // "com.example.lagureggaeindonesia.AudioCache.broadcast.DOWNLOADED".
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction("com.example.lagureggaeindonesia.AudioCache.broadcast." + action);
        }
        // An IntentFilter only matches an intent if it lists every category the intent carries.
        // Without DEFAULT here, broadcasts that carry that category would never reach the
        // receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so "...broadcast.ALREADY_IN_CACHE" is
                // recorded as "ALREADY_IN_CACHE".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * Builds "...AudioCache.action.<action>" with the extra key "...extra.<extra>". `runServices`
     * then processes the started service, so the cache has acted before `send` returns.
     */
    private void send(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent("com.example.lagureggaeindonesia.AudioCache.action." + action,
                null, host.app, AudioCacheService.class).putExtra("com.example.lagureggaeindonesia.extra." + extra, value));
        host.runServices();
    }

    private TestServer serveAudio() throws Exception {
        return new TestServer().serve(PATH, "audio/wav", AUDIO);
    }

    /**
     * The server closes when the try block ends, so the file must be fetched inside `send`.
     * Anything after this has only the cached copy.
     */
    private void download() throws Exception {
        try (TestServer server = serveAudio()) {
            send("DOWNLOAD", "FROM_URI", URL);
        }
    }

    /**
     * Reads from the live service's cache map. This is null when there is no entry for URL, which
     * is why the eviction test checks `hasEntry` instead.
     */
    private CacheItem item() {
        return host.cache.get().getItem(URL);
    }

    private File cacheDir() {
        return new File(host.app.getFilesDir(), "audio");
    }

    @Test
    public void downloadPutsTheFileInTheCacheDirectoryAndMarksItsEntry() throws Exception {
        download();
        assertEquals(CacheState.DOWNLOADED, item().state);
        assertTrue(item().downloaded);
        // Exactly one file, named after the path's last segment, shows that no temporary or
        // partial file was left beside it.
        assertEquals(Arrays.asList("roots_riddim.wav"), Arrays.asList(cacheDir().list()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item().fileName).toPath()));
        assertEquals(Arrays.asList("DOWNLOADED"), heard);
    }

    @Test
    public void htmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        // The server answers with an HTML content type instead of audio. The expected result is an
        // ERROR entry, nothing in the cache directory, and a single ERROR broadcast.
        try (TestServer server = new TestServer().serve(PATH, "text/html; charset=utf-8", "<html>Not here</html>")) {
            send("DOWNLOAD", "FROM_URI", URL);
        }
        assertEquals(CacheState.ERROR, item().state);
        assertFalse(item().downloaded);
        assertEquals(0, cacheDir().list().length);
        assertEquals(Arrays.asList("ERROR"), heard);
    }

    @Test
    public void secondDownloadOfACachedFileAnswersFromTheCache() throws Exception {
        try (TestServer server = serveAudio()) {
            send("DOWNLOAD", "FROM_URI", URL);
            send("DOWNLOAD", "FROM_URI", URL);
            // The server logged only one request, so the second DOWNLOAD was answered from the
            // cache without touching the network.
            assertEquals(Arrays.asList(PATH), server.requests);
        }
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), heard);
        // Even when nothing is downloaded, the service must leave the foreground.
        assertTrue(shadowOf(host.cache.get()).isForegroundStopped());
    }

    @Test
    public void cancelArrivingAfterItsDownloadChangesNothing() throws Exception {
        // Both calls only queue work here. The server starts before `runServices`, so the download
        // runs first and the cancel reaches a finished item. The cancel must then leave the
        // DOWNLOADED entry and its single broadcast unchanged.
        host.cache.get().downloadFile(URL);
        host.cache.get().cancelDownload(URL);
        try (TestServer server = serveAudio()) {
            host.runServices();
        }
        assertEquals(CacheState.DOWNLOADED, item().state);
        assertEquals(Arrays.asList("DOWNLOADED"), heard);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        download();
        File file = new File(item().fileName);
        // After DELETE the entry is kept but reset to READY with its flag cleared; only the file
        // is removed.
        send("DELETE", "FROM_URI", URL);
        assertFalse(file.exists());
        assertFalse(item().downloaded);
        assertEquals(CacheState.READY, item().state);
        assertEquals(Arrays.asList("DOWNLOADED", "DELETED"), heard);
    }

    @Test
    public void savedCacheIsLoadedByTheNextProcess() throws Exception {
        download();
        send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        // Index 0 holds the download's DOWNLOADED, so the save's broadcast is expected at index 1.
        assertEquals("SAVED", heard.get(1));

        newProcess();
        // A fresh service holds no entries until a screen starts. Starting Audio599743 must load
        // the saved file back, including the downloaded flag.
        assertFalse(host.cache.get().hasEntry(URL));
        host.start(Audio599743.class);
        assertTrue(item().downloaded);
        assertEquals(CacheState.DOWNLOADED, item().state);
        assertTrue(heard.contains("LOADED"));
    }

    @Test
    public void screenSelectsTheSharedFileMergesItsOwnAndClearsTheFlagOfAMissingFile() throws Exception {
        download();
        // The map is saved under the screen's own file name to check that starting Audio599744
        // merges that file into the shared "audio_cache.dat" map and then deletes it.
        send("SAVE_CACHE", "FILENAME", "Audio599744_cache.dat");
        File ownFile = host.app.getFileStreamPath("Audio599744_cache.dat");
        assertTrue(ownFile.exists());

        host.start(Audio599744.class);
        assertFalse(ownFile.exists());
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").getItem(URL).downloaded);

        // The cached audio file is removed by hand. On the next start the screen must notice it is
        // missing and clear the entry's downloaded flag.
        assertTrue(new File(item().fileName).delete());
        host.start(Audio599744.class);
        assertFalse(item().downloaded);
    }

    @Test
    public void downloadForACacheFileNoLongerSelectedIsStoredInThatFile() throws Exception {
        AudioCacheService service = host.cache.get();
        // The download is queued while "earlier.dat" is selected, and the selection moves to
        // "later.dat" before it runs. The result must go into "earlier.dat", not into the map that
        // is current when it finishes.
        service.selectFile("earlier.dat");
        service.downloadFile(URL);
        service.selectFile("later.dat");
        try (TestServer server = serveAudio()) {
            host.runServices();
        }
        assertFalse(service.hasEntry(URL));
        CacheItem stored = AudioCacheLoader.read(host.app, "earlier.dat").getItem(URL);
        assertTrue(stored.downloaded);
        assertEquals(CacheState.DOWNLOADED, stored.state);
        assertTrue(new File(stored.fileName).exists());
        assertTrue(heard.contains("DOWNLOADED"));
    }

    @Test
    public void unreadableCacheFileIsReportedAndDoesNotBlockTheNextLoad() throws Exception {
        // The file the screen loads at start is filled with bytes that are not a cache. The first
        // broadcast must be ERROR.
        try (FileOutputStream out = host.app.openFileOutput("audio_cache.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        host.start(Audio599744.class);
        assertEquals("ERROR", heard.get(0));

        download();
        // With an empty file name, the expected sequence is a SAVED and then a LOADED broadcast.
        // The earlier unreadable file does not block this later load.
        send("LOAD_CACHE", "FILENAME", "");
        assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "SAVED", "LOADED"), heard);
    }

    @Test
    public void recordPastTheCapacityLosesItsFile() throws Exception {
        download();
        File file = new File(item().fileName);
        // Adds `getDefaultCacheSize()` new keys, URL+"0", URL+"1" and so on. Together with the
        // downloaded entry that is one more than the capacity; for a size of 10 that would be 11
        // entries. The test expects the downloaded entry to be the one dropped.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            host.cache.get().setItemStatus(URL + i, CacheState.QUEUED);
        }
        // Runs the pending work so the evicted entry's file deletion and its DELETED broadcast
        // have happened before the assertions.
        AppHost.idle();
        assertFalse(host.cache.get().hasEntry(URL));
        assertFalse(file.exists());
        assertEquals("DELETED", heard.get(1));
    }

    @Test
    public void stoppedDownloadLeavesNoFile() throws Exception {
        File target = new File(host.app.getFilesDir(), "stopped.wav");
        try (TestServer server = serveAudio()) {
            // With a 4-byte chunk, progress is reported after the first few bytes of AUDIO, long
            // before the end. Returning true from `reportProgress` is expected to stop the
            // transfer.
            Downloader.download(URL, target, "audio/*", Collections.singleton("text/html"), new Downloader.ProgressListener() {
                @Override
                public int getChunkSize() {
                    return 4;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }

                @Override
                public boolean reportProgress(long progressBytes) {
                    return true;
                }
            });
        }
        // The target was placed directly in the files directory. An empty directory shows that the
        // stopped download deleted its partial file.
        assertEquals(0, host.app.getFilesDir().list().length);
    }
}
