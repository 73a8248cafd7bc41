package com.evdevia.mamoon1;

import android.widget.Toast;

final class Audioplayer_1619192689_bfc27dc133_ShowErrorRunnable implements Runnable {
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.hideProgress();
		// Dialog 3 is removed first. A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1619192689_bfc27dc133 outer;

	Audioplayer_1619192689_bfc27dc133_ShowErrorRunnable(
			Audioplayer_1619192689_bfc27dc133 activity) {
		this.outer = activity;
	}
}
