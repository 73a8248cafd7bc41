/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the JSON
 * array saved under FILENAME through read and hands the parsed map to
 * AudioCacheService.registerCache. It then sends one local broadcast whose action ends in the
 * outcome. AudioCacheUpdater also calls read directly when no map is registered for a file.
 */
package com.evdevia.mamoon1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the private file FILENAME into a new cache map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerCache(filename, read(this, filename));
			// Set only after both the parse and the registration returned, so a failed read leaves
			// the registered caches as they were.
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent("com.example.player.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.example.player.extra.FILENAME", filename);
		// Echoed back, and false when absent, since the loader itself neither merges nor deletes
		// anything.
		done.putExtra("com.example.player.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/** Throws FileNotFoundException when there is no such file. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Opened outside the try, so a missing file throws FileNotFoundException with nothing to
		// close.
		FileInputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[4096];
			// The stream's read returns -1 at end of stream, and the buffer is never empty, so a
			// return of 0 cannot end the loop early.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return AudioCacheMap.fromJson(new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
