/*
 * An IntentService that handles load, expand and save requests one at a time on its worker thread.
 * It records each step as a LoadStatus in shared preferences and reports outcomes through local
 * broadcasts. A load reads a file through Playlist.Loader and rejects it if it is older than a
 * maximum age. It then hands the playlist to AudioService and stores it as the static current
 * playlist. An expand builds a larger playlist from that current playlist and four string-array
 * resources, replaces it, and can then save it. A cancel arrives through onStartCommand on the
 * main thread and marks the running loader and expander cancelled for the worker to notice.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * manage playlists in a background service.
 * <p>
 * Can load a playlist file and when it has finished loading, broadcasts the result.
 * <p>
 * Can also expand the current playlist and save it to a file.
 */
public class Audio599743_PlaylistManager extends IntentService {
    /**
     * Base for the preference file name and the action and broadcast prefixes; extra keys are
     * built from their own literal in EXTRA_PREFIX, so senders and receivers must use these
     * constants rather than rebuilding the strings.
     */
    private static final String PACKAGE = "com.example.lagureggaeindonesia.Audio599743";

    /**
     * The last LoadStatus is stored here under PREFS_STATUS_KEY, so readStatus and the is...
     * helpers can query it from other components without binding to the service.
     */
    private static final String PREFS_NAME = PACKAGE + ".PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String BROADCAST_PREFIX = PACKAGE + ".PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.example.lagureggaeindonesia.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Mirrors the stored status and is volatile because onStartCommand and onDestroy run on the
     * main thread while onHandleIntent runs on the worker. broadcastError sends this value as
     * EXTRA_STATUS, so setStatus must come before each error broadcast.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled = false;

    /**
     * Kept in fields so that a cancel on the main thread can reach the loader or expander the
     * worker is using at that moment.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so a loaded playlist outlives this service instance and is shared with
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio599743_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio599743_PlaylistManager.class.getSimpleName());
    }

    /**
     * Get the intent to start loading a playlist
     *
     * @param context  - the context from which to send the intent
     * @param filename - a file with the playlist
     * @return the intent - use eg <code>context.startService(intent);</code> to start the load
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio599743_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so loads started from this
        // intent accept a file of any age; without this extra, onHandleIntent would default to one
        // day.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. A failure
     * that throws nothing ends in ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age measures from the file's timestamp
                // to the start of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageInMillisecs = now - loader.timestamp;
                    // For example, with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE with a null
                    // return. A negative age, meaning a timestamp after now, is also stale unless
                    // the max age is 0 or less.
                    if (maxAgeInMillisecs <= 0L || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent makes it current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static LoadStatus readStatus(android.content.ContextWrapper cxt) {
        LoadStatus status = LoadStatus.UNKNOWN;

        final android.content.SharedPreferences prefs = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            // Stored values come from saveStatus as enum names; renaming a LoadStatus constant
            // would make valueOf throw IllegalArgumentException for a value stored earlier.
            status = LoadStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        // Gives PACKAGE + ".PlaylistManager.", which is also the start of every action and
        // broadcast name.
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast carrying the filename, which may be null. The new loader replaces the field,
     * and onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.Loader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus aStatus) {
        status = aStatus;
        // Every status change is written through at once, so the static helpers read the same
        // value the worker holds.
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final LoadStatus aStatus) {
        final android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, aStatus.name());
                // commit writes synchronously on the calling thread, here the worker, so a
                // readStatus right afterwards sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, while filename and id are added only when non-null;
        // receivers use EXTRA_STATUS to tell the failures apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper cxt) {
        // These helpers read the stored value, not the field, so they work when no service
        // instance exists; a status stays stored until the next setStatus.
        final LoadStatus status = readStatus(cxt);
        return status == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper cxt) {
        final LoadStatus status = readStatus(cxt);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper cxt) {
        final LoadStatus status = readStatus(cxt);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save is not cut off by destruction, but a
        // pending or running expander is cancelled in every case.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.Loader.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty filename goes
                // from LOADING to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to 24 hours
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancel from the flag, the
                    // loader or the expander wins even when loadPlaylist returned a playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast so that receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                // Expansion starts from the static current playlist; without an earlier load or
                // setCurrentPlaylist it ends in ERROR_EXPANDING with no id.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    final String originalId = originalPlaylist.id; // may be used if we don't have a new one after expanding
                    // Each missing resource id defaults to 0, which getStringArray cannot resolve,
                    // so callers must supply all four ids.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander copies the original id, title and metadata, then builds
                            // from the four resource arrays in one call on this thread.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.website = originalPlaylist.website;
                                expander.image = originalPlaylist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (status == LoadStatus.CANCELLED_EXPANDING) {
                        // A cancel seen before expanding has been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // save the expanded playlist to a file if required
                        if (saveAfterExpanding) {
                            // Runs on the same worker after the broadcast, so EXPANDED is
                            // overwritten by SAVING and then by SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel takes
            // effect while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // expander.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including a cancel, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
