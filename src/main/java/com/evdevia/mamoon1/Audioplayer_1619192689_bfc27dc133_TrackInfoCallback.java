/*
 * Callback that, once track info arrives, closes dialog 3 and the progress indicator, takes the
 * title and description from the item and the artist, album and genre from the info, and shows
 * dialog 2.
 */
package com.evdevia.mamoon1;

final class Audioplayer_1619192689_bfc27dc133_TrackInfoCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.hideProgress();
		this.outer.infoTitle = this.item.title;
		// A null info clears artist, album and genre to empty strings, so a missing result still
		// opens the dialog.
		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoGenre = info.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}

	final Audioplayer_1619192689_bfc27dc133 outer;
	final AudioItem item;

	Audioplayer_1619192689_bfc27dc133_TrackInfoCallback(
			Audioplayer_1619192689_bfc27dc133 activity,
			AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
}
