package com.evdevia.mamoon1;

final class Audioplayer_1619358358_0fe971bc2a$16 implements TrackFetcher.FetchListener {
	final AudioItem val$a;
	final com.evdevia.mamoon1.Audioplayer_1619358358_0fe971bc2a player;

	Audioplayer_1619358358_0fe971bc2a$16(com.evdevia.mamoon1.Audioplayer_1619358358_0fe971bc2a audio, AudioItem audioitem) {
		super();
		player = audio;
		val$a = audioitem;
	}

	@Override
	public final void onFetched(TrackData trackdata) {
		// Passes the fetched data along with the item captured when this listener was created.
		player.onTrackDataFetched(val$a, trackdata);
	}

	@Override
	public final void onFetchStatus(String message, int code) {
		// Only codes -3 and -1 store the message; any other code is ignored.
		if (code == -3 || code == -1) player.fetchMessage = message;
	}
}
