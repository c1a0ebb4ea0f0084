/*
 * Renders one row of a to-do list and switches its controls between a normal mode and an edit
 * mode. onFinishInflate looks up the child views by id, sets their fonts and calls updateViews.
 * setEditMode and setChattingPlus call updateViews again, so the visible controls follow those two
 * flags. In normal mode the done and favorite checkboxes show, and favorite is enabled only while
 * done is unchecked. In edit mode the check image, the edit button and the move handle show, and
 * the row's own Checkable state picks which image mCheck draws.
 */
package com.albetor.somtodo.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.Utils;
import com.albetor.util.FontHelper;

import java.util.Calendar;

public class TodoListItemView extends LinearLayout implements Checkable {
    private ImageView mCheck;
    private CheckBox mDone;
    private CheckBox mFavorite;
    private TextView mContent;
    private ImageView mDoneLine;
    private ImageView mMemo;
    private ImageView mNotification;
    private TextView mDate;
    private ImageButton mEdit;
    private ImageView mMove;

    /**
     * Only updateViews reads mEditMode and mChattingPlus, and each setter calls it, so the
     * controls change as soon as a flag changes.
     */
    private boolean mEditMode = false;
    /**
     * mChecked is the Checkable state and is separate from the done checkbox; it only decides
     * which image mCheck shows.
     */
    private boolean mChecked = false;
    private Paint mDividerPaint = new Paint();
    private Button mChattingPlusButton;
    private boolean mChattingPlus = false;

    public TodoListItemView(Context context) {
        this(context, null);
    }

    public TodoListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // dispatchDraw paints the bottom divider with this colour. The one-argument constructor
        // also reaches this line, with null attributes.
        mDividerPaint.setColor(0xffe1e1e1);
    }

    /**
     * Call this only after inflation, because updateViews uses child views that are null until
     * onFinishInflate assigns them.
     */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        updateViews();
    }
    
    public void setChattingPlus(boolean chattingPlus) {
    	mChattingPlus = chattingPlus;
    	updateViews();
    }
    
    /**
     * mChattingPlusButton is assigned in onFinishInflate, so this must be called after inflation.
     */
    public void setOnChattingPlusClickListener(View.OnClickListener listener) {
    	mChattingPlusButton.setOnClickListener(listener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDone = (CheckBox) findViewById(R.id.done);
        // Keeps favorite disabled while the task is done, whether done changes by a tap or through
        // setDone.
        mDone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mFavorite.setEnabled(!mDone.isChecked());
            }
        });
        mCheck = (ImageView) findViewById(R.id.check);
        mFavorite = (CheckBox) findViewById(R.id.favorite);
        mContent = (TextView) findViewById(R.id.content_text);
        mDoneLine = (ImageView) findViewById(R.id.done_line);
        mDate = (TextView) findViewById(R.id.date_text);
        mNotification = (ImageView) findViewById(R.id.notification_icon);
        mMemo = (ImageView) findViewById(R.id.memo_icon);
        mEdit = (ImageButton) findViewById(R.id.edit_button);
        mMove = (ImageView) findViewById(R.id.move_image);

        // Both text views get their font from the same helper, created from the application
        // context.
        FontHelper.getInstance(getContext().getApplicationContext()).setFont(mContent);
        FontHelper.getInstance(getContext().getApplicationContext()).setFont(mDate);

        mChattingPlusButton = (Button) findViewById(R.id.kakao_send_button);
        FontHelper.getInstance(getContext().getApplicationContext()).setFontBold(mChattingPlusButton);

        // Applies the current flags to the freshly found views. Before any setter runs, this is
        // normal mode without the extra button.
        updateViews();
    }

    private void updateViews() {
        // Edit mode hides done with INVISIBLE, so it keeps its space, but removes favorite
        // entirely with GONE.
        if (mEditMode) {
            mDone.setVisibility(View.INVISIBLE);
            mCheck.setVisibility(View.VISIBLE);
            mFavorite.setEnabled(false);
            mFavorite.setVisibility(View.GONE);
            mEdit.setVisibility(View.VISIBLE);
            mMove.setVisibility(View.VISIBLE);
            // The children are made non-focusable so they do not take focus away from the row
            // itself.
            mDone.setFocusable(false);
            mFavorite.setFocusable(false);
            mEdit.setFocusable(false);
            mMove.setFocusable(false);
            mChattingPlusButton.setVisibility(View.GONE);
        } else {
            mDone.setVisibility(View.VISIBLE);
            mCheck.setVisibility(View.GONE);
            // Favorite's enabled state is taken from done again, because edit mode disabled it.
            mFavorite.setEnabled(!mDone.isChecked());
            mFavorite.setVisibility(View.VISIBLE);
            mEdit.setVisibility(View.GONE);
            mMove.setVisibility(View.GONE);
            mDone.setFocusable(false);
            mFavorite.setFocusable(false);

            // The extra button shows only in normal mode and only while mChattingPlus is set.
            if (mChattingPlus) {
                mChattingPlusButton.setVisibility(View.VISIBLE);
                mChattingPlusButton.setFocusable(false);
            } else {
                mChattingPlusButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so it lies on top of them. The strip runs from y = height - 1
        // to height, so in a 120-pixel row it covers pixel row 119.
        canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), mDividerPaint);
    }

    public void setDone(boolean done) {
        // setChecked fires the listener from onFinishInflate only when the state actually changes,
        // and that listener updates whether favorite is enabled.
        mDone.setChecked(done);
        if (done) {
            mDoneLine.setVisibility(View.VISIBLE);
        } else {
            mDoneLine.setVisibility(View.GONE);
        }
    }

    public void setFavorite(boolean favorite) {
        mFavorite.setChecked(favorite);
    }

    public void setDoneClickListener(View.OnClickListener l) {
        mDone.setOnClickListener(l);
    }

    public void setFavoriteClickListener(View.OnClickListener l) {
        mFavorite.setOnClickListener(l);
    }

    public void setContent(CharSequence text) {
        mContent.setText(text);
    }

    public void setDate(long timeMillis) {
        // A time of zero means no date, and the text view is removed from the layout.
        if (timeMillis == 0) {
            mDate.setVisibility(View.GONE);
        } else {
            mDate.setVisibility(View.VISIBLE);
            mDate.setText(Utils.getDate(timeMillis));
            // c becomes midnight at the start of tomorrow, local time. For example, at 15:00 on
            // day D, c is 00:00:00.000 on day D+1. Any time on day D or earlier gets the first
            // colour, and any time from D+1 on gets the second.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (timeMillis < c.getTimeInMillis()) {
                mDate.setTextColor(0xffe55425);
            } else {
                mDate.setTextColor(0xff989898);
            }
        }
    }

    public void setHasNotification(boolean on) {
        if (on) {
            mNotification.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, so the row keeps its shape.
            mNotification.setVisibility(View.INVISIBLE);
        }
    }

    public void setMemo(String memo) {
        // Only whether memo text exists matters. Both null and empty hide the icon, and the text
        // itself is never shown.
        if (TextUtils.isEmpty(memo)) {
            mMemo.setVisibility(View.INVISIBLE);
        } else {
            mMemo.setVisibility(View.VISIBLE);
        }
    }

    public void setEditClickListener(View.OnClickListener l) {
        mEdit.setOnClickListener(l);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // This changes only the check image used in edit mode; the done checkbox is not touched.
        mChecked = checked;
        if (checked) {
            mCheck.setImageResource(R.drawable.thm_general_chkbtn_on);
        } else {
            mCheck.setImageResource(R.drawable.thm_general_chkbtn_off);
        }
    }

    @Override
    public void toggle() {
        // Goes through setChecked, so the image always matches the new state.
        setChecked(!mChecked);
    }
}
