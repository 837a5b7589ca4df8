/*
 * Each intent runs on the IntentService worker thread, so downloads happen one after another in
 * the order they were started. All reports go out as local broadcasts built by broadcastIntent,
 * which echoes the routing extras so receivers can match each event to its cache file and item.
 * Any IOException from connecting to renaming, including the ones thrown on purpose for bad
 * responses, reaches the same catch, which removes the partial file and sends ERROR. The finally
 * block always disconnects the connection.
 */
package com.elratec.laguthomasaryaoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/*
 * Downloads FROM_URI over HTTP(S) to TO_PATH. The body is written to TO_PATH plus
 * AudioCacheMap.TEMP_SUFFIX and renamed to TO_PATH once complete, so an unfinished download never
 * stands at TO_PATH. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then
 * DOWNLOADED with AUTOPLAY and AUTOPLAY_INTENT, or ERROR with ERROR_MESSAGE when the server answers
 * with an error status or a content type listed in UNACCEPTABLE_MIME_TYPES, or the transfer fails.
 * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Copies only FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME; each caller adds the extras specific
	 * to its action.
	 */
	private Intent broadcastIntent(final Intent intent, final String action) {
		return new Intent()
				.setAction(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.songoffline.extra.FROM_URI", intent.getStringExtra("com.example.songoffline.extra.FROM_URI"))
				.putExtra("com.example.songoffline.extra.TO_PATH", intent.getStringExtra("com.example.songoffline.extra.TO_PATH"))
				.putExtra("com.example.songoffline.extra.AUDIO_CACHE_FILENAME",
						intent.getStringExtra("com.example.songoffline.extra.AUDIO_CACHE_FILENAME"));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		final String fromUri = intent.getStringExtra("com.example.songoffline.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.example.songoffline.extra.TO_PATH");
		// Created before connecting, so the catch block can remove it whichever step failed.
		final File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		// Sent before the connection opens, so receivers see DOWNLOADING even when the request
		// fails at once.
		broadcastManager.sendBroadcast(broadcastIntent(intent, "com.example.songoffline.FileDownloader.broadcast.DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			// openConnection does not send the request yet; getResponseCode sends it below, with
			// any Accept header set before that.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String acceptHeader = intent.getStringExtra("com.example.songoffline.extra.ACCEPT_HEADER");
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int responseCode = connection.getResponseCode();
			// Codes of 400 and above are errors; a 404, for example, gives the message "HTTP 404
			// Not Found: " followed by the URI.
			if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String contentType = connection.getContentType();
			final List<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.songoffline.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lowercased, so
			// "Text/HTML; charset=utf-8" is tested as "text/html". The list's entries must
			// therefore be lowercase to match.
			if (contentType != null && unacceptableTypes != null &&
					unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged as
			// TOTAL_BYTES, so receivers must handle an unknown total.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			// Both streams are closed before the rename, so the whole body has been written to the
			// file when it is moved.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
				final byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream; a read of 0 bytes just loops again.
				while ((count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// One broadcast is sent per read of up to 8192 bytes, so a 1048576-byte file
					// produces at least 128 PROGRESS broadcasts.
					broadcastManager.sendBroadcast(broadcastIntent(intent, "com.example.songoffline.FileDownloader.broadcast.PROGRESS")
							.putExtra("com.example.songoffline.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.example.songoffline.extra.TOTAL_BYTES", totalBytes));
				}
			}
			// renameTo returns false instead of throwing, so a failed rename is turned into an
			// IOException to reach the shared catch.
			if (!tempFile.renameTo(new File(toPath))) {
				throw new IOException("Unable to rename " + tempFile + " to " + toPath);
			}
			// AUTOPLAY defaults to false and AUTOPLAY_INTENT may be null; both are passed on
			// unchanged for the receiver to act on.
			broadcastManager.sendBroadcast(broadcastIntent(intent, "com.example.songoffline.FileDownloader.broadcast.DOWNLOADED")
					.putExtra("com.example.songoffline.extra.AUTOPLAY", intent.getBooleanExtra("com.example.songoffline.extra.AUTOPLAY", false))
					.putExtra("com.example.songoffline.extra.AUTOPLAY_INTENT",
							(PendingIntent) intent.getParcelableExtra("com.example.songoffline.extra.AUTOPLAY_INTENT")));
		} catch (IOException e) {
			// Removes any partial body. The result is not checked because the file may never have
			// been created.
			tempFile.delete();
			// ERROR_MESSAGE is the exception's message, which can be null for some IOExceptions.
			broadcastManager.sendBroadcast(broadcastIntent(intent, "com.example.songoffline.FileDownloader.broadcast.ERROR")
					.putExtra("com.example.songoffline.extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
