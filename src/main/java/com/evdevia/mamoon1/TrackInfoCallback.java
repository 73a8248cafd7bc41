/*
 * Single-method callback that hands over one TrackInfo once it is known.
 */
package com.evdevia.mamoon1;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
