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
 * The activity is its own adapter listener for track selection and context menus, and its own
 * click listener for every control button wired up in onCreate; onClick tells the buttons apart by
 * view id.
 */
public class Audio599765 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnTrackSelectedListener,
    PlaylistAdapter.ContextMenuListener
{
    //***********************************************************************
    // Class Variables
    //***********************************************************************

    private static boolean initialFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //***********************************************************************
    // Constants
    //***********************************************************************

    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone action. It differs from 1, 2 and
     * 3, which setTrackAsSound uses as runtime permission request codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * GETTING_TRACK_INFO_DIALOG is what starts a metadata task; the result handlers remove it and
     * then show TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * One file name for the load, save and expand requests, so the playlist saved in onStop or
     * after an expand is the one loaded on the next start.
     */
    private static final String PLAYLIST_FILENAME = "Audio599765_playlist.json";
    /**
     * 24*60*60*1000 = 86,400,000 ms. onCreate passes this to loadPlaylist as the maximum file age,
     * or 0 while the info dialog is being restored; onRestart passes it after a SAVED status.
     */
    private static final long MAX_PLAYLIST_AGE = 24*60*60*1000L; // one day in milliseconds

    //***********************************************************************
    // Private Members
    //***********************************************************************

    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and comparing it with the no_track string decides whether
     * refreshPlaybackUi and the stop handling may overwrite the title.
     */
    private String statusText;

    // Service
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache
    private boolean cacheServiceBound;
    /**
     * Set from the binder in cacheConnection. When it is null, the download and delete menu
     * actions fall back to startService intents, and cachedFileExists returns false.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All receivers are registered on this in-process manager, so they only get broadcasts sent
     * through LocalBroadcastManager within the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Info dialog state. These fields are filled by showTrackInfo, TrackMetadataListener or
     * TrackInfoErrorRunnable, read in onPrepareDialog, and saved and restored through the instance
     * state bundle so the dialog content survives a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set by the context menu, read when the progress
     * dialog is prepared, and cleared by the result handlers. Its presence on restore makes
     * onCreate treat the info dialog as retained.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or onDestroy can stop
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile, so a value written on another thread is seen by the UI thread. differsFromLastBadUrl
     * compares a URL against it.
     */
    volatile String lastBadUrl;

    /**
     * True when the track arrays need the playlist manager. The playlist then comes from load or
     * expand broadcasts, is saved in onStop, and onRestart checks the manager's stored status.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0. onCreate sets it false, and onServiceConnected or
     * refreshList clears it once handled.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    /**
     * Holds the PlaylistAdapter. refreshList creates the adapter on first use and afterwards only
     * swaps its playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row under LIST_INDEX_KEY.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action whose expanded action view works as a progress spinner. It is null before
     * the menu exists and when the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when startRefreshSpinner runs before the menu exists; onCreateOptionsMenu starts the
     * spinner once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable and is saved
     * across restarts.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open. The dialog's OK and cancel handlers clear it, and the
     * value is saved in the instance state.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. onServiceConnected can replace it with the service's own
     * object when both describe the same list, so changes made here can then change the playing
     * playlist.
     */
    private Playlist playlist;
    private AudioCacheManager cacheHelper;

    // Views
    private SeekBar seekBar;
    /**
     * View references are found lazily by the setters that use them; onStop clears trackTitleView
     * and seekBar so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index from ActivityNames, used for the share text when no track text is available; -1 until
     * onCreate looks it up.
     */
    int activityId = -1;

    /**
     * Pending ringtone action (1 ringtone, 2 notification, 3 alarm) and its track, kept while a
     * permission dialog or the settings screen is open. -1 means nothing is pending, and each exit
     * path resets both fields.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // UI
    private Toast toast = null;

    /**
     * Default ARGB 0xDFFFFFFF until applyThemeColors replaces it. The accent is used for play,
     * pause, texts and active indicators; the tint is used for inactive shuffle and repeat.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set,
     * which also covers a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * Enable flags for the context menu entries and the share action. A menu entry is added only
     * when its flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // For blinking the current time
    private boolean blinkVisible = false;

    // Handler for Runnables
    private final Handler handler = new Handler();

    // Current display rotation
    private int displayRotation = -1;

    // Track to start playing when UI first shown
    private int autoPlayTrack = -1;

    //***********************************************************************
    // Service Connections
    //***********************************************************************

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service. The result is checked for null below
            // before the service is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before the auto-play calls below, because playTrackAt binds again when
            // serviceBound is false.
            serviceBound = true;

            // Refresh music states
            refreshPlaybackUi();

            // start blinker if paused on this playlist
            if ((audioService != null) && serviceHasCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startBlinking();

            // synchronize the service playlist with this one
            if ((playlist != null) && (audioService != null))
            {
                // Sync rule: if the service holds a non-empty playlist that isSameAs this one, the
                // activity takes the service's object so both share the current index and state.
                // If it holds a different non-empty list, neither side changes. If it holds none
                // or an empty one, the service takes this playlist.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here on the activity, the service and the adapter share one
                        // Playlist object.
                        playlist = servicePlaylist;
                        // Each handoff of a playlist to the service resets retryCount and the
                        // resume position, as playTrackAt does.
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePosition(false);
                }

                // A track requested by the intent takes precedence over autoPlayFirst. Both are
                // cleared so refreshList does not start a second playback.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // update shuffle icon
            updateShuffleIcon(getShuffleMode());

            // update repeat icon
            updateRepeatIcon(getRepeatMode());
        }

        // Called by Android when the service's process ends unexpectedly, not on unbindService;
        // only the bound flag is cleared here.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // On each connection the cache service selects "audio_cache.dat" and merges
            // "Audio599765_cache.dat", and only then is a CacheUpdateTask started. The task reads
            // its fields through the activity reference, so that reference is set before execute.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio599765_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio599765.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag, so onStop then skips unbinding the cache service;
            // cacheService itself keeps its last reference.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time view. blinkVisible holds the state to apply on the next
            // tick: starting from false, the first tick hides the time, the second shows it, and
            // so on.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Posted every 1000 ms on the seek bar only while the service reports playing, so it
            // stops by itself once playback stops; refreshPlaybackUi starts it.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none; the time text then shows 0:00.
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    // If onStop has cleared seekBar, a later run skips the whole update, including
                    // this reschedule, so the loop ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //***********************************************************************
    // Application Life Cycle Methods - Events
    //***********************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio599765_activity_title);

        //***********************************************************************
        // Initialize Music Control UI
        //***********************************************************************

        // Inflate ViewStub before get view reference.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With View.NO_ID as the inflated id,
        // the inflated root keeps the id from its layout instead of taking the stub's id.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached; updatePlayPauseButtons uses the same
        // lazy lookup for play and pause.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Every control button goes to onClick, which dispatches on the view id.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        //***********************************************************************
        // Create Recycler View
        //***********************************************************************

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so updates skip remeasuring the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; any value other than -1 is kept.
        if (activityId == -1)
            activityId = ActivityNames.getIndex(this);

        //***********************************************************************
        // Check if Restoring Instance
        //***********************************************************************

        boolean retainedTrackInfo;
        // Restores the dialog, refresh spinner and title state written by onSaveInstanceState.
        // retainedTrackInfo also becomes true when a fetch was pending, so a restore during a
        // fetch counts as showing info.
        if (savedInstanceState != null)
        {
            retainedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = retainedTrackInfo;

            // Restores the URL that a stream metadata task last reported as bad, so a restored
            // activity still shows empty stream info for it without a new request.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                retainedTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Writing the title here caches the title view; refreshPlaybackUi later replaces it
            // with the service text only if it equals no_track.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            retainedTrackInfo = false;
        }

        //***********************************************************************
        // Get Intent Data
        //***********************************************************************

        final Intent intent = getIntent();
        if (intent != null)
        {
            // Index of a track to start once both the service and the playlist are ready; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        //***********************************************************************
        // Load Playlist
        //***********************************************************************

        // An expandable playlist is loaded through the PlaylistManager service,
        // otherwise it is built here from the resources.
        autoPlayFirst = false;
        // When the manager is already loading or expanding, for example across a rotation, no new
        // request is sent and the result is taken from PlaylistManagerReceiver.
        if (!Audio599765_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio599765_track_types, R.array.Audio599765_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // maxAge stays 0 while the info dialog is showing or was pending; otherwise a
                // saved file up to MAX_PLAYLIST_AGE old is accepted.
                long maxAge = 0;
                if (!showingTrackInfo && !retainedTrackInfo)
                    maxAge = MAX_PLAYLIST_AGE;
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable case: the playlist is built at once from the four resource arrays
                // with the id "Audio599765/playlist_2" and the current shuffle and repeat modes,
                // and shown right away. expandPlaylist uses the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio599765/playlist_2";
                // addTracks returns the expander to use from here on, so the result is reassigned.
                expander = expander.addTracks(this,
                    R.array.Audio599765_track_files,
                    R.array.Audio599765_track_titles,
                    R.array.Audio599765_track_descriptions,
                    R.array.Audio599765_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // A fresh start while the manager is busy has no saved flags, so the expandable flag
            // is worked out again; a restore keeps the saved flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio599765_track_types, R.array.Audio599765_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand turns the spinner on; a plain load shows none.
            if (Audio599765_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        //***********************************************************************
        // Default volume control to music
        //***********************************************************************

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //***********************************************************************
        // Attach advertising banner
        //***********************************************************************

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        //***********************************************************************
        // Get Current Rotation
        //***********************************************************************

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        //***********************************************************************
        // Apply theme colors to the music controls
        //***********************************************************************

        applyThemeColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service if necessary
        if (!serviceBound && !serviceBinding)
        {
            // Both services are bound under this one guard. The START action and PLAYER_TYPE 0
            // travel with the bind intent, and BIND_AUTO_CREATE creates a service that is not
            // running.
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.example.lagureggaeindonesia.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.example.lagureggaeindonesia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register intent filter and receiver for music data changes if necessary
        if (audioServiceReceiver == null)
        {
            // Covers the service's state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver drops them unless the service is on this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.example.lagureggaeindonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.lagureggaeindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.lagureggaeindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.lagureggaeindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.lagureggaeindonesia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Create and register intent filter and receiver for set ringtone data changes if necessary
        if (ringtoneReceiver == null)
        {
            IntentFilter ringIntentFilter = new IntentFilter("com.example.lagureggaeindonesia.SetRingtoneService.RINGTONE_SET");
            ringIntentFilter.addAction("com.example.lagureggaeindonesia.SetRingtoneService.ERROR");
            ringIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringIntentFilter);
        }

        // Create and register intent filter and receiver for playlist changes if necessary
        if (playlistReceiver == null)
        {
            // Playlist manager results for this activity: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter playlistIntentFilter = new IntentFilter("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }

        // Refresh music states
        refreshPlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists check the manager on restart: an EXPANDED status starts a new
        // expand, a SAVED one reloads the saved file with MAX_PLAYLIST_AGE, and any other status
        // keeps the current playlist.
        if (playlistExpandable)
        {
            // refresh ads
            AdManager.resetBanner();

            // check playlist manager
            final LoadStatus status = Audio599765_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED)
            {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onPause()
    {
        // The list position is saved on each pause, so restoreListPosition can go back to it on
        // the next refreshList.
        super.onPause();

        // Save Current Playlist Position
        saveListPosition();

        // Set state that retaining is no longer active.
        retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        // Teardown mirrors onStart. The playlist file is saved first, unless the manager is
        // already saving or expanding; the expand requests in this class carry
        // SAVE_AFTER_EXPANDING set to true.
        super.onStop();

        // Save Playlist to File
        if (playlistExpandable && !Audio599765_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // Clean up tasks
        if (cacheTask != null)
        {
            // Cancelling with interruption ends the doInBackground loop at its next isCancelled
            // check, and AsyncTask then calls onCancelled instead of onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service if necessary, also while its connection has not arrived yet
        if (serviceBound || serviceBinding)
        {
            // Resetting both flags lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind the cache service if necessary
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister the receiver for music data changes if necessary
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the receiver for set ringtone data changes if necessary
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the receiver for playlist changes if necessary
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up views
        trackTitleView = null;
        // Clearing these makes setTrackTitle and refreshPlaybackUi find the views again, and stops
        // progressUpdater from rescheduling while the activity is stopped.
        seekBar = null;

        // Stop the refresh spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * swatchColor is -1 when there is no real swatch; then only the control colors are recomputed.
     * In both cases applyThemeColors gets defaultColor, and -1 there falls back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
    {
        // if have a real swatch color, save it and color the music controls
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }

        applyThemeColors(defaultColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner again into the same layout used in onCreate.
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Each key written here has a matching read in onCreate. The scroll position is taken from
        // the live dialog view only while it is showing; otherwise no scroll key is written and
        // onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending; on restore its presence marks the info dialog as
        // retained.
        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        // current track info, if currently showing info dialog
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // refresh spinner state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set boolean that retaining is active.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy()
    {
        // The info task is cancelled and the pending item dropped together with the activity;
        // audioService is cleared just before the superclass runs.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //***********************************************************************
    // Activity Settings
    //***********************************************************************

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio599765_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //***********************************************************************
    // Playlist Browser
    //***********************************************************************

    private void refreshList()
    {
        // Shows the current playlist in the list and then handles any pending auto-play. It is
        // called after the playlist is built or loaded, and does nothing without the list view.
        if (recyclerView == null)
            return;

        // create or set adapter
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity and the row layout; later
            // calls only hand the adapter the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio599765));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore saved list position if possible
        restoreListPosition();

        // Auto start playing track if there is one
        if ((playlist != null) && (audioService != null))
        {
            // A requested track starts only when the service is stopped, or is paused on a
            // different playlist. Otherwise the request is dropped, so an unrelated playback is
            // not interrupted.
            if (autoPlayTrack >= 0)
            {
                // Example: the service is paused on another playlist and AutoPlayTrack is 3, so
                // playTrackAt(3) runs. If the service is playing anything, or is paused on this
                // same playlist, the request is dropped.
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // The early return leaves autoPlayFirst set, so a later call can still start track
                // 0.
                if (!autoPlayFirst)
                    return;
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            // Reached after either auto-play branch. With audioService null the whole block is
            // skipped, so both requests stay for onServiceConnected.
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences holding the shuffle and repeat modes; they are separate from the
        // getPreferences store used for the list position.
        return getSharedPreferences("com.example.lagureggaeindonesia.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // getSavedRepeatMode returns OFF when nothing is stored, so the playlist, service and OFF
        // fallbacks apply only when getPrefs yields null.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: the saved mode first, SEQUENTIAL when nothing is stored,
        // and the playlist, service and default fallbacks only when getPrefs yields null.
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        final SharedPreferences settings = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // name.
        return settings != null
            ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        final SharedPreferences settings = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // name.
        return settings != null
            ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }

    private void restoreListPosition()
    {
        // Activity-private preferences from getPreferences; a missing index scrolls to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Stores the first completely visible row, or 0 if none is, together with the
            // playlist's playback state and current index; commit writes synchronously before
            // returning.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_KEY, index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //***********************************************************************
    // Music Player Methods
    //***********************************************************************

    // Build the "listening to" text for an item
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; no
        // artist, album "B" and year "1999" give "Song (B, 1999)". Remote items add their URI
        // after a space. With no title only the URI is used, and the result is put into the
        // listening_to string.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    // Parts are joined with ", " in the order artist, album, year, and empty ones
                    // are skipped.
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                final String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Get event name
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Start ringtone service
    private void startRingtoneService(int trackNumber, int ringtoneType)
    {
        // if have storage, proceed
        if (hasExternalStorage())
        {
            // With storage mounted, the checks run in order: a playlist, an item at a valid index,
            // not a live stream, and telephony when the type is ringtone. Each failure shows a
            // long toast; an item that passes all checks goes to SetRingtoneService.
            if (playlist != null)
            {
                AudioItem item = null;
                // isValidIndex guards getItem, so an out-of-range track number reaches the error toast
                // instead.
                if (playlist.isValidIndex(trackNumber))
                    item = playlist.getItem(trackNumber);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants; the callers in this class pass only those.
                        final String setWhat = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, setWhat), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, its asset folder and the RingtoneManager type are sent as
                        // extras to SetRingtoneService.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.lagureggaeindonesia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.lagureggaeindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.example.lagureggaeindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String setWhat = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, setWhat), Toast.LENGTH_LONG).show();
        }
    }

    // Refresh music state
    private void refreshPlaybackUi()
    {
        // Looked up on each call because onStop clears it. There are two outcomes: when the
        // service is on this playlist, the bar is enabled, synced to duration and position, and
        // given a listener; otherwise everything resets to 0:00 and no_track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && serviceHasCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                // update progress if there is a track
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only if no title view is cached, no
                    // status text is set, or it still reads no_track, so a saved status or error
                    // text stays.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    final int position = audioService.getPosition();
                    final String currentTimeText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setTimeCurrentText(currentTimeText);

                    // set total time
                    final int duration = audioService.getDuration();
                    setTimeTotalText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Restarts the one-second progress updater while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. setProgress calls from the updater report fromUser
                        // false, so they do not loop back into seekTo.
                        if (fromUser && (audioService != null))
                        {
                            // only seek in the service when playing this playlist
                            if (serviceHasCurrentPlaylist())
                                audioService.seekTo(progress);

                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // No service, or the service is on a different playlist: the controls reset, blinking
            // stops and all rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setTimeCurrentText("0:00");
            setTimeTotalText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Accepts only the three RingtoneManager ringtone types.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeNameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    private void playTrackAt(final int trackIndex)
    {
        // The current index is set on the playlist even when no item or service is available, so
        // prev/next and the saved state follow the selection.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // The item comes from the adapter, not the playlist; without an adapter nothing is played.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePosition(false);

            // Playback is started with startService and the service's play action plus the track
            // index, which also keeps the service running as a started service.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.lagureggaeindonesia.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // look up the track title view again
            trackTitleView = null;

            // if not bound, bind Audio service
            if (!serviceBound)
            {
                // If the connection has not arrived yet, the same play intent is used to bind, and
                // refreshing the UI is left to onServiceConnected.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // refresh UI
            refreshPlaybackUi();
        }
    }

    // Set Time current text
    private void setTimeCurrentText(final String text)
    {
        // Lazy lookup; if the view is missing the call does nothing.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Set Time total text
    private void setTimeTotalText(final String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    // Set track title
    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Reset seek bar and current time
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrentText("0:00");
    }

    // Check whether writing Android system settings is possible
    private boolean canWriteSettings()
    {
        // Before API 23 (M) writing system settings needs no runtime grant, so the check passes;
        // from M on Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            return Settings.System.canWrite(this);
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as able to take calls unless it reports PHONE_TYPE_NONE; a missing
        // TelephonyManager also counts as having telephony.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean hasExternalStorage()
    {
        // Only the MEDIA_MOUNTED state counts; a read-only mount reports a different state and
        // fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Expand playlist in playlist manager
    private void expandPlaylist()
    {
        // The playlist shell is built without addTracks, and the track arrays travel as resource
        // ids in the intent, with PLAYLIST_FILENAME and SAVE_AFTER_EXPANDING set to true. The
        // outcome comes to PlaylistManagerReceiver, which stops the spinner started here.
        final Intent intent = new Intent(
            "com.example.lagureggaeindonesia.Audio599765.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio599765_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio599765/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager gets the playlist through this static handoff, not an intent extra; it is
        // set before startService so it is in place when the intent is handled.
        Audio599765_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599765_track_files);
        intent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599765_track_titles);
        intent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599765_track_descriptions);
        intent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599765_track_types);
        intent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Turn on progress indicator
        startRefreshSpinner();
    }

    // Save playlist to file in playlist manager
    private void savePlaylistFile()
    {
        // Same static handoff as expandPlaylist: the current playlist is stored in the manager,
        // then the SAVE action is sent with the file name.
        final Intent intent = new Intent("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.action.SAVE",
            null, this, Audio599765_PlaylistManager.class);
        intent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio599765_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner()
    {
        // Expanding the refresh item's action view is the spinner; before the menu exists the
        // request is kept in progressWhenReady.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // start once the menu item exists
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    // Apply theme colors
    private void applyThemeColors(int defaultColor)
    {
        // A defaultColor of -1 means the toolbar theme's text color is used; if that theme
        // attribute resolves to 0, accentColor stays as it was (0xDFFFFFFF at first). The tint for
        // inactive indicators is then derived from the accent.
        if (defaultColor == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.accentColor = defaultColor;
            }
        }
        else
        {
            this.accentColor = defaultColor;
        }

        this.tintColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // The tint is derived from the accent by ThemeUtils.getSecondaryTextColor.
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
        }

        // Play, pause, previous, next, the title and both times use the accent; shuffle and repeat
        // start with the tint until their update methods set a color for the current mode.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(this.accentColor);

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(this.accentColor);

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.accentColor);
    }

    // Set shuffle mode
    private void setShuffleMode(final Playlist.ShuffleMode mode, String statusText)
    {
        // set the mode in the playlist
        if (playlist != null)
        {
            // The activity's playlist is reshuffled first. The service's playlist is reshuffled
            // only when hasSameOrder reports that its order differs from this playlist's, so two
            // lists with matching order stay matching.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // set the mode in the audio service
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // only reshuffle if the service does not hold the same tracks
                boolean reshuffle = true;
                if (playlist != null)
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                if (reshuffle)
                    servicePlaylist.shuffle();
            }
        }

        // update shuffle icon
        updateShuffleIcon(mode);

        // save shuffle mode
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Saved under PLAYLIST_MODE, which getShuffleMode reads before any playlist or
                // service value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // show toast if there is a status text
        if ((statusText != null) && (statusText.length() > 0))
            showToast(statusText);
    }

    // Update shuffle icon
    private void updateShuffleIcon(final Playlist.ShuffleMode mode)
    {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            // SHUFFLE keeps the current drawable and only switches to the accent color; every
            // other mode sets the shuffle drawable in the tint color.
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set repeat mode
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String statusText)
    {
        // set the mode in the audio service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // set the mode in the playlist
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // update repeat icon
        updateRepeatIcon(repeatMode);

        // save repeat mode
        SharedPreferences settings = getPrefs();
        // Saved under REPEAT_MODE, which getRepeatMode reads before any playlist or service value.
        // Repeat reaches the service through setRepeatMode, while shuffle is set on the service
        // playlist's field.
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // show toast if there is a status text
        if ((statusText != null) && (statusText.length() > 0))
            showToast(statusText);
    }

    // Update Repeat Icon
    private void updateRepeatIcon(final Playlist.RepeatMode mode)
    {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            // OFF shows the repeat drawable in the tint; ONE_TRACK shows the repeat-one drawable
            // and ALL_TRACKS the repeat drawable, both in the accent.
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Update Play/Pause Buttons
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Pause shows only when isPlaying is true and the service holds this playlist; in every
        // other case play shows, so playback of another playlist looks stopped here.
        boolean thisPlaylist = false;
        if (isPlaying && serviceHasCurrentPlaylist())
            thisPlaylist = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (thisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (thisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Start Blinking
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    // Stop Blinking
    private void stopBlinking()
    {
        // Stopping needs the time view; it is made visible again so a blink does not leave it
        // hidden.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Ask the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver starts
        // an expand on the latter.
        final Intent intent = new Intent("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.action.LOAD", null, this, Audio599765_PlaylistManager.class);
        intent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Takes over the current track and state of the service playlist into a loaded playlist
    private void adoptServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // Both callers assign the loaded playlist to playlist before calling, so
                // this compares the service playlist with the loaded one.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // Different lists: nothing is adopted and the method returns before
                    // setPlaylist. Same list but a different object: the loaded list takes the
                    // service's current track, found by the service's index if that item matches
                    // getCurrentItem, else by item equality, else by URI.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // Example: the service index is 4 but that item is not the service's current
                    // item, and the current item is found at 2 in the loaded list, so index 2 is
                    // set. If it is found nowhere the index is -1, isValidIndex rejects it and the
                    // loaded index stays as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // Playback state is copied even when both objects are identical; then the service
                // is given the loaded list.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which hands it the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setTrackAsSound(final int requestCode, int trackIndex)
    {
        // Request code 1, 2 or 3 picks ringtone, notification or alarm and doubles as the
        // permission request code, so onRequestPermissionsResult maps it back the same way.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // check if have storage permission, ask for it if not
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the user sees an explanation first: OK requests the
            // permission, while Cancel or dismissing drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain to the user why the permission is needed
                final String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio599765.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            // The answer comes to onRequestPermissionsResult, which reads the track from
            // pendingTrackIndex.
            return;
        }

        // The permission is already held, so the action runs now and the pending state is cleared.
        switch (requestCode)
        {
            case 1:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Write-settings access cannot be requested at runtime, so OK opens the system screen for
        // this package; onActivityResult resumes the action if canWriteSettings then returns true.
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.example.lagureggaeindonesia"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }

                    default:
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // One Toast is reused with its text replaced, so quick repeated toggles update a
            // single toast instead of queuing several.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument;
        // dismissing with back or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean differsFromLastBadUrl(String url)
    {
        // A null URL counts as not differing, so a live stream with a null URI gets empty info
        // without a request. Example: with lastBadUrl null, any non-null URL returns true.
        return (url != null) && !url.equals(lastBadUrl);
    }

    private boolean cachedFileExists(String path)
    {
        // Checks the file path that the cache service maps this name to; false without a cache
        // service or with an empty name.
        return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True whenever the service's playlist matches this one, including
     * while paused or stopped.
     */
    private boolean serviceHasCurrentPlaylist()
    {
        return (audioService != null) &&
            (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    // Show the track info dialog with the given metadata
    void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata)
    {
        // Called from the stream metadata listener. The dialog work is posted to the handler
        // created with the activity, so it runs on that thread whatever thread calls this.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // ShoutcastMetadata.empty() is compared by reference, so only that returned
                    // instance counts as no metadata.
                    if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
                    {
                        final String lineEnding = System.getProperty("line.separator");

                        // Example: title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = track.title + lineEnding + lineEnding + metadata.getSongTitle();
                        else
                            trackInfoTitle = track.title;

                        final StringBuilder shoutcastBuilder = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online; the
                        // listener and bitrate figures follow, one per line.
                        shoutcastBuilder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            .append(lineEnding)
                            .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                            .append(lineEnding)
                            .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                            .append(lineEnding)
                            .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                            .append(lineEnding)
                            .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those rows;
                    // only title, description and the stream figures show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    differsFromLastBadUrl(track.uri);
                }
            });
        }
    }

    //***********************************************************************
    // Playlist Adapter Events
    //***********************************************************************

    @Override
    public final void onTrackSelected(int trackNumber)
    {
        // Negative positions are ignored; any other position starts playback through playTrackAt.
        if (trackNumber < 0)
            return;

        playTrackAt(trackNumber);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the row, and onContextItemSelected reads both back.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, the same check
            // startRingtoneService makes.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids 1..4 and 6 come from onCreateTrackContextMenu. Ids 11..19 are handled too. The item id
     * is the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        final int trackNumber = item.getItemId();
        // An item id of -1 is passed to the superclass.
        if (trackNumber != -1)
        {
            result = true;
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // From M on, without write-settings access the system screen comes first;
                        // the storage permission is checked afterwards in setTrackAsSound.
                        if (canWriteSettings())
                            setTrackAsSound(1, trackNumber);
                        else
                            requestWriteSettingsPermission(1, trackNumber);
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setTrackAsSound(2, trackNumber);
                        else
                            requestWriteSettingsPermission(2, trackNumber);
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setTrackAsSound(3, trackNumber);
                        else
                            requestWriteSettingsPermission(3, trackNumber);
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(trackNumber);
                            if (audioItem != null)
                            {
                                final String nowPlayingText = buildNowPlayingText(audioItem);
                                final String shareText;

                                // If the built text is empty, the share text names this activity's
                                // title instead.
                                if (nowPlayingText.length() == 0)
                                    shareText = getString(
                                        R.string.listening_to,
                                        ActivityNames.getTitle(this, activityId));
                                else
                                    shareText = nowPlayingText;

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;

                case 6:
                    // get track info
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null)
                        {
                            // Storing the item and then showing the progress dialog is what starts
                            // the fetch, because onPrepareDialog reads pendingInfoItem.
                            pendingInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11:
                    // download and play track
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackNumber);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download and play: the play intent carries the track index, the
                            // playlist id, the manager prefix, the title and a PendingIntent for
                            // the manager's load action. It is wrapped in a PendingIntent and
                            // passed with the download, directly when the cache service is bound,
                            // or through a DOWNLOAD intent with AUTOPLAY set otherwise.
                            final int requestCode = UniqueIds.next();
                            final Playlist localPlaylist = playlist;
                            final String audioTitle = audioItem.title;

                            Intent intent = new Intent("com.example.lagureggaeindonesia.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.example.lagureggaeindonesia.extra.TRACK_INDEX", trackNumber);
                            intent.putExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null)
                                intent.putExtra("com.example.lagureggaeindonesia.extra.PLAYLIST_ID", localPlaylist.id);
                            intent.putExtra("com.example.lagureggaeindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio599765_PlaylistManager.getPrefix());
                            if ((audioTitle != null) && !audioTitle.isEmpty())
                                intent.putExtra("com.example.lagureggaeindonesia.extra.TITLE", audioTitle);

                            // pass a pending intent that reloads the saved playlist
                            Intent loadIntent = Audio599765_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.example.lagureggaeindonesia.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.example.lagureggaeindonesia.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                    downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // download track
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackNumber);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Without a bound cache service the download is requested by intent
                            // with AUTOPLAY false; otherwise the service is called directly.
                            if (cacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.example.lagureggaeindonesia.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                            else
                            {
                                cacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // stop download of track
                    if ((playlist != null) && (cacheService != null))
                    {
                        final AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // play track
                    playTrackAt(trackNumber);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is on this playlist and the row is its
                // current track.
                case 16:
                    // pause track, if playing this playlist
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // stop track, if playing this playlist
                    if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumePosition(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // rewind track
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean indexReset = false;
                        // Rewind: on the current track of this playlist the service seeks to 0. In
                        // both branches the cache entry's index for that URI is set to 0, and the
                        // rows are redrawn.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber))
                        {
                            audioService.retryCount = 0;
                            audioService.setResumePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemIndex(playlist.getItemUri(trackNumber), 0);
                            indexReset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemIndex(playlist.getItemUri(trackNumber), 0);
                            indexReset = true;
                        }

                        if (indexReset)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // delete downloaded track
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null)
                        {
                            if (cacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.example.lagureggaeindonesia.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                deleteIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", audioItem.uri);

                                startService(deleteIntent);
                            }
                            else
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    //***********************************************************************
    // Dialogs
    //***********************************************************************

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                {
                    final LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept in trackInfoView so onPrepareDialog and
                    // onSaveInstanceState can reach its fields and scroll position. Managed
                    // dialogs are created once per id until removeDialog and are prepared again on
                    // each show.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                    break;
                }

            case GETTING_TRACK_INFO_DIALOG:
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;

                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling stops the running task and removes the dialog, so the next
                    // request builds a new one.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A null or empty title shows the track_has_no_title string.
                    String titleText = trackInfoTitle;
                    if ((titleText == null) || (titleText.length() == 0))
                        titleText = getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }

                // Each optional section (artist, album, year, stream figures, description) shows
                // its heading, divider and text only when its text is non-empty; otherwise all
                // three are hidden.
                final View artistTextHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistTextLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistTextHeadingView != null)
                        artistTextHeadingView.setVisibility(View.VISIBLE);
                    if (artistTextLineView != null)
                        artistTextLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistTextHeadingView != null)
                        artistTextHeadingView.setVisibility(View.GONE);
                    if (artistTextLineView != null)
                        artistTextLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                final View albumTextHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumTextLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumTextHeadingView != null)
                        albumTextHeadingView.setVisibility(View.VISIBLE);
                    if (albumTextLineView != null)
                        albumTextLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumTextHeadingView != null)
                        albumTextHeadingView.setVisibility(View.GONE);
                    if (albumTextLineView != null)
                        albumTextLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                final View yearTextHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearTextLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearTextHeadingView != null)
                        yearTextHeadingView.setVisibility(View.VISIBLE);
                    if (yearTextLineView != null)
                        yearTextLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearTextHeadingView != null)
                        yearTextHeadingView.setVisibility(View.GONE);
                    if (yearTextLineView != null)
                        yearTextLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                final View shoutcastTextHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastTextLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastTextHeadingView != null)
                        shoutcastTextHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastTextLineView != null)
                        shoutcastTextLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastTextHeadingView != null)
                        shoutcastTextHeadingView.setVisibility(View.GONE);
                    if (shoutcastTextLineView != null)
                        shoutcastTextLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                final View descriptionTextHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionTextLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionTextHeadingView != null)
                        descriptionTextHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionTextLineView != null)
                        descriptionTextLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // scroll the dialog to the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionTextHeadingView != null)
                        descriptionTextHeadingView.setVisibility(View.GONE);
                    if (descriptionTextLineView != null)
                        descriptionTextLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // check if we have something to get info about
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null)
            {
                // Live streams use StreamMetadataTask, unless their URL equals lastBadUrl. In
                // that case empty metadata is shown at once.
                if (audioItem.type.isLiveStream())
                {
                    if (differsFromLastBadUrl(audioItem.uri))
                    {
                        pendingInfoItem = audioItem;
                        final StreamMetadataTask streamTask = new StreamMetadataTask(new StreamMetadataListener(this, audioItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[] {audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }

                pendingInfoItem = audioItem;
                final TrackMetadataListener listener = new TrackMetadataListener(this, audioItem);
                // Asset items open a file descriptor at assetFolder/uri, or uri alone with no
                // folder. If opening fails, TrackInfoErrorRunnable is posted so the dialog still
                // shows the title and description.
                if (audioItem.isAsset())
                {
                    final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    infoTask = assetTask;
                    try
                    {
                        final String fileName = audioItem.uri;
                        final String folderName = playlist.assetFolder;
                        final String path = (folderName != null) && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                            handler.post(new TrackInfoErrorRunnable(this, audioItem));
                        return;
                    }
                }

                // Other items are read by URI with FileMetadataTask, reporting to the same
                // TrackMetadataListener.
                final FileMetadataTask urlTask = new FileMetadataTask(listener);
                infoTask = urlTask;
                urlTask.execute(new String[] {audioItem.uri});
                return;
            }

            // Nothing is pending, for example after a restore without an item, so the progress
            // dialog is removed and a toast is shown.
            if (handler != null)
                handler.post(new ClearInfoRunnable(this));
        }
    }

    //***********************************************************************
    // Menu events
    //***********************************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action the item is removed and refreshMenuItem cleared, so spinner
        // calls then only reset progressWhenReady.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // check the shuffle mode menu item
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int itemId;
                // The radio items show the effective modes from getShuffleMode and getRepeatMode,
                // which read the saved preferences first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                final MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // check the repeat mode menu item
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem item = repeatMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean menuItemConsumed = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuItemConsumed = true;
                break;

            // Refresh saves the list position and asks the manager to expand again; the
            // PLAYLIST_EXPANDED broadcast then replaces the list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                menuItemConsumed = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the repeat items are not consumed and go on to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuItemConsumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuItemConsumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuItemConsumed = true;
                }
                break;

            case R.id.share:
            {
                // Share text is chosen in order: the service's now-playing text if it has a track
                // and the text is not no_track, plus the stream URI for remote items; else the
                // playlist's current item; else the activity title.
                String text = "";

                // use service state if it has a track,
                // otherwise use current playlist and index.
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    final String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    // if playing a stream, then share the stream URL
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                final String shareText;
                if (text.length() == 0)
                    shareText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityId));
                else
                    shareText = text;

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                menuItemConsumed = true;
                break;
            }

            // The shuffle items do not set menuItemConsumed, so the superclass also gets them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                menuItemConsumed = true;
                break;

            default:
                break;
        }

        return menuItemConsumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if access is now granted, the pending action goes
        // on into setTrackAsSound, which may still ask for storage permission; otherwise the
        // pending state is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                    setTrackAsSound(permissionRequestCode, pendingTrackIndex);
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from setTrackAsSound; an empty grantResults, as for an interrupted
        // request, counts as denied. The pending state is cleared in every case.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //***********************************************************************
    // Button Pushes
    //***********************************************************************

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final int viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Play hands this playlist to the service and starts its current index, or 0 with
                // no playlist; nothing happens before the service connects.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                        "com.example.lagureggaeindonesia.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service holds this playlist it changes tracks; otherwise only the
                // list's current index moves and the rows are redrawn, without starting playback.
                if (serviceHasCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (serviceHasCurrentPlaylist())
                {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The button toggles between the two shuffle modes and shows a toast with the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        // switch from repeat off to repeat one
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // switch from repeat one to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // switch from repeat all to repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    //***********************************************************************
    // Broadcast Receivers
    //***********************************************************************

    // This class processes broadcasts from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.lagureggaeindonesia.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.example.lagureggaeindonesia.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // This class processes broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean replaceService;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            // replaceService is decided before the playlist field is replaced, so it compares the
            // service's list with the old one.
            if ("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // only replace the service playlist if it is empty or the same as this one
                replaceService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // get play state from current playlist
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static field, takes the effective
                // repeat and shuffle modes, and is matched to the service's current track before
                // it is shown.
                loadedPlaylist = Audio599765_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // After a load the playlist is saved straight back to the file.
                    savePlaylistFile();

                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // update play and pause buttons
                    refreshPlaybackUi();

                    // if paused on this playlist, start the blinker
                    if ((audioService != null) && serviceHasCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
                return;
            }

            // No saved playlist came back, so a full expand is requested.
            if ("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same steps as a load, except that nothing is saved here (the expand request had
            // SAVE_AFTER_EXPANDING set), and the spinner is stopped even if no playlist is
            // available.
            if ("com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // only replace the service playlist if it is empty or the same as this one
                replaceService = (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // get play state from current playlist
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loadedPlaylist = Audio599765_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // turn off progress spinner
                stopRefreshSpinner();
                return;
            }

            // Only the ERROR action passes this test. A STATUS of ERROR_EXPANDING stops the
            // spinner and other statuses are ignored; LoadStatus.valueOf throws for a name it does
            // not know.
            if (!"com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.example.lagureggaeindonesia.Audio599765.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.example.lagureggaeindonesia.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    final LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // This class processes broadcasts from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // This class processes broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped while the service is on another playlist, so that playback
            // does not move this activity's controls.
            if (!serviceHasCurrentPlaylist())
                return;

            if ("com.example.lagureggaeindonesia.broadcast.STATE_CHANGED".equals(action))
            {
                final String name = intent.getStringExtra("com.example.lagureggaeindonesia.extra.STATE");
                intent.getIntExtra("com.example.lagureggaeindonesia.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws on a null or
                // unknown one.
                switch (AudioService.PlaybackState.valueOf(name))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                        break;

                    // On stop the title is cleared unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // update views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // Broadcast sent as audio track progresses while playing
            if ("com.example.lagureggaeindonesia.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is absent.
                    int seekPosition = intent.getIntExtra("com.example.lagureggaeindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrentText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // Now Playing Text changed
            if ("com.example.lagureggaeindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.example.lagureggaeindonesia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, a new text gives an empty title
                // unless the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null)
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    // if stopped, clear the text
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // When an error occurs while trying to play
            if (!"com.example.lagureggaeindonesia.broadcast.TRACK_CHANGED".equals(action)
                && "com.example.lagureggaeindonesia.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.example.lagureggaeindonesia.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // This class updates the cache states of the playlist items
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Set before execute; the background loop reads playlist, cacheService and audioService
         * through this reference.
         */
        Audio599765 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            final Playlist playlist = activity.playlist;
            boolean changed = false;

            if ((playlist != null) && (activity.cacheService != null))
            {
                // Rules for each item with a cache entry: a downloaded flag is cleared when
                // caching is not allowed or the file is gone; a DOWNLOADED state without the flag
                // gets the flag back if the file exists, and otherwise drops to NONE.
                final boolean cachingAllowed = NetworkPolicy.isCachingAllowed();
                final boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();

                // With the service present, queued items are downloaded when allowed, and PLAYING
                // or STREAMING marks are reset to STOPPED on rows the service is not playing from
                // this list. The service's current row is then marked STREAMING, PLAYING or
                // PAUSED.
                if (activity.audioService != null)
                {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrentTrack is only acted on together with samePlaylist, so the empty
                    // item used when the service plays another list has no effect.
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int position = 0; (position < count) && !isCancelled(); position++)
                    {
                        final AudioItem item = activity.playlist.getItem(position);
                        if (item != null)
                        {
                            final String url = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(url))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingAllowed && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                final CacheItem.CacheState itemState = cacheItem.state;
                                if (downloadAllowed && (itemState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.downloadFile(item.uri);
                                }
                                else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
                                    && (!samePlaylist || !isCurrentTrack))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (samePlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the downloaded flags are reconciled; continue skips
                    // items that need no change, so they leave changed as it is.
                    final int count = activity.playlist.size();
                    for (int position = 0; (position < count) && !isCancelled(); position++)
                    {
                        final AudioItem item = activity.playlist.getItem(position);
                        if (item != null)
                        {
                            final String url = item.uri;
                            if (activity.cacheService.hasEntry(url))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any row needs redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean changedResult = (Boolean) result;
            // Runs on the UI thread; the list is redrawn only if the task was not cancelled and
            // something changed.
            if (!isCancelled() && changedResult && (activity.recyclerView != null))
            {
                // present updated cache icons
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The nested classes hold the activity as an explicit owner field; they write its track info
     * fields and show or remove its dialogs.
     */
    static final class StreamMetadataListener implements StreamMetadataTask.Listener {
        final Audio599765 owner;

        final AudioItem item;

        StreamMetadataListener(final Audio599765 activity, final AudioItem audioItem) {
            owner = activity;

            item = audioItem;
        }

        @Override
        public final void onMetadataReady(final ShoutcastMetadata metadata) {
            // showTrackInfo posts the dialog work to the activity's handler.
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(final String url, int code) {
            // Only error types -3 and -1 keep the stream URL in lastBadUrl; other types are dropped.
            if ((code == StreamMetadataTask.ERROR_BAD_PAGE) || (code == StreamMetadataTask.ERROR_BAD_URL)) {
                // The stored URL makes the next info request for the same stream skip the task and
                // show empty info.
                owner.lastBadUrl = url;
            }
            // The info is shown without listener figures.
            owner.showTrackInfo(item, ShoutcastMetadata.empty());
        }
    }

    static final class TrackMetadataListener implements TrackInfoTask.Listener {
        final Audio599765 owner;

        final AudioItem item;

        TrackMetadataListener(final Audio599765 activity, final AudioItem audioItem) {
            owner = activity;

            item = audioItem;
        }

        @Override
        public final void onMetadataReady(final AudioFileMetadata metadata) {
            // Unlike the stream path, this removes and shows the dialogs directly, without posting
            // through the handler.
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            owner.infoTask = null;

            owner.trackInfoTitle = item.title;

            if (metadata != null) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                // A year of 0 or less becomes empty, which hides the year row. Example: 2004 gives
                // "2004", 0 gives "".
                owner.trackInfoYear = metadata.year > 0 ? String.valueOf(metadata.year) : "";
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingInfoItem = null;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when an asset file cannot be opened for reading its metadata.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio599765 owner;

        final AudioItem item;

        TrackInfoErrorRunnable(final Audio599765 activity, final AudioItem audioItem) {
            owner = activity;

            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            owner.infoTask = null;
            owner.pendingInfoItem = null;

            // This is the fallback with no metadata: only the item's title and description. The pending
            // item is cleared before the fields are filled, unlike in TrackMetadataListener.
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item; removes it and shows the
     * unable_to_get_track_info toast.
     */
    static final class ClearInfoRunnable implements Runnable {
        final Audio599765 owner;

        ClearInfoRunnable(final Audio599765 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            owner.removeDialog(GETTING_TRACK_INFO_DIALOG);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
