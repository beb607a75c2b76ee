/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives a bound AudioService by starting it with play, pause, stop, previous and next intents.
 * Playback state comes back as local broadcasts that AudioServiceReceiver turns into title, seek
 * bar, time and button updates. PlaylistManagerReceiver swaps in playlists that the playlist
 * manager service has loaded or expanded. When the cache service connects, CacheSyncTask
 * reconciles each track's cache entry with disk, network policy and player state. Receivers and
 * bindings are set up in onStart and released in onStop, so broadcasts reach the screen only while
 * it is started.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio599744 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialFlag = true;
    /**
     * One checker is shared by every instance of this screen through the static field;
     * isParentReachable asks it whether the "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Contents of the track info dialog (id 2). onPrepareDialog hides the heading, divider and
     * text of each section whose string is null or empty. onSaveInstanceState writes all of them
     * out, so a recreated screen can show the same dialog again without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
     * while the dialog shows and restored by a posted scrollTo after the description is filled. It
     * is reset to 0 whenever fresh track info replaces the old.
     */
    int trackInfoScrollY;
    /**
     * Track whose metadata is being fetched while the progress dialog (id 3) is up.
     * onPrepareDialog reads it to start the fetch and the result callbacks clear it. It is saved
     * as a parcelable, so a recreated screen knows a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * Metadata task now running for pendingItem; kept so that cancelling the progress dialog or
     * destroying the screen can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose metadata page last failed with a bad-page or bad-URL error; a later info
     * request for that same URL skips the network fetch. It is volatile, so a write on one thread
     * is visible to reads on another.
     */
    volatile String lastBadUrl;

    /**
     * True while the track info dialog should be on screen. It is set just before showDialog(2),
     * cleared by the dialog's OK button or by cancel, and saved across recreation. When it is true
     * at creation, the playlist is loaded with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    private boolean retainingInstance;
    /**
     * Request to play track 0 once both the playlist and the bound service are ready; the service
     * connection callback and refreshPlaylistView each consume it and set it back to false.
     */
    private boolean pendingAutoPlay;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown by the adapter. It starts from resource arrays or from a manager broadcast.
     * After the service connects it may be replaced by the service's own playlist object when
     * isSameAs matches, so both sides then refer to one instance.
     */
    private Playlist currentPlaylist;

    /**
     * Views cached lazily with findViewById; each setter looks the view up when the field is null
     * and does nothing if the layout lacks it. onStop clears trackTitleView and seekBar, so the
     * next refresh finds them again.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation. Comparing it with the no_track string decides whether service text may overwrite
     * the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private int toolbarColor;

    /**
     * Tints for the play controls and time texts. Both start at the same ARGB constant and are
     * replaced by applyThemeColors, which takes either the toolbar theme's text colour or the
     * colour passed from onToolbarSwatchReady.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * True when the track arrays need the playlist manager to expand them. In that case the
     * playlist arrives by broadcast and the menu keeps a refresh item. onRestart may also reload
     * or re-expand, and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh spinner request made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Registration target for all three receivers, so the broadcasts they get are local to this
     * app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, and bindRequested keeps onStart from
     * binding again while a connection is still pending. onStop unbinds and clears both, so the
     * next onStart binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gates for the set-as-sound and share entries. Each flag decides both whether
     * onCreateTrackContextMenu adds its entry and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Index of this screen from ActivityNames, resolved once in onCreate; -1 means not yet
     * resolved.
     */
    int activityId = -1;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Refresh item of the options menu. It is null while the menu is not built yet or after the
     * item was removed, and the spinner helpers check for that before expanding or collapsing it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set-as-sound request waiting for a permission answer: the code is the menu group id 1, 2 or
     * 3 and the index is the track row. Both hold -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Bound cache service, null until cacheServiceConnection connects. While it is null, download
     * and delete actions fall back to starting the cache service with intents.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheManager;
    private boolean cacheBound;

    /**
     * One Toast is kept, so showToast replaces the text of the last message instead of building a
     * new toast each time.
     */
    private Toast toast = null;

    /**
     * Running cache reconciliation task; it is started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Next visibility the blinker will give the current time text; it flips on every run.
     */
    private boolean currentTimeVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and the asset error path use it to move dialog work
     * there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to play once, taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It is reset to -1 after the service connection or refreshPlaylistView handles it.
     */
    private int autoPlayTrack = -1;

    // Blinks the current time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Applies the current phase and then flips it, so successive runs alternate between
            // visible and invisible; how often it runs is up to Blinker. Nothing happens until the
            // time view has been cached.
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Writes the total duration text, looking the view up on first use; a layout without
     * time_total makes this a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Before API 23 there was no runtime write-settings grant to check, so true is returned there.
     * From API 23 the answer of Settings.System.canWrite decides whether the detour through the
     * system settings screen is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later does not start the spinner again
     * after the work has ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Builds the share line for one track. Title "Song" with artist "A", no album and year "1999"
     * gives "Song (A, 1999)", and a remote item then gets a space and its uri appended. With no
     * title only the uri is used, and with neither the listening_to string receives an empty
     * argument.
     */
    private String describeTrack(AudioItem audioItem) {
        String nowListeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present. The nested branches place commas so no leading or doubled separator
                // appears; for example, album "B" and year "2001" alone give "(B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Only remote items get their uri appended; local and asset tracks are described
                // by text alone.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                nowListeningTo = title;
            } else {
                String file = audioItem.uri;
                if (file != null && file.length() > 0) {
                    nowListeningTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowListeningTo);
    }

    /**
     * A missing TelephonyManager is counted as phone-capable, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        int type = manager.getPhoneType();
        return type != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount, for example, returns false and
     * blocks setting sounds.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the ringtone, notification or alarm
     * constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and phone capability for ringtones only. Each failure shows a long toast and
     * stops. When all pass, the item, the playlist's asset folder and the type go to
     * SetRingtoneService, which does the work away from this screen; its outcome returns as a
     * broadcast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist != null) {
            AudioItem audioItem = null;
            // An out-of-range index leaves audioItem null, which ends in the could-not-get-item
            // toast rather than an exception.
            if (currentPlaylist.isValidIndex(trackIndex)) {
                audioItem = currentPlaylist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are still allowed on devices without a phone
                    // radio; only the ringtone type is refused there.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.example.lagureggaeindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.example.lagureggaeindonesia.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.assetFolder);
                        setRingtoneIntent.putExtra("com.example.lagureggaeindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources. onCreate passes one day,
     * 86,400,000 ms, or 0 when the track info dialog is being restored.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.action.LOAD", null,
                this, Audio599744_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", "Audio599744_playlist.json");
        loadPlaylistIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Clears the task fields at once, so a later cancel of the progress dialog finds no task and
     * does nothing. It then posts the dialog switch to the handler: the progress dialog is removed
     * and the info dialog is filled and shown. Listener figures are shown only for real metadata;
     * the check compares by reference against ShoutcastMetadata.empty().
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadataText;
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With item title "Radio" and song "Live set", the dialog title becomes
                        // "Radio", two line breaks, then "Live set"; an empty song title leaves
                        // just "Radio".
                        String title = metadata.getSongTitle().length() > 0 ?
                                audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                : audioItem.title;
                        trackInfoTitle = title;
                        metadataText = "";
                        // A non-zero status reads as online. The remaining lines report current
                        // and unique listeners, peak, maximum and bitrate, each ended by the
                        // platform line separator except the last.
                        metadataText += getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator;
                        metadataText += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
                        metadataText += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSeparator;
                        metadataText += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSeparator;
                        metadataText += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        metadataText = "";
                    }
                    trackInfoShoutcast = metadataText;
                    // Streams carry no tag data here, so artist, album and year are blanked and
                    // their dialog sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The menu group id (1 ringtone, 2 notification, 3 alarm) doubles as the permission request
     * code, so onRequestPermissionsResult can tell which sound to set. The pending code and index
     * are stored first because the grant arrives in a later callback.
     */
    private void handleRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // With storage permission already granted, the sound is set at once and the pending fields
        // are cleared. Otherwise a rationale dialog comes first or the system request is made
        // directly, and onRequestPermissionsResult finishes the job with the stored track index.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every outcome other than the positive button, including the
                                // negative button, clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the group id 1 to 3 here
                                        // and is used as the request code.
                                        ActivityCompat.requestPermissions(Audio599744.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale is due, so the system permission dialog is shown directly with the
            // group id as request code.
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // Menu group ids 1-3 map to ringtone, notification and alarm sounds.
            switch (requestCode) {
                case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code and track are kept in fields across the trip to the system settings
     * screen. They are read back in onActivityResult under request code 50.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Only the positive button leaves the pending fields in place for onActivityResult; every
        // other button and a cancel clear them.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.lagureggaeindonesia"));
                                // Request code 50 is the one onActivityResult checks to resume the
                                // pending request.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * On return from the write-settings screen under code 50, the pending request resumes through
     * handleRingtonePermission if the grant is now present and both pending fields are set. That
     * call may still ask for storage permission. Without the grant the request is dropped. Every
     * result, code 50 included, is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * After the base class handling, loads the banner into this screen's content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dispatches the control buttons by view id. Play hands the service this screen's playlist,
     * resets its retry count and starts the play action for the current index with player type 0.
     * Previous and next go to the service only when it already holds this playlist. Otherwise only
     * the local playlist cursor moves and the list is redrawn, with no playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist the intent names track 0.
                    int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                    audioServiceIntent.putExtra("com.example.lagureggaeindonesia.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (serviceHasCurrentPlaylist()) {
                    Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (serviceHasCurrentPlaylist()) {
                    Intent audioServiceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL,
                // and the toast text says which.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step; the default case leaves any other value unchanged.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Acts only for expandable playlists. The banner is reset, then the manager's saved status
     * decides what happens. EXPANDED triggers a fresh expansion and returns, SAVED reloads the
     * JSON if it is under a day old, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetBanner();
            LoadStatus status = Audio599744_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Hands the manager a playlist built here with an id, modes and owner but no tracks added,
     * plus the resource ids of the track arrays. It asks the manager to expand them and save the
     * result to the JSON file. The spinner starts now; PLAYLIST_EXPANDED, or an ERROR broadcast
     * with ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio599744_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio599744/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio599744_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio599744_track_files);
        expandPlaylistIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio599744_track_titles);
        expandPlaylistIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio599744_track_descriptions);
        expandPlaylistIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio599744_track_types);
        expandPlaylistIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", "Audio599744_playlist.json");
        expandPlaylistIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Codes 1 to 3 are the menu group ids used as request codes. An empty grantResults, as when
     * the request is interrupted, sets nothing. The pending fields are cleared for every code,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returns false without a bound cache service or without a file name; otherwise it checks for
     * the file at the path the cache service gives.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles cache entries for every playlist track off the main thread and reports whether
     * any entry changed, so onPostExecute redraws the list once. The activity field must be set
     * before execute, as cacheServiceConnection does, because the task reads the screen's playlist
     * and services through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio599744 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean updated = false;
            // Nothing is done without a playlist or a bound cache service, and the result is then
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingAllowed = NetworkPolicy.isCachingAllowed();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty().
                    // No track here then matches sameUri, and no row keeps a playing mark.
                    boolean samePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem trackItem = activity.currentPlaylist.getItem(trackIndex);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean sameUri = trackItem.isSameAs(currentItem);
                            // A downloaded flag survives only if caching is allowed and the file
                            // exists; otherwise the flag is cleared. An entry in DOWNLOADED state
                            // without the flag is repaired the other way: the flag is set when the
                            // file is usable, or else the state falls back to NONE. Both repairs
                            // count as an update.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    if (!(cachingAllowed && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // QUEUED entries start downloading only when policy allows it and
                                // the track is downloadable and not a live stream. A PLAYING or
                                // STREAMING mark on a track that is not the service's current one
                                // becomes STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameUri) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's state; a stopped current track keeps whatever state it
                            // had.
                            if (samePlaylist && sameUri) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem trackItem = activity.currentPlaylist.getItem(trackIndex);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    if (!(cachingAllowed && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A task cancelled by onStop skips the redraw. Otherwise the adapter is notified only
            // when something changed.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Negative positions are ignored; any other position is played, with the analytics names read
     * as for the play button.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter. A missing adapter, a
     * missing item or no service stops here, after the cursor has already moved. The play intent
     * turns off resuming from a saved position. If the service is not bound yet, it is bound with
     * the same play intent.
     */
    private void playTrackAt(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                audioService.setResumePosition(false);
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                audioServiceIntent.putExtra("com.example.lagureggaeindonesia.extra.TRACK_INDEX", position);
                startService(audioServiceIntent);
                // Dropping the cached title view makes refreshPlaybackControls treat the title as
                // unset and fill it with the service's now-playing text.
                trackTitleView = null;
                if (serviceBound) {
                    refreshPlaybackControls();
                } else {
                    bindRequested = true;
                    bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The group id is the action and the item id is the track position, matching
     * onContextItemSelected. A track info entry is added only when the item exists, and the
     * ringtone entry also needs a phone radio. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each context item carries the track position as its item id and the action as its group
        // id, as set up in onCreateTrackContextMenu. An id of -1 is not a track row and is left to the base
        // class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups not listed below go to the base class. Groups 11 to 19 are not added by
            // onCreateTrackContextMenu, but they use the same position-as-item-id scheme.
            default: return super.onContextItemSelected(item);
            // Groups 1 to 3 go through the system write-settings grant first when it is missing,
            // then through the storage permission. Both steps keep the group id and position in
            // the pending fields.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(groupId, position);
                    } else {
                        handleWriteSettingsPermission(groupId, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(groupId, position);
                    } else {
                        handleWriteSettingsPermission(groupId, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(groupId, position);
                    } else {
                        handleWriteSettingsPermission(groupId, position);
                    }
                }
                break;
            // Shares describeTrack's text for this row, or the screen's title when that text is
            // empty, as plain text through ACTION_SEND.
            case 4: {
                if (shareMenuEnabled) {
                    String nowListeningTo = "";
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            nowListeningTo = describeTrack(audioItem);
                            if (nowListeningTo.length() == 0) {
                                nowListeningTo = getString(R.string.listening_to, ActivityNames.getTitle(this, activityId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply play the row's track.
            case 15:
            case 14:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Cancelling needs the bound cache service; when it is not bound the request does
            // nothing.
            case 13:
                // CANCEL
                if (currentPlaylist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Only downloadable, non-live tracks are queued. Without a bound cache service, a
            // DOWNLOAD intent with AUTOPLAY false starts the cache service instead.
            case 12:
                // DOWNLOAD
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                Intent downloadIntent;
                                if (audioCacheService == null) {
                                    downloadIntent = new Intent("com.example.lagureggaeindonesia.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;
            // Builds a PendingIntent that will start AudioService playing this row. It carries the
            // playlist id, the manager's action prefix, the title and a pending load-playlist
            // intent, and is handed to the cache download as its autoplay intent. Each
            // PendingIntent gets its own request code from UniqueIds.next(), so repeated downloads
            // do not reuse an earlier PendingIntent.
            case 11:
                // DOWNLOAD & PLAY
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = UniqueIds.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.example.lagureggaeindonesia.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.example.lagureggaeindonesia.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio599744_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.lagureggaeindonesia.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio599744_PlaylistManager.createLoadIntent(this,
                                "Audio599744_playlist.json");
                        PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this,
                                UniqueIds.next(), loadPlaylistIntent, 0);
                        playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadPlaylistIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.lagureggaeindonesia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Pause and stop act only when the service holds this playlist and this row is its
            // current index; the resume position is turned off first.
            case 16:
                // PAUSE
                if (audioService != null) {
                    boolean currentTrack = false;
                    if (currentPlaylist != null) {
                        currentTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                    }
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);
                        Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }
                break;
            case 17:
                // STOP
                if (audioService != null) {
                    boolean currentTrack = false;
                    if (currentPlaylist != null) {
                        currentTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                    }
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);
                        Intent audioServiceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(audioServiceIntent);
                    }
                }
                break;
            // Stores the row's item and shows the progress dialog; preparing that dialog in
            // onPrepareDialog starts the metadata fetch for pendingItem.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Deletes the cached file through the bound service directly, or by a DELETE intent to
            // the cache service when it is not bound.
            case 19:
                // DELETE DOWNLOADED FILE
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        Intent deleteIntent = null;
                        if (audioCacheService == null) {
                            deleteIntent = new Intent("com.example.lagureggaeindonesia.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Rewinds the row's saved position to the start. For the service's current track the
            // player also seeks to 0. For other rows only the cache entry's index is reset, which
            // needs a bound cache service. The list redraws only when something was reset.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean currentTrack = currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position);
                    boolean positionReset = false;
                    if (currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(currentPlaylist.getItemUri(position), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(currentPlaylist.getItemUri(position), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
        }
        // Every group handled in this switch reports the item as consumed, even when its checks
        // let it do nothing.
        return true;
    }

    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument;
     * cancelling with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows and the play button hides only when playback is on and the service
     * holds this playlist. In every other case play shows and pause hides, so one of the two is
     * visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playback) {
        boolean playing = playback && serviceHasCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL returns false, just like the last bad URL, so onPrepareDialog then shows the info
     * without a network fetch. For example, with lastBadUrl "x", "y" returns true and "x" returns
     * false.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Hook the base class calls to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The control stub is inflated before the buttons are looked up, and the recycler gets its
     * layout manager before any playlist is bound to it. Saved state is restored next, then the
     * playlist source is chosen. If the manager is busy the screen waits for its broadcasts; an
     * expandable playlist is loaded from saved JSON; otherwise the playlist is built directly from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599744_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation gives nothing, the stub is hidden.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that its own size does not depend on adapter contents,
        // so content changes need no relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // activityId is resolved once and later names the activity in share text when no track can be
        // described.
        if (activityId == -1) {
            activityId = ActivityNames.getIndex(this);
        }
        boolean justLoadedTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a metadata fetch was running, and it makes the load below
            // use max age 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                justLoadedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle puts the text back on screen and keeps statusText in
            // step.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, this screen decides what to start; while it is loading or
        // expanding, the screen only waits.
        if (!Audio599744_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio599744_track_types,
                    R.array.Audio599744_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 = 86,400,000 ms, one day; 0 is used when track info is showing or
                // was being fetched.
                long maxAge = showingTrackInfo || justLoadedTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable tracks are added straight from the arrays and the list is shown
                // now, with no round trip through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio599744/playlist_1";
                expander = expander.addTracks(this,
                        R.array.Audio599744_track_files,
                        R.array.Audio599744_track_titles,
                        R.array.Audio599744_track_descriptions,
                        R.array.Audio599744_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();
                currentPlaylist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved value
            // is kept. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio599744_track_types,
                        R.array.Audio599744_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio599744_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme; onToolbarSwatchReady
        // may apply them again later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog. This method
     * builds each shell once, and onPrepareDialog fills it on every show. removeDialog(3) discards
     * the progress dialog, so the next showDialog(3) creates and prepares it again, which starts a
     * new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and forgets the pending item, so a later
                // recreation does not restart the fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 it fills the info dialog from the trackInfo fields. For id 3 it starts the metadata
     * fetch for pendingItem, so preparing the progress dialog is what launches the work. Each
     * result reaches showDialog(2) through a callback or a posted runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title;
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        titleTextView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides or shows its heading, divider and text together,
                    // depending on whether the string has any characters; the same pattern repeats
                    // for album, year, stream info and description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem thisItem = pendingItem;
            if (thisItem != null) {
                // Live streams fetch stream metadata over the network; other tracks read tags from
                // an asset or a file.
                if (thisItem.type.isLiveStream()) {
                    // A stream uri equal to lastBadUrl skips the network fetch and shows the info
                    // without listener figures.
                    if (differsFromLastBadUrl(thisItem.uri)) {
                        pendingItem = thisItem;
                        StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(ShoutcastMetadata metadata) {
                                showTrackInfo(thisItem, metadata);
                            }

                            /**
                             * Only errors -3 and -1 keep the URL in lastBadUrl; the info is then
                             * shown without listener figures.
                             */
                            @Override
                            public void onError(String url, int code) {
                                if (code == StreamMetadataTask.ERROR_BAD_PAGE || code == StreamMetadataTask.ERROR_BAD_URL) {
                                    lastBadUrl = url;
                                }
                                showTrackInfo(thisItem, ShoutcastMetadata.empty());
                            }
                        };
                        // The task is stored in infoTask, so cancelling the progress dialog or
                        // destroying the screen can cancel it.
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        infoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{thisItem.uri});
                    } else {
                        showTrackInfo(thisItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = thisItem;
                    // Shared callback for asset and file tags. A missing or empty tag title falls
                    // back to the item's title, and a missing result blanks artist and album. A
                    // year of 0 or less shows nothing, while 1999 shows "1999".
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onMetadataReady(AudioFileMetadata metadata) {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            if (metadata != null && metadata.title != null && metadata.title.length() > 0) {
                                trackInfoTitle = metadata.title;
                            } else {
                                trackInfoTitle = thisItem.title;
                            }
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null && metadata.year > 0 ? String.valueOf(metadata.year) : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = thisItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when one is set. For
                    // example, folder "music" and uri "a.mp3" open "music/a.mp3". A screen
                    // recreated while its playlist loads has none yet, and no folder.
                    if (thisItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        infoTask = assetMetadataTask;
                        try {
                            String file = thisItem.uri;
                            String dir = currentPlaylist != null ? currentPlaylist.assetFolder : null;
                            if (dir != null && !"".equals(dir)) {
                                file = dir + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(thisItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset tracks are read from their uri by FileMetadataTask, with the
                        // same callback.
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                        infoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{thisItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and a toast reports the failure.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio599744.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is absent, so a later save or refresh still knows
     * the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * A primary colour of -1 leaves the control bar's background alone; otherwise the bar takes
     * the toolbar colour. The title text colour goes to applyThemeColors, where -1 again means use
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Share is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner request made before the menu existed is replayed now
     * that the item can be found. Otherwise the item is removed and the field cleared, so the
     * spinner helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu and checks the submenu entries that match the effective
     * shuffle and repeat modes; an unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here also reach super, and so do the shuffle items, which leave handled
     * false. Refresh stores the list position before expanding, so refreshPlaylistView scrolls
     * back to the same rows when the new playlist is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items act only when a playlist exists; otherwise handled stays false and
            // super sees them.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text, ignoring it when empty or equal to no_track,
            // and appends the uri of a remote current item. Without a service track, the
            // playlist's current item is described. If nothing remains, the screen's title is
            // used.
            case R.id.share:
                String nowListeningTo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowListeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowListeningTo.length() > 0) {
                            nowListeningTo = nowListeningTo + " ";
                        }
                        nowListeningTo = nowListeningTo + audioItem.uri;
                    }
                } else {
                    if (currentPlaylist != null) {
                        if (currentPlaylist.getCurrentIndex() != -1) {
                            nowListeningTo = describeTrack(currentPlaylist.getCurrentItem());
                        }
                    }
                }
                if (nowListeningTo.length() == 0) {
                    nowListeningTo = getString(R.string.listening_to, ActivityNames.getTitle(this, activityId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            // Stop is sent to the service whatever playlist it holds, and the item counts as
            // handled even without a service.
            case R.id.stop:
                // STOP
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * With a preferences object present, a missing key yields SEQUENTIAL through the default name,
     * and null comes back only when no preferences object is available. valueOf throws
     * IllegalArgumentException for a stored name that is not a mode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String str = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(str);
        }
        return shuffleMode;
    }

    /**
     * Same pattern as loadSavedShuffleMode, with the REPEAT_MODE key and default OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            String str = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(str);
        }
        return repeatMode;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE. The service's playlist is not shuffled again when its order
     * already matches this one, which covers the case where both fields hold the same object. The
     * choice is stored with commit, which writes synchronously, and the icon and optional toast
     * follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(currentPlaylist != null && audioServicePlaylist.hasSameOrder(currentPlaylist))) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the service, then on the local playlist, updates the icon and stores the
     * choice under REPEAT_MODE. A null message, as the options menu passes, suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so playback of a
     * different playlist does not move these controls. The state name is turned back into an enum
     * with valueOf.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!serviceHasCurrentPlaylist()) {
                return;
            }
            if ("com.example.lagureggaeindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.example.lagureggaeindonesia.extra.STATE");
                intent.getIntExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Preparing shows the pause button, stops any blink, and rewinds the seek bar
                    // and time to 0:00 before the new track's position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped rewinds the seek bar, shows play and blanks the title, unless the
                    // title already shows no_track, in which case the placeholder is kept.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change, so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.lagureggaeindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.lagureggaeindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.lagureggaeindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.lagureggaeindonesia.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.example.lagureggaeindonesia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.example.lagureggaeindonesia.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.example.lagureggaeindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagureggaeindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.lagureggaeindonesia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.checkConsistency();
                // If the service already holds this very playlist object, no index matching is
                // needed. If it holds a playlist that is not the same as the new one, nothing is
                // handed over. Otherwise the service's current item is located in the new
                // playlist, first by item and then by uri, and becomes its current index. A result
                // of -1 or an index out of range leaves the index as loaded.
                if (!existingPlaylist.isIdentical(currentPlaylist)) {
                    if (!existingPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is the one
                    // it is playing; otherwise the position is searched afresh.
                    int position = existingPlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(existingPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            position = playlist.indexOf(currentAudioItem);
                            if (position == -1) {
                                position = playlist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // The new playlist takes over the service's playback state.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // When the service has no playlist yet, the new one is simply handed over.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the playlist manager's broadcasts. A loaded or expanded playlist replaces
     * currentPlaylist and is offered to the service. A missing saved playlist triggers expansion,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before currentPlaylist is replaced below, so it
                // compares the service's playlist with the playlist the screen showed until now.
                // Moving this after the assignment would compare against the new playlist instead.
                // A service with no playlist counts as a match, so it receives the new one.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                // The effective modes are read before the swap, so the new playlist is given the
                // stored shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist playlist = Audio599744_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // A loaded playlist is saved straight back through the manager. The expanded
                    // branch below does not save, since expandPlaylist already asked for a save
                    // after expanding.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    // Controls are refreshed for the new playlist, and a paused service that holds
                    // it restarts the blink.
                    refreshPlaybackControls();
                    if (audioService != null) {
                        if (serviceHasCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist playlist = Audio599744_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to offer.
                stopRefreshAnimation();
            } else if ("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING stops the spinner; other statuses are ignored here.
                    // valueOf throws for a status name that is not a LoadStatus.
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Needs the current time view to be cached; it stops the blinker and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves the scroll position and playlist cursor each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog, so the restored dialog returns to where it
     * was. The text fields are saved whether or not a dialog shows; a pending item is saved only
     * when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services once per start; bindRequested blocks a second bind while
     * the first is pending. Each receiver is registered only when its field is null, and onStop
     * nulls the fields after unregistering, so a start-stop cycle does not register one twice.
     * Controls are refreshed last, with whatever service is known so far.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent audioServiceIntent = new Intent("com.example.lagureggaeindonesia.audio.action.START", null, this, AudioService.class);
                audioServiceIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent("com.example.lagureggaeindonesia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagureggaeindonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.lagureggaeindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.lagureggaeindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.lagureggaeindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.lagureggaeindonesia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagureggaeindonesia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.lagureggaeindonesia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackControls();
    }

    /**
     * Takes the service from the binder's reference and refreshes the controls. A service with no
     * playlist or an empty one gets this screen's playlist. If the service already holds the same
     * playlist, this screen adopts the service's object, so both refer to one instance. Then any
     * autoplay request, from the intent or from pendingAutoPlay, is played once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackControls();
            if (audioService != null) {
                if (serviceHasCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            Playlist playlist;
            if (currentPlaylist != null && audioService != null) {
                playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setResumePosition(false);
                } else {
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    /**
     * The shared cache file is selected before this screen's own file is merged into it. A null
     * cacheManager on disconnect drops any queued cache details.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The sync task starts only after loading and merging, so it reconciles the playlist
            // against the merged cache entries; its activity field is set before execute.
            ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio599744_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio599744.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters all receivers, drops the cached
     * title and seek bar views and stops the spinner. Unbinding clears bindRequested, so the next
     * onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio599744_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.example.lagureggaeindonesia.Audio599744.PlaylistManager.action.SAVE", null,
                this, Audio599744_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", "Audio599744_playlist.json");
        Audio599744_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(savePlaylistIntent);
    }

    /**
     * The seek bar is looked up again on every call. Controls are live only when the service holds
     * this playlist: the bar's maximum is the duration, the position and total time are shown, and
     * a one-second progress update is scheduled while playing. Otherwise the bar is disabled and
     * zeroed, the title shows no_track and the list is redrawn.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHasCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text has been set, or the title shows no_track, so an error
                    // message or a blank set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known, and the bar and time then show the
                    // start.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    String timeText = "0:00";
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback,
                        // with fromUser false. The time text follows the drag even when the
                        // service holds another playlist.
                        if (fromUser && audioService != null) {
                            if (serviceHasCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText. This is also the view the blinker toggles, so blinking
     * has no effect until it has been cached here.
     */
    private void setCurrentTimeText(String positionText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionText);
        }
    }

    /**
     * Updates the bar and time text from the service's position, then reschedules itself one
     * second later while the service reports playing. It stops when playback stops or the service
     * or bar is gone. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(positionText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. An autoplay request plays only if the service is stopped, or paused on a
     * different playlist, so running playback is not interrupted; autoPlayTrack is cleared either
     * way. Without a playlist or a service, the requests wait for the service connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, currentPlaylist, R.layout.audio_list_row_audio599744);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();

        if (currentPlaylist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index. They go to this activity's private preferences, and commit
     * writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A colour of -1 takes the text colour of the toolbar theme, if the attribute resolves; any
     * other value is used as is. The secondary colour is derived from the accent through the same
     * theme. Play, pause, previous, next and the time texts take the accent, and shuffle and
     * repeat take the secondary colour until their mode icons recolour them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, styleId), accentColor);
        }
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * An active shuffle uses the accent colour and sequential mode the secondary one, so the
     * icon's colour shows the mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * colour; OFF uses the plain icon in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Type label reported to the base class for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599744_activity_title);
    }

    /**
     * The parent screens are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Named preferences file that holds the shuffle and repeat choices. It is separate from
     * getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.example.lagureggaeindonesia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist isSameAs this
     * one; most controls and all service broadcasts depend on this check.
     */
    private boolean serviceHasCurrentPlaylist() {
        if (audioService == null || currentPlaylist == null) {
            return false;
        }
        return currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The saved preference wins. Because loadSavedShuffleMode supplies a default name, the
     * playlist and service fallbacks apply only when no preferences object is available, and
     * SEQUENTIAL is the last resort.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same order for repeat: the saved choice, then the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}
