/*
 * Static helpers that read screen size from a context's resources; the class cannot be
 * instantiated.
 */
package com.evdevia.mamoon1;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {
	private DisplayUtils() {
	}

	/** A screen at least 600dp wide in both orientations. */
	static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** The screen's smaller side, in pixels. */
	static int getSmallestWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// For example, 1080 by 1920 gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
