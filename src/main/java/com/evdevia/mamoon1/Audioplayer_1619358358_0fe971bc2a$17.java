package com.evdevia.mamoon1;

final class Audioplayer_1619358358_0fe971bc2a$17 implements TrackInfoCallback {
	final AudioItem val$a;
	final com.evdevia.mamoon1.Audioplayer_1619358358_0fe971bc2a player;

	Audioplayer_1619358358_0fe971bc2a$17(com.evdevia.mamoon1.Audioplayer_1619358358_0fe971bc2a audio, AudioItem audioitem) {
		super();
		player = audio;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		player.removeDialog(3);
		player.hideProgress();
		// Title and description always come from the item, whatever trackinfo holds.
		player.infoTitle = val$a.title;
		if (trackinfo != null) {
			player.infoArtist = trackinfo.artist;
			player.infoAlbum = trackinfo.album;
			player.infoGenre = trackinfo.genre;
		} else {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoDescription = val$a.description;
		player.updateTrackInfo();
		// Set only after every info field has been assigned.
		player.infoReady = true;
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
