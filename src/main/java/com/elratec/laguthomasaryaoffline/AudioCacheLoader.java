/*
 * Runs on an IntentService worker thread, one intent at a time, so reading the file never blocks
 * the main thread. The new map is handed to putCache only after readFile succeeds, so a failed
 * read leaves any map already registered under that name as it was. The sender learns the outcome
 * only from the broadcast.
 */
package com.elratec.laguthomasaryaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Reads a cache file (extra FILENAME) into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and
 * the MERGE_AND_DELETE flag that it was started with.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.example.songoffline.extra.FILENAME");
		String action = "com.example.songoffline.AudioCacheLoader.broadcast.LOADED";
		// A null or empty filename skips reading and reports ERROR, and the broadcast then carries
		// that same null or empty name.
		if (filename == null || filename.length() == 0) {
			action = "com.example.songoffline.AudioCacheLoader.broadcast.ERROR";
		} else {
			try {
				// The map has no delete listener, so if the file holds more items than the
				// capacity, the items evicted during readFile have their files deleted without a
				// callback.
				final AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				audioCache.readFile(this, filename);
				AudioCacheService.putCache(filename, audioCache);
			} catch (FileNotFoundException e) {
				// This catch comes before IOException, which it extends, so a missing file is
				// reported apart from a damaged one.
				action = "com.example.songoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} catch (IOException e) {
				action = "com.example.songoffline.AudioCacheLoader.broadcast.ERROR";
			}
		}
		// MERGE_AND_DELETE is not acted on here. It is only echoed back from the starting intent
		// and defaults to false.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
				.setAction(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.FILENAME", filename)
				.putExtra("com.example.songoffline.extra.MERGE_AND_DELETE",
						intent.getBooleanExtra("com.example.songoffline.extra.MERGE_AND_DELETE", false)));
	}
}
