/*
 * A preference category header that uses its own layout and sets its title in the bold font on
 * each bind.
 */
package com.albetor.somtodo.ui.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.util.FontHelper;

public class SomPreferenceCategory extends PreferenceCategory {

	public SomPreferenceCategory(Context context) {
		this(context, null);
	}

	public SomPreferenceCategory(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_category);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		FontHelper.getInstance(getContext()).setFontBold(title);
	}
}
