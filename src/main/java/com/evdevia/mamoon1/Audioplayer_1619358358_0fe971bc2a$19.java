package com.evdevia.mamoon1;

import android.widget.Toast;

final class Audioplayer_1619358358_0fe971bc2a$19 implements Runnable {
	final Audioplayer_1619358358_0fe971bc2a this$0;

	Audioplayer_1619358358_0fe971bc2a$19(Audioplayer_1619358358_0fe971bc2a Audioplayer_1619358358_0fe971bc2a) {
		super();
		this$0 = Audioplayer_1619358358_0fe971bc2a;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideProgress();
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
