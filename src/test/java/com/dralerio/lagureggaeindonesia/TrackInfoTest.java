/*
 * Checks the track-info action of the app's screens from end to end. Each test starts a screen
 * through AppHost and picks the action from a row's context menu. It then runs the queued
 * background work, idles the main looper and reads the dialog or toast that results. TestServer
 * plays the stream's web server, and its request log shows whether a status page was fetched at
 * all. Media tags come from ShadowMediaMetadataRetriever entries registered for each data source
 * before the lookup runs. Items are changed in place through the adapter to drive each outcome.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The same URL that the radio screen records in lastBadUrl once the lookup for row 2 has
     * failed.
     */
    static final String STREAM = TestServer.BASE + "/stream";
    /**
     * The server answers this page with 200, but it holds no comma-separated status block, so a
     * lookup that gets it ends in the failure toast.
     */
    static final String NOT_A_STATUS_PAGE = "<html><body><h1>It works</h1></body></html>";

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Chooses the track-info item of a row's context menu, as the user would.
     */
    private void choose(Activity screen, int row) {
        AppHost.choose(screen, 6, row);
    }

    /**
     * Chooses the track-info item, lets the lookup run to its end and returns the dialog on top.
     */
    private Dialog trackInfo(Activity screen, int row) {
        choose(screen, row);
        // The background work runs first and idle comes after it, so whatever the lookup leaves
        // for the main thread is handled before the latest dialog is read.
        host.background.runAll();
        AppHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The latest toast, once the progress dialog is gone and no info dialog has come up.
     */
    private static String toast(Activity screen) {
        // Both dialog ids must be closed, so the toast is read only when no dialog is left
        // showing.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        return ShadowToast.getTextOfLatestToast();
    }

    private static AudioItem item(Activity screen, int row) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /**
     * The title, artist, album, year and stream sections of the info dialog; null where hidden.
     */
    private static List<String> sections(Dialog info) {
        String[] texts = new String[5];
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text};
        for (int i = 0; i < ids.length; i++) {
            TextView text = info.findViewById(ids[i]);
            // Hidden sections become null, so a whole dialog can be compared as one list.
            texts[i] = text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
        }
        // Checked after the reads, so a dialog that was already dismissed still fails the test.
        assertTrue(info.isShowing());
        return Arrays.asList(texts);
    }

    @Test
    public void liveStreamShowsTheStatusBlockOfItsServer() throws Exception {
        // The numbers in the body come back in the dialog: 3 and 2 as current and unique
        // listeners, 5 as peak, 32 as max and 128 as the bitrate. The text after the sixth comma,
        // with its own comma kept and &amp; decoded, is added under the item's title.
        String status = "<html><body>3,1,5,32,2,128,Dub, Roots &amp; Culture</body></html>";
        try (TestServer server = new TestServer().serve("/7.html", "text/html", status)) {
            Dialog info = trackInfo(host.start(Audio599743.class), 2);
            assertEquals(Arrays.asList("Reggae Radio Live\n\nDub, Roots & Culture", null, null, null,
                    "Stream online\nCurrent listeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps"),
                    sections(info));
            // Exactly one request, for the status page; the stream path itself is never fetched.
            assertEquals(Arrays.asList("/7.html"), server.requests);
        }
    }

    @Test
    public void assetAndFileShowTheirTags() throws Exception {
        // Keys each asset data source by its offset alone, so the metadata registered here matches
        // the source that the screen opens for the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor tone = host.app.getAssets().openFd("tone_c.wav");
        DataSource asset = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        tone.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Steppers at Sunset");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "The Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1979");
        assertEquals(Arrays.asList("Steppers at Sunset", "The Tone Band", "Tones", "1979", null),
                sections(trackInfo(host.start(Audio599744.class), 0)));

        // Recreated while its asset lookup runs and its playlist manager is loading, the radio
        // screen has no playlist yet. Android then prepares the progress dialog again; the host
        // keeps no dialogs over recreation, so the test shows it.
        host.closeScreen();
        ActivityController<Audio599744> radio = Robolectric.buildActivity(Audio599744.class).setup();
        choose(radio.get(), 0);
        // Written by hand under the manager's preferences name, so the recreated screen reads its
        // status as LOADING.
        host.app.getSharedPreferences("com.example.lagureggaeindonesia.Audio599744.PlaylistManager", 0)
                .edit().putString("STATUS", LoadStatus.LOADING.name()).commit();
        radio.recreate().get().showDialog(3);
        host.background.runAll();
        AppHost.idle();
        // Only the title is checked, which is enough to show that the lookup finished on the
        // recreated screen.
        assertEquals("Steppers at Sunset", sections(ShadowDialog.getLatestDialog()).get(0));

        // Audio599765 keeps the item's title; a year that is no number stays hidden.
        String file = TestServer.BASE + "/files/dub_siren.wav";
        // No artist tag is set, so the album artist fills the artist section; the title tag is
        // left unset as well.
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ALBUMARTIST, "Sound System");
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_YEAR, "late seventies");
        // The M3U body from PlaylistScreensTest is served as this screen's playlist.
        try (TestServer server = new TestServer().serve("/playlist.m3u", "audio/x-mpegurl", PlaylistScreensTest.M3U)) {
            assertEquals(Arrays.asList("Dub Siren", "Sound System", null, null, null),
                    sections(trackInfo(host.start(Audio599765.class), 2)));
        }
    }

    @Test
    public void toneScreenEndsUnreadableFilesAndBadStreamsInItsToasts() throws Exception {
        Audio599743 tones = host.start(Audio599743.class);
        AssetFileDescriptor tone = host.app.getAssets().openFd("tone_a.wav");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The retriever throws for this asset, and the screen reports it as a toast rather than an
        // info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(tone.getFileDescriptor(),
                tone.getStartOffset(), tone.getLength()), new IllegalArgumentException("unreadable"));
        tone.close();
        trackInfo(tones, 0);
        assertEquals("Cannot get the track info", toast(tones));

        AudioItem stream = item(tones, 2);
        // Changing the adapter item's uri in place is enough for the next lookup to use it; the
        // rtsp URL ends in its own message even though no server is running.
        stream.uri = "rtsp://localhost:8599/stream";
        trackInfo(tones, 2);
        assertEquals("The stream URL is not valid", toast(tones));

        stream.uri = STREAM;
        try (TestServer server = new TestServer().serve("/7.html", "text/html", NOT_A_STATUS_PAGE)) {
            trackInfo(tones, 2);
            assertEquals("Cannot get the track info", toast(tones));
            // The URL is kept, so the next lookup shows the item at once, without asking the server.
            assertEquals(Arrays.asList("Reggae Radio Live", null, null, null, null), sections(trackInfo(tones, 2)));
            assertEquals(Arrays.asList("/7.html"), server.requests);
        }
    }

    @Test
    public void radioScreenShowsTheItemAloneAndKeepsOnlyBadPages() throws Exception {
        Audio599744 radio = host.start(Audio599744.class);
        // No bodies are registered, so every request gets 404.
        try (TestServer server = new TestServer()) {
            List<String> itemAlone = Arrays.asList("Reggae Radio Live", null, null, null, null);
            assertEquals(itemAlone, sections(trackInfo(radio, 2)));
            assertEquals(itemAlone, sections(trackInfo(radio, 2)));
            // Two lookups but only one request: the 404 marks the URL as bad, and the second
            // lookup skips the server.
            assertEquals(Arrays.asList("/7.html"), server.requests);
            assertEquals(STREAM, radio.lastBadUrl);

            // A failed connection may pass, so its URL is not kept.
            item(radio, 2).uri = "http://localhost:1/stream";
            assertEquals(itemAlone, sections(trackInfo(radio, 2)));
            // lastBadUrl still holds the earlier URL, not the one whose connection failed.
            assertEquals(STREAM, radio.lastBadUrl);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audio599743 tones = host.start(Audio599743.class);
        choose(tones, 2);
        // Captured before the cancel, so the same task object can be checked afterwards.
        TrackInfoTask task = tones.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        // The first idle handles the dialog's cancel. Running the background work after it shows
        // that the cancelled task brings no dialog back and leaves no item pending.
        AppHost.idle();
        host.background.runAll();
        AppHost.idle();
        assertTrue(task.isCancelled());
        assertNull(tones.gettingTrackItem);
        assertNull(shadowOf(tones).getDialogById(3));
        assertNull(shadowOf(tones).getDialogById(2));
    }
}
