/*
 * Checks the three playlist screens and their PlaylistManager IntentServices. It covers each
 * screen's title and rows, expansion of an M3U playlist served by TestServer, saving the result to
 * a JSON file, reusing that file while it is fresh, refreshing, and the status and broadcasts for
 * loads that fail. `rows` reads the titles shown in the RecyclerView, so every check goes through
 * the screen as displayed. M3U and EXPANDED are also used by the playback and ringtone tests.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    /**
     * Two entries: one given as a path relative to the playlist's location and one as a full
     * address on the test server.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Roots Riddim\nfiles/roots_riddim.wav\n"
            + "#EXTINF:-1,Dub Siren\n" + TestServer.BASE + "/files/dub_siren.wav\n";
    /**
     * The screen's own track comes first, followed by the two M3U entries in file order.
     */
    static final List<String> EXPANDED = Arrays.asList("Island Skank", "Roots Riddim", "Dub Siren");

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Reads only laid-out children, so it lists what the screen actually shows.
     */
    static List<String> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void screensOpenWithTheirTitleAndTracks() throws Exception {
        Audio599743 tones = host.start(Audio599743.class);
        assertEquals("Reggae Tones", ((Toolbar) tones.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Morning Dub", "Island Skank", "Reggae Radio Live"), rows(tones));

        Audio599744 radio = host.start(Audio599744.class);
        assertEquals("Reggae Radio", ((Toolbar) radio.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Sunset Steppers", "Roots Riddim", "Reggae Radio Live"), rows(radio));
    }

    @Test
    public void expandablePlaylistIsExpandedSavedAndLaterLoadedWhileFresh() throws Exception {
        File saved;
        try (TestServer server = new TestServer().serve("/playlist.m3u", "audio/x-mpegurl", M3U)) {
            Audio599765 first = host.start(Audio599765.class);
            assertEquals("Reggae Playlist", ((Toolbar) first.findViewById(R.id.toolbar)).getTitle());
            assertEquals(EXPANDED, rows(first));
            // The first open fetches the M3U once, shows the expanded rows and records the SAVED
            // status together with the JSON file.
            assertEquals(LoadStatus.SAVED, Audio599765_PlaylistManager.readStatus(first));
            saved = first.getFileStreamPath("Audio599765_playlist.json");
            assertTrue(saved.exists());
            assertEquals(1, server.requests.size());
        }

        // With the server gone only the saved file can supply the tracks.
        Audio599765 again = host.start(Audio599765.class);
        assertEquals(EXPANDED, rows(again));
        assertEquals(LoadStatus.SAVED, Audio599765_PlaylistManager.readStatus(again));

        // The screen is closed before its saved file is rewritten.
        host.closeScreen();
        // A file saved two days ago is stale, so the list is expanded from the network again.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Two days is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms before now. The long literal keeps
        // the arithmetic in long.
        json.put("savedTime", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (TestServer server = new TestServer().serve("/playlist.m3u", "audio/x-mpegurl", M3U)) {
            assertEquals(EXPANDED, rows(host.start(Audio599765.class)));
            // Exactly one request for the M3U shows the stale file was refetched once and not
            // reused.
            assertEquals(Arrays.asList("/playlist.m3u"), server.requests);
        }
    }

    @Test
    public void refreshExpandsAgainAndStopsItsSpinnerWhenExpanded() throws Exception {
        try (TestServer server = new TestServer().serve("/playlist.m3u", "audio/x-mpegurl", M3U)) {
            Audio599765 activity = host.start(Audio599765.class);
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

            shadowOf(activity).clickMenuItem(R.id.refresh);
            // Clicking refresh expands the item's action view at once, shown as a spinner. Running
            // the services completes the expansion, which collapses it. The second server request
            // is the refresh itself.
            assertTrue(refresh.isActionViewExpanded());
            host.runServices();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(2, server.requests.size());
            assertEquals(EXPANDED, rows(activity));
        }
    }

    @Test
    public void managerWithoutFileNameEndsInError() {
        Intent load = new Intent("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.action.LOAD",
                null, host.app, Audio599743_PlaylistManager.class)
                .putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", "");
        // `handleIntent` runs the load synchronously. An empty FILENAME must leave the status at
        // ERROR_LOADING.
        Robolectric.buildIntentService(Audio599743_PlaylistManager.class, load).create().handleIntent();
        assertEquals(LoadStatus.ERROR_LOADING, Audio599743_PlaylistManager.readStatus(host.app));
    }

    /**
     * Each screen's manager: a file that is no playlist ends its load in ERROR_LOADING, and an
     * expansion hands AudioService the expanded playlist.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void managersReportFailedLoadsAndHandOverExpandedPlaylists() throws Exception {
        String extra = "com.example.lagureggaeindonesia.PlaylistManager.extra.";
        try (FileOutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        AudioService service = host.audio.get();
        try (TestServer server = new TestServer().serve("/playlist.m3u", "audio/x-mpegurl", M3U)) {
            for (String screen : Arrays.asList("Audio599743", "Audio599744", "Audio599765")) {
                // Each screen's manager uses its own action and broadcast prefix,
                // "com.example.lagureggaeindonesia.<screen>.PlaylistManager.".
                String prefix = "com.example.lagureggaeindonesia." + screen + ".PlaylistManager.";
                // A new list and receiver are made for each screen, so a broadcast from one
                // screen's manager cannot count toward another screen.
                final List<String> heard = new ArrayList<>();
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        heard.add(intent.getStringExtra(extra + "STATUS"));
                    }
                }, filter);
                // Builds a playlist with the screen's id and saves it as "saved.json", which the
                // second load below reads.
                Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(host.app);
                saved.playlistId = screen;
                service.setPlaylist(saved.build());
                new Playlist.Loader(service.getPlaylist()).save(host.app, "saved.json");

                Class<? extends IntentService> manager = (Class<? extends IntentService>)
                        Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
                Intent load = new Intent(prefix + "action.LOAD", null, host.app, manager);
                // The copy keeps the "bad.json" extra off `load`. `load` is then changed in place
                // to point at "saved.json".
                Robolectric.buildIntentService(manager, new Intent(load).putExtra(extra + "FILENAME", "bad.json"))
                        .create().handleIntent();
                Robolectric.buildIntentService(manager, load.putExtra(extra + "FILENAME", "saved.json"))
                        .create().handleIntent();
                Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager);
                String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
                String[] arrays = {"files", "titles", "descriptions", "types"};
                for (int i = 0; i < keys.length; i++) {
                    // Looks up resource arrays by field name, such as
                    // `R.array.Audio599743_track_files`, for the files, titles, descriptions and
                    // types.
                    expand.putExtra(extra + keys[i] + "_RES_ID",
                            R.array.class.getField(screen + "_track_" + arrays[i]).getInt(null));
                }
                Robolectric.buildIntentService(manager, expand).create().handleIntent();
                // Runs the pending work so the broadcasts and the hand-over of the playlist to the
                // service have finished.
                AppHost.idle();
                // Only the bad file is reported. Loading "saved.json" must send neither
                // PLAYLIST_NOT_LOADED nor ERROR.
                assertEquals(Arrays.asList("ERROR_LOADING"), heard);
                // Each screen's resource arrays expand to three tracks, and the service must now
                // hold that playlist.
                assertEquals(3, service.getPlaylist().size());
            }
        }
    }
}
