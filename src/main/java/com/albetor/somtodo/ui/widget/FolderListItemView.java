/*
 * A folder list row that switches between a normal mode, showing either the to-do count or a
 * chat-plus send button, and an edit mode with delete, edit and move controls. The two flags are
 * set independently and each setter calls updateViews, which recomputes every child's visibility
 * from both. Child views are found in onFinishInflate, so the setters that touch them need
 * inflation to be done first. A one-pixel divider is drawn along the bottom after the children.
 */
package com.albetor.somtodo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.util.FontHelper;

public class FolderListItemView extends LinearLayout {

	private boolean mEditMode;
	private boolean mChattingPlus;

	private ImageView mFolderIcon;
	private TextView mTitle;
	private TextView mTodoCount;
	private ImageButton mDelete;
	private ImageButton mEdit;
	private ImageView mMove;
	private ImageView mLockIcon;

	private Button mChattingPlusButton;

	private Paint mDividerPaint;

	public FolderListItemView(Context context) {
		this(context, null);
	}

	public FolderListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mEditMode = false;
		mDividerPaint = new Paint();
		// The divider uses a fixed opaque color, independent of the theme.
		mDividerPaint.setColor(0xFFE1E1E1);
		mChattingPlus = false;
	}

	public void setEditMode(boolean editMode) {
		mEditMode = editMode;
		updateViews();
	}
	
	public void setChattingPlus(boolean chattingPlus) {
		mChattingPlus = chattingPlus;
		updateViews();
	}
	
	/**
	 * The listener is set on a button found during inflation, so this must run after
	 * onFinishInflate.
	 */
	public void setOnChattingPlusClickListener(OnClickListener listener) {
		mChattingPlusButton.setOnClickListener(listener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mDelete = (ImageButton) findViewById(R.id.delete_button);
		mFolderIcon = (ImageView) findViewById(R.id.folder_image);
		mLockIcon = (ImageView)findViewById(R.id.lock_icon);
		mTitle = (TextView) findViewById(R.id.title_text);
		mTodoCount = (TextView) findViewById(R.id.todo_count_text);
		mEdit = (ImageButton) findViewById(R.id.edit_button);
		mMove = (ImageView) findViewById(R.id.move_image);

		FontHelper.getInstance(getContext().getApplicationContext()).setFont(
				mTitle);
		FontHelper.getInstance(getContext().getApplicationContext()).setFont(
				mTodoCount);
		
		mChattingPlusButton = (Button) findViewById(R.id.kakao_send_button);
		FontHelper.getInstance(getContext().getApplicationContext()).setFont(
				mChattingPlusButton);
		
		// Applies whatever mode flags were set before inflation finished to the newly found
		// children.
		updateViews();
		
	}
	

	/**
	 * Edit mode wins over chat-plus: with both flags on, the send button and count stay hidden.
	 * Outside edit mode, chat-plus replaces the count with the send button. Controls that are
	 * shown are made non-focusable so that, inside a list, they don't take focus and block the
	 * row's own item click.
	 */
	private void updateViews() {
		if (mEditMode) {
			mDelete.setVisibility(View.VISIBLE);
			mEdit.setVisibility(View.VISIBLE);
			mMove.setVisibility(View.VISIBLE);
			mTodoCount.setVisibility(View.GONE);
			mDelete.setFocusable(false);
			mEdit.setFocusable(false);
			mMove.setFocusable(false);
			mChattingPlusButton.setVisibility(View.GONE);
		} else {
			mDelete.setVisibility(View.GONE);
			mEdit.setVisibility(View.GONE);
			mMove.setVisibility(View.GONE);
			if(mChattingPlus) {
				mTodoCount.setVisibility(View.GONE);
				mChattingPlusButton.setVisibility(View.VISIBLE);
				mChattingPlusButton.setFocusable(false);
			} else {
				mTodoCount.setVisibility(View.VISIBLE);
				mChattingPlusButton.setVisibility(View.GONE);
			}
		}
	}
	
	public void setFolderIcon(int resId) {
		mFolderIcon.setImageResource(resId);
	}
	
	public CharSequence getTitle() {
		return mTitle.getText();
	}
	
	public void setTitle(String title) {
		// The title keeps the font applied in onFinishInflate; only the text changes.
		mTitle.setText(title);
	}
	
	public void setTodoCount(int count) {
		mTodoCount.setText(String.valueOf(count));
	}
	
	public void setDeleteButtonClickListener(OnClickListener listener) {
		mDelete.setOnClickListener(listener);
	}
	
	public void setEditButtonClickListener(OnClickListener listener) {
		mEdit.setOnClickListener(listener);
	}
	
	public void setLock(boolean lock) {
		
		if(lock) {
			mLockIcon.setVisibility(VISIBLE);
		} else {
			mLockIcon.setVisibility(GONE);
		}
	}

	/**
	 * Drawing after super puts the divider on top of the children, filling the last pixel row,
	 * from getHeight() minus 1 to getHeight().
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		int dividerY = getHeight() - 1;

		canvas.drawRect(0, dividerY, getWidth(), dividerY + 1, mDividerPaint);
	}

}
