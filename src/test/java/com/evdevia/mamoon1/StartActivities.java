/*
 * Launches each player's launcher activity under Robolectric with native graphics, so drawing its
 * decor view gives real pixels. The drawing is saved as a PNG under target/, and the texts on
 * screen are printed. Nothing is asserted: a run fails only on an exception, such as target/ not
 * existing when the PNG is written.
 */
package com.evdevia.mamoon1;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start: launches each launcher activity, delivers the service intents it starts, writes a
 * PNG of its screen to target/ and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivities {
	@After
	public void tearDown() {
		Host.stopAll();
	}

	@Test
	public void startPlayer() throws IOException {
		start(Audioplayer_1619192689_bfc27dc133.class);
	}

	@Test
	public void startNewerPlayer() throws IOException {
		start(Audioplayer_1619358358_0fe971bc2a.class);
	}

	private static void start(Class<? extends Activity> type) throws IOException {
		// setup() takes the activity through creation, start, resume and layout; the services it
		// started are handled after that.
		Activity activity = Robolectric.buildActivity(type).setup().get();
		Host.deliverStartedServices();
		View screen = activity.getWindow().getDecorView();
		// The size comes from the decor view's layout, and createBitmap throws if the width or
		// height is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/" + type.getSimpleName() + ".png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(type.getSimpleName() + " shows:");
		printTexts(screen);
	}

	private static void printTexts(View view) {
		// Views are visited depth first, and only TextViews that are shown are printed.
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
