/*
 * Follows the older player's flow, with its listener, callback and runnables as nested classes.
 * TrackFetchListener passes fetched data back to onTrackDataFetched and keeps HTTP and connection
 * error messages in fetchMessage. Each of the three UI-thread outcomes clears dialog 3 and the
 * progress indicator. It then either fills the info fields and shows dialog 2, or shows a toast.
 */
package com.evdevia.mamoon1;

import android.content.Intent;
import android.widget.Toast;

/**
 * The newer player, listing the playlist that its own playlist manager loads.
 */
public class Audioplayer_1619358358_0fe971bc2a extends TrackListActivity {
	/**
	 * Set true once the info fields are filled for dialog 2; the error path leaves it as it was.
	 */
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
		// Cleared first, so a message from an earlier fetch cannot pick the error branch for this
		// one.
		fetchMessage = null;
		new TrackFetcher(item.uri, new TrackFetchListener(this, item)).start();
	}

	/** Runs on the fetcher's thread; what it shows runs on the UI thread. */
	void onTrackDataFetched(AudioItem item, TrackData data) {
		if (data != null) {
			final TrackInfo info = TrackInfo.read(data);
			final TrackInfoCallback callback = new ShowTrackInfoCallback(this, item);
			runOnUiThread(() -> callback.onTrackInfo(info));
		} else if (fetchMessage != null) {
			runOnUiThread(new ShowErrorRunnable(this));
		} else {
			runOnUiThread(new ShowTrackInfoRunnable(this, item));
		}
	}

	/**
	 * Holds the item, so each result reaches onTrackDataFetched paired with the track it was
	 * fetched for.
	 */
	static final class TrackFetchListener implements TrackFetcher.FetchListener {
		final AudioItem item;
		final Audioplayer_1619358358_0fe971bc2a player;

		TrackFetchListener(Audioplayer_1619358358_0fe971bc2a activity, AudioItem audioitem) {
			super();
			player = activity;
			item = audioitem;
		}

		@Override
		public final void onFetched(TrackData trackdata) {
			// Passes the fetched data along with the item captured when this listener was created.
			player.onTrackDataFetched(item, trackdata);
		}

		@Override
		public final void onFetchStatus(String message, int code) {
			// Only HTTP and connection errors store the message; any other code is ignored.
			if (code == TrackFetcher.ERROR_HTTP || code == TrackFetcher.ERROR_CONNECTION) player.fetchMessage = message;
		}
	}

	/**
	 * Runs on the UI thread with info already parsed on the fetcher's thread.
	 */
	static final class ShowTrackInfoCallback implements TrackInfoCallback {
		final AudioItem item;
		final Audioplayer_1619358358_0fe971bc2a player;

		ShowTrackInfoCallback(Audioplayer_1619358358_0fe971bc2a activity, AudioItem audioitem) {
			super();
			player = activity;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// Dialog 3 is removed before dialog 2 is shown.
			player.removeDialog(3);
			player.hideProgress();
			// Title and description always come from the item, whatever trackinfo holds.
			player.infoTitle = item.title;
			// A null trackinfo blanks artist, album and genre instead of leaving a previous
			// track's values.
			if (trackinfo != null) {
				player.infoArtist = trackinfo.artist;
				player.infoAlbum = trackinfo.album;
				player.infoGenre = trackinfo.genre;
			} else {
				player.infoArtist = "";
				player.infoAlbum = "";
				player.infoGenre = "";
			}
			// The comment field is always blank on this path.
			player.infoComment = "";
			player.infoDescription = item.description;
			player.updateTrackInfo();
			// Set only after every info field has been assigned.
			player.infoReady = true;
			player.prepareTrackInfoDialog();
			player.showDialog(2);
		}
	}

	/**
	 * Used when no data came and no error was recorded. It shows dialog 2 with the item's title
	 * and description and every other info field blank.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Audioplayer_1619358358_0fe971bc2a player;
		final AudioItem item;

		ShowTrackInfoRunnable(Audioplayer_1619358358_0fe971bc2a activity, AudioItem audioitem) {
			super();
			player = activity;
			item = audioitem;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			player.hideProgress();
			player.prepareTrackInfoDialog();
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
			player.infoComment = "";
			player.infoDescription = item.description;
			player.updateTrackInfo();
			player.infoReady = true;
			player.showDialog(2);
		}
	}

	/**
	 * Leaves infoReady and the info fields untouched and shows no dialog, only a long toast.
	 */
	static final class ShowErrorRunnable implements Runnable {
		final Audioplayer_1619358358_0fe971bc2a player;

		ShowErrorRunnable(Audioplayer_1619358358_0fe971bc2a activity) {
			super();
			player = activity;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			player.hideProgress();
			Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
