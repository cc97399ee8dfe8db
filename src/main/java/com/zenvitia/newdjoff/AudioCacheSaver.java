package com.zenvitia.newdjoff;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Writes the map registered under EXTRA_FILENAME to that cache file, off the main thread, and
// answers with SAVED, ERROR when writing fails, or CANCELLED when no map is registered.
public class AudioCacheSaver extends Service
{
	/**
	 * Saves not yet answered. It changes only on the main thread.
	 */
	private int activeSaves;

	// AudioCacheService starts the saver and the updater with startForegroundService from API 26,
	// so they show a notification on its "audio_cache" channel.
	static void enterForeground(final Service service, final int notificationId) {
		// Below API 26 the service runs without a notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build();
			// A service started with startForegroundService must call startForeground soon. This
			// is done first on every start, even when the answer is CANCELLED.
			service.startForeground(notificationId, notification);
		}
	}

	// Writes the text to the file as UTF-8; false when that fails.
	static boolean writeText(final File file, final String text) {
		boolean result = false;
		// The file is written from its start, not appended to.
		try (FileOutputStream stream = new FileOutputStream(file)) {
			stream.write(text.getBytes(StandardCharsets.UTF_8));
			result = true;
		} catch (final IOException exn) {
			result = false;
		}
		return result;
	}

	private class SaveTask extends AsyncTask<Void, Void, Boolean> {
		private final String filename;
		private final File file;
		private String text;

		// The map is read here, on the main thread that changes it.
		SaveTask(final String filename, final AudioCacheMap map) {
			this.filename = filename;
			file = getFileStreamPath(filename);
			try {
				// The text is taken now, so later changes to the map are not in this save.
				text = map.toText();
			} catch (final JSONException exn) {
				text = null;
			}
		}

		@Override
		protected Boolean doInBackground(final Void... none) {
			// A map that could not be turned into text is answered with ERROR.
			final Boolean result = text != null && writeText(file, text);
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean ok) {
			sendResult(ok ? "com.zenvitia.newdjoff.AudioCacheSaver.broadcast.SAVED" :
					"com.zenvitia.newdjoff.AudioCacheSaver.broadcast.ERROR", filename);
			activeSaves--;
			stopWhenDone();
		}
	}

	private void sendResult(final String action, final String filename) {
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void stopWhenDone() {
		if (activeSaves == 0) {
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		enterForeground(this, 1);
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null) {
			sendResult("com.zenvitia.newdjoff.AudioCacheSaver.broadcast.CANCELLED", filename);
		} else {
			activeSaves++;
			new SaveTask(filename, map).execute();
		}
		// After a CANCELLED answer with no save running, the service stops at once.
		stopWhenDone();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
