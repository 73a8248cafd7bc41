/*
 * Checks that binding a CustomCheckboxPreference lets its title span more than one line. The
 * preference is added to a PreferenceScreen so it belongs to a PreferenceManager, and its layout
 * and widget layout are inflated by hand into one view that a PreferenceViewHolder wraps, as a
 * preference list would do.
 */
package com.evdevia.mamoon1;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	@Test
	public void titleWrapsInAPreferenceScreen() {
		// The preference theme overlay supplies the attributes the preference layouts need in
		// order to inflate.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				android.support.v7.preference.R.style.PreferenceThemeOverlay);
		PreferenceManager manager = new PreferenceManager(context);
		PreferenceScreen screen = manager.createPreferenceScreen(context);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A long title that may take more than one line");
		screen.addPreference(preference);

		View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
		ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
		// The widget layout goes into the widget frame, as the preference list places it.
		LayoutInflater.from(context).inflate(preference.getWidgetLayoutResource(), widgetFrame);
		TextView title = view.findViewById(android.R.id.title);
		// Forced to one line first, so the assertion shows that binding undid it.
		title.setSingleLine(true);
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

		assertFalse(title.getMaxLines() == 1);
		assertTrue(title.getText().toString().startsWith("A long title"));
	}
}
