/*
 * Handles one intent at a time on its worker thread and reuses AudioCacheSaver.startInForeground
 * to run in the foreground. If a map is registered for the file, it is changed in place, so
 * everyone holding that map sees the change. Otherwise a private copy is read from the file,
 * changed and written back without being registered.
 */
package com.elratec.laguthomasaryaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 * Records a finished download in a cache file that is not the current one. Started with the action
 * SET_DOWNLOADED and the extras AUDIO_CACHE_FILENAME, KEY and PATH, it marks KEY downloaded in that
 * file's map (the registered one, else the one read from the file), writes the file and broadcasts
 * SAVED with the extras it was given, or ERROR with the KEY.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent or any other action is dropped without a broadcast.
		if (intent == null || !"com.example.songoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.example.songoffline.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.songoffline.extra.KEY");
		Intent resultIntent;
		try {
			AudioCacheMap audioCache = AudioCacheService.getCache(filename);
			if (audioCache == null) {
				// This copy has no delete listener and is discarded after writeFile.
				audioCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				audioCache.readFile(this, filename);
			}
			// setFlag creates the key when it is absent, so an unknown KEY is added as downloaded,
			// and adding it can evict the oldest item.
			audioCache.setFlag(key, true);
			audioCache.setStatus(key, CacheItem.Status.DOWNLOADED);
			audioCache.writeFile(this, filename);
			// Copies all of the original extras, so receivers get the same KEY, PATH and
			// AUDIO_CACHE_FILENAME back.
			resultIntent = new Intent("com.example.songoffline.AudioCacheUpdater.broadcast.SAVED")
					.putExtras(intent.getExtras());
		} catch (IOException e) {
			// A missing or unreadable file, or a failed write, ends up here, and only KEY is
			// passed back.
			resultIntent = new Intent("com.example.songoffline.AudioCacheUpdater.broadcast.ERROR")
					.putExtra("com.example.songoffline.extra.KEY", key);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
