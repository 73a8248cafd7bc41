package com.evdevia.mamoon1;

final class Audioplayer_1619192689_bfc27dc133_TrackFetchListener implements TrackFetcher.FetchListener {
	@Override
	public final void onFetched(TrackData data) {
		this.outer.onTrackDataFetched(this.item, data);
	}

	@Override
	public final void onFetchStatus(String message, int code) {
		// Only HTTP and connection errors record the message in trackFetchError. Every other code is ignored.
		if ((code == TrackFetcher.ERROR_HTTP) || (code == TrackFetcher.ERROR_CONNECTION))
			this.outer.trackFetchError = message;
	}

	final Audioplayer_1619192689_bfc27dc133 outer;
	final AudioItem item;

	Audioplayer_1619192689_bfc27dc133_TrackFetchListener(
			Audioplayer_1619192689_bfc27dc133 activity,
			AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
}
