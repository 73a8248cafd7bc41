/*
 * AudioCacheMap reads and changes these fields under its own lock; a new item is uncached, READY,
 * with an empty path and zero progress.
 */
package com.evdevia.mamoon1;

/**
 * One entry of the audio cache: where its file is, whether it is kept, its download state and
 * progress.
 */
public class CacheItem {
	public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean cached;
	ItemState state = ItemState.READY;
	int progress;

	static CacheItem empty() {
		return new CacheItem();
	}
}
