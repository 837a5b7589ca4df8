/*
 * A mutable record with package-private fields, changed under AudioCacheMap's lock and serialized
 * field by field by its writeFile and readFile.
 */
package com.elratec.laguthomasaryaoffline;

/*
 * One entry of the audio cache: the status of its download, the progress reported for it, whether
 * its file has been downloaded and the temporary path that the download is written to.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	Status status = Status.READY;

	int progress;

	boolean downloaded;

	/**
	 * Starts empty rather than null because writeFile passes it to writeUTF.
	 */
	String tempPath = "";

	/**
	 * A new item each time, so that a caller changing it changes no cache entry.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
