/*
 * Checks setting a track as the ringtone, notification sound or alarm sound from a screen's
 * context menu. The track is copied into the matching public external directory, the copy is
 * inserted into MediaStore, and the new row's URI is written to Settings.System. MediaTable is
 * registered under the "media" authority and records each insert, numbering rows from 1.
 * `assertDefault` can therefore go from the stored URI back to the inserted values and the copied
 * file. The receiver collects SetRingtoneService's outcome broadcasts in `results`. Other tests
 * cover the write-settings and storage permission flows and the refusals.
 */
package com.dralerio.lagureggaeindonesia;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Broadcast actions start with this prefix. Removing it leaves "RINGTONE_SET" or "ERROR".
     */
    static final String PREFIX = "com.example.lagureggaeindonesia.SetRingtoneService.";
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * MediaStore as the app's target SDK knows it: it takes the copied file's path in _data.
     */
    public static class MediaTable extends ContentProvider {
        /**
         * Inserted values in order. A row's id is its index plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The size after adding is the new row's id, so the first insert returns id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private AppHost host;
    private MediaTable media;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // "media" is MediaStore's authority, so the service's inserts land in this table.
        media = Robolectric.setupContentProvider(MediaTable.class, "media");
        // External storage starts out mounted so copies can be written. One test switches it to
        // removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Chooses a track's context item: group 1 ringtone, 2 notification, 3 alarm. */
    private void choose(Activity screen, int group, int position) throws Exception {
        AppHost.choose(screen, group, position);
        host.runServices();
    }

    /** The default for setting is the MediaStore row of the copy in folder, with its type flag. */
    private void assertDefault(String setting, String folder, String name, String flag, byte[] content) throws Exception {
        // The setting holds a content URI. Its id minus one is the row's index in `media.rows`.
        Uri uri = Uri.parse(Settings.System.getString(host.app.getContentResolver(), setting));
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(name)) {
            // Sized from `available()`. The assertion fails the test if a single read does not
            // fill the array, so a short read never passes unnoticed.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /**
     * Sets the write-settings app-op for this app's uid and package. MODE_ERRORED makes the app
     * ask for the grant, and MODE_ALLOWED lets it continue.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Group 1 on row 0 of Audio599743 is "Morning Dub", which comes from the "tone_a.wav"
        // asset.
        choose(host.start(Audio599743.class), 1, 0);
        assertDefault(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav",
                MediaStore.Audio.AudioColumns.IS_RINGTONE, asset("tone_a.wav"));
        assertEquals(Collections.singletonList("RINGTONE_SET"), results);
        assertEquals("Morning Dub is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteFileBecomesTheNotificationSound() throws Exception {
        byte[] wav = asset("tone_c.wav");
        shadowOf(host.app).grantPermissions(STORAGE);
        try (TestServer server = new TestServer().serve("/files/roots_riddim.wav", "audio/wav", wav)) {
            // Row 1 of Audio599744 is a remote track. It is downloaded from the server, and the
            // copy is named after the address's last segment.
            choose(host.start(Audio599744.class), 2, 1);
        }
        assertDefault(Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "roots_riddim.wav",
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, wav);
        assertEquals(Collections.singletonList("RINGTONE_SET"), results);
    }

    @Test
    public void assetTrackBecomesTheAlarmSound() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        try (TestServer server = new TestServer().serve("/playlist.m3u", "audio/x-mpegurl", PlaylistScreensTest.M3U)) {
            // Audio599765 expands its playlist when it opens, so the server must be up. Row 0 maps
            // to the "tone_b.wav" asset.
            choose(host.start(Audio599765.class), 3, 0);
        }
        assertDefault(Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "tone_b.wav",
                MediaStore.Audio.AudioColumns.IS_ALARM, asset("tone_b.wav"));
        assertEquals(Collections.singletonList("RINGTONE_SET"), results);
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksThenResumesAfterCode50() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio599743 screen = host.start(Audio599743.class);
        choose(screen, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog opens the write-settings screen with request code 50.
        // `onActivityResult` is then called with that code.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        // The storage permission is asked next, under the menu's code.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // After write settings is granted, the storage permission is requested with the context
        // group as its code: 1 here and 2 in the refusal test.
        assertEquals(1, request.requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        host.runServices();
        assertDefault(Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_b.wav",
                MediaStore.Audio.AudioColumns.IS_RINGTONE, asset("tone_b.wav"));
    }

    @Test
    public void refusedWriteSettingsOrStoragePermissionSetsNothing() throws Exception {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio599744 screen = host.start(Audio599744.class);
        choose(screen, 2, 0);
        // Back from the settings screen still without the grant.
        screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
        // Returning without the grant must not go on to ask for storage.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        choose(screen, 2, 0);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A denied storage permission leaves no setting, no MediaStore row and no broadcast.
        screen.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        host.runServices();
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertTrue(media.rows.isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedWithAToast() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio599743 screen = host.start(Audio599743.class);
        // Row 2 is the live stream. It is refused with a toast before any copy is made.
        choose(screen, 1, 2);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm request is refused with a toast and nothing is inserted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(media.rows.isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void failedDownloadSendsErrorAndSetsNothing() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // The server serves no files, so the remote track's download fails. An ERROR broadcast and
        // a toast are expected, and the ringtone setting must remain unset.
        try (TestServer server = new TestServer()) {
            choose(host.start(Audio599744.class), 1, 1);
        }
        assertEquals(Arrays.asList("ERROR"), results);
        assertEquals("Unable to set Roots Riddim as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
    }
}
