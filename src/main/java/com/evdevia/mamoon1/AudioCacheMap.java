/*
 * Keeps cache items keyed by source URI in a LinkedHashMap in access order. Every get or put of a
 * key makes it the newest, and an insert past capacity evicts the least recently used entry. All
 * item access goes through the map's own lock. State changes then notify statusListener outside
 * that lock, and evictions of cached files notify removeListener. toJson and fromJson carry the
 * items to and from the private cache file that the loader, saver and updater use.
 */
package com.evdevia.mamoon1;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: URI to CacheItem, in least-recently-used order. Past its capacity the
 * eldest item goes, and its cached file is deleted.
 */
public class AudioCacheMap {
	public interface RemoveListener {
		void onRemoved(String key, String path, boolean deleted);
	}

	/**
	 * With capacity 0, every insert is evicted at once, so this map always stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile RemoveListener removeListener;
	volatile StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, RemoveListener removeListener) {
		this.removeListener = removeListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each new key is inserted. For example, capacity 2 with a third
				// distinct key gives size 3, so the eldest entry goes.
				if (size() <= capacity) {
					return false;
				}
				CacheItem item = eldest.getValue();
				File file = new File(item.path);
				// The entry is dropped whatever happens here. Its file is deleted, and the
				// listener told, only when the item is marked cached and has a non-empty path that
				// exists. deleted is false when the delete failed.
				if (item.cached && item.path.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					// Read once into a local, so a concurrent change of the field cannot turn it
					// null between the check and the call.
					RemoveListener listener = AudioCacheMap.this.removeListener;
					if (listener != null) {
						listener.onRemoved(eldest.getKey(), item.path, deleted);
					}
				}
				return true;
			}
		};
	}

	/** Adds the other map's entries that this one lacks. */
	void mergeFrom(AudioCacheMap other) {
		// The snapshot is taken under the other map's lock and each insert under this one's, so
		// the two locks are never held together. Keys this map already has keep their values.
		// Copied items are the same objects in both maps. Inserts past capacity evict this map's
		// eldest entries.
		for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
			synchronized (this) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	void setState(String key, CacheItem.ItemState state) {
		synchronized (this) {
			item(key).state = state;
		}
		// Reported after the lock is released, so listener code never runs while the map is
		// locked.
		reportState(key, state);
	}

	void setProgressAndState(String key, int progress, CacheItem.ItemState state) {
		synchronized (this) {
			CacheItem item = item(key);
			item.progress = progress;
			item.state = state;
		}
		reportState(key, state);
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	synchronized void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	synchronized boolean isCached(String key) {
		// get counts as use in access order, so even this query makes the key newest, while
		// hasItem's containsKey leaves the order alone.
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	synchronized CacheItem.ItemState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : null;
	}

	synchronized CacheItem getItem(String key) {
		// An unknown key gets a fresh empty item that is not added, so getFilePath then yields an
		// empty string.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized String getFilePath(String key) {
		return getItem(key).path;
	}

	/** Where a download in progress is written, before it takes the file path. */
	String getTempPath(String key) {
		String path = getFilePath(key);
		// For example, /x/a.mp3 gives /x/a.mp3.part; an item with no recorded path gives an empty
		// string.
		return path.length() > 0 ? tempPathOf(path) : "";
	}

	static String tempPathOf(String path) {
		return path + ".part";
	}

	/** A path under the cache directory, named after the URI. */
	String createPath(String key) {
		String last = Uri.parse(key).getLastPathSegment();
		// The key's hash in hex keeps URIs with the same last segment apart. Characters other than
		// letters, digits, dot, underscore and dash become underscores, so a segment a b.mp3
		// becomes a_b.mp3.
		String name = Integer.toHexString(key.hashCode()) + "-" + (last == null ? "" : last.replaceAll("[^A-Za-z0-9._-]", "_"));
		return new File(getDirectory(), name).getPath();
	}

	/** The app's own audio cache folder on the shared storage. */
	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.evdevia.mamoon1/cache/audio").getPath();
	}

	synchronized JSONArray toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
					.put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
		}
		return array;
	}

	static AudioCacheMap fromJson(JSONArray array) throws JSONException {
		// Built with no remove listener. Items beyond the default capacity evict the earliest ones
		// read, deleting their cached files. An unknown state name throws
		// IllegalArgumentException.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = map.item(o.getString("key"));
			item.path = o.optString("path");
			item.cached = o.optBoolean("cached");
			item.state = CacheItem.ItemState.valueOf(o.optString("state", "READY"));
			item.progress = o.optInt("progress");
		}
		return map;
	}

	private synchronized Map<String, CacheItem> snapshot() {
		return new LinkedHashMap<>(items);
	}

	/** The item under the key; an unknown key is added. */
	private CacheItem item(String key) {
		// Not synchronized: callers hold this map's lock, except fromJson, which works on a map no
		// other thread has yet.
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void reportState(String key, CacheItem.ItemState state) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}
}
