/*
 * A CheckBoxPreference whose title can wrap onto several lines; the four constructors only pass
 * through to the superclass, and the one change is made each time the row is bound.
 */
package com.dralano.quranrawaeia.manshawi;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) { super(context); }
    public CustomCheckboxPreference(Context context, AttributeSet attrs) { super(context, attrs); }
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up by the platform id android.R.id.title; if the bound layout has no such view,
        // the row stays as the superclass bound it.
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
