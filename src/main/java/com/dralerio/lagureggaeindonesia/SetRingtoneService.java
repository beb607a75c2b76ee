/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, folder and ringtone type from extras, and copy writes the track's bytes into the public
 * folder for that type. addToMediaStore then registers the copy, and RingtoneManager is pointed at
 * the resulting content URI. Any IOException or RuntimeException along the way ends in finish with
 * ERROR instead of escaping, so every non-null intent produces one broadcast and one toast.
 * Intents queue and run one at a time.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset, a
 * local file or a remote file) is copied into the public Ringtones, Notifications or Alarms
 * folder and added to MediaStore. The outcome is broadcast locally as RINGTONE_SET or ERROR and
 * shown to the user in a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.example.lagureggaeindonesia.SetRingtoneService.";
    /**
     * Applied to both the connect and the read of a remote track, so a stalled server fails the
     * request after 15 seconds instead of holding up the queue.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Toasts must be shown from the main thread, while onHandleIntent runs on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to the ringtone; any value other than alarm or notification is
        // also named a ringtone and copied to the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        String title = item != null ? item.title : "";
        try {
            if (item == null) {
                // Throwing here sends a missing track down the same error path, so the user still
                // gets the failure toast.
                throw new IOException("No track");
            }
            File file = copy(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            finish("RINGTONE_SET", getString(R.string.ringtone_set, title, typeName));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            finish("ERROR", getString(R.string.unable_to_set_ringtone, title, typeName));
        }
    }

    /**
     * Copies the track into the public folder for its type and returns the copy.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String path = item.uri;
        int query = path.indexOf('?');
        // The file name is the last path segment without any query: a remote uri ending in
        // songs/a.mp3?x=1 gives a.mp3, and one ending in a slash gives an empty name, replaced by
        // track.
        String name = (query >= 0 ? path.substring(0, query) : path).replaceAll(".*/", "");
        // An existing file with the same name is overwritten, so setting the same track twice
        // reuses one file.
        File file = new File(dir, name.length() > 0 ? name : "track");

        InputStream in;
        // Assets are opened relative to the folder extra when it is set, e.g. folder music and uri
        // a.mp3 open music/a.mp3.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            URLConnection connection = new java.net.URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream, ending the copy. The nested finally blocks
                // close the input even when the output file cannot be opened.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Replaces any earlier MediaStore entry for the same file with one marked for the type.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting rows with the same DATA path first keeps repeated requests for one file from
        // leaving duplicate entries.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Each IS_ flag is true only for the requested type, and the copy is kept out of music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    private void finish(String result, final String message) {
        Intent broadcast = new Intent(PREFIX + result);
        // With a category on the intent, a receiver's IntentFilter matches only if it also lists
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
