/*
 * Each intent is handled in order on a single worker thread, and the service stops once its queue
 * is empty. onCreate calls startInForeground before any work starts, as a service started with
 * startForegroundService must. The static helper is shared with AudioCacheUpdater, so both
 * services show the same kind of notification, each under its own id.
 */
package com.elratec.laguthomasaryaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/*
 * Writes the AudioCacheMap registered under the FILENAME extra to the app's private file of that
 * name and broadcasts SAVED, or ERROR, with the FILENAME. It is started with
 * startForegroundService, so it goes to the foreground as it is created.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Differs from AudioCacheUpdater's id of 3, so the two services' notifications do not replace
	 * each other.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service started with startForegroundService in the foreground, on the "audio_cache"
	 * channel that AudioCacheService creates.
	 */
	static void startInForeground(final Service service, final int id) {
		// The notification carries only an icon, a category and the ongoing flag, so the user
		// cannot swipe it away while the service runs.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOngoing(true)
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startInForeground(this, NOTIFICATION_ID);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
		// If no map is registered for this name, ERROR is broadcast and nothing is written.
		final AudioCacheMap audioCache = AudioCacheService.getCache(filename);
		String action = "com.example.songoffline.AudioCacheSaver.broadcast.SAVED";
		if (audioCache == null) {
			action = "com.example.songoffline.AudioCacheSaver.broadcast.ERROR";
		} else {
			try {
				// writeFile holds the map's lock for the whole write, so the file records one
				// consistent snapshot even while other threads update items.
				audioCache.writeFile(this, filename);
			} catch (IOException e) {
				action = "com.example.songoffline.AudioCacheSaver.broadcast.ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
				.setAction(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.FILENAME", filename));
	}
}
