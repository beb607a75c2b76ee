/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. A load reads a file
 * through a Playlist.Loader, rejects it as stale when it is older than the allowed age, and stores
 * the result in the static loadedPlaylist, which later expand and save intents read. Expansion
 * builds a fuller playlist from string-array resources whose ids come in the intent. Each step
 * records a LoadStatus both in a volatile field and in private shared preferences, so other
 * components can check progress through the static read helpers. A cancel intent is caught in
 * onStartCommand on the main thread and flags the loader and expander that the worker thread is
 * using.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599765_PlaylistManager extends IntentService
{

    /**
     * Name of the private preferences file holding the last status; writeStatus and readStatus
     * must both use it.
     */
    private final static String PREFERENCES = "com.example.lagureggaeindonesia.Audio599765.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";
    /**
     * Static so it outlives a single service instance: the loaded and expanded broadcasts set it,
     * and later expand and save intents read it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses the same fields on the worker thread; loader holds whichever Loader was
     * created last, for a load or a save.
     */
    private volatile Playlist.Loader loader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Only onStartCommand sets this, and no code here sets it back to false, so it affects every
     * later intent this instance handles.
     */
    private volatile boolean cancelled = false;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;
    public Audio599765_PlaylistManager()
    {
        super("Audio599765_PlaylistManager");
    }
    /**
     * The max age of 0 turns off the staleness check, since loadPlaylist applies it only when
     * maxAge > 0; a load intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio599765_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //  No maximum age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts stay inside this process, so receivers must register with
        // LocalBroadcastManager as well.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        if (status != LoadStatus.SAVING)
        {
            if (null != loader)
            {
                //  Stop a file operation still in progress, unless the file is being saved
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.Loader.FileState.CANCELLED;
                }
            }
        }

        if (null != playlistExpander)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                //  Stop any expansion operation
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and leaves the status unchanged.
        if (null != intent)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: without the extra, a file saved 25 hours ago is older than
                // DAY_IN_MILLIS and comes back as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null filename gets an error broadcast without a filename extra, because
                // broadcastError skips nulls; an empty one is sent as it is.
                if (null != filename && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is reported as cancelled and is not stored in loadedPlaylist.
                    if (cancelled
                            || (null != loader && loader.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled()))
                    {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);//  No error but notify user loading cancelled
                    }
                    else if (null != playlist)
                    {
                        // This also sets loadedPlaylist; the status stays FRESH, as loadPlaylist
                        // set it.
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else
                    {
                        // The status name tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(status.name(), filename);
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(LoadStatus.EXPANDING);

                // Read once into a local, so a concurrent setLoadedPlaylist cannot swap the source
                // during the expansion.
                final Playlist sourcePlaylist = loadedPlaylist;

                //  Local to this ACTION only
                Playlist expandedPlaylist = null;

                if (null != sourcePlaylist)
                {
                    final String playlistId = sourcePlaylist.id;
                    // Each id must name an existing string-array resource, since getStringArray
                    // throws Resources.NotFoundException otherwise, including for the default 0.
                    int filesId          = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId         = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId   = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId     = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename      = intent.getStringExtra(EXTRA_FILENAME);
                    // With the flag set, a null filename still gives save true; savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before this intent skips the expansion and reports
                    // CANCELLED_EXPANDING with the source id.
                    if (cancelled)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (null != sourcePlaylist)
                    {
                        //  The Resources hold the track metadata arrays
                        final Resources resources = getResources();
                        if (null != resources)
                        {
                            // A new expander is made for each intent and kept in the field, so a
                            // cancel intent or onDestroy can reach it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (null != playlistExpander)
                            {
                                final String[] files          = resources.getStringArray(filesId);
                                final String[] titles         = resources.getStringArray(titlesId);
                                final String[] descriptions   = resources.getStringArray(descriptionsId);
                                final String[] trackTypes    = resources.getStringArray(trackTypesId);

                                //  The Expander is initialized with the Playlist metadata here
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.created = sourcePlaylist.created;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.title = sourcePlaylist.title;

                                // Runs on the worker thread, so other queued intents wait until
                                // expansion and build finish.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // With this order, each expand intent sends exactly one of a cancelled,
                    // expanded or error broadcast.
                    if (status == LoadStatus.CANCELLED_EXPANDING)
                    {
                        //  A cancel seen before expanding has been reported above
                    }
                    else if (null != playlistExpander && playlistExpander.isCancelled())
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (null != expandedPlaylist)
                    {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told about the expanded playlist. The broadcast below
                        // then replaces loadedPlaylist with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (null != expandedPlaylist)
                        {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no loaded playlist, the error broadcast has neither a filename nor a
                    // playlist id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves the static loadedPlaylist; if none was loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if ((ACTION_CANCEL.equals(action)))
            {
                //  Handled in onStartCommand()
            }
        }
    }
    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel takes effect even while
     * the worker is busy. The cancel intent still goes to super, is queued, and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
        {
            //  Notify pending/running loads to stop
            cancelled = true;

            //  Cancel any file operation or expansion in progress
            if (null != loader)
            {
                loader.state = Playlist.Loader.FileState.CANCELLED;
            }
            if (null != playlistExpander)
            {
                playlistExpander.cancel();
            }

            // stopSelf with no start id asks the whole service to stop, so intents still queued
            // may not be handled.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
    private Playlist loadPlaylist(final String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.Loader();

        if (null != loader)
        {
            try
            {
                // Example: with a one-day maxAge and loader.timestamp 30 hours before this value,
                // diffMillis is 108,000,000, above 86,400,000, so the result is STALE. A timestamp
                // later than now gives a negative diff and is also STALE.
                final long systemMillis = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING; the caller then sees
                // loader.isCancelled and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed())
                {
                    //  Loading was cancelled or failed: no playlist
                    if (loader.isFailed())
                    {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    final long diffMillis = systemMillis - loader.timestamp;

                    //  If the [filename] is too old then return null playlist
                    if ((maxAge > 0) && (diffMillis < 0 || diffMillis > maxAge))
                    {
                        setStatus(LoadStatus.STALE);

                        return null;
                    }

                    // AudioService is told here, but loadedPlaylist is set only later, when the
                    // caller broadcasts the loaded playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch(FileNotFoundException fnfx)
            {
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch(IOException iox)
            {
                iox.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     *
     * @param playlist The playlist to save.
     * @param filename The save location.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING without
        // touching the loader.
        if (null == playlist
                || null == filename
                || "".equals(filename))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(LoadStatus.SAVING);
            // This replaces the loader field, so a cancel intent now reaches this save loader;
            // onDestroy leaves it running because the status is SAVING.
            loader = new Playlist.Loader(playlist);
            if (null != loader)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException iox)
                {
                    iox.printStackTrace();

                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /*  Load */
    public final static String ACTION_LOAD = getPrefix()+"action.LOAD";

    /*  Save */
    public final static String ACTION_SAVE = getPrefix()+"action.SAVE";

    /*  Cancel */
    final static String ACTION_CANCEL = getPrefix()+"action.CANCEL";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants and not build the strings.
     */
    final static String EXTRA_FILENAME              = "com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME";
    final static String EXTRA_PLAYLIST_ID           = "com.example.lagureggaeindonesia.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING  = "com.example.lagureggaeindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_MAX_AGE_MILLISECS     = "com.example.lagureggaeindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*  Expand */
    final static String ACTION_EXPAND = getPrefix()+"action.EXPAND";
    final static String EXTRA_FILES_RES_ID          = "com.example.lagureggaeindonesia.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID         = "com.example.lagureggaeindonesia.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID   = "com.example.lagureggaeindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID    = "com.example.lagureggaeindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT through the local broadcast manager.
     */
    final static String BROADCAST_PLAYLIST_LOADED       = getPrefix()+"broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED        = getPrefix()+"broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_EXPANDED     = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED   = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_ERROR                 = getPrefix()+"broadcast.ERROR";

    /*  Extras */
    final static String EXTRA_STATUS                = "com.example.lagureggaeindonesia.PlaylistManager.extra.STATUS";

    /**
     * Shared prefix for every action and broadcast name in this class.
     */
    public static String getPrefix()
    {
        return "com.example.lagureggaeindonesia.Audio599765.PlaylistManager.";
    }

    /**
     * Lets other components set the playlist that later expand and save intents use.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so a receiver calling getLoadedPlaylist gets this playlist.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistNotLoaded(final String status, final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the playlist that was loaded, so later saves write the expanded version.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure or cancel case apart by this status name.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The field feeds the broadcasts in this instance; the stored preference serves readStatus in
     * other components.
     */
    private void setStatus(final LoadStatus status)
    {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }
    private void writeStatus(final String pref, final LoadStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (null != preferences)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString(pref, status.name());
                // commit writes synchronously, so the status is stored before the step it marks
                // goes on; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }
    /**
     * These helpers read the stored status, so they show the last status written, which stays
     * after the service stops.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;
    }
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.EXPANDING;
    }
    static LoadStatus readStatus(final ContextWrapper context)
    {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (null != preferences
                && preferences.contains(PREF_STATUS))
        {
            // valueOf throws IllegalArgumentException for a string that is not a LoadStatus name;
            // writeStatus only ever stores names.
            status = LoadStatus.valueOf(preferences.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

}
