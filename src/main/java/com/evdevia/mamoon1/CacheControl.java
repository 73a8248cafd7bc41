/*
 * Every call but the last four names an item by its source URI, the key the cache map uses;
 * progress values are percent complete. getCacheDirectory, switchToFile and requestLoad concern
 * the cache as a whole.
 */
package com.evdevia.mamoon1;

import android.app.PendingIntent;

/**
 * The audio cache calls that a bound client makes.
 */
public interface CacheControl {
	boolean download(String from_uri);

	boolean startDownload(String from_uri, boolean force, boolean autoplay, PendingIntent autoplay_intent);

	void cancelDownload(String from_uri);

	boolean deleteItem(String from_uri);

	CacheItem getItem(String from_uri);

	boolean hasItem(String from_uri);

	boolean isCached(String from_uri);

	String getFilePath(String from_uri);

	String getTempPath(String from_uri);

	String getCacheDirectory();

	void setItemState(String from_uri, CacheItem.ItemState state);

	void setItemKeep(String from_uri, boolean keep);

	void setItemProgress(String from_uri, int percent_complete);

	void setItemProgressState(String from_uri, int percent_complete, CacheItem.ItemState state);

	void switchToFile(String filename);

	void requestLoad(String filename);
}
