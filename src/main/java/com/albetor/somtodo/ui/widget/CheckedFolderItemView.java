/*
 * A checkable list row showing a check mark, folder icon, title and lock badge, with its child
 * views found once inflation finishes. Because it implements Checkable, a list in choice mode can
 * drive the check image through setChecked, and toggle reuses that path. The check and lock images
 * come from theme drawables, so they follow the active theme.
 */
package com.albetor.somtodo.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.util.FontHelper;

public class CheckedFolderItemView extends LinearLayout implements Checkable {

	private ImageView mCheck;
	private ImageView mFolderIcon;
	private TextView mTitle;
	private ImageView mLockIcon;

	private boolean mChecked;

	public CheckedFolderItemView(Context context) {
		this(context, null);
	}

	public CheckedFolderItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Child views exist only after inflation, so every setter below needs this to have run first
	 * or it will dereference a null field.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCheck = (ImageView) findViewById(R.id.check);
		mFolderIcon = (ImageView) findViewById(R.id.folder_icon);
		mTitle = (TextView) findViewById(R.id.title_text);
		FontHelper.getInstance(getContext().getApplicationContext()).setFont(
				mTitle);
		mLockIcon = (ImageView)findViewById(R.id.lock_icon);
		ThemeUtils.setDrawble(getContext(), mLockIcon, "thm_lock");
	}

	public void setFolderIcon(int resId) {
		mFolderIcon.setImageResource(resId);
	}
	
	public void setFolderIcon(Drawable d) {
		mFolderIcon.setImageDrawable(d);
	}

	public CharSequence getTitle() {
		return mTitle.getText();
	}

	/**
	 * The title color is changed only on the back theme; otherwise the color from the layout is
	 * left as it is.
	 */
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
		if(ThemeUtils.isBackTheme(getContext())) {
			mTitle.setTextColor(getContext().getResources().getColor(android.R.color.white));
		}
	}

	public void setLock(boolean lock) {

		mLockIcon.setVisibility(lock ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	/**
	 * Both branches fetch the drawable by name from the theme, so the mark matches the current
	 * theme each time the state changes, even when the state is unchanged.
	 */
	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		if (checked) {
			mCheck.setImageDrawable(ThemeUtils.getDrawble(getContext(),
					"thm_general_chkbtn_on"));
		} else {
			mCheck.setImageDrawable(ThemeUtils.getDrawble(getContext(),
					"thm_general_chkbtn_off"));
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

}
