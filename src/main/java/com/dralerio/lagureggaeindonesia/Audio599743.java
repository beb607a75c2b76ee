/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands it to a bound AudioService that plays it, while a bound AudioCacheService keeps download
 * state for each track. Playback commands go to the service as started intents, and its state
 * comes back as local broadcasts to AudioServiceReceiver, which updates the seek bar, the times,
 * the title and the play/pause buttons. A separate playlist manager service loads, expands and
 * saves the playlist. The playlist passes through that manager's static current-playlist slot, and
 * completion is reported to PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters, so service-driven updates arrive only
 * between those two calls.
 */
package com.dralerio.lagureggaeindonesia;

import android.Manifest;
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

/**
 * The adapter built in refreshList receives this activity for its callbacks, so row taps arrive in
 * onTrackSelected and row long-presses in onCreateTrackContextMenu.
 */
public class Audio599743 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * This checker is static, so every instance of the activity shares it; isParentReachable is
     * its only caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Scroll offset of the track info dialog's ScrollView. It is reset to 0 whenever a new dialog
     * is shown, captured in onSaveInstanceState while the dialog is up, and reapplied by
     * onPrepareDialog after the view is laid out.
     */
    int trackInfoScrollY;
    /**
     * The track info fields are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * saved and restored across recreation under matching bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Context menu group 6 sets it before showDialog(3),
     * onPrepareDialog reads it to start the fetch, and every completion or error path clears it.
     * It is parcelled in onSaveInstanceState, and a non-null value on restore makes onCreate load
     * the playlist with a max age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is set back to null when the task finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri whose metadata lookup failed with a bad page or bad url code. Once it is
     * stored, a later info request for the same uri shows empty metadata without going to the
     * network. It is volatile so that a write from a task callback on any thread is seen by the
     * next read.
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and it survives recreation so that onPrepareDialog refills the dialog.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * True when the track resource arrays describe a playlist that Playlist.isExpandable says must
     * be expanded. It decides whether onCreate loads from the manager or builds in place, and
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pending ringtone request kind (1 ringtone, 2 notification, 3 alarm) and the track index
     * it applies to. They are carried across the permission dialog or the write-settings screen,
     * -1 means nothing is pending, and every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and reused; showToast only swaps its text and shows
     * it again.
     */
    private Toast toast = null;
    /**
     * Default colors used until applyThemeColors runs. The accent color goes to the controls and
     * active indicators, and the indicator color to inactive shuffle and repeat icons.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds if either is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean currentTimeVisible = false;
    /**
     * Created when the activity is constructed, so the handler posts to that thread's looper.
     * Metadata callbacks use it to remove dialogs and show toasts there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed exactly
     * once, by onServiceConnected or by refreshList, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Feature switches for the context menu and the options menu; onCreateTrackContextMenu and
     * onContextItemSelected both check them, so a switched-off action can be neither offered nor
     * run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef. audioService may be null
            // after this call, and the blocks below check for that.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // The UI is updated before the playlists are reconciled, so the seek bar and title
            // show the service's state as soon as it connects.
            updatePlaybackUi();

            // When the service is paused on this playlist, the blinker is started so the toggle
            // runnable below flashes the current time. stopBlinking() stops it again.
            if (audioService != null && serviceHasCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciliation only runs when both sides exist. A service that already plays a
            // different non-empty playlist is left alone; ours reaches it later, through playTrack
            // or the play button.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no usable playlist, so hand it ours.
                    audioService.setPlaylist(playlist);
                    // Every playlist hand-off in this class resets retryCount to 0 and, in most
                    // places, turns resume-position off; keep these together when adding a
                    // hand-off.
                    audioService.retryCount = 0;
                    audioService.setResumePosition(false);
                } else {
                    // isSameAs decides identity. Adopting the service's object means later changes
                    // such as shuffle apply to the very playlist being played, and the adapter is
                    // switched to it as well.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service already holds this playlist; use its copy.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending index from the launching intent wins over autoPlayFirst. For example,
                // AutoPlayTrack 3 calls playTrack(3), then both the index and the flag are reset,
                // so a reconnect does not replay the track.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it prepares the cache data and starts
     * CacheSyncTask; on disconnect it drops the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // The cache file is selected and this activity's cache file is loaded and merged
            // before CacheSyncTask starts, so the task walks entries that already include it. The
            // task's activity field must be set before execute, because doInBackground reads
            // everything through it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio599743_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio599743.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheManager = null;
        }
    };
    /**
     * Each run flips the current-time view's visibility. If currentTimeVisible is false, the view
     * becomes INVISIBLE and the flag turns true, so the next run shows it again. stopBlinking
     * stops the blinker and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar and the current time. It reposts itself
     * only while isPlaying is true, so a pause or stop ends the chain after one more update.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none. The bar still receives -1,
                    // which ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Index from ActivityNames. It is looked up once in onCreate and used to get the activity
     * title for fallback share text.
     */
    int activityId = -1;

    /**
     * Builds the share text for one item. A title is followed by whichever of artist, album and
     * year exist, in parentheses and separated by commas. For example, title "Song" with artist
     * "A" and year "1999" but no album gives "Song (A, 1999)". Remote items then get a space and
     * their uri. Without a title the uri alone is used. The result always goes through the
     * listening_to format string, and a null item passes an empty text to it.
     */
    private String buildListeningText(AudioItem playable) {
        String text = "";
        if (playable != null) {
            String title = playable.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artistName = playable.artist;
                String albumName = playable.album;
                String albumYear = playable.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = albumYear != null && albumYear.length() > 0;

                // If we have additional info, append it to the title.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artistName;
                        if (hasAlbum) {
                            text += ", " + albumName;
                        }
                        if (hasYear) {
                            text += ", " + albumYear;
                        }
                    } else if (hasAlbum) {
                        text += albumName;
                        if (hasYear) {
                            text += ", " + albumYear;
                        }
                    } else if (hasYear) {
                        text += albumYear;
                    }

                    text += ")";
                }

                // The uri is added only in the titled branch; the untitled branch below already
                // uses the uri as the whole text.
                if (playable.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += playable.uri;
                }
            } else {
                String uri = playable.uri;
                if (uri != null && uri.length() > 0) {
                    text = playable.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, after the write-settings check. The type (1, 2 or 3) doubles
     * as the permission request code, so onRequestPermissionsResult maps the answer straight back
     * to a RingtoneManager type. When the storage permission is already granted, the sound is set
     * at once and the pending state is cleared.
     */
    private void requestRingtonePermission(
            int type,
            final int trackIndex) {
        pendingRequestCode = type;
        pendingPosition = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequestCode, which equals
                                        // type here, so the callback sees the same 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio599743.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The cancel button and any other button both drop the
                                        // pending request, and so does dismissing the dialog,
                                        // through the cancel listener below.
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Without a rationale the system dialog is shown directly. The pending fields stay
                // set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(Audio599743.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // NOTE: the callback is onRequestPermissionsResult()
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Any type other than 1, 2 or 3 falls through without setting anything, but the
                // pending state is still cleared below.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Shown when Settings.System.canWrite is false. After OK, the system write-settings screen
     * opens for result with request code 50, and onActivityResult checks the permission again and
     * resumes with requestRingtonePermission using the stored pending values.
     */
    private void requestWriteSettings(int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingPosition = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action string is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the data uri names
                                // the package whose permission the screen should show.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.example.lagureggaeindonesia"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. The max age goes along in
     * milliseconds. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.action.LOAD",
                null, this, Audio599743_PlaylistManager.class);
        loadIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", "Audio599743_playlist.json");
        loadIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields from an item and optional stream metadata. When the metadata is
     * neither null nor the same object as ShoutcastMetadata.empty(), the song title is appended
     * after a blank line: item "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
     * The status block is built from the listener and bitrate strings.
     */
    private void showTrackInfo(AudioItem item, ShoutcastMetadata meta) {
        if (meta != null && meta != ShoutcastMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (meta.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + meta.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text and zero selects the offline text; each
            // statistic sits on its own line, separated by the platform line separator.
            trackInfoShoutcast = getString(meta.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, meta.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, meta.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, meta.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and item are cleared at once, so a cancel on the progress dialog no longer finds a
     * task. The dialog swap is posted through the handler: remove progress dialog 3, fill the
     * fields, reset the scroll, mark the dialog as showing, then showDialog(2), which runs
     * onPrepareDialog to fill the views.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata meta) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, meta);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the icon with the accent color and keeps its current drawable;
     * SEQUENTIAL and any other value reset the drawable and use the indicator color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the shuffle mode of our playlist and of the service's playlist, then redraws the
     * indicator, stores the mode and toasts the message if there is one. A null or empty message
     * skips the toast, which is how the menu paths call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when our playlist is missing or in a
            // different order. When both fields hold the same object, the shuffle above already
            // reordered it, hasSameOrder is true, and it is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored under PLAYLIST_MODE as the enum name, and loadShuffleMode reads it
        // back with valueOf. commit writes synchronously, so the next getShuffleMode sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the accent
     * color, while OFF and any other value use the indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service first through setRepeatMode, then to our playlist. It is
     * persisted under REPEAT_MODE as the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button id. Back or an
     * outside touch goes to the cancel listener instead, and every caller clears its pending state
     * there as well.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service plays our playlist (serviceHasCurrentPlaylist);
     * otherwise play shows. For example, a service playing another screen's playlist leaves the
     * play button visible here. The buttons are looked up lazily because the controls come from a
     * ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && serviceHasCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadUrl. For a live stream that makes
     * onPrepareDialog show empty metadata without starting a fetch.
     */
    private boolean differsFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order, and each failure shows a long toast and returns: external storage
     * mounted, playlist present, valid index with an item, not a live stream, and telephony
     * present for the ringtone type only. Notification and alarm sounds are allowed without
     * telephony. The work itself is started in SetRingtoneService with the item, the playlist's
     * asset folder and the type, and its result comes back to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An out-of-range index, for example one saved before the playlist changed, leaves the
        // item null and ends in the error toast below.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String typeName = getRingtoneTypeName(type);
            String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.example.lagureggaeindonesia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.example.lagureggaeindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.example.lagureggaeindonesia.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this cache.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the accent color to the player controls and derives the indicator color. A color of
     * -1, as onCreate passes, means: take the text color of the toolbar theme; if no toolbar theme
     * resolves, accentColor keeps its previous value. The indicator color is the theme's secondary
     * text color based on the accent, or the accent itself when no toolbar theme resolves.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        indicatorColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Looked up lazily and cached like setTotalTimeText; the blinker and stopBlinking also work on
     * this cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the track at trackIndex on the service. Our playlist's current index moves first, but
     * the item check goes through the adapter, so nothing else happens without an adapter item or
     * a service. Our playlist is handed to the service, and a PLAY action intent with TRACK_INDEX
     * starts it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePosition(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.example.lagureggaeindonesia.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached title view makes updatePlaybackUi take the title from the
            // service's now-playing text again.
            trackTitleView = null;

            // If the connection is not yet bound, the activity binds with the same play intent;
            // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns "audio_event"; the lowercasing of a constant gives the same text every call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and the callers here only pass the three constants handled.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * statusText is recorded even when the view cannot be found, so later comparisons against
     * no_track still see the latest text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service and saves it
     * afterwards. The built playlist is handed over through the static setCurrentPlaylist before
     * the service is started. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both stop the refresh animation.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.example.lagureggaeindonesia.Audio599743.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio599743_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.playlistId = "Audio599743/playlist_0";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = getClass().getName();
        Audio599743_PlaylistManager.setCurrentPlaylist(pe.build());
        expandIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599743_track_files);
        expandIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599743_track_titles);
        expandIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599743_track_descriptions);
        expandIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599743_track_types);
        expandIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", "Audio599743_playlist.json");
        expandIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the options menu is not built yet, the animation is deferred through
        // startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Shows the playlist and runs any pending auto-play. The first call creates the adapter, and
     * later calls only swap its playlist, then the saved scroll position is restored. Auto-play
     * starts only when the service is stopped, or paused on a different playlist, so a playing
     * service or one paused on this same playlist is not interrupted. The pending request is
     * cleared in every case.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio599743));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            // The whole auto-play block needs a service. Before it connects, autoPlayIndex stays
            // set and onServiceConnected performs the play instead.
            if (playlist != null && audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * A fixed named file for shuffle and repeat modes. It is separate from getPreferences, which
     * keeps this activity's own list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.lagureggaeindonesia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, and with no stored value loadRepeatMode returns OFF rather than
     * null. The playlist and service fallbacks apply only when getSharedPreferences gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, whose default is SEQUENTIAL; then the
     * playlist; then the service; then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls there.
     * For example, 12 scrolls row 12 into view.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, which happens when no row is fully visible,
     * is stored as 0. The playlist's playback state and current index are written alongside under
     * playerState and currentTrack.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and our playlist exist and the service's playlist is the
     * same playlist by isSameAs.
     */
    private boolean serviceHasCurrentPlaylist() {
        boolean samePlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            samePlaylist = playlist.isSameAs(servicePlaylist);
        }

        return samePlaylist;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so it
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view if the menu item exists. Otherwise
     * startProgressWhenReady records the request, and onCreateOptionsMenu starts the animation
     * once the item appears.
     */
    private void startRefreshAnimation() {
        boolean mustWait = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            mustWait = false;
        }

        startProgressWhenReady = mustWait;
    }

    /**
     * Clears the deferred flag too, so a menu rebuilt later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * again on every call because onStop sets it to null. Controls are enabled only while the
     * service plays our playlist; otherwise everything is reset to the no-track state and the list
     * is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && serviceHasCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Without a current track, the bar stays enabled at 0 and the max, title and times
                // are not touched.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no cached view, no status, or the
                    // status is still no_track, so a title set by a broadcast or an error is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progress polling; progressRunnable keeps reposting
                    // itself only while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every call; onStartTrackingTouch and
                // onStopTrackingTouch need no action.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The seek is sent only while the service still
                        // plays our playlist, but the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (serviceHasCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled state: the bar is at 0, both times read 0:00, the title is no_track,
                // the play button shows, and any blinking stops.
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
     * The playlist is passed to the manager through the static setCurrentPlaylist rather than the
     * intent. It must be set before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.action.SAVE",
                null, this, Audio599743_PlaylistManager.class);
        saveIntent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", "Audio599743_playlist.json");
        Audio599743_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Skips the index repair when the service's playlist equals the one shown, by isIdentical.
        // The new playlist is still handed over with the service's play state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // When the service plays some other playlist, nothing is handed over and the
                    // service keeps its own playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise that item is looked up in the new playlist by
                    // indexOf, then by uri. For example, a service playing uri X whose own index
                    // is wrong, with X at row 2 of the new list, selects row 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The play state is copied so that the new playlist object reports what the
                // service is already doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This hand-off also runs when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Does nothing until the current-time view is cached. Forcing VISIBLE afterwards keeps a stop
     * that happens during an invisible phase from leaving the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599743_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Request 50 is the write-settings screen opened by requestWriteSettings. If the permission is
     * now granted and a request is pending, the flow continues with the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player controls. Play, pause and stop go to the service as action intents and
     * need a service; prev and next fall back to moving our own playlist when the service is not
     * on it; shuffle and repeat toggle the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist.
                    playIntent.putExtra("com.example.lagureggaeindonesia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // The service skips only while it plays our playlist. Otherwise only our
                // playlist's current index moves and the list is redrawn, so the next play starts
                // from the new track.
                if (serviceHasCurrentPlaylist()) {
                    Intent skipBackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(skipBackIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (serviceHasCurrentPlaylist()) {
                    Intent skipForwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipForwardIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than the
                // playlist field.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
     * The menu group id encodes the action and the item id carries the track position;
     * onContextItemSelected decodes both. No items are added for an invalid position, so the menu
     * stays empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. A null item gets the generic
                // header and only the sound and share entries.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id into an action on the track at position, which is the menu item id.
     * Handled groups return true; unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem content = playlist.getItem(position);
                        if (content != null) {
                            // Storing the item before showDialog(3) lets onPrepareDialog of the
                            // progress dialog find it and start the fetch.
                            gettingTrackItem = content;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // Two-step flow: first the system write-settings permission, then the
                        // storage runtime permission in requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem content = playlist.getItem(position);
                            if (content != null) {
                                String listeningText = buildListeningText(content);
                                // Falls back to the activity title when the built text is empty.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                String msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it when done
                    if (playlist != null) {
                        AudioItem content = playlist.getItem(position);
                        if (content != null && content.isDownloadable() && !content.type.isLiveStream()) {
                            // A fresh request code makes this PendingIntent distinct from earlier
                            // ones. Otherwise PendingIntent matching could reuse or overwrite an
                            // existing intent with other extras.
                            int requestCode = UniqueIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = content.title;
                            // The play intent carries the track index, playlist id, manager prefix
                            // and title. It is wrapped below so the cache service can start
                            // playback when the download finishes.
                            Intent playIntent = new Intent("com.example.lagureggaeindonesia.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.example.lagureggaeindonesia.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio599743_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.example.lagureggaeindonesia.extra.TITLE", title);
                            }
                            // A pending load intent for the saved playlist file travels with the
                            // play intent, under its own unique request code.
                            Intent loadIntent = Audio599743_PlaylistManager.createLoadIntent(this, "Audio599743_playlist.json");
                            playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // Bound cache service: call it directly. Unbound: start it with a
                                // DOWNLOAD intent carrying the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(content.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.example.lagureggaeindonesia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", content.uri);
                                    downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem content = playlist.getItem(position);
                        if (content != null && content.isDownloadable() && !content.type.isLiveStream()) {
                            Intent queueIntent = null;
                            // Queues a download without autoplay. The call is direct when the
                            // cache service is bound, otherwise it goes through a started-service
                            // intent.
                            if (audioCacheService == null) {
                                queueIntent = new Intent("com.example.lagureggaeindonesia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", content.uri);
                                queueIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.downloadFile(content.uri);
                            }
                            if (queueIntent != null) {
                                startService(queueIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it the item is ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem content = playlist.getItem(position);
                        if (content != null) {
                            audioCacheService.cancelDownload(content.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups simply play the selected track.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        // Pauses only when this row is the current track of the playlist the
                        // service is playing; other rows are ignored.
                        boolean currentTrack = playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.retryCount = 0;
                            audioService.setResumePosition(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        boolean currentTrack = playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.retryCount = 0;
                            audioService.setResumePosition(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Rewind the track to the start
                    if (audioService != null && playlist != null) {
                        // Rewinds a track to its start. For the track being played, the service
                        // seeks to 0 and the cache entry's position is reset if the cache is
                        // bound. For any other track, only the cache position can be reset, so an
                        // unbound cache service leaves positionReset false and the list is not
                        // redrawn.
                        boolean positionReset = true;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setResumePosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                            }
                        } else {
                            positionReset = audioCacheService != null;
                            if (positionReset) {
                                audioCacheService.setItemIndex(playlist.getItemUri(position), 0);
                            }
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem content = playlist.getItem(position);
                        if (content != null) {
                            Intent uncacheIntent = null;
                            if (audioCacheService == null) {
                                uncacheIntent = new Intent("com.example.lagureggaeindonesia.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                uncacheIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", content.uri);
                            } else {
                                audioCacheService.deleteCachedFile(content.uri);
                            }
                            if (uncacheIntent != null) {
                                startService(uncacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // The menu event is consumed for every handled group, even when its preconditions
            // failed and nothing happened.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in a fixed order. The controls stub is inflated and the buttons wired,
     * then the list is set up and the saved state read, and only then is the playlist loaded or
     * built, because that path can call refreshList and playTrack, which need the RecyclerView and
     * layout manager. Ads, the volume stream and the theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599743_activity_title);
        boolean justLoadedTrackInfo = false;

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout,
            // which onToolbarSwatchReady looks up.
            controlsView.setInflatedId(ViewStub.NO_ID);
            View view = controlsView.inflate();
            if (view == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The controls exist only after the stub is inflated above, so the buttons are looked up
        // here and wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; most list paths in this class use it without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = ActivityNames.getIndex(this);
        }

        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState. Restoring statusText also puts the last title
            // back into the view at once.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was recreated marks the track info as
            // just loaded; this forces a fresh playlist load below.
            if (gettingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack gives the track to play once the playlist and service are ready; -1
            // means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not busy, the playlist is loaded or built now. If it is busy, the
        // activity only sets up the refresh state and waits for the manager's broadcast.
        if (!Audio599743_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio599743_track_types,
                    R.array.Audio599743_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when track info was showing or being fetched, and otherwise
                // 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || justLoadedTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.playlistId = "Audio599743/playlist_0";
                Playlist.PlaylistExpander expander = pe.addTracks(this,
                        R.array.Audio599743_track_files,
                        R.array.Audio599743_track_titles,
                        R.array.Audio599743_track_descriptions,
                        R.array.Audio599743_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed again; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio599743_track_types,
                        R.array.Audio599743_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expanding, not loading, shows the refresh animation.
            if (Audio599743_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once here and stored.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display displayDevice = wm.getDefaultDisplay();
        if (displayDevice != null) {
            displayRotation = displayDevice.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates the two dialogs this activity owns: 3 is the indeterminate progress shown while
     * track info loads, and 2 is the track info dialog. Because completion calls removeDialog(3),
     * the progress dialog is created again each time, so onPrepareDialog starts a fresh fetch for
     * each request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case 3:
                // Progress while track info is being fetched
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets the item; removeDialog
                        // makes the next request build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView, where onPrepareDialog and
                // onSaveInstanceState look up its fields and scroll view.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share becomes an always-visible action when shareInMenu is set and is removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a deferred refresh animation
     * starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task so its callbacks stop touching dialogs, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. result starts true and is set false for unhandled or refused
     * items, and only those reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int action = item.getItemId();
        if (action == R.id.goto_current_track) {
            String msg = getString(R.string.no_current_track);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else if (action == R.id.refresh) {
            // The scroll position is saved before expanding, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (action == R.id.share) {
            String playingText = "";

            // Share text prefers the service's now-playing text, followed by the uri for remote
            // items. Otherwise it uses our playlist's current item, and finally the activity
            // title.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    playingText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildListeningText already wraps the text in listening_to, so no extra
                // formatting is needed here.
                playingText = buildListeningText(playlist.getCurrentItem());
            }

            if (playingText.length() == 0) {
                playingText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
            startActivity(shareIntent);
        } else if (action == R.id.shuffle_mode_on) {
            // The shuffle items return false after switching, so the superclass also receives the
            // event.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
        } else if (action == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
        } else if (action == R.id.repeat_mode_off) {
            // Repeat menu items need a playlist; without one the event passes to the superclass
            // unhandled.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
        } else if (action == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
        } else if (action == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
        } else if (action == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else {
            result = false;
        }

        // The superclass is called only when result is false, because || short-circuits.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved whenever the activity leaves the foreground, so refreshList can
     * restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills or starts a dialog each time it is shown. Dialog 2 shows the stored fields. Dialog 3
     * starts the metadata fetch for gettingTrackItem, picking a stream, asset or file task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The contents are filled only while showingTrackInfo is set. Each section below hides
            // its heading, divider and text when its field is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                View line;

                // A missing title shows the track_has_no_title text instead of an empty line.
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new text has been laid
                        // out; scrolling now would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A null item, for example after recreation with nothing pending, ends in an error
            // toast from the else branch below.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams are queried over the network for Shoutcast metadata, unless their
                // uri equals lastBadUrl; then empty metadata is shown directly.
                if (item.type.isLiveStream()) {
                    if (!differsFromLastBadUrl(item.uri)) {
                        showTrackInfoDialog(item, ShoutcastMetadata.empty());
                    } else {
                        gettingTrackItem = item;
                        StreamMetadataTask.Listener callback = new StreamMetadataTask.Listener() {
                            @Override
                            public void onMetadataReady(final ShoutcastMetadata result) {
                                // The result is handled through the handler, so the progress
                                // dialog is swapped for the info dialog there.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTask = null;
                                            removeDialog(3);
                                            showTrackInfoDialog(item, result);
                                        }
                                    });
                                }
                            }

                            /**
                             * Errors -3 (not a status page) and -1 (bad URL) keep the URL in
                             * lastBadUrl, so the next lookup of this stream skips the network.
                             */
                            @Override
                            public void onError(String url, int code) {
                                if (code == StreamMetadataTask.ERROR_BAD_PAGE || code == StreamMetadataTask.ERROR_BAD_URL) {
                                    lastBadUrl = url;
                                }
                                if (code == StreamMetadataTask.ERROR_BAD_URL) {
                                    onBadUrl();
                                } else {
                                    onError();
                                }
                            }

                            // Failure path for other error codes: forgets the task and item, then
                            // removes the progress dialog and toasts a generic error.
                            public void onError() {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String msg = getString(R.string.error_cannot_get_track_info);
                                            Toast.makeText(Audio599743.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            // The bad-url path does the same cleanup as onError but shows the
                            // error_bad_stream_url message.
                            public void onBadUrl() {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String msg = getString(R.string.error_bad_stream_url);
                                            Toast.makeText(Audio599743.this, msg, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // The task is stored before execute so that cancelling the progress dialog
                        // or onDestroy can stop it.
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                } else {
                    gettingTrackItem = item;
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        /**
                         * The dialog shows no tags (see showTrackInfo); unreadable tags are an
                         * error.
                         */
                        @Override
                        public void onMetadataReady(final AudioFileMetadata result) {
                            // A null result counts as a failed read and goes to the error path.
                            if (result == null) {
                                onError();
                            } else if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTask = null;
                                        removeDialog(3);
                                        showTrackInfoDialog(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }

                        // Shared failure handler for the asset and file tasks.
                        public void onError() {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String msg = getString(R.string.error_cannot_get_track_info);
                                        Toast.makeText(Audio599743.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    };

                    // Assets are opened by path inside the APK's assets. A non-empty asset folder
                    // is prefixed: folder "music" with uri "a.mp3" opens "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String assetFolder = playlist.assetFolder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filename = assetFolder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // A failed openFd, for example a missing asset, clears the task and
                            // item and reports the same error as a failed read.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String msg = getString(R.string.error_cannot_get_track_info);
                                        Toast.makeText(Audio599743.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read by their uri in a file task.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String errorMessage = getString(R.string.error_cannot_get_track_info);
                            Toast.makeText(Audio599743.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                // OFF and any value not listed keep the repeat_mode_off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type stored by requestRingtonePermission. Granting sets the
     * sound for the pending position; a refusal does nothing.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                // ringtone
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
                // notification sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
                // alarm sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every request code, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * When the playlist is expandable, the banner is reset and the playlist refreshed from the
     * manager's stored status: EXPANDED expands again, SAVED reloads with a one-day max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetBanner();
            LoadStatus status = Audio599743_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag is set when the system keeps the instance for a configuration change, and onPause
     * sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh flags and the status text under the keys onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while the dialog is showing; otherwise no offset
        // is written, and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
     * Binds to the audio and cache services unless already bound or binding, and registers the
     * three local receivers once. onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound under this one guard, so the cache binding is also attempted
        // only once per start.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.example.lagureggaeindonesia.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.example.lagureggaeindonesia.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if it is not registered yet, and onStop
        // unregisters it and sets it to null, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filterState = new IntentFilter("com.example.lagureggaeindonesia.broadcast.STATE_CHANGED");
            filterState.addAction("com.example.lagureggaeindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterState.addAction("com.example.lagureggaeindonesia.broadcast.POSITION_CHANGED");
            filterState.addAction("com.example.lagureggaeindonesia.broadcast.TRACK_CHANGED");
            filterState.addAction("com.example.lagureggaeindonesia.broadcast.ERROR");
            filterState.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filterState);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filterState = new IntentFilter("com.example.lagureggaeindonesia.SetRingtoneService.RINGTONE_SET");
            filterState.addAction("com.example.lagureggaeindonesia.SetRingtoneService.ERROR");
            filterState.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filterState);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filterState = new IntentFilter("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterState.addAction("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterState.addAction("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterState.addAction("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterState.addAction("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.ERROR");
            filterState.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filterState);
            }
        }

        // This runs before the binding completes; onServiceConnected calls it again once the
        // service arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio599743_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled, and doInBackground checks isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only binding had started, because bindService was already called for
        // this connection.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Stopping also clears the deferred refresh flag.
        stopRefreshAnimation();
    }

    /**
     * Receives the toolbar colors. A primary color of -1 leaves the controls background unchanged,
     * and the title text color becomes the accent through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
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
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The layout must provide the ids looked up in onCreate, including the music_controls stub and
     * the recycler view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the service's local broadcasts. Every broadcast is ignored unless the service is
     * playing our playlist, so another screen's playback never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = serviceHasCurrentPlaylist();

            if (!isCurrent) {
                return;
            }

            if ("com.example.lagureggaeindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.lagureggaeindonesia.extra.STATE");
                intent.getIntExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the title switches to the new track, pause shows, and the
                    // position resets to 0.
                    case Preparing:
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

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing starts the blinker, which flashes the current time until play or
                    // stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, whose rows follow the service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.lagureggaeindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar the position update is dropped.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.lagureggaeindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.example.lagureggaeindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title is not no_track, which keeps the cleared title after a
                // stop. For example, a late title broadcast after stop leaves the title empty.
                String nowPlaying = intent.getStringExtra("com.example.lagureggaeindonesia.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.example.lagureggaeindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.example.lagureggaeindonesia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.lagureggaeindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding, and ERROR stops the refresh animation for
     * expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service holds no
                // playlist or holds our old one, meaning the new playlist should take its place.
                boolean audioServicePlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result through the static current-playlist slot. The
                // stored shuffle and repeat modes are applied to it, overriding what it carried.
                Playlist loadedPlaylist = Audio599743_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles with the service first, then refreshes the list, where a pending
                    // auto-play may start.
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    // Hands the new playlist to the service only if the service held nothing or
                    // our old playlist, as computed above.
                    if (audioServicePlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist restarts the blinker for the new UI state.
                    if (audioService != null && serviceHasCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is built from the resource arrays.
                expandPlaylist();
            } else if ("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean audioServicePlaylistIsPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio599743_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioServicePlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even if the manager produced no playlist.
                stopRefreshAnimation();
            } else if ("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.example.lagureggaeindonesia.Audio599743.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status is not a LoadStatus
                    // name; statuses other than ERROR_EXPANDING are ignored.
                    LoadStatus playlistStatus = LoadStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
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

    final class CacheSyncTask extends AsyncTask {
        Audio599743 activity;

        /**
         * Runs off the UI thread. It walks the playlist and reconciles each cache entry with the
         * files on disk and with what the service is playing, then returns whether any entry
         * changed. The activity field must be set before execute. Without a bound cache service
         * nothing is checked and false is returned.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                CacheItem item;
                String uniqueId;
                // Both network policy answers are read once, before the loop, and apply to every
                // track.
                boolean allowStorage = NetworkPolicy.isCachingAllowed();
                boolean allowDownload = NetworkPolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, current is an empty item, so no
                    // track here counts as playing.
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    int index = 0;
                    // isCancelled is checked before each track, so onStop's cancel ends the walk
                    // at the next item.
                    while (index < count && !this.isCancelled()) {
                        AudioItem playable = this.activity.playlist.getItem(index);
                        if (playable != null) {
                            // Cache entries are keyed by the item's uri.
                            uniqueId = playable.uri;
                            boolean isItemPlaying = playable.isSameAs(current);
                            if (this.activity.audioCacheService.hasEntry(uniqueId)) {
                                item = this.activity.audioCacheService.getItem(uniqueId);
                                // An entry flagged as downloaded loses the flag when storage is
                                // not allowed, its file name is empty, or the file no longer
                                // exists.
                                if (item.downloaded) {
                                    boolean fileUsable = allowStorage && this.activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (!fileUsable) {
                                        this.activity.audioCacheService.setItemFlag(uniqueId, false);
                                        modified = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED state without the flag: an existing file gets the
                                    // flag back, a missing one resets the entry to NONE. Either
                                    // way the entry counts as modified.
                                    boolean fileUsable = allowStorage && this.activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (fileUsable) {
                                        this.activity.audioCacheService.setItemFlag(uniqueId, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // A queued download starts here only when downloading is allowed
                                // and the item is downloadable and not a live stream.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playable.isDownloadable() && !playable.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(playable.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isItemPlaying)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing is turned into STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, PAUSED while paused, and left as is when stopped.
                            if (isCurrentPlaylist && isItemPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = this.activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    this.activity.audioCacheService.setItemStatus(uniqueId, newState);
                                    modified = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                        ++index;
                    }
                } else {
                    // Without the audio service only the file checks run; play states are neither
                    // set nor cleared.
                    int count = this.activity.playlist.size();
                    int index = 0;
                    while (index < count && !this.isCancelled()) {
                        AudioItem playable = this.activity.playlist.getItem(index);
                        if (playable != null) {
                            uniqueId = playable.uri;
                            if (this.activity.audioCacheService.hasEntry(uniqueId)) {
                                item = this.activity.audioCacheService.getItem(uniqueId);
                                if (item.downloaded) {
                                    boolean fileUsable = allowStorage && this.activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (!fileUsable) {
                                        this.activity.audioCacheService.setItemFlag(uniqueId, false);
                                        modified = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileUsable = allowStorage && this.activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0
                                            && new File(this.activity.audioCacheService.getFilePath(item.fileName)).exists();
                                    if (fileUsable) {
                                        this.activity.audioCacheService.setItemFlag(uniqueId, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uniqueId, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                        ++index;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // recycler view still exists.
            if (!this.isCancelled() && changed &&
                    this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
