/*
 * Runnable that removes dialog 3, hides the progress indicator on the held activity, and shows a
 * long toast saying the track info could not be obtained.
 */
package com.evdevia.mamoon1;

import android.widget.Toast;

final class Audioplayer_1619192689_bfc27dc133_ShowErrorRunnable implements Runnable {
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.hideProgress();
		// Dialog 3 is removed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audioplayer_1619192689_bfc27dc133 outer;

	Audioplayer_1619192689_bfc27dc133_ShowErrorRunnable(
			Audioplayer_1619192689_bfc27dc133 activity) {
		this.outer = activity;
	}
}
