/*
 * Wraps a bottom bar found inside a supplied view. It locates an optional container, a required
 * toolbar and an optional editbar, and gives both bars the given background. It builds items from
 * the bottombar_item layout (icon button, label and badge), each wired to one listener.
 * setEditMode switches which bar is visible, and the bar starts in normal mode.
 */
package com.albetor.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.ThemeUtils;

public class BottomBar {

    private Activity mActivity;
    private LinearLayout mToolbar;
    private LinearLayout mEditbar;
    private Drawable mBg;
    private View mView;
    private View mBottombarView;

    /**
     * initialize runs immediately, so the view must already contain the bar's children.
     */
    public BottomBar(Activity activity, View view, Drawable backgroundDrawble) {
        mView = view;
        mBg = backgroundDrawble;
        mActivity = activity;
        initialize();
    }
    
    /**
     * Clears every toolbar item; the null check allows a call before the toolbar exists.
     */
    public void removeAllViewsToolbar(){
    	if(mToolbar!=null){
    		mToolbar.removeAllViews();
    	}
    }
    
    public View getBottomView(){
    	return mBottombarView;
    }
    
    public ViewGroup getToolbar(){
    	return mToolbar;
    }
    
    public ViewGroup getEditbar(){
    	return mEditbar;
    }

    public View getBottombarView() {
        return mBottombarView;
    }

    private void initialize(){
    	// The container is optional; without it, touch blocking is skipped.
    	mBottombarView = mView.findViewById(R.id.bottom_container);
    	if (mBottombarView != null) {
            // consume touches so they don't reach views below the bar
            mBottombarView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch, so nothing beneath the bar receives it.
                    return true;
                }
            });
    	}
        // The toolbar is required: the cast and the background call are unguarded.
        mToolbar = (LinearLayout) mView.findViewById(R.id.toolbar);
        mToolbar.setBackgroundDrawable(mBg);
        mEditbar = (LinearLayout) mView.findViewById(R.id.editbar);
        if(mEditbar!=null){
        	mEditbar.setBackgroundDrawable(mBg);
        }
        // Starts with the toolbar visible and the editbar hidden.
        setEditMode(false);
    }

    /**
     * Returns the item so callers can reach it later; addEditbarItem returns nothing.
     */
    public RelativeLayout addToolbarItem(int txtRes, String iconRes, int textColor, View.OnClickListener listener) {
        RelativeLayout itemView = makeBottomBarItem(txtRes, iconRes, textColor, listener);
        mToolbar.addView(itemView);
        return itemView;
    }

    public void addEditbarItem(int txtRes, String iconRes, int textColor, View.OnClickListener listener) {
        // Requires the editbar to exist, since mEditbar is not null-checked here.
        mEditbar.addView(makeBottomBarItem(txtRes, iconRes, textColor, listener));
    }

    private RelativeLayout makeBottomBarItem(int txtRes, String iconRes, int textColor, View.OnClickListener listener) {
        return makeBottomBarItem(txtRes, iconRes, textColor, listener, false);
    }

    @SuppressWarnings("deprecation")
    private RelativeLayout makeBottomBarItem(int txtRes, String iconRes, int textColor, View.OnClickListener listener, Boolean isSelected) {
        // With weight 1, items share the bar's free space equally along its orientation.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Inflated with no parent, so the layout params are set explicitly on the next line.
        RelativeLayout item = (RelativeLayout) LayoutInflater.from(mActivity)
                .inflate(R.layout.bottombar_item, null);
        // Lets the item's drawable state reflect its children, such as the pressed button.
        item.setAddStatesFromChildren(true);
        item.setLayoutParams(params);
        
        ImageButton btn = (ImageButton)item.findViewById(R.id.ibtn);
        // An empty icon name keeps the layout's default drawable.
        if(!"".equals(iconRes)){
        	ThemeUtils.setDrawble(mActivity, btn, iconRes);
        }
        
        btn.setPadding(0, 0, 0, 0);
        // The same listener is set on the button and on the whole item, so tapping either fires
        // it.
        btn.setOnClickListener(listener);
        TextView tv = (TextView) item.findViewById(R.id.tv);
        // setTextSize(float) uses sp, giving a 10sp label.
        tv.setTextSize(10);
        tv.setTextColor(textColor);
        
        tv.setGravity(Gravity.CENTER); 
        // If the string lookup fails, the label keeps its layout text instead of throwing.
        try {
            tv.setText(mActivity.getResources().getString(txtRes));
        } catch (Exception e) {
        }

        FontHelper.getInstance(mActivity).setFont(tv);
        ImageView newIcon = (ImageView) item.findViewById(R.id.newicon);
        // The badge drawable is always set; whether it shows depends on the layout or the caller.
        newIcon.setBackgroundDrawable(ThemeUtils.getDrawble(mActivity, "thm_toolbar_setting_new"));
        item.setOnClickListener(listener);
        return item;
    }

    public void setEditMode(boolean editMode) {
    	// With no editbar, the toolbar change is applied before the null editbar throws, and the
    	// exception is only logged.
    	try{
	        if (editMode) {
	            mToolbar.setVisibility(View.GONE);
	            mEditbar.setVisibility(View.VISIBLE);
	        } else {
	            mToolbar.setVisibility(View.VISIBLE);
	            mEditbar.setVisibility(View.GONE);
	        }
    	}catch(Exception e){
    		SomLog.e(""+e.getMessage());
    	}
    }
}
