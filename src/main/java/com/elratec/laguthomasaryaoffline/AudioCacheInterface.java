/*
 * Declares what a cache client can ask for: setting an item's progress and status by file name,
 * and starting a download, plus a callback type for status changes.
 */
package com.elratec.laguthomasaryaoffline;

import android.app.PendingIntent;

/*
 * What a client of the audio cache may ask of it: mark items and download files.
 */
public interface AudioCacheInterface {

	interface StatusListener {
		/**
		 * AudioCacheMap.setStatus calls this only when an item's status actually changes, and
		 * passes the item's key and its new status.
		 */
		void onStatusChanged(final String key, final CacheItem.Status status);
	}

	void setItemProgress(final String filename, final int progress);

	void setItemProgressStatus(final String filename, final int progress, final CacheItem.Status status);

	void setItemStatus(final String filename, final CacheItem.Status status);

	boolean download(final String fromUri, final boolean overwrite, final boolean playOnDownload, final PendingIntent
			autoplayIntent);
}
