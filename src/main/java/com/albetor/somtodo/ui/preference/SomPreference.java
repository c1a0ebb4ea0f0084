/*
 * The base settings row. It uses a horizontal layout by default, or a vertical one through
 * setVertical. onBindView applies fonts, colours the summary by clickability, and toggles an
 * optional new icon, right-side image and external icon, each only when the layout contains that
 * view. The icon setters store their values and call notifyChanged to trigger a rebind.
 */
package com.albetor.somtodo.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.util.FontHelper;

public class SomPreference extends Preference {

	private boolean mNewIcon;
	private boolean mShowArrow;
	private int mImgId;
	private int mExternId;
	/**
	 * Here this flag only picks the summary colour; it does not affect click handling.
	 */
	private boolean isClickable;
	private boolean isShowExternIcon;
	/**
	 * This is reassigned on every bind to the summary view of the current layout.
	 */
	private TextView summary;

	public SomPreference(Context context) {
		this(context, null, true);
	}
	
	public SomPreference(Context context, boolean isClickable) {
		this(context, null, isClickable);
	}

	public SomPreference(Context context, AttributeSet attrs) {
		this(context, attrs, true);
	}
	
	public SomPreference(Context context, AttributeSet attrs, boolean isClickable) {
		super(context, attrs);
		this.isClickable = isClickable;
		setLayoutResource(R.layout.preference_som_horizontal);
	}
	
	/**
	 * This only swaps the layout id and does not call notifyChanged.
	 */
	public void setVertical() {
		setLayoutResource(R.layout.preference_som_vertical);
	}
	
	@Override public void setSelectable(boolean selectable) {
		super.setSelectable(selectable);
	}
	
	/**
	 * There is no notifyChanged call, so the new colour shows only on the next bind.
	 */
	public void setClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView title = (TextView) view.findViewById(android.R.id.title);
		FontHelper.getInstance(getContext()).setFont(title);
		summary = (TextView)view.findViewById(android.R.id.summary);
		FontHelper.getInstance(getContext()).setFont(summary);
		if (isClickable) {
			summary.setTextColor(getContext().getResources().getColor(R.color.text_86bcbb));
		} else {
			summary.setTextColor(0xff85888b);
		}

		ImageView newIcon = (ImageView) view.findViewById(R.id.new_icon);
		// The null checks let layouts without these icon views use this class.
		if (newIcon != null) {
			if (mNewIcon) {
				newIcon.setVisibility(View.VISIBLE);
			} else {
				newIcon.setVisibility(View.GONE);
			}
		}

		ImageView arrow = (ImageView) view.findViewById(R.id.iv);
		if (arrow != null) {
			if (mShowArrow) {
				arrow.setVisibility(View.VISIBLE);
				arrow.setImageResource(mImgId);
			} else {
				arrow.setVisibility(View.GONE);
			}
		}
		ImageView extern = (ImageView) view.findViewById(R.id.extern_icon);
		if (extern != null) {
			if (isShowExternIcon) {
				extern.setVisibility(View.VISIBLE);
				extern.setImageResource(mExternId);
			} else {
				extern.setVisibility(View.GONE);
			}
		}
	}

	public void setNewIcon(boolean newIcon) {
		mNewIcon = newIcon;
		notifyChanged();
	}
	
	/**
	 * This always resets mImgId to the arrow drawable, even when hiding it, so a custom id set
	 * earlier is lost.
	 */
	public void setImage(boolean showArrow) {
		mShowArrow = showArrow;
		mImgId = R.drawable.arrow_right;
		notifyChanged();
	}
	
	public void setImage(int id) {
		mShowArrow = true;
		mImgId = id;
		notifyChanged();
	}
	
	/**
	 * No shown method clears isShowExternIcon, so once set the icon stays visible on every bind.
	 */
	public void setExternIcon(int externId) {
		isShowExternIcon = true;
		mExternId = externId;
		notifyChanged();
	}
}
