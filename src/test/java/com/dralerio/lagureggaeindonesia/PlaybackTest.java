/*
 * Checks playback through AudioService as a user would drive it: tapping rows, using the play,
 * pause, next, prev and mode controls, and choosing menu items on the playlist screens. Each check
 * looks at both the service state and the views. ShadowMediaPlayer reports every source as opening
 * and lasting 10 seconds. `finishTrack` moves the main looper's clock past that length so a track
 * completes. Every click is followed by `runServices`, because the screens act through service
 * intents that would otherwise still be queued when the test asserts.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The live-stream track's address. It is used to make opening that track fail and appears in
     * the text shared for it.
     */
    private static final String STREAM = TestServer.BASE + "/stream";

    private AppHost host;
    private AudioService service;

    @Before
    public void setUp() {
        // Every track opens and lasts 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        host = new AppHost();
        service = host.audio.get();
    }

    /**
     * Uses the RecyclerView child index as the adapter position. This holds while every row of
     * these short lists is laid out from the top.
     */
    private static View row(Activity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    /**
     * The row marker is visible only on the row the screen treats as current.
     */
    private static boolean marked(Activity activity, int position) {
        return row(activity, position).findViewById(R.id.row_marker).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the services after the click so any command the click sent has been handled.
     */
    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    /**
     * Lets the current track play to its end.
     */
    private void finishTrack() throws Exception {
        // 11 seconds is one more than the 10-second length set in `setUp`, so the completion is
        // due. If that length changes, this must still exceed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        host.runServices();
    }

    private String currentTitle() {
        // Only valid while the service has a current item; the tests call it only in that state.
        return service.getCurrentItem().title;
    }

    @Test
    public void tappedRowPlaysAndPauseShowsPlay() throws Exception {
        Audio599743 activity = host.start(Audio599743.class);
        assertEquals("No track", text(activity, R.id.track_title));

        row(activity, 1).performClick();
        host.runServices();
        assertTrue(service.isPlaying());
        assertEquals("Island Skank", text(activity, R.id.track_title));
        // The 10,000 ms length from `setUp` is shown as minutes and seconds, "0:10".
        assertEquals("0:10", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        assertTrue(marked(activity, 1));

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));

        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Island Skank", currentTitle());
    }

    @Test
    public void finishedTrackFollowsTheRepeatMode() throws Exception {
        Audio599743 activity = host.start(Audio599743.class);
        row(activity, 1).performClick();
        host.runServices();

        // Starting from row 1, "Island Skank", the next track in order is row 2, "Reggae Radio
        // Live".
        finishTrack();
        assertEquals("Reggae Radio Live", currentTitle());
        assertTrue(service.isPlaying());

        // OFF stops after the last track.
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals("No track", text(activity, R.id.track_title));

        row(activity, 2).performClick();
        host.runServices();
        // The first click on the repeat indicator switches to repeating the current track, and the
        // second to repeating all. The toast names each mode. Under repeat-all, finishing the last
        // row wraps to row 0.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        finishTrack();
        assertEquals("Reggae Radio Live", currentTitle());
        assertTrue(service.isPlaying());

        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        finishTrack();
        assertEquals("Morning Dub", currentTitle());
        assertTrue(marked(activity, 0));
    }

    @Test
    public void prevAndNextOfAnotherPlaylistOnlyMoveTheRow() throws Exception {
        // Playback starts from Audio599744's playlist. On Audio599743, next and prev then only
        // move that screen's marker row.
        Audio599744 radio = host.start(Audio599744.class);
        row(radio, 0).performClick();
        host.runServices();

        Audio599743 tones = host.start(Audio599743.class);
        click(tones, R.id.next);
        click(tones, R.id.next);
        assertTrue(marked(tones, 1));
        click(tones, R.id.prev);
        assertTrue(marked(tones, 0));
        assertFalse(marked(tones, 1));
        // The service keeps playing the other playlist's track, and this screen's title still
        // shows "No track".
        assertEquals("Sunset Steppers", currentTitle());
        assertTrue(service.isPlaying());
        assertEquals("No track", text(tones, R.id.track_title));
    }

    @Test
    public void trackThatCannotOpenEndsInError() throws Exception {
        // Opening STREAM throws with this message. The title view is expected to show "Unable to
        // play <title>: <message>".
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("Connection refused"));
        Audio599743 activity = host.start(Audio599743.class);
        row(activity, 2).performClick();
        host.runServices();

        assertTrue(service.isStopped());
        assertEquals("Unable to play Reggae Radio Live: Connection refused", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void modesChosenOnOneScreenAreReadOnAnother() throws Exception {
        Audio599743 tones = host.start(Audio599743.class);
        click(tones, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle is turned on with the indicator and repeat-all is chosen from the menu, both on
        // Audio599743. Audio599765 must then show both modes as checked.
        shadowOf(tones).clickMenuItem(R.id.repeat_mode_all);

        Audio599765 playlist = host.start(Audio599765.class);
        Menu menu = ((Toolbar) playlist.findViewById(R.id.toolbar)).getMenu();
        // Called directly so the menu's checked items reflect the current modes before they are
        // read.
        playlist.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        click(playlist, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        shadowOf(playlist).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        Audio599743 activity = host.start(Audio599743.class);
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no track selected, the playlist title is shared. Context group 4 on a row shares
        // that row's title. For the live stream, the stream's address is appended after the title.
        assertEquals("Listening to Reggae Tones", sharedText(activity));

        AppHost.choose(activity, 4, 0);
        assertEquals("Listening to Morning Dub", sharedText(activity));

        row(activity, 2).performClick();
        host.runServices();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Reggae Radio Live " + STREAM, sharedText(activity));
    }

    @Test
    public void playForAPlaylistNotHeldWaitsUntilItsManagerLoadsIt() throws Exception {
        // Opening Audio599765 once with the server up leaves its expanded playlist saved in
        // "Audio599765_playlist.json". The later load intent reads that file.
        try (TestServer server = new TestServer().serve("/playlist.m3u", "audio/x-mpegurl", PlaylistScreensTest.M3U)) {
            host.start(Audio599765.class);
            host.closeScreen();
        }
        // The service now holds no playlist, so the play intent names a playlist it cannot play
        // yet.
        service.setPlaylist(null);
        String extra = "com.example.lagureggaeindonesia.extra.";
        Intent load = Audio599765_PlaylistManager.createLoadIntent(host.app, "Audio599765_playlist.json");
        // Asks for track 2 of "Audio599765/playlist_2" and carries a PendingIntent that loads that
        // playlist through the screen's manager.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", "Audio599765/playlist_2")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        // `startCommand` delivers the intent at once. The service must stay stopped, because the
        // playlist only arrives once the load runs in `runServices`.
        host.audio.withIntent(play).startCommand(0, 0);
        assertTrue(service.isStopped());

        host.runServices();
        assertEquals("Audio599765/playlist_2", service.getPlaylist().id);
        // Index 2 of the expanded list is "Dub Siren", the second M3U entry after the screen's own
        // track.
        assertEquals("Dub Siren", currentTitle());
        assertTrue(service.isPlaying());
    }

    private static String sharedText(Activity activity) {
        // Takes the next started activity and checks that it is a send intent, so every share must
        // start exactly one activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
