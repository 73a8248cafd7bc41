/*
 * Callback that receives a from_uri together with the CacheItem state that item has moved to.
 */
package com.evdevia.mamoon1;

public interface StatusListener {
	void onStatusChanged(String from_uri, CacheItem.ItemState state);
}
