/*
 * Run with execute and the paths to delete. The callback must not be null, since onPostExecute
 * calls it without a check.
 */
package com.evdevia.mamoon1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then reports on the main thread whether all went.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleted(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			// &= keeps going after a failure, so every path is tried. Any failed delete gives
			// false, and no paths at all give true.
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleted(result);
	}
}
