package com.zenvitia.newdjoff;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

// Records a finished download in a cache file that is no longer current: KEY is set downloaded
// at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in that file's map, and the
// file is written. Answers with SAVED, ERROR, or CANCELLED when there is neither map nor file.
public class AudioCacheUpdater extends Service
{
	/**
	 * Updates not yet answered. It changes only on the main thread.
	 */
	private int activeUpdates;

	private static void setDownloaded(final AudioCacheMap map, final String key, final String path) {
		// The path and the flag are set before the status, so a status listener already sees the
		// item downloaded at its path.
		map.setFilePath(key, path);
		map.setDownloaded(key, true);
		map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
	}

	private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
		private final Intent request;
		private final File file;
		private final String key;
		private final String path;
		private final boolean registered;
		private String text;

		// A registered map is changed and read here, on the main thread that uses it.
		UpdateTask(final Intent request, final AudioCacheMap map, final File file) {
			this.request = request;
			this.file = file;
			key = request.getStringExtra("com.zenvitia.newdjoff.extra.KEY");
			path = request.getStringExtra("com.zenvitia.newdjoff.extra.PATH");
			// With no registered map, the file is read and changed in doInBackground instead.
			registered = map != null;
			if (registered) {
				setDownloaded(map, key, path);
				try {
					text = map.toText();
				} catch (final JSONException exn) {
					text = null;
				}
			}
		}

		@Override
		protected Boolean doInBackground(final Void... none) {
			boolean result = false;
			try {
				if (!registered) {
					// The map read from the file has no listeners, so its status change is told to
					// no one.
					final AudioCacheMap map = AudioCacheMap.fromText(AudioCacheLoader.readText(file));
					setDownloaded(map, key, path);
					text = map.toText();
				}
				// A null text here means toText failed on the registered map, which is answered
				// with ERROR.
				result = text != null && AudioCacheSaver.writeText(file, text);
			} catch (final IOException | JSONException | IllegalArgumentException exn) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean ok) {
			sendResult(ok ? "com.zenvitia.newdjoff.AudioCacheUpdater.broadcast.SAVED" :
					"com.zenvitia.newdjoff.AudioCacheUpdater.broadcast.ERROR", request);
			activeUpdates--;
			stopWhenDone();
		}
	}

	// The answer carries the request's extras: KEY, PATH and any autoplay extras.
	private void sendResult(final String action, final Intent request) {
		final Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void stopWhenDone() {
		if (activeUpdates == 0) {
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		AudioCacheSaver.enterForeground(this, 2);
		// Other actions start no update. The service still enters the foreground and may stop at
		// once.
		if ("com.zenvitia.newdjoff.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			final String filename = intent.getStringExtra("com.zenvitia.newdjoff.extra.AUDIO_CACHE_FILENAME");
			final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			final File file = getFileStreamPath(filename);
			// A file that exists is updated even when no map is registered for it.
			if (map == null && !file.exists()) {
				sendResult("com.zenvitia.newdjoff.AudioCacheUpdater.broadcast.CANCELLED", intent);
			} else {
				activeUpdates++;
				new UpdateTask(intent, map, file).execute();
			}
		}
		stopWhenDone();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
