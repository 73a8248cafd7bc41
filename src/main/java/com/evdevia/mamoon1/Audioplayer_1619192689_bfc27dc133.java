/*
 * Supplies its playlist manager's load intent, loaded action and playlist to TrackListActivity. It
 * fetches track info on a TrackFetcher thread and posts the outcome to the UI thread.
 */
package com.evdevia.mamoon1;

import android.content.Intent;

/**
 * The player, listing the playlist that its playlist manager loads.
 */
public class Audioplayer_1619192689_bfc27dc133 extends TrackListActivity {
	boolean showingTrackInfo;
	/** The last fetch error, recorded by the fetch listener. */
	String trackFetchError;

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1619192689_bfc27dc133_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	String getLoadedAction() {
		return Audioplayer_1619192689_bfc27dc133_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1619192689_bfc27dc133_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void fetchTrack(AudioItem item) {
		// Cleared before starting, so an error left from an earlier fetch cannot select the error
		// branch for this one.
		trackFetchError = null;
		new TrackFetcher(item.uri, new Audioplayer_1619192689_bfc27dc133_TrackFetchListener(this, item)).start();
	}

	/** Runs on the fetcher's thread; what it shows runs on the UI thread. */
	void onTrackDataFetched(AudioItem item, TrackData data) {
		// Data is parsed here on the fetcher's thread. No data with an error recorded shows the
		// error; no data without one shows the item alone.
		if (data != null) {
			final TrackInfo info = TrackInfo.read(data);
			final TrackInfoCallback callback = new Audioplayer_1619192689_bfc27dc133_TrackInfoCallback(this, item);
			runOnUiThread(() -> callback.onTrackInfo(info));
		} else if (trackFetchError != null) {
			runOnUiThread(new Audioplayer_1619192689_bfc27dc133_ShowErrorRunnable(this));
		} else {
			runOnUiThread(new Audioplayer_1619192689_bfc27dc133_ShowTrackInfoRunnable(this, item));
		}
	}
}
