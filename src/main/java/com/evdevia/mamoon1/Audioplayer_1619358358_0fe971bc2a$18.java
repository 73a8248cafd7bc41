package com.evdevia.mamoon1;

final class Audioplayer_1619358358_0fe971bc2a$18 implements Runnable {
	final Audioplayer_1619358358_0fe971bc2a this$0;
	final AudioItem val$a;

	Audioplayer_1619358358_0fe971bc2a$18(Audioplayer_1619358358_0fe971bc2a Audioplayer_1619358358_0fe971bc2a, AudioItem audioitem) {
		super();
		this$0 = Audioplayer_1619358358_0fe971bc2a;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.prepareTrackInfoDialog();
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$a.description;
		this$0.updateTrackInfo();
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
