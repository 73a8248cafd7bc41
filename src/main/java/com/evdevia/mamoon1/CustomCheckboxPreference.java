/*
 * Checkbox preference that passes every constructor through to CheckBoxPreference and changes only
 * how its row is bound.
 */
package com.evdevia.mamoon1;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/*
 Checkbox preference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title is looked up by the platform id after the superclass has bound the row, so the
        // change holds on each rebind; a row without that view is left as it is.
        View v = holder.findViewById(android.R.id.title);
        if (v != null) {
            ((TextView)v).setSingleLine(false);
        }
    }
}
