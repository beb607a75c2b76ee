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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status is
 * kept in a field and in shared preferences, and results go out as local broadcasts. Cancel is
 * handled in onStartCommand, not in the queue.
 */
public class Audio599744_PlaylistManager extends IntentService {
  /**
   * Static, so the playlist outlives each service instance. Load and expand replace it;
   * setCurrentPlaylist sets it directly.
   */
  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile LoadStatus status = LoadStatus.UNKNOWN;
  private volatile Playlist.Loader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  static final String FILENAME_EXTRA = "com.example.lagureggaeindonesia.PlaylistManager.extra.FILENAME";
  static final String FILES_RES_ID_EXTRA = "com.example.lagureggaeindonesia.PlaylistManager.extra.FILES_RES_ID";
  static final String TITLES_RES_ID_EXTRA = "com.example.lagureggaeindonesia.PlaylistManager.extra.TITLES_RES_ID";
  static final String DESCRIPTIONS_RES_ID_EXTRA = "com.example.lagureggaeindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String TRACK_TYPES_RES_ID_EXTRA = "com.example.lagureggaeindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.example.lagureggaeindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String MAX_AGE_MILLISECS_EXTRA = "com.example.lagureggaeindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String STATUS_EXTRA = "com.example.lagureggaeindonesia.PlaylistManager.extra.STATUS";
  static final String PLAYLIST_ID_EXTRA = "com.example.lagureggaeindonesia.PlaylistManager.extra.PLAYLIST_ID";

  private static final String PLAYLIST_LOADED_BROADCAST = "com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_SAVED_BROADCAST = "com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED_BROADCAST = "com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ERROR_BROADCAST = "com.example.lagureggaeindonesia.Audio599744.PlaylistManager.broadcast.ERROR";

  private static final String SHARED_PREFERENCES_NAME = "com.example.lagureggaeindonesia.Audio599744.PlaylistManager";
  private static final String ACTION_PREFIX = "com.example.lagureggaeindonesia.Audio599744.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String STATUS_KEY = "STATUS";

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Audio599744_PlaylistManager() {
    super("Audio599744_PlaylistManager");
  }

  /**
   * Create an <code>Intent</code> that loads a saved playlist from a file, whatever its age.
   *
   * Progress and final status can be obtained by listening to broadcast {@code Intent}s with action
   * strings of {@code PLAYLIST_LOADED_BROADCAST}, {@code PLAYLIST_NOT_LOADED_BROADCAST},
   * and {@code ERROR_BROADCAST}, or by calling {@code readStatus}.
   *
   * @param context A Context object
   * @param filename The name of the file to load.
   */
  static Intent createLoadIntent(final Context context,
                                        final String filename) {
    final Intent intent =
            new Intent(ACTION_LOAD, null, context, Audio599744_PlaylistManager.class);

    intent.putExtra(Audio599744_PlaylistManager.FILENAME_EXTRA, filename);
    // A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
    // accepted. Without this extra, onHandleIntent uses one day instead.
    intent.putExtra(Audio599744_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);

    return intent;
  }

  /*
   * Try to load a playlist and return it.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    // Kept in a field so onStartCommand and onDestroy can mark it cancelled while it runs.
    loader = new Playlist.Loader();
    Playlist playlist = null;

    if (loader != null) {
      try {
        // The time is taken before open, so the time spent opening does not count toward the
        // playlist's age.
        final long now = System.currentTimeMillis();

        loader.load(this, filename);

        if (loader.isCancelled() || loader.isFailed()) {
          // No playlist is returned. A cancel is reported by the caller; a failure ends in
          // ERROR_LOADING.
          if (loader.isFailed()) {
            updateStatus(LoadStatus.ERROR_LOADING);
          }
        }
        else {
          final long playlistAgeMillisecs = now - loader.timestamp;

          // Age is checked only when maxAgeMillisecs > 0. A negative age, meaning a saved time
          // later than now, also counts as stale. Example: a max of 86,400,000 with a file saved
          // 25 hours ago gives an age of 90,000,000, so STALE and no playlist.
          if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
            updateStatus(LoadStatus.STALE);
          }
          else {
            playlist = loader.getPlaylist(this);

            updateStatus(LoadStatus.FRESH);
          
            // AudioService is told before the caller sets currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e) {
        updateStatus(LoadStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        updateStatus(LoadStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Get the last stored status of a load, expansion or save.
   *
   * @param context A ContextWrapper object.
   */
  static LoadStatus readStatus(final ContextWrapper context) {
    LoadStatus result = LoadStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

    if ((preferences != null) && preferences.contains(STATUS_KEY)) {
      // The stored string must be a LoadStatus constant name; storeStatus always writes name().
      result = LoadStatus.valueOf(preferences.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
    }

    return result;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Write an expanded playlist to a file.
   * 
   * Progress and final status can be obtained by listening to broadcast <code>Intent</code>s
   * with action strings of <code>PLAYLIST_SAVED_BROADCAST</code> and <code>ERROR_BROADCAST</code>,
   * or by calling <code>readStatus</code>.
   * 
   * @param playlist The playlist to save.
   * @param filename The name of the file to save it in.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename skips to ERROR_SAVING plus an error broadcast.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      updateStatus(LoadStatus.SAVING);

      loader = new Playlist.Loader(playlist);

      if (loader != null) {
        try {
          loader.save(this, filename);
          updateStatus(LoadStatus.SAVED);
          broadcastPlaylistSaved(filename);

          // Returning here skips the error status and broadcast below.
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    updateStatus(LoadStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keep the current status and store it in the shared preferences,
   * so it can be read later by <code>readStatus</code>.
   * 
   * @param status The status to save.
   */
  private void updateStatus(final LoadStatus status) {
    // The field is set first because broadcastError reads status to fill STATUS_EXTRA.
    this.status = status;
    storeStatus(STATUS_KEY, status);
  }

  /**
   * Create a broadcast <code>Intent</code> with action <code>PLAYLIST_SAVED_BROADCAST</code>
   * and a filename. Send the broadcast.
   * 
   * @param filename The filename of the playlist saved.
   */
  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();

    intent.setAction(PLAYLIST_SAVED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME_EXTRA, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Store a status value in a named key in a shared preferences object.
   * 
   * @param key The key to use.
   * @param status The status to save.
   * 
   * @see #readStatus
   */
  private void storeStatus(final String key, final LoadStatus status) {
    final SharedPreferences preferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so readStatus sees the value once this
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Create a broadcast <code>Intent</code> with action <code>ERROR_BROADCAST</code>,
   * the current status, a filename (unless <code>null</code>) and a playlist ID
   * (unless <code>null</code>). Send the broadcast.
   * 
   * @param filename The filename of the playlist we were trying to load or save.
   * @param playlistId The ID string of the playlist we were trying to expand.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();

    intent.setAction(ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers must call updateStatus before this so the broadcast carries the right status.
    intent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null) {
      intent.putExtra(FILENAME_EXTRA, filename);
    }

    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Get the current playlist.
   * 
   * @return The current Playlist, or null if there is none.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These read the persisted status, so they work from any component without a service instance.
   */
  static boolean isExpanding(final ContextWrapper context) {
    final LoadStatus status = readStatus(context);

    return (status == LoadStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final LoadStatus status = readStatus(context);

    return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final LoadStatus status = readStatus(context);

    return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left alone. Otherwise an active read or write is marked
    // cancelled.
    if ((status != LoadStatus.SAVING) &&
        (loader != null) &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.Loader.FileState.CANCELLED;
    }

    if ((expander != null) &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      String filename;

      if (ACTION_LOAD.equals(action)) {
        updateStatus(LoadStatus.LOADING);

        filename = intent.getStringExtra(FILENAME_EXTRA);

        // Default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. createLoadIntent always passes
        // 0.
        final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

        if ((filename == null) || "".equals(filename)) {
          updateStatus(LoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Any cancel signal turns the result into CANCELLED_LOADING plus an error broadcast: the
          // flag, the loader's state or the expander's state.
          if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
            if (playlist == null) {
              // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING. The status extra
              // tells them apart.
              final Intent notLoadedIntent = new Intent();

              notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
              notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else if (playlist != null) {
              final Intent loadedIntent = new Intent();

              loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is set before the broadcast so receivers calling getCurrentPlaylist
              // see the new one.
              currentPlaylist = playlist;

              loadedIntent.putExtra(FILENAME_EXTRA, filename);
              loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

              broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else {
            updateStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        updateStatus(LoadStatus.EXPANDING);

        Playlist playlist = null;
        // Expansion works from a snapshot of the current playlist. With none, the result is
        // ERROR_EXPANDING.
        final Playlist oldPlaylist = currentPlaylist;
        String playlistId = null;

        if (oldPlaylist != null) {
          playlistId = oldPlaylist.id;
          // All four IDs are required. A missing extra yields 0, and getStringArray throws
          // Resources.NotFoundException for an ID with no array.
          final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
          final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

          filename = intent.getStringExtra(FILENAME_EXTRA);

          // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

          if (cancelled) {
            updateStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          }
          else if (oldPlaylist != null) {
            final Resources resources = getResources();

            if (resources != null) {
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

              if (expander != null) {
                final String[] filesStringArray = resources.getStringArray(filesResId);
                final String[] titlesStringArray = resources.getStringArray(titlesResId);
                final String[] descriptionsStringArray = resources.getStringArray(descriptionsResId);
                final String[] trackTypesStringArray = resources.getStringArray(trackTypesResId);

                expander.description = oldPlaylist.description;
                expander.copyright = oldPlaylist.copyright;
                expander.author = oldPlaylist.author;
                expander.website = oldPlaylist.website;

                playlist = expander.expand(filesStringArray,
                                      titlesStringArray,
                                      descriptionsStringArray,
                                      trackTypesStringArray).build();
              }
            }
          }

          // Cancellation takes priority even when expand returned a playlist.
          if (status == LoadStatus.CANCELLED_EXPANDING) {
            // A cancel seen before expanding has been reported above.
          }
          else if ((expander != null) && expander.isCancelled()) {
            updateStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            updateStatus(LoadStatus.EXPANDED);

            // AudioService receives the expanded playlist, before currentPlaylist is switched.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
              final Intent expandedIntent = new Intent();

              expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = playlist;

              expandedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            // Saving follows the EXPANDED broadcast, so status then moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            updateStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          updateStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again only when its inputs are valid.
        updateStatus(LoadStatus.SAVING);

        final Playlist playlist = currentPlaylist;
        filename = intent.getStringExtra(FILENAME_EXTRA);

        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // All cancel work was already done in onStartCommand when the intent arrived.
        ;
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.Loader.FileState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }

    // super queues every intent, including cancel, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
