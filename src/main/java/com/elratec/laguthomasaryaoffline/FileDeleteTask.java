/*
 * Call execute with the paths. doInBackground deletes the files on a worker thread, and
 * onPostExecute hands the combined result to the callback, if there is one.
 */
package com.elratec.laguthomasaryaoffline;

import android.os.AsyncTask;

import java.io.File;

/*
 * Deletes the files at the paths it is given off the main thread, then tells its callback on the
 * main thread whether every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteComplete(final boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean result = true;
		for (final String path : paths) {
			// The &= keeps the loop going after a failure, so every path is tried. A file that
			// does not exist counts as a failure because delete() returns false.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if (callback != null) {
			callback.onDeleteComplete(result);
		}
	}
}
