/*
 * A notice row that swaps in its own layout and shows or hides the new-icon view from its own
 * flag.
 */
package com.albetor.somtodo.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.albetor.somtodo.R;

public class SomNoticePreference extends SomPreference {

	/**
	 * This field shadows the parent's private mNewIcon, and the override below never sets the
	 * parent's copy.
	 */
	private boolean mNewIcon;

	public SomNoticePreference(Context context) {
		this(context, null);
	}

	public SomNoticePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayoutResource(R.layout.preference_notice);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// This runs after super.onBindView, so it decides the badge's final visibility over the
		// parent's branch.
		if (mNewIcon) {
			view.findViewById(R.id.new_icon).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.new_icon).setVisibility(View.GONE);
		}
	}

	@Override
	public void setNewIcon(boolean newIcon) {
		mNewIcon = newIcon;
		notifyChanged();
	}
}
