/*
 * Runnable that closes dialog 3 and the progress indicator, fills the activity's track-info fields
 * from the item alone, and then shows dialog 2.
 */
package com.evdevia.mamoon1;

final class Audioplayer_1619192689_bfc27dc133_ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.hideProgress();
		this.outer.prepareTrackInfoDialog();
		// Artist, album, genre and comment are set to empty strings, so no values from a track
		// shown earlier remain.
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		this.outer.updateTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	final Audioplayer_1619192689_bfc27dc133 outer;
	final AudioItem item;

	Audioplayer_1619192689_bfc27dc133_ShowTrackInfoRunnable(
			Audioplayer_1619192689_bfc27dc133 activity,
			AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
}
