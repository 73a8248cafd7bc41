/*
 * On the worker thread, picks the map for AUDIO_CACHE_FILENAME. It takes the registered one if
 * there is one, so the live cache sees the change. Otherwise it reads the file, or starts a new
 * empty map when the file is missing. It marks KEY, writes the whole map back through
 * AudioCacheSaver.write, and broadcasts SAVED or ERROR with the filename and key.
 */
package com.evdevia.mamoon1;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to, which may no longer be the current
 * one: KEY is set cached and DOWNLOADED at PATH in that file's map, and the file is written.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
		final String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.example.player.extra.KEY");
		final String path = intent.getStringExtra("com.example.player.extra.PATH");
		// The action stays ERROR unless the write succeeds; PATH and the autoplay extras are added
		// only on success.
		Intent done = new Intent("com.example.player.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
			}
			// setPath adds an unknown key first, which may evict the eldest item. setState comes
			// last, so its status report sees the path and cached flag already set.
			map.setPath(key, path);
			map.setCached(key, true);
			map.setState(key, CacheItem.ItemState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			done.setAction("com.example.player.AudioCacheUpdater.broadcast.SAVED");
			done.putExtra("com.example.player.extra.PATH", path);
			done.putExtra("com.example.player.extra.AUTOPLAY", intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
			done.putExtra("com.example.player.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
		done.putExtra("com.example.player.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
		stopForeground(true);
	}
}
