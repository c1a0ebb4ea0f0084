/*
 * A checkable row for lock settings where the checked state picks the check image and shows or
 * hides the lock badge. A list in choice mode can drive it through setChecked, and toggle reuses
 * that path.
 */
package com.albetor.somtodo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.albetor.somtodo.R;

public class LockSettingFolderItem extends LinearLayout implements Checkable {

	private ImageView mCheckedView;
	private ImageView mLockIcon;

	private boolean mChecked;

	public LockSettingFolderItem(Context context) {
		this(context, null);
	}

	public LockSettingFolderItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mCheckedView = (ImageView) findViewById(R.id.check);
		// The lock icon may be absent from a layout, which setChecked allows for; the check view
		// must be present.
		mLockIcon = (ImageView) findViewById(R.id.lock_icon);

	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	/**
	 * setChecked has to run after inflation, because mCheckedView is dereferenced without a null
	 * check.
	 */
	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		if (checked) {
			mCheckedView.setImageResource(R.drawable.btn_lock_check_on);
			if (mLockIcon != null)
				mLockIcon.setVisibility(VISIBLE);
		} else {
			mCheckedView.setImageResource(R.drawable.btn_lock_check_off);
			if (mLockIcon != null)
				mLockIcon.setVisibility(GONE);
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

}
