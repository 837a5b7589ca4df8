/*
 * Wraps an access-ordered LinkedHashMap as a bounded least-recently-used store of CacheItems. The
 * synchronized methods lock the map itself, and the private helpers put() and item() assume the
 * caller already holds that lock. The setters create a missing item on demand, and that can evict
 * the oldest entry and delete its file. A key's file path is the last path segment of its URI,
 * placed inside the public Music directory. writeFile and readFile serialize the items in access
 * order, so reading a file back rebuilds the same recency order.
 */
package com.elratec.laguthomasaryaoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * The list of songs in one cache file, keyed by the URI that each was downloaded from. It holds at
 * most its capacity of items: adding one more drops the least recently used item and deletes its
 * file. The map is read and written by the service and by the saver, loader and updater services
 * on their own threads, so every access holds its lock.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(final String key, final String path, final boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * A download is written to its file path plus this suffix and renamed once complete.
	 */
	static final String TEMP_SUFFIX = ".part";

	/**
	 * The owner sets this directly; while it is null, status changes are not reported.
	 */
	AudioCacheInterface.StatusListener statusListener;

	DeleteListener deleteListener;

	/**
	 * Maximum number of items; put() keeps evicting while the size is above it.
	 */
	private final int capacity;

	// In access order, so the first entry is always the least recently used one.
	private final Map<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * The caller must hold this map's lock. Putting a key that already exists replaces its item
	 * and moves it to the most recent end. Example: with capacity 2 and keys A then B, putting C
	 * removes A, deletes A's file and reports A to deleteListener.
	 */
	private void put(final String key, final CacheItem item) {
		items.put(key, item);
		while (items.size() > capacity) {
			final Iterator<String> keys = items.keySet().iterator();
			final String evictedKey = keys.next();
			keys.remove();
			final File file = new File(getFilePath(evictedKey));
			// A file that is already gone counts as deleted, so success is false only when
			// delete() fails on a file that exists.
			final boolean success = !file.exists() || file.delete();
			if (deleteListener != null) {
				deleteListener.onDeleted(evictedKey, file.getAbsolutePath(), success);
			}
		}
	}

	// The item of the key, added first when it is absent.
	private CacheItem item(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	/**
	 * An unknown key gets a fresh item that is not added to the map, so a lookup never evicts
	 * anything. A hit moves the key to most recently used.
	 */
	final synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Unlike get, containsKey leaves the access order unchanged.
	 */
	final synchronized boolean contains(final String key) {
		return items.containsKey(key);
	}

	final synchronized boolean exists(final String key) {
		final CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/**
	 * The map has no Context, so its files go to the public Music folder on external storage.
	 */
	final String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	final String getFileName(final String key) {
		// For a key whose URI path is /a/song.mp3 this gives song.mp3. A null key, or one with no
		// path segments, gives the empty string.
		final String segment = key == null ? null : Uri.parse(key).getLastPathSegment();
		return segment == null ? "" : segment;
	}

	final String getFilePath(final String key) {
		return new File(getDirectory(), getFileName(key)).getAbsolutePath();
	}

	/**
	 * Adds TEMP_SUFFIX to the final path, so .../song.mp3 becomes .../song.mp3.part.
	 */
	final String getTempPath(final String key) {
		return getFilePath(key) + TEMP_SUFFIX;
	}

	final synchronized void setTempPath(final String key, final String path) {
		item(key).tempPath = path;
	}

	final synchronized void setFlag(final String key, final boolean value) {
		item(key).downloaded = value;
	}

	/**
	 * The listener runs while this map's lock is held, and only when the new status differs from
	 * the old one.
	 */
	final synchronized void setStatus(final String key, final CacheItem.Status status) {
		final CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	final synchronized void setProgress(final String key, final int progress) {
		item(key).progress = progress;
	}

	/**
	 * Both steps run under one hold of the lock, so no other thread sees the new progress paired
	 * with the old status.
	 */
	final synchronized void setProgressStatus(final String key, final int progress, final CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * Copies the other map under its own lock, then inserts under this map's lock, so the two
	 * locks are never held at the same time. The merged CacheItem objects are shared with the
	 * other map, not copied, and each put may evict this map's oldest entries.
	 */
	final void mergeFrom(final AudioCacheMap other) {
		final Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (final Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the map to the app's private file of that name: the item count, then each key with
	 * its status, progress, downloaded flag and temporary path, least recently used first.
	 */
	final synchronized void writeFile(final Context context, final String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			// Iterates in access order, least recently used first, so the puts in readFile rebuild
			// the same order.
			out.writeInt(items.size());
			for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				// The status is stored by enum name; a name that no longer exists makes readFile
				// throw IOException.
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.tempPath);
			}
		}
	}

	/**
	 * Adds the items of the app's private file of that name, as writeFile wrote them. A missing
	 * file throws FileNotFoundException, an unreadable one IOException.
	 */
	final synchronized void readFile(final Context context, final String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// The items read are added on top of whatever the map already holds. If the file has
			// more items than the capacity, the first ones read are evicted and their files
			// deleted.
			for (int count = in.readInt(); count > 0; count--) {
				final String key = in.readUTF();
				final CacheItem item = new CacheItem();
				try {
					item.status = CacheItem.Status.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					throw new IOException("Unknown status in " + filename, e);
				}
				item.progress = in.readInt();
				item.downloaded = in.readBoolean();
				item.tempPath = in.readUTF();
				put(key, item);
			}
		}
	}
}
