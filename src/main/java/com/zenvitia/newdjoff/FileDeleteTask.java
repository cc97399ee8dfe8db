package com.zenvitia.newdjoff;

import android.os.AsyncTask;

import java.io.File;

// Deletes one file off the main thread, then tells the callback on the main thread whether the
// file is gone.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback {
		void onFileDeleted(boolean ok);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only the first path is used.
		final File file = new File(paths[0]);
		file.delete();
		// The result of delete is ignored. A file that was never there counts as gone and gives
		// true.
		final Boolean result = !file.exists();
		return result;
	}

	@Override
	protected void onPostExecute(final Boolean ok) {
		callback.onFileDeleted(ok);
	}
}
