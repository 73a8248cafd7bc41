package com.evdevia.mamoon1;

import android.content.Intent;

/**
 * The newer player, listing the playlist that its own playlist manager loads.
 */
public class Audioplayer_1619358358_0fe971bc2a extends TrackListActivity {
	boolean infoReady;
	/** The last fetch error, recorded by the fetch listener. */
	String fetchMessage;

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1619358358_0fe971bc2a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
	}

	@Override
	String getLoadedAction() {
		return Audioplayer_1619358358_0fe971bc2a_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1619358358_0fe971bc2a_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void fetchTrack(AudioItem item) {
		fetchMessage = null;
		new TrackFetcher(item.uri, new Audioplayer_1619358358_0fe971bc2a$16(this, item)).start();
	}

	/** Runs on the fetcher's thread; what it shows runs on the UI thread. */
	void onTrackDataFetched(AudioItem item, TrackData data) {
		if (data != null) {
			final TrackInfo info = TrackInfo.read(data);
			final TrackInfoCallback callback = new Audioplayer_1619358358_0fe971bc2a$17(this, item);
			runOnUiThread(() -> callback.onTrackInfo(info));
		} else if (fetchMessage != null) {
			runOnUiThread(new Audioplayer_1619358358_0fe971bc2a$19(this));
		} else {
			runOnUiThread(new Audioplayer_1619358358_0fe971bc2a$18(this, item));
		}
	}
}
