/*
 * Gives a checkbox preference its own row layout and, on every bind, applies the app font from the
 * font helper to the row's title and summary.
 */
package com.albetor.somtodo.ui.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.util.FontHelper;

public class SomCheckBoxPreference extends CheckBoxPreference {

	public SomCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_checkbox);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Runs after the base bind, so the title and summary already hold their text; the layout
		// must put TextViews under both standard ids or these casts fail.
		FontHelper.getInstance(getContext()).setFont((TextView)view.findViewById(android.R.id.title));
		FontHelper.getInstance(getContext()).setFont((TextView)view.findViewById(android.R.id.summary));
	}
}
