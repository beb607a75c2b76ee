/*
 * Keeps a map of audio download entries for one named cache file at a time. Each entry, keyed by
 * URL, holds a state, a file path, a flag and an index. The service starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater as separate services and hears their
 * replies through local broadcasts. It applies each reply to the current map and sends its own
 * AudioCache broadcasts to the app. A static registry passes maps between these steps by file
 * name. A counter of open download requests keeps the service in the foreground and triggers a
 * save once the last request ends.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dralerio.lagureggaeindonesia.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheManager calls by delegating to the current cacheMap. When no map is present,
 * each query returns an empty value (false, "", or an empty item) and each setter does nothing.
 */
public class AudioCacheService extends Service
        implements AudioCacheManager
{
	/**
	 * Shared by every instance and looked up by cache file name. startSaving puts the map here
	 * before starting the saver, and selectCache and mergeCacheFile look maps up here. It is
	 * created on first registration. A ConcurrentHashMap rejects null values, which is why a null
	 * map removes the entry instead of being stored.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * The cache file whose map is cacheMap. It stays empty until the first selectFile, and it tags
	 * each download request so replies can be matched to this file.
	 */
	private String currentFileName = "";
	/**
	 * A load waiting for the current save to end. The saver receiver starts it when that save
	 * ends, in any outcome.
	 */
	private String pendingLoadFileName = "";
	/**
	 * The save or load in flight, or empty when there is none. New starts for the same name are
	 * dropped. Replies whose name differs are treated as stale.
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * lastSaveTime and lastChangeTime together form the dirty check in hasChangedSinceSave.
	 * saveStartTime is copied into lastSaveTime only when the saver confirms that save.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private long lastChangeTime;
	/**
	 * URLs with an open download request. The set is null rather than empty when nothing is
	 * pending, and isPending treats null as "not pending".
	 */
	private Set<String> pendingUrls;
	/**
	 * Raised once per request sent to the downloader and lowered once per end of a counted
	 * request. It is clamped at 0. Reaching 0 saves a dirty map and leaves the foreground.
	 */
	private int activeDownloads;
	private StatusListener listener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Every call uses the same notification id. Repeated downloads therefore update one foreground
	 * notification instead of adding more.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty name is ignored. A null map unregisters the name.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap();

			if (cacheRegistry != null)
			{
				if (cacheMap != null) cacheRegistry.put(fileName, cacheMap);
				else cacheRegistry.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before anything has been registered.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cacheRegistry != null)
		{
			return cacheRegistry.get(fileName);
		}
		return null;
	}

	/**
	 * Writes "notfound_" plus the file name as true into a private preferences file named after
	 * this class. apply() writes asynchronously. Nothing in this class clears the mark, so
	 * loadAndMerge skips that file from then on.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(
					AudioCacheService.class.getSimpleName(),
					Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the mark written by markNotFound. An empty name or a missing key gives false.
	 */
	private static boolean isNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences = context.getSharedPreferences(
					AudioCacheService.class.getSimpleName(),
					Context.MODE_PRIVATE);
			return preferences != null && preferences.getBoolean("notfound_" + fileName, false);
		}
		return false;
	}

	/**
	 * Forwards the map's own delete results as a DELETED broadcast or an ERROR broadcast. Field
	 * initializers run in textual order, so this must stay above cacheMap; otherwise the
	 * constructor below would receive null.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDelete(String key, String path, boolean result)
		{
			if (result)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built at construction, so the accessors work before onCreate. onCreate replaces it if it is
	 * null or the shared default map.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder around this instance, so clients call the manager methods
		// directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Static, so it sets one directory for every AudioCacheMap: the app's files directory plus
		// "audio".
		AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

		// Notification channels exist from Android 8. The id "audio_cache" must match the channel
		// id in getNotificationBuilder, or notifications on those versions have no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Only a missing map or the shared default map is replaced. A map built by the field
		// initializer is kept.
		if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_MAP)
		{
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// Attached here because the field initializer above passes only the delete listener.
		cacheMap.statusListener = cacheStatusListener;

		// Each receiver is created and registered at most once per instance. onDestroy unregisters
		// it and sets it back to null.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.lagureggaeindonesia.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.lagureggaeindonesia.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.lagureggaeindonesia.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.lagureggaeindonesia.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.lagureggaeindonesia.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.lagureggaeindonesia.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.lagureggaeindonesia.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.lagureggaeindonesia.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starts with no save in flight, so the first startSaving is not blocked by a null
				// comparison.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.lagureggaeindonesia.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.lagureggaeindonesia.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.lagureggaeindonesia.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the intent action. Unknown actions fall through to the return.
		String action = intent.getAction();

		if (action.equals("com.example.lagureggaeindonesia.AudioCache.action.START"))
		{
			// do nothing, service is already created at onCreate
		}
		else if (action.equals("com.example.lagureggaeindonesia.AudioCache.action.SAVE_CACHE"))
		{
			String file = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
			// An empty FILENAME extra falls back to the current file. If both are empty,
			// startSaving ignores the request.
			if ((file == null || file.length() == 0) &&
					this.currentFileName != null &&
					this.currentFileName.length() > 0)
			{
				file = this.currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagureggaeindonesia.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
			// last confirmed save started.
			if (!onlyIfChanged || this.hasChangedSinceSave()) saveCache(file);
		}
		else if (action.equals("com.example.lagureggaeindonesia.AudioCache.action.LOAD_CACHE"))
		{
			String file = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
			// Falls back to the current file, as in SAVE_CACHE. startLoad ignores an empty name
			// and a load that is already in flight.
			if ((file == null || file.length() == 0) &&
					this.currentFileName != null &&
					this.currentFileName.length() > 0)
			{
				file = this.currentFileName;
			}
			startLoad(file);
		}
		else if (action.equals("com.example.lagureggaeindonesia.AudioCache.action.SET_ITEM"))
		{

		}
		else if (action.equals("com.example.lagureggaeindonesia.AudioCache.action.DOWNLOAD"))
		{
			// Missing boolean extras default to false, and a missing autoplay intent arrives as
			// null.
			download(intent.getStringExtra("com.example.lagureggaeindonesia.extra.FROM_URI"),
					intent.getBooleanExtra("com.example.lagureggaeindonesia.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", false),
					(PendingIntent)intent.getParcelableExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.example.lagureggaeindonesia.AudioCache.action.DELETE"))
		{
			deleteCachedFile(intent.getStringExtra("com.example.lagureggaeindonesia.extra.FROM_URI"));
		}

		// START_NOT_STICKY: after the process is killed, the system does not restart the service
		// unless new start intents are waiting.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers go first, so replies that arrive during teardown no longer touch fields
		// cleared below.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cacheMap is still set, because startSaving registers that map under
		// currentFileName for the saver.
		saveIfChanged();

		// Detaches this service's callbacks, so the map it leaves in the registry no longer calls
		// into a destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		// Maps this service switched away from stay registered with its listeners as well.
		if (cacheRegistry != null)
		{
			for (AudioCacheMap map : cacheRegistry.values())
			{
				// A listener is cleared only when it still belongs to this instance. Maps taken
				// over by another instance keep theirs.
				if (map.statusListener == cacheStatusListener) map.statusListener = null;
				if (map.deleteListener == deleteListener) map.deleteListener = null;
			}
		}

		super.onDestroy();
	}

	/**
	 * Every state change of the current map passes through here. The timestamp marks the map dirty
	 * for hasChangedSinceSave, then the change is broadcast and forwarded to the optional
	 * listener.
	 */
	private StatusListener cacheStatusListener = new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Saves the current map under the current name only when dirty. startSaving drops the call if
	 * the name is empty or that file is already being saved.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			System.currentTimeMillis();
			startSaving(currentFileName, cacheMap);
		}
	}

	@Override
	public boolean deleteCachedFile(String url)
	{
		// Returns false when there is no map, the URL is empty or the URL has no entry. Otherwise
		// it returns true, even when the entry has no file path and nothing is done.
		if (cacheMap != null &&
				url != null && url.length() > 0 &&
				cacheMap.contains(url)
				)
		{
			// An entry without a path is left untouched, and the method still returns true.
			final String filePath = cacheMap.getFilePath(url);
			if (filePath != null && filePath.length() > 0)
			{
				final File file = new File(filePath);
				if (file.exists())
				{
					// Deletion runs in a FileDeleteTask. Only after it succeeds is the entry
					// reset: flag false and state READY, followed by a DELETED broadcast. A
					// failure leaves the entry as it was and sends an ERROR broadcast with the
					// path.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

						@Override
						public void onResult(boolean result) {

							if (result)
							{
								cacheMap.setFlag(url, false);
								cacheMap.setState(url, CacheState.READY);
								broadcastDeleted(url, filePath);
							}
							else
							{
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(filePath);
				}
				else
				{
					// A file already gone needs no task. The entry is reset the same way, but no
					// DELETED broadcast is sent.
					cacheMap.setFlag(url, false);
					cacheMap.setState(url, CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}

	@Override
	public void selectFile(String fileName)
	{
		// fileName must not be null. Selecting the current file does nothing. On the first
		// selection, when the current name is empty, emptyStartup is true: entries gathered in the
		// startup map are copied into the selected one and nothing is saved. Otherwise the current
		// map is saved under its old name before the switch.
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (fileName.equals(currentFileName)) return;

				if (currentFileName == null || currentFileName.length() <= 0)
				{
					selectCache(fileName, true);
					return;
				}
				else saveCurrentCache();
			}

			selectCache(fileName, false);
		}
	}

	@Override
	public void setItemIndex(String key, int index)
	{
		if (cacheMap != null) cacheMap.setIndex(key, index);
	}

	@Override
	public void loadAndMerge(String fileName)
	{
		// Skipped for a file marked not found and for the current file. The loader runs with
		// MERGE_AND_DELETE, and its LOADED reply goes to mergeCacheFile.
		if (fileName.length() > 0)
		{
			if (!isNotFound(this, fileName) && !fileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.example.lagureggaeindonesia.extra.FILENAME", fileName);
				intent.putExtra("com.example.lagureggaeindonesia.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override
	public void setItemIndexAndStatus(String key, int index, CacheState status)
	{
		if (cacheMap != null) cacheMap.setIndexAndState(key, index, status);
	}

	@Override
	public void setItemStatus(String key, CacheState status)
	{
		if (cacheMap != null) cacheMap.setState(key, status);
	}

	@Override
	public void setItemFlag(String key, boolean flag)
	{
		if (cacheMap != null) cacheMap.setFlag(key, flag);
	}

	@Override
	public boolean downloadFile(String url)
	{
		// Plain download: the cache is checked first, there is no autoplay, and there is no
		// pending intent.
		return download(url, false, false, null);
	}

	@Override
	public String getCacheDirectory()
	{
		if (cacheMap != null)
		{
			return cacheMap.getDirectory();
		}
		return "";
	}

	@Override
	public void cancelDownload(String url)
	{
		// Only a QUEUED or DOWNLOADING entry is cancelled. The downloader's CANCELLED reply then
		// lowers activeDownloads.
		if (cacheMap != null && url != null && url.length() > 0)
		{
			final CacheState state = cacheMap.getState(url);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				Intent cancelIntent = new Intent("com.example.lagureggaeindonesia.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", url);
				cancelIntent.putExtra("com.example.lagureggaeindonesia.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.example.lagureggaeindonesia.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	@Override
	public CacheItem getItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public boolean contains(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.contains(key);
		}
		return false;
	}

	@Override
	public boolean hasEntry(String key)
	{
		return cacheMap != null && cacheMap.contains(key);
	}

	@Override
	public String getFilePath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFilePath(key);
		}
		return "";
	}

	/**
	 * Returns the same value as getFilePath.
	 */
	@Override
	public String getPath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFilePath(key);
		}
		return "";
	}

	/**
	 * Takes the part after the last '/', and falls back to '\\' only when there is no slash. For
	 * example, "/x/audio/a.mp3" gives "a.mp3", "C:\\x\\b.mp3" gives "b.mp3", and "song" stays
	 * "song".
	 */
	private static String getFileName(String url)
	{
		if (url == null) return "";

		int i = url.lastIndexOf('/');
		if (i < 0) i = url.lastIndexOf('\\');

		if (i >= 0) return url.substring(i + 1);

		return url;
	}

	private void startSaving(String fileName, AudioCacheMap cacheMap)
	{
		// Ignores an empty name, a missing map, and a second save of the file already being saved.
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Registered before the saver starts, so the map can be found by file name through
			// getCacheMap.
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			intent.putExtra("com.example.lagureggaeindonesia.extra.FILENAME", fileName);
			savingFileName = fileName;
			// The start time, not the reply time, later becomes lastSaveTime. A change made while
			// the save runs therefore still counts as unsaved. For example, a save started at 1000
			// ms plus a change at 1500 ms leaves the map dirty after SAVED.
			saveStartTime = System.currentTimeMillis();
			// On Android 8 and later, ContextCompat uses startForegroundService; on earlier
			// versions it uses startService.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes the map registered under a loaded file the current map. It takes the current map's
	 * entries, is re-registered under currentFileName, and then the loaded file is deleted, marked
	 * not found and unregistered. For example, with current "a" and merge "b", b's map receives
	 * a's entries and becomes "a", and file b is removed. Returns false when the name is empty, is
	 * the current file, or has no registered map.
	 */
	private boolean mergeCacheFile(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			AudioCacheMap mergeMap = getCacheMap(fileName);
			if (mergeMap != null)
			{
				if (mergeMap != null)
				{
					mergeMap.deleteListener = deleteListener;
					mergeMap.statusListener = cacheStatusListener;
					// Skipped when the loaded map is already the current one, so a map is never
					// copied into itself.
					if (mergeMap != cacheMap && cacheMap != null) mergeMap.copyFrom(cacheMap);
					cacheMap = mergeMap;
					registerCacheMap(currentFileName, cacheMap);
				}

				// getFileStreamPath resolves the name inside the app's private files directory.
				// The deletion result is ignored.
				File file = getFileStreamPath(fileName);
				String path = file.getAbsolutePath();

				if (file.exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

						@Override
						public void onResult(boolean deleted) {

						}
					});
					task.execute(path);
				}

				// Marking the file not found keeps loadAndMerge from requesting it again after it
				// has been merged.
				markNotFound(this, fileName);

				if (fileName != null && fileName.length() > 0)
				{
					if (cacheRegistry != null) cacheRegistry.remove(fileName);
				}

				return true;
			}
		}
		return false;
	}

	private void saveCache(String fileName)
	{
		startSaving(fileName, cacheMap);
	}

	/**
	 * Re-registers the current map before saving, so the saver finds it under the current name.
	 */
	private void saveCurrentCache()
	{
		registerCacheMap(currentFileName, cacheMap);
		saveCache(currentFileName);
	}

	/**
	 * For an unknown file, an empty map becomes current, is registered under the name, and a load
	 * starts. The LOADED reply calls this method again with emptyStartup true, then takes whatever
	 * map is registered under that name and copies in entries added to the empty map meanwhile. A
	 * known file's map is reused, and it receives this service's listeners.
	 */
	private void selectCache(String fileName, boolean emptyStartup)
	{
		AudioCacheMap selectMap = getCacheMap(fileName);
		if (selectMap == null)
		{
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = cacheStatusListener;
			registerCacheMap(fileName, cacheMap);
			startLoad(fileName);
		}
		else
		{
			selectMap.deleteListener = deleteListener;
			selectMap.statusListener = cacheStatusListener;
			if (emptyStartup)
			{
				if (cacheMap != null && selectMap != cacheMap) selectMap.copyFrom(cacheMap);
			}
			cacheMap = selectMap;
		}
		// Set in both branches, after the swap, so reply handlers comparing against it see the new
		// file.
		currentFileName = fileName;
	}

	/**
	 * Matches loader replies to the load in flight. Replies flagged MERGE_AND_DELETE are handled
	 * apart from loadingFileName and never reset it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagureggaeindonesia.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						if (mergeCacheFile(fileName))
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else if (fileName.equals(currentFileName))
					{
						selectCache(fileName, true);
						if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			}
			else if ("com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagureggaeindonesia.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is only marked, and no error is broadcast. For a
				// normal load, only the load in flight raises an error.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.example.lagureggaeindonesia.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagureggaeindonesia.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete)
				{

				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Each ending of the save in flight clears savingFileName and then starts any waiting load.
	 * Replies for other names change nothing.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.lagureggaeindonesia.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
				// Replies for a file other than the one being saved are stale and ignored, so
				// lastSaveTime moves only for the confirmed save, to the time that save started.
				if (fileName != null && fileName.equals(savingFileName))
				{
					lastSaveTime = saveStartTime;

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.lagureggaeindonesia.extra.FILENAME", fileName);
					// Relays the confirmation as this service's own SAVED broadcast with the file
					// name.
					localBroadcastManager.sendBroadcast(savedIntent);

					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoad(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.example.lagureggaeindonesia.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoad(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("com.example.lagureggaeindonesia.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoad(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Replies carry the cache file name that was current when the download was requested.
	 * isCurrentCache is true only if it still matches. Replies for other files are applied to the
	 * current map only when it holds that URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isCurrentCache = false;
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.example.lagureggaeindonesia.extra.AUDIO_CACHE_FILENAME");
			if (fileName != null && fileName.equals(currentFileName)) isCurrentCache = true;

			if ("com.example.lagureggaeindonesia.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FROM_URI");

				if (fromUrl != null && fromUrl.length() > 0 &&
						(isCurrentCache || cacheMap.contains(fromUrl)))
				{
					String toPath = intent.getStringExtra("com.example.lagureggaeindonesia.extra.TO_PATH");
					cacheMap.setState(fromUrl, CacheState.DOWNLOADING);
					// Adding the URL again is harmless, because the set ignores duplicates.
					addPendingUrl(fromUrl);
					broadcastDownloading(fromUrl, toPath);
				}
			}
			else if ("com.example.lagureggaeindonesia.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FROM_URI");

				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (isCurrentCache || cacheMap.contains(fromUrl))
					{
						String toPath = intent.getStringExtra("com.example.lagureggaeindonesia.extra.TO_PATH");
						// The flag marks the file as present. Both delete paths set it back to
						// false.
						cacheMap.setFlag(fromUrl, true);
						cacheMap.setState(fromUrl, CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent pendingIntent = (PendingIntent) intent
									.getParcelableExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY_INTENT");

							if (pendingIntent != null)
							{
								try
								{
									// Autoplay is attempted before release. A cancelled
									// PendingIntent is ignored.
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException ce)
								{

								}
							}
						}

						// Releases only requests counted by this instance: those for the current
						// cache, or those still pending.
						boolean performRelease = false;
						if (isCurrentCache)
						{
							performRelease = true;
						}
						else if (isPending(fromUrl))
						{
							performRelease = true;
						}

						// The URL leaves the pending set even when the request is not released
						// here.
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						broadcastDownloaded(fromUrl, toPath);

						if (performRelease)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// a download for another cache file is stored through the updater service
					if (!isCurrentCache)
					{
						// The updater receives all original extras plus the file name, key and
						// path. Its SAVED reply lowers activeDownloads only if the URL is still
						// pending.
						String path = intent.getStringExtra("com.example.lagureggaeindonesia.extra.TO_PATH");
						if (fileName != null && fileName.length() > 0 &&
								fromUrl != null && fromUrl.length() > 0 &&
								path != null && path.length() > 0)
						{
							Intent updateIntent = new Intent(
									"com.example.lagureggaeindonesia.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class
							);

							if (intent != null)
							{
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.example.lagureggaeindonesia.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.example.lagureggaeindonesia.extra.KEY", fromUrl);
							updateIntent.putExtra("com.example.lagureggaeindonesia.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.example.lagureggaeindonesia.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 &&
						(isCurrentCache || cacheMap.contains(fromUrl)))
				{
					long progressBytes = intent.getLongExtra("com.example.lagureggaeindonesia.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.example.lagureggaeindonesia.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("com.example.lagureggaeindonesia.extra.TO_PATH");
					// The notification text shows the target file's name, not the URL.
					String fileNameProgress = toPath != null ? getFileName(toPath) : "";

					// Fills a bar of progressBytes out of totalBytes. For example, 1000 of 4000
					// bytes shows a quarter-filled bar.
					Notification notification = getNotificationBuilder()
							.setContentText(fileNameProgress)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Uses the same id as the foreground notification, so it is updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.lagureggaeindonesia.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 &&
						(isCurrentCache || cacheMap.contains(fromUrl)))
				{
					cacheMap.setState(fromUrl, CacheState.CANCELLED);

					boolean performRelease = false;
					if (isCurrentCache)
					{
						performRelease = true;
					}
					else if (isPending(fromUrl))
					{
						performRelease = true;
					}

					if (performRelease)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.lagureggaeindonesia.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.example.lagureggaeindonesia.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 &&
						(isCurrentCache || cacheMap.contains(fromUrl)))
				{
					// With a message, the error is broadcast with the URL in FILE. Without one, a
					// generic error with an empty FILE is sent.
					cacheMap.setState(fromUrl, CacheState.ERROR);
					String error = intent.getStringExtra("com.example.lagureggaeindonesia.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.lagureggaeindonesia.extra.ERROR_MESSAGE", error);
						errorIntent.putExtra("com.example.lagureggaeindonesia.extra.FILE", fromUrl);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}

					boolean performRelease = false;
					if (isCurrentCache)
					{
						performRelease = true;
					}
					else if (isPending(fromUrl))
					{
						performRelease = true;
					}

					if (performRelease)
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The entry key goes in FILE, and the state is sent as its enum name.
	 */
	private void broadcastStatusChange(String fileName, CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaeindonesia.extra.STATUS", state.name());
		intent.putExtra("com.example.lagureggaeindonesia.extra.FILE", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaeindonesia.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	boolean isPending(String url)
	{
		return this.pendingUrls != null && url != null &&
				this.pendingUrls.contains(url);
	}

	/**
	 * Ignores an empty name and a repeat of the load in flight. A waiting load for the same file
	 * is cleared, so it is not started a second time.
	 */
	void startLoad(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.lagureggaeindonesia.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);

			if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";
		}
	}

	/**
	 * Returns true when the URL is already pending (no new request), when the file is already
	 * cached (state READY, ALREADY_IN_CACHE broadcast), or when a request is sent. Returns false
	 * with no map, with an empty URL, or when NetworkPolicy reports no network. overwrite only
	 * skips the cache check.
	 */
	public boolean download(String url, boolean overwrite,
							final boolean autoplay, final PendingIntent pendingIntent)
	{
		if (isPending(url))
		{
			return true;
		}

		if (cacheMap != null && url != null && url.length() > 0)
		{
			if (!overwrite)
			{
				if (cacheMap.contains(url))
				{
					String filePath = cacheMap.getFilePath(url);
					// The cache counts only if the file exists on disk. An entry whose file is
					// gone is downloaded again.
					if (new File(filePath).exists())
					{
						cacheMap.setState(url, CacheState.READY);
						broadcastAlreadyInCache(url, filePath);
						return true;
					}
				}
			}

			if (NetworkPolicy.isAvailable())
			{
				// The entry is QUEUED first. mkdirs does nothing when the directory already
				// exists.
				cacheMap.setState(url, CacheState.QUEUED);
				File directory = new File(cacheMap.getDirectory());
				directory.mkdirs();

				// The path is stored in the map before it is read back into TO_PATH, so the entry
				// and the downloader agree on the target.
				String filePath = cacheMap.newFilePath(url);
				cacheMap.setPath(url, filePath);
				Intent networkIntent = new Intent(this, FileDownloader.class);
				networkIntent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", url);
				networkIntent.putExtra("com.example.lagureggaeindonesia.extra.TO_PATH", cacheMap.getFilePath(url));
				networkIntent.putExtra("com.example.lagureggaeindonesia.extra.ACCEPT_HEADER", "audio/*");
				networkIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", autoplay);
				networkIntent.putExtra("com.example.lagureggaeindonesia.extra.AUDIO_CACHE_FILENAME", currentFileName);
				networkIntent.putExtra("com.example.lagureggaeindonesia.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null)
					networkIntent.putExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY_INTENT", pendingIntent);
				networkIntent.putExtra("com.example.lagureggaeindonesia.extra.OVERWRITE", false);

				// text/html is passed to the downloader as an unacceptable response type.
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				networkIntent.putStringArrayListExtra("com.example.lagureggaeindonesia.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);

				// Only a request sent to the downloader raises the foreground counter, since only
				// its end handlers lower it.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				startForegroundNotification(notification);
				startService(networkIntent);
				// The URL is added after the request is sent. An isPending check at the top of
				// this method then returns early for the same URL.
				addPendingUrl(url);

				return true;
			}
		}

		return false;
	}

	/**
	 * Creates the set on first use, because it is set to null whenever it empties.
	 */
	private void addPendingUrl(String url)
	{
		if (pendingUrls == null) pendingUrls = new ArraySet<String>();
		pendingUrls.add(url);
	}

	private boolean hasChangedSinceSave()
	{
		// Dirty check by timestamps: any status change after the start of the last confirmed save
		// counts. Both start at 0, so a fresh service stays clean until its first change. A change
		// at 5000 ms and a save started at 4000 ms give true.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Handles updater replies for downloads stored into other cache files. The isPending check
	 * keeps each request from being released twice: the downloader receiver removes a URL when it
	 * releases it, so the later updater reply leaves activeDownloads alone.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.lagureggaeindonesia.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.lagureggaeindonesia.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.example.lagureggaeindonesia.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY", false);

					if (autoplay)
					{
						PendingIntent pendingIntent = (PendingIntent) intent
								.getParcelableExtra("com.example.lagureggaeindonesia.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException ce)
							{

							}
						}
					}

					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// Not pending means the request was already released or belongs elsewhere.
						// The download is still announced.
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.example.lagureggaeindonesia.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.lagureggaeindonesia.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.lagureggaeindonesia.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.lagureggaeindonesia.extra.KEY");
				if (key != null && key.length() > 0)
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.lagureggaeindonesia.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.lagureggaeindonesia.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaeindonesia.extra.FILENAME", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.lagureggaeindonesia.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaeindonesia.extra.FILENAME", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaeindonesia.extra.FROM_URI", fromUri);
		intent.putExtra("com.example.lagureggaeindonesia.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String fileName, String error)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.lagureggaeindonesia.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lagureggaeindonesia.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.example.lagureggaeindonesia.extra.FILE", fileName);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Built once and reused. Each caller sets its own content text before build(), while earlier
	 * settings such as progress stay on the builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
}
