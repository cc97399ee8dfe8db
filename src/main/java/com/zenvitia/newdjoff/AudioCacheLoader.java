/*
 * Each start request adds one to activeLoads and queues a LoadTask. The task reads and parses the
 * file on a background thread, then switches back to the main thread to register the map and send
 * the answer. Because activeLoads is changed only in onStartCommand and onPostExecute, both on the
 * main thread, it needs no locking. The service stops itself once the last queued load has
 * answered.
 */
package com.zenvitia.newdjoff;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Reads the cache file EXTRA_FILENAME off the main thread, registers its map with
// AudioCacheService.putCacheMap and answers with LOADED, FILE_NOT_FOUND or ERROR, each carrying the
// EXTRA_MERGE_AND_DELETE it was given.
public class AudioCacheLoader extends Service
{
	private int activeLoads;

	// Reads the whole file as UTF-8 text.
	static String readText(final File file) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (FileInputStream stream = new FileInputStream(file)) {
			final byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at end of file, so the loop stops there; a read of zero bytes just
			// writes nothing.
			while ((count = stream.read(buffer)) >= 0) {
				bytes.write(buffer, 0, count);
			}
		}
		// Decoding all the bytes at once keeps a multi-byte UTF-8 character that spans two buffers
		// whole.
		final String result = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		return result;
	}

	private class LoadTask extends AsyncTask<Void, Void, String> {
		private final String filename;
		private final boolean mergeAndDelete;
		private final File file;
		private AudioCacheMap map;

		LoadTask(final String filename, final boolean mergeAndDelete) {
			this.filename = filename;
			this.mergeAndDelete = mergeAndDelete;
			// Resolved now, on the main thread, to a file in the app's private files folder.
			file = getFileStreamPath(filename);
		}

		// Gives the action to answer with.
		@Override
		protected String doInBackground(final Void... none) {
			String result;
			if (!file.exists()) {
				result = "com.zenvitia.newdjoff.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} else {
				try {
					// map is assigned only if parsing finishes, so on any caught error it stays
					// null and nothing is registered.
					map = AudioCacheMap.fromText(readText(file));
					result = "com.zenvitia.newdjoff.AudioCacheLoader.broadcast.LOADED";
				} catch (final IOException | JSONException | IllegalArgumentException exn) {
					result = "com.zenvitia.newdjoff.AudioCacheLoader.broadcast.ERROR";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String action) {
			// Only a LOADED answer has a map; FILE_NOT_FOUND and ERROR register nothing.
			if (map != null) {
				AudioCacheService.putCacheMap(filename, map);
			}
			final Intent broadcast = new Intent(action);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
			LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(broadcast);
			activeLoads--;
			// A start that arrives in the meantime has already raised the count, so the service is
			// not stopped under it.
			if (activeLoads == 0) {
				stopSelf();
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// An absent extra counts as false.
		final boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
		activeLoads++;
		// execute() runs these tasks one after another on a single background thread, so two loads
		// never read at the same time.
		new LoadTask(filename, mergeAndDelete).execute();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
