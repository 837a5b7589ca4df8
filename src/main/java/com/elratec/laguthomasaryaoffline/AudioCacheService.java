/*
 * Keeps an in-memory map of downloaded audio items for one named cache file and drives separate
 * services that load, save, update and download, reporting each outcome as a local broadcast.
 * Requests arrive as start intents through onStartCommand or as direct calls from a bound client.
 * Results come back through four receivers that are registered in onCreate and unregistered in
 * onDestroy. The receivers update the current AudioCacheMap, the pending key set and the active
 * download count, and when that count falls to zero the cache is saved if a status changed after
 * the last save, and the foreground notification is removed. Maps are passed to the loader and
 * saver through a static table keyed by file name, while savingFilename and loadingFilename mark
 * the save and load in flight so that replies for other names are ignored.
 */
package com.elratec.laguthomasaryaoffline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * This Service class manages the list of downloaded audio files in the cache. Cache files are loaded with the
 * AudioCacheLoader and saved with the AudioCacheSaver; the cache is saved on shutdown if it has changed, with
 * option to save when changes occur and to change the current file while the service is running.
 * After starting the service, use startService(Intent) to send INTENTs to the Service with the following
 * possible actions:
 * 		ACTION_SAVE_CACHE: saves the current cached file list. Optional extras that can be sent with the intent:
 * 			EXTRA_FILENAME - the filename to use to save the cache. Defaults to the current file.
 * 			EXTRA_ONLY_IF_CHANGED - a boolean value indicating whether or not to save the cache only if it has changed
 * 										since the last save.
 * 		ACTION_LOAD_CACHE: loads the cache using the supplied filename, or the current filename if a filename wasn't
 *                         provided.
 *                           Extras:
 *                             EXTRA_FILENAME - The filename of the file to load the audio information from.
 * 		ACTION_DOWNLOAD: downloads a file. Extras include:
 * 			EXTRA_FROM_URI: the URI of the file to download
 * 			EXTRA_OVERWRITE: true if an existing file should be overwritten
 * 			EXTRA_AUTOPLAY: true if the autoplay intent should be sent when the file is downloaded
 * 			EXTRA_AUTOPLAY_INTENT: the PendingIntent sent when the file is downloaded
 * 		ACTION_DELETE: deletes a downloaded file. Extras include:
 * 			EXTRA_FROM_URI: the URI of the file to delete
 * 		ACTION_START and ACTION_SET_ITEM take no action.
 */

public class AudioCacheService extends Service implements AudioCacheInterface {

	/**
	 * Built lazily by getNotificationBuilder and then reused, so each progress update only changes
	 * the text and progress bar of the same download notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Set in onCreate; used there to create the notification channel and later to repost the
	 * download notification as progress arrives.
	 */
	private NotificationManager notificationManager;

	/**
	 * URIs of downloads this service queued or heard are downloading. Every removal site sets it
	 * back to null once it drains, and isPending treats null as an empty set.
	 */
	private Set<String> pendingKeys;

	/**
	 * Each receiver field is non-null only while that receiver is registered: onCreate registers
	 * it only when the field is null, and onDestroy unregisters it and clears the field.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Count of showNotification calls not yet matched by a finished, cancelled or failed download.
	 * Receivers decrement it and clamp it at zero, and reaching zero triggers saveIfChanged and
	 * stopForeground.
	 */
	private int activeDownloads;

	// Broadcasts the result of deleting a cached file
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(final String key, final String path, final boolean success) {
			// On failure the error broadcast carries the key as its FILE extra, plus a localized
			// message naming the path.
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Capacity given to every AudioCacheMap this service creates.
	 */
	static final int CACHE_CAPACITY = 1024;

	static int getCacheCapacity() {
		return CACHE_CAPACITY;
	}

	/**
	 * Shared by all instances of the service and by the loader and saver, which find a map by its
	 * file name. It is created on the first putCache, and entries are removed only by a null put
	 * or by a merge load.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty name is ignored. A null map removes the entry for that name instead of
	 * storing null, because ConcurrentHashMap rejects null values.
	 */
	public static void putCache(final String filename, final AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (audioCache != null) {
					cacheMaps.put(filename, audioCache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been published, or for a name with
	 * no entry.
	 */
	public static AudioCacheMap getCache(final String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				result = cacheMaps.get(filename);
			}
		}
		return result;
	}

	/**
	 * Built when the service object is constructed, with only the delete listener. onCreate adds
	 * the status listener, and switchCache or a merge load may later replace this map with another
	 * one.
	 */
	AudioCacheMap cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);

	/**
	 * Assigned in onCreate. Every broadcast helper and every receiver uses it, so none of them can
	 * run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Name of the cache file whose save is in flight, or "" when none. startSaver refuses a second
	 * save of the same name, and saver replies for any other name are ignored.
	 */
	private String savingFilename;

	/**
	 * Name of the cache file whose load is in flight, or "" when none. load refuses to start the
	 * same load twice, and loader replies for any other name are ignored, except replies flagged
	 * for merging.
	 */
	private String loadingFilename;

	/**
	 * Name of a cache file to load once the current save reply arrives. Each saver reply loads a
	 * non-empty value and clears it, and load or a LOADED reply for the same name also clears it.
	 */
	private String queuedFilename = "";

	/**
	 * Name of the file the current map belongs to, or "" until switchCache runs. SAVE_CACHE and
	 * LOAD_CACHE fall back to it, and each download carries it so that replies can be matched to
	 * this cache.
	 */
	String currentFilename = "";

	/**
	 * Stamped on every status change and after each successful load. hasChanged compares it with
	 * lastSaveTime: a change at 1000 ms followed by a save at 1500 ms reads as unchanged, and a
	 * new change at 1600 ms makes it changed again.
	 */
	private long lastChangeTime;

	/**
	 * Set only when a SAVED reply arrives for the name in savingFilename.
	 */
	private long lastSaveTime;

	private AudioCacheInterface.StatusListener listener;

	/**
	 * Lets a bound client hear of every item status change; null stops it.
	 */
	public final void setStatusListener(final AudioCacheInterface.StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Writes the boolean "notfound_" plus the file name into this service's private preferences
	 * file; apply() commits it asynchronously. A null or empty name writes nothing.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) { // save the list of files that don't exist as a preference
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The map is published under the name before the saver starts, so the saver can look it up by
	 * the FILENAME extra. savingFilename is set before the start call, so an identical request
	 * arriving before the reply is refused. ContextCompat starts it as a foreground service on API
	 * 26 and later.
	 */
	private void startSaver(final String filename, final AudioCacheMap audioCache) {
		if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(savingFilename)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, audioCache);
			saveIntent.putExtra("com.example.songoffline.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Attached to whichever map is current. Each change stamps lastChangeTime so hasChanged turns
	 * true, broadcasts STATUS_CHANGE with the status name and key, and only then forwards the
	 * change to the bound client's listener.
	 */
	private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastManager.sendBroadcast(new Intent()
					.setAction("com.example.songoffline.AudioCache.broadcast.STATUS_CHANGE")
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.example.songoffline.extra.STATUS", status.name())
					.putExtra("com.example.songoffline.extra.FILE", key));
			if (AudioCacheService.this.listener != null) {
				AudioCacheService.this.listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Saves under currentFilename; while that name is "" startSaver does nothing, so no save
	 * happens.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Saves whatever the current map holds, subject only to startSaver's checks on the name and on
	 * a save already in flight.
	 */
	final void save(final String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Every broadcast helper sends through LocalBroadcastManager, so only receivers inside this
	 * app get it, and each adds CATEGORY_DEFAULT to match filters that declare that category.
	 */
	final void broadcastDownloaded(final String key, final String filename) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.example.songoffline.AudioCache.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.FROM_URI", key)
				.putExtra("com.example.songoffline.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	private void broadcastAlreadyInCache(final String key, final String filename) {
		Intent alreadyInCacheIntent = new Intent();
		alreadyInCacheIntent.setAction("com.example.songoffline.AudioCache.broadcast.ALREADY_IN_CACHE")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.FROM_URI", key)
				.putExtra("com.example.songoffline.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(alreadyInCacheIntent);
	}

	final void broadcastDeleted(final String key, final String filename) {
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.example.songoffline.AudioCache.broadcast.DELETED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.FROM_URI", key)
				.putExtra("com.example.songoffline.extra.TO_PATH", filename);
		broadcastManager.sendBroadcast(deletedIntent);
	}

	final void broadcastCancelled(final String filename) {
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.example.songoffline.AudioCache.broadcast.CANCELLED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * A bare error with an empty FILE extra and no message, used when the failing component
	 * supplied no text.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.songoffline.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(final String filename, final String errorMessage) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.songoffline.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.ERROR_MESSAGE", errorMessage)
				.putExtra("com.example.songoffline.extra.FILE", filename);
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastLoaded(final String filename) {
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.example.songoffline.AudioCache.broadcast.LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates. It is ongoing and alerts only once, so
	 * repeated progress updates do not sound or vibrate again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so adding a URI when it is queued and again on the DOWNLOADING
	 * reply leaves a single entry.
	 */
	private void addPending(final String fromUri) {
		if (pendingKeys == null) {
			pendingKeys = new ArraySet<>();
		}
		pendingKeys.add(fromUri);
	}

	/**
	 * False for a null URI or while the set is null.
	 */
	final boolean isPending(final String fromUri) {
		return pendingKeys != null && fromUri != null && pendingKeys.contains(fromUri);
	}

	/**
	 * Each call counts one more active download. Calling startForeground again with the same id
	 * replaces the shown notification instead of adding a second one.
	 */
	private void showNotification(final Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * When no map is published under the name, a fresh empty map becomes current, is published,
	 * and a load is started. The LOADED reply later calls this method again, finds the published
	 * map, and merges the entries gathered meanwhile into it. Otherwise the published map takes
	 * both listeners, absorbs the current map's entries when mergeNew is set, and becomes current.
	 */
	final void switchCache(final String filename, final boolean mergeNew) {
		AudioCacheMap newCache = getCache(filename);
		if (newCache == null) {
			cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
			cache.statusListener = statusListener;
			putCache(filename, cache);
			load(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (mergeNew && cache != null && newCache != cache) {
				newCache.mergeFrom(cache);
			}
			cache = newCache;
		}
		// Set in both branches, so later saves and download replies refer to the new file even
		// while its load is still running.
		currentFilename = filename;
	}

	/**
	 * A null or empty name, or one whose load is already in flight, starts nothing. A matching
	 * queued name is cleared so the next save reply does not load it a second time.
	 */
	final void load(final String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.example.songoffline.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loadIntent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * Hands the service itself to bound clients, which then call its public methods directly on
	 * the main thread.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<>(AudioCacheService.this);
	}

	/**
	 * The broadcast manager must exist before any receiver or broadcast is used. On API 26 and
	 * later the channel must exist before any "audio_cache" notification is posted.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// If the cache has not been created, create it
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(CACHE_CAPACITY, deleteListener);
		}
		// Attaches the status listener so that changes to the initial map are time-stamped and
		// broadcast.
		cache.statusListener = statusListener;
		// Register to listen to messages from the FileDownloader
		if (downloaderReceiver == null) {
			// All five FileDownloader replies go to one receiver, which branches on the action.
			IntentFilter downloadDoneFilter = new IntentFilter("com.example.songoffline.FileDownloader.broadcast.DOWNLOADED");
			downloadDoneFilter.addAction("com.example.songoffline.FileDownloader.broadcast.DOWNLOADING");
			downloadDoneFilter.addAction("com.example.songoffline.FileDownloader.broadcast.PROGRESS");
			downloadDoneFilter.addAction("com.example.songoffline.FileDownloader.broadcast.CANCELLED");
			downloadDoneFilter.addAction("com.example.songoffline.FileDownloader.broadcast.ERROR");
			downloadDoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloadDoneFilter);
			}
		}
		// Register to listen to messages from the AudioCacheSaver
		if (saverReceiver == null) {
			IntentFilter saveDoneFilter = new IntentFilter("com.example.songoffline.AudioCacheSaver.broadcast.SAVED");
			saveDoneFilter.addAction("com.example.songoffline.AudioCacheSaver.broadcast.CANCELLED");
			saveDoneFilter.addAction("com.example.songoffline.AudioCacheSaver.broadcast.ERROR");
			saveDoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saveDoneFilter);
				// A freshly registered saver receiver starts with no save in flight.
				savingFilename = "";
			}
		}
		// Register to listen to messages from the AudioCacheLoader
		if (loaderReceiver == null) {
			IntentFilter loadDoneFilter = new IntentFilter("com.example.songoffline.AudioCacheLoader.broadcast.LOADED");
			loadDoneFilter.addAction("com.example.songoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadDoneFilter.addAction("com.example.songoffline.AudioCacheLoader.broadcast.CANCELLED");
			loadDoneFilter.addAction("com.example.songoffline.AudioCacheLoader.broadcast.ERROR");
			loadDoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loadDoneFilter);
				// A freshly registered loader receiver starts with no load in flight.
				loadingFilename = "";
			}
		}
		// Register to listen to messages from the AudioCacheUpdater
		if (updaterReceiver == null) {
			IntentFilter updateDoneFilter = new IntentFilter("com.example.songoffline.AudioCacheUpdater.broadcast.SAVED");
			updateDoneFilter.addAction("com.example.songoffline.AudioCacheUpdater.broadcast.CANCELLED");
			updateDoneFilter.addAction("com.example.songoffline.AudioCacheUpdater.broadcast.ERROR");
			updateDoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updateDoneFilter);
			}
		}
	}

	/**
	 * Dispatches on the action string; unrecognised actions do nothing. START_NOT_STICKY means the
	 * system will not restart the service after killing it just to redeliver nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.example.songoffline.AudioCache.action.START")) {
			// do nothing
		} else if (action.equals("com.example.songoffline.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
			// An empty FILENAME extra falls back to currentFilename. If both are empty the name
			// stays empty and startSaver ignores it.
			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED absent or false the save always starts; with it true the save
			// starts only after a status change that is newer than the last completed save.
			if (!intent.getBooleanExtra("com.example.songoffline.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
				save(filename);
			}
		} else if (action.equals("com.example.songoffline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
			// Same fallback as for saving; load ignores a name that is still empty.
			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			load(filename);
		} else if (action.equals("com.example.songoffline.AudioCache.action.SET_ITEM")) {
			// do nothing
		} else if (action.equals("com.example.songoffline.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false when absent, and the autoplay PendingIntent
			// may be null.
			download(intent.getStringExtra("com.example.songoffline.extra.FROM_URI"),
					intent.getBooleanExtra("com.example.songoffline.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.example.songoffline.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.example.songoffline.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.example.songoffline.AudioCache.action.DELETE")) {
			delete(intent.getStringExtra("com.example.songoffline.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		// This code is executed when the app is swiped out of recent apps...
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered first, so the replies to the final save started below are not
	 * handled by this instance. The map stays published in the static table for the saver to read.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save the cache if the audio information has been modified
		saveIfChanged();
		// Free the status and delete listeners
		if (cache != null) {
			// Detaching the listeners keeps later callbacks on the still-published map from
			// reaching this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Both times are wall-clock milliseconds; equal values count as unchanged.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Falls back to CacheItem.empty() once onDestroy has dropped the map.
	 */
	public final CacheItem getItem(final String key) {
		CacheItem result = CacheItem.empty();
		if (cache != null) {
			result = cache.getItem(key);
		}
		return result;
	}

	public final String getCachePath() {
		String result = "";
		if (cache != null) {
			result = cache.getDirectory();
		}
		return result;
	}

	/**
	 * isInCache uses the map's contains check and isCached its exists check. download and delete
	 * rely on exists, while the downloader receiver uses contains to accept replies for the
	 * current map.
	 */
	public final boolean isInCache(final String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.contains(key);
		}
		return result;
	}

	public final boolean isCached(final String key) {
		boolean result = false;
		if (cache != null) {
			result = cache.exists(key);
		}
		return result;
	}

	public final String getCachedPath(final String key) {
		String result = "";
		if (cache != null) {
			result = cache.getFilePath(key);
		}
		return result;
	}

	public final String getCachedFilename(final String key) {
		String result = "";
		if (cache != null) {
			result = cache.getFileName(key);
		}
		return result;
	}

	/**
	 * Queue a file to be downloaded. The filename of the local downloaded file is automatically
	 * calculated to be the local path of the file and the downloaded file is associated with the supplied key.
	 *
	 * @param fromUri The full URI of the file to download
	 * @return true if the file is already pending, already cached or was queued for download, false otherwise
	 */
	public final boolean queueDownload(final String fromUri) {
		// Plain download with no overwrite, no autoplay and no autoplay intent.
		return download(fromUri, false, false, null);
	}

	/**
	 * These setters forward to the current map and do nothing after onDestroy.
	 */
	@Override
	public final void setItemProgress(final String filename, final int progress) {
		if (cache != null) {
			cache.setProgress(filename, progress);
		}
	}

	@Override
	public final void setItemProgressStatus(final String filename, final int progress, final CacheItem.Status status) {
		if (cache != null) {
			cache.setProgressStatus(filename, progress, status);
		}
	}

	@Override
	public final void setItemStatus(final String filename, final CacheItem.Status status) {
		if (cache != null) {
			cache.setStatus(filename, status);
		}
	}

	/**
	 * Returns true when the URI is already pending, is already on disk, or has just been queued.
	 * It returns false for a null or empty URI, for no map, or when offline. For example, when "u"
	 * is unknown and the device is online: status QUEUED, activeDownloads goes from 0 to 1,
	 * pendingKeys becomes {u}, and the result is true.
	 */
	@Override
	public final boolean download(final String fromUri, final boolean overwrite, final boolean playOnDownload, final PendingIntent
			autoplayIntent) {
		// Checked first, so a repeated request adds no second notification, count or download.
		if (isPending(fromUri)) {
			return true;
		}
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// An entry whose recorded file is missing from disk falls through and is downloaded again.
		// With overwrite set, the on-disk check is skipped entirely.
		if (!overwrite && cache.exists(fromUri)) {
			final String filename = cache.getFilePath(fromUri);
			// If the file exists locally broadcast a message to the listener and return true
			if (new File(filename).exists()) {
				cache.setStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, filename);
				return true;
			}
		}
		// Offline requests return false without touching the item's status or the notification.
		if (ConnectivityChecker.isConnected()) {
			final Notification notification = getNotificationBuilder()
					.setContentText("").build();
			// The count goes up before the download starts, so each queued download is matched by
			// exactly one decrement in a receiver.
			showNotification(notification);
			// If the device is connected to the internet, queue the download
			cache.setStatus(fromUri, CacheItem.Status.QUEUED);
			// Create the directory
			new File(cache.getDirectory()).mkdirs();
			// The temp path is stored in the map before the downloader starts.
			final String temppath = cache.getTempPath(fromUri);
			cache.setTempPath(fromUri, temppath);
			// The AUDIO_CACHE_FILENAME extra lets the receiver tell whether a reply belongs to the
			// cache that is current at that moment, even after a switch.
			final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class)
					.putExtra("com.example.songoffline.extra.FROM_URI", fromUri)
					.putExtra("com.example.songoffline.extra.TO_PATH", cache.getFilePath(fromUri))
					.putExtra("com.example.songoffline.extra.ACCEPT_HEADER", "audio/*")
					.putExtra("com.example.songoffline.extra.AUTOPLAY", playOnDownload)
					.putExtra("com.example.songoffline.extra.AUDIO_CACHE_FILENAME", currentFilename)
					.putExtra("com.example.songoffline.extra.TIMESTAMP", System.currentTimeMillis())
					.putExtra("com.example.songoffline.extra.OVERWRITE", false);
			if (autoplayIntent != null) {
				downloadIntent.putExtra("com.example.songoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			// Ignore download attempts that return HTML
			final ArrayList<String> unacceptableTypes = new ArrayList<>();
			unacceptableTypes.add("text/html");
			downloadIntent.putStringArrayListExtra("com.example.songoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
			startService(downloadIntent);
			// Marked pending only after the start call. The DOWNLOADING reply adds the same key
			// again without effect.
			addPending(fromUri);
			return true;
		}
		return false;
	}

	/**
	 * Deletes the cached file associated with the supplied key. If the file does not exist in the cache, no
	 * action is taken.
	 *
	 * @param fromUri a string containing the URI of the file to delete.
	 * @return true if the item exists in the cache and the device is connected, so that the deletion was started
	 * or the item was reset, otherwise false.
	 */
	public final boolean delete(final String fromUri) {
		// Requires a map, a non-empty URI, a connection and an existing entry; otherwise it
		// returns false and changes nothing.
		if (cache != null && fromUri != null && fromUri.length() > 0 &&
				ConnectivityChecker.isConnected() && cache.exists(fromUri)) {
			final String filename = cache.getFilePath(fromUri);
			if (filename != null && filename.length() > 0) {
				// An existing file is deleted asynchronously by FileDeleteTask. Its callback then
				// clears the flag and sets READY, or broadcasts an error message.
				if (new File(filename).exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onDeleteComplete(final boolean result) {
							if (result) {
								cache.setFlag(fromUri, false);
								cache.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, filename);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
							}
						}
					});
					deleteTask.execute(filename);
				} else {
					// When the file is already gone, the entry is reset at once and no DELETED
					// broadcast is sent.
					cache.setFlag(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			// Returns true even when the recorded path is empty and nothing was changed.
			return true;
		}
		return false;
	}

	public final void setItemFlag(final String key, final boolean value) {
		if (cache != null) {
			cache.setFlag(key, value);
		}
	}

	/**
	 * Replies for another cache file are still applied to the current map when it holds the key;
	 * isCurrentCache only skips that containment check.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Notification notification;
			final String filename = intent.getStringExtra("com.example.songoffline.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentCache = filename != null && filename.equals(currentFilename);
			if ("com.example.songoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.songoffline.extra.FROM_URI");
				// Sets DOWNLOADING, marks the key pending so that completion decrements the count,
				// and relays the event as this service's own DOWNLOADING broadcast with the target
				// path.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
					final String filePath = intent.getStringExtra("com.example.songoffline.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPending(fromUri);
					broadcastManager.sendBroadcast(new Intent()
							.setAction("com.example.songoffline.AudioCache.broadcast.DOWNLOADING")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.example.songoffline.extra.FROM_URI", fromUri)
							.putExtra("com.example.songoffline.extra.TO_PATH", filePath));
				}
			}
			if ("com.example.songoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.songoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || cache.contains(fromUri)) {
						final String filePath = intent.getStringExtra("com.example.songoffline.extra.TO_PATH");
						// The flag is set before the status change, so listeners that react to
						// DOWNLOADED already see the flag.
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.example.songoffline.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songoffline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored; the download still
									// counts as complete.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cex) {
									// the autoplay target is no longer available
								}
							}
						}
						// Pending state is captured before the key is removed, so the count is
						// still decremented for this download.
						boolean pending = isCurrentCache || isPending(fromUri);
						if (pendingKeys != null) {
							pendingKeys.remove(fromUri);
							if (pendingKeys.isEmpty()) {
								pendingKeys = null;
							}
						}
						broadcastDownloaded(fromUri, filePath);
						// For example, with two downloads queued the count is 2. The first
						// DOWNLOADED reply brings it to 1 and the notification stays. The second
						// brings it to 0, saves if anything changed, and stopForeground(true)
						// removes the notification.
						if (pending) {
							if (--activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// When the current map did not hold the key, the block above is skipped and
					// the key stays pending, so the updater's SAVED reply performs the decrement
					// instead.
					if (!isCurrentCache) {
						// The item belongs to another cache file, so let the AudioCacheUpdater record it there
						final String filePath = intent.getStringExtra("com.example.songoffline.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
								filePath != null && !filePath.isEmpty()) {
							Intent updaterIntent = new Intent("com.example.songoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All downloader extras, including the autoplay ones, are copied
								// first; the cache file name, key and path are then set
								// explicitly.
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.example.songoffline.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.example.songoffline.extra.KEY", fromUri);
							updaterIntent.putExtra("com.example.songoffline.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.example.songoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.songoffline.extra.FROM_URI");
				// Byte counts default to 0 when the extras are absent.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
					final long progressBytes = intent.getLongExtra("com.example.songoffline.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.example.songoffline.extra.TOTAL_BYTES", 0);
					// Remove the path from the filename, leaving only the truncated filename for display
					String truncatedFilename = intent.getStringExtra("com.example.songoffline.extra.TO_PATH");
					int lastSlash;
					if (null == truncatedFilename) {
						truncatedFilename = "";
					} else {
						// Keeps only the text after the last '/', or failing that after the last
						// '\'. "/data/x/song.mp3" becomes "song.mp3", "C:\a\b.mp3" becomes
						// "b.mp3", and a bare "b.mp3" is unchanged.
						lastSlash = truncatedFilename.lastIndexOf('/');
						if (lastSlash < 0) {
							lastSlash = truncatedFilename.lastIndexOf('\\');
						}
						if (lastSlash >= 0) {
							truncatedFilename = truncatedFilename.substring(lastSlash + 1);
						}
					}
					// The long byte counts are cast to int, as NotificationCompat's setProgress
					// takes ints.
					notification = getNotificationBuilder()
							.setContentText(truncatedFilename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Reusing the startForeground id updates the foreground notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.example.songoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.songoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
					// Cancellation sets the status and releases the count the same way a finished
					// download does, but sends no broadcast from here.
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (isCurrentCache || isPending(fromUri)) {
						if (pendingKeys != null) {
							pendingKeys.remove(fromUri);
							if (pendingKeys.isEmpty()) {
								pendingKeys = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.example.songoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.example.songoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.contains(fromUri))) {
					cache.setStatus(fromUri, CacheItem.Status.ERROR);
					final String errorMessage = intent.getStringExtra("com.example.songoffline.extra.ERROR_MESSAGE");
					// Relays the downloader's own text when present; otherwise it sends the bare
					// error.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}
					if (isCurrentCache || isPending(fromUri)) {
						if (pendingKeys != null) {
							pendingKeys.remove(fromUri);
							if (pendingKeys.isEmpty()) {
								pendingKeys = null;
							}
						}
						if (--activeDownloads <= 0) {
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
	 * Each of the three replies is handled only for the name in savingFilename. All three clear it
	 * so the next save can start, then start any queued load. Only SAVED stamps lastSaveTime,
	 * which makes hasChanged false until the next change.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.example.songoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
				// Ensure that the filename isn't reset if a second call was made to onStartCommand()
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastManager.sendBroadcast(new Intent()
							.setAction("com.example.songoffline.AudioCache.broadcast.SAVED")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.example.songoffline.extra.FILENAME", filename));
					savingFilename = "";
					// Loading only after the save reply keeps a load from replacing the map while
					// the saver is still writing it.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("com.example.songoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
				// Ensure that the filename isn't reset if a second call was made to onStartCommand()
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("com.example.songoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
				// Ensure that the filename isn't reset if a second call was made to onStartCommand()
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						load(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED has two forms. With MERGE_AND_DELETE, a different file is absorbed into the current
	 * cache. Without it, the reply finishes the load that load() started.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.example.songoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				boolean loaded = false;
				final String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
				if (intent.getBooleanExtra("com.example.songoffline.extra.MERGE_AND_DELETE", false)) {
					// Merge the current cache into the loaded one, make it the current cache and
					// delete the loaded file.
					if (filename != null && filename.length() > 0 &&
						!filename.equals(currentFilename)) {
						// For example, when current is "a" and the loaded file is "b": b's map
						// absorbs a's entries, becomes current and is published under "a", file
						// "b" is deleted, "notfound_b" is recorded, and b's table entry is
						// removed.
						AudioCacheMap newCache = getCache(filename);
						if (newCache != null) {
							newCache.deleteListener = deleteListener;
							newCache.statusListener = statusListener;
							if (newCache != cache && cache != null) {
								newCache.mergeFrom(cache);
							}
							cache = newCache;
							putCache(currentFilename, cache);
							// getFileStreamPath resolves the name inside the app's private files
							// directory, where cache files are stored by name.
							final File audioCacheFile = getFileStreamPath(filename);
							final String audioFilename = audioCacheFile.getAbsolutePath();
							if (audioCacheFile.exists()) {
								FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onDeleteComplete(final boolean result) {
										// NOP
									}
								});
								deleteTask.execute(audioFilename);
							}
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(filename);
							}
							loaded = true;
						}
					}
					// The stamp makes the merged result count as unsaved, so a later saveIfChanged
					// writes it under currentFilename.
					if (loaded) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// Ensure that the filename isn't reset if a second call was made to onStartCommand()
					if (filename != null && filename.length() > 0 && filename.equals(loadingFilename)) {
						// Merging keeps entries that were added to the placeholder map while the
						// load was running.
						switchCache(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			if ("com.example.songoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
				// Ensure that the filename isn't reset if a second call was made to onStartCommand()
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			// A missing merge source is only recorded in preferences. A missing file for a normal
			// load is reported as an error and ends the in-flight load.
			if ("com.example.songoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
				// A missing file that was to be merged is remembered as not found
				if (intent.getBooleanExtra("com.example.songoffline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					// Ensure that the filename isn't reset if a second call was made to onStartCommand()
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			// Only errors for the load in flight are broadcast, and they clear loadingFilename so
			// that another load of that name can start.
			if ("com.example.songoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
				// Errors while merging are not reported
				if (!intent.getBooleanExtra("com.example.songoffline.extra.MERGE_AND_DELETE", false)) {
					// Ensure that the filename isn't reset if a second call was made to onStartCommand()
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from the updater that records downloads belonging to another cache file.
	 * Only keys still pending release the active download count. SAVED also fires the autoplay
	 * intent and broadcasts DOWNLOADED, whether or not the key was pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.example.songoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.example.songoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					final String filename = intent.getStringExtra("com.example.songoffline.extra.PATH");
					if (intent.getBooleanExtra("com.example.songoffline.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songoffline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException cex) {
								// the autoplay target is no longer available
							}
						}
					}
					// The key is still pending here only when the current map did not hold it at
					// DOWNLOADED time, so this is where its count is released.
					if (isPending(key)) {
						if (pendingKeys != null) {
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty()) {
								pendingKeys = null;
							}
						}
						broadcastDownloaded(key, filename);
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filename);
					}
				}
			}
			if ("com.example.songoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.example.songoffline.extra.KEY");
				// Cancellation and error from the updater send no broadcast; they only release the
				// pending key and the count.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingKeys != null) {
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty()) {
							pendingKeys = null;
						}
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.example.songoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.example.songoffline.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingKeys != null) {
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty()) {
							pendingKeys = null;
						}
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
}
