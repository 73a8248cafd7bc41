/*
 * Runs as a foreground service for one request at a time. It looks up the map registered under
 * FILENAME, serializes it through write, and broadcasts the outcome with FILENAME echoed back.
 * write and foregroundNotification are shared with AudioCacheUpdater, which uses the same
 * notification id.
 */
package com.evdevia.mamoon1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that private file, as JSON, then broadcasts
 * SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_download_notification, foregroundNotification(this));
		final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.findCache(filename);
		// Starts as ERROR and becomes SAVED only after write returns, so a missing map and a
		// failed write are reported alike.
		String result = "ERROR";
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent done = new Intent("com.example.player.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.example.player.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
		// Comes after the broadcast and removes the notification shown for this request.
		stopForeground(true);
	}

	/** One write at a time, so the saver and the updater never mix their output in one file. */
	static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
		byte[] bytes;
		try {
			// Serialized in full before the file is opened. openFileOutput truncates the file, so
			// a JSON failure leaves the old file intact.
			bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	/** The notification a cache service shows while it runs in the foreground. */
	static android.app.Notification foregroundNotification(Context context) {
		// Uses the notification channel audio_cache; setOngoing keeps the notification from being
		// swiped away while the service works.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOngoing(true)
				.build();
	}
}
