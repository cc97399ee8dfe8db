/*
 * Each start request for a URL makes one DownloadTask, keyed by that URL in downloads. A URL
 * already in the map is ignored until its task ends. The task runs on the shared thread pool, so
 * several downloads proceed at once. In the background it fetches and writes the file and
 * publishes throttled progress; back on the main thread it removes its key and answers. The
 * service stops whenever the map is empty after a start, finish or cancel. A CANCEL request both
 * cancels the task and disconnects its connection.
 */
package com.zenvitia.newdjoff;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// Downloads EXTRA_FROM_URI to EXTRA_TO_PATH with HttpURLConnection, several at once, and answers
// with DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the request's extras.
// The action CANCEL stops the download of EXTRA_FROM_URI.
public class FileDownloader extends Service
{
	/**
	 * Read and changed only on the main thread: in onStartCommand, onPostExecute and onCancelled.
	 */
	private final Map<String, DownloadTask> downloads = new HashMap<>();

	private class DownloadTask extends AsyncTask<Void, Long, String> {
		private final Intent request;
		private final String fromUri;
		private final File file;
		/**
		 * Written on the background thread and read by cancelDownload on the main thread, hence
		 * volatile.
		 */
		private volatile HttpURLConnection connection;

		DownloadTask(final Intent request) {
			this.request = request;
			fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		}

		// Gives null when the file is complete, else the error message; a failed file is deleted.
		@Override
		protected String doInBackground(final Void... none) {
			String result = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				final String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				final int code = connection.getResponseCode();
				final String type = connection.getContentType();
				final ArrayList<String> unacceptableTypes =
						request.getStringArrayListExtra("com.zenvitia.newdjoff.extra.UNACCEPTABLE_MIME_TYPES");
				// Any non-2xx code fails; a 404, for example, gives "HTTP 404 Not Found: "
				// followed by the URL.
				if (code < 200 || code > 299) {
					result = "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri;
				} else if (type != null && unacceptableTypes != null &&
						unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
					result = "Unacceptable content type " + type + ": " + fromUri;
				} else {
					// getContentLength gives -1 when the server sends no length, so TOTAL_BYTES
					// can be -1.
					final long totalBytes = connection.getContentLength();
					try (InputStream input = connection.getInputStream();
						 FileOutputStream output = new FileOutputStream(file)) {
						final byte[] buffer = new byte[8192];
						long progressBytes = 0;
						// Starting at 0 makes the first chunk publish at once.
						long publishTime = 0;
						int count;
						while ((count = input.read(buffer)) >= 0) {
							output.write(buffer, 0, count);
							progressBytes += count;
							// At most a few notification updates a second.
							if (System.currentTimeMillis() - publishTime >= 250) {
								// With chunks at 0, 100 and 260 ms, progress is published at 0 and
								// 260 only.
								publishTime = System.currentTimeMillis();
								publishProgress(progressBytes, totalBytes);
							}
						}
					}
				}
			} catch (final IOException exn) {
				// toString gives the exception's class name and message, used as the error text.
				result = exn.toString();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			// Runs after the connection is closed, for HTTP errors, refused types and I/O failures
			// alike.
			if (result != null) {
				file.delete();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(final Long... values) {
			final Intent broadcast = makeBroadcast("com.zenvitia.newdjoff.FileDownloader.broadcast.PROGRESS", request);
			broadcast.putExtra("com.zenvitia.newdjoff.extra.PROGRESS_BYTES", values[0].longValue());
			broadcast.putExtra("com.zenvitia.newdjoff.extra.TOTAL_BYTES", values[1].longValue());
			sendLocal(broadcast);
		}

		@Override
		protected void onPostExecute(final String errorMessage) {
			// Removed before stopWhenDone, so the service stops once the last download answers.
			downloads.remove(fromUri);
			if (errorMessage == null) {
				sendLocal(makeBroadcast("com.zenvitia.newdjoff.FileDownloader.broadcast.DOWNLOADED", request));
			} else {
				final Intent broadcast = makeBroadcast("com.zenvitia.newdjoff.FileDownloader.broadcast.ERROR", request);
				broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
				sendLocal(broadcast);
			}
			stopWhenDone();
		}

		// Runs once doInBackground has ended, so the partial file is no longer written.
		@Override
		protected void onCancelled(final String errorMessage) {
			downloads.remove(fromUri);
			// After cancel(), AsyncTask calls this in place of onPostExecute, so a cancelled
			// download is never also reported DOWNLOADED or ERROR.
			file.delete();
			sendLocal(makeBroadcast("com.zenvitia.newdjoff.FileDownloader.broadcast.CANCELLED", request));
			stopWhenDone();
		}

		// Closing the connection ends a read that is waiting for the server.
		void cancelDownload() {
			// true interrupts the background thread.
			cancel(true);
			// Read into a local once, so the check and the call see the same connection.
			final HttpURLConnection openConnection = connection;
			if (openConnection != null) {
				openConnection.disconnect();
			}
		}
	}

	private static Intent makeBroadcast(final String action, final Intent request) {
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra lets receivers match the answer by FROM_URI, TO_PATH and any extras
		// of their own.
		result.putExtras(request);
		return result;
	}

	private void sendLocal(final Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void stopWhenDone() {
		if (downloads.isEmpty()) {
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if ("com.zenvitia.newdjoff.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A CANCEL for a URL with no running task does nothing.
			final DownloadTask task = downloads.get(fromUri);
			if (task != null) {
				task.cancelDownload();
			}
		} else if (fromUri != null && !downloads.containsKey(fromUri)) {
			// Absent means false: an existing file is kept.
			final boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			final DownloadTask task = new DownloadTask(intent);
			// The task is then neither stored nor run, and the answer goes out straight away.
			if (!overwrite && task.file.exists()) {
				// Kept as it is, without a fetch.
				sendLocal(makeBroadcast("com.zenvitia.newdjoff.FileDownloader.broadcast.DOWNLOADED", intent));
			} else {
				// Stored before it runs, so a repeated start for this URL is ignored and CANCEL
				// can find it.
				downloads.put(fromUri, task);
				sendLocal(makeBroadcast("com.zenvitia.newdjoff.FileDownloader.broadcast.DOWNLOADING", intent));
				// The thread pool lets downloads overlap, where execute() would run them one at a
				// time.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		// Also covers starts that left nothing running, such as a kept file or a CANCEL for an
		// unknown URL.
		stopWhenDone();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
