/*
 * A text field that tells a listener when the Back key is released while the soft keyboard may
 * still hold focus, without taking over the key's normal handling.
 */
package com.albetor.somtodo.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditBackText extends AppCompatEditText {

	public interface onBackKeyListener
	{
		public void onEditBack();
	}

	private onBackKeyListener mBackListener;
	public EditBackText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBackKeyListener(onBackKeyListener listener)
	{
		mBackListener = listener;
	}

	/**
	 * Key events reach this method before the input method handles them, so Back is seen even
	 * while the keyboard is open. The listener fires only on ACTION_UP, once per press, and super
	 * always runs afterward so the default Back handling still happens.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			switch(event.getAction())
			{
				case KeyEvent.ACTION_UP:
					if(mBackListener != null)
					{
						mBackListener.onEditBack();
					}
				break;
			}

		}
		return super.onKeyPreIme(keyCode, event);
	}

}
