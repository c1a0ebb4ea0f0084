/*
 * Shows a preference row with a sync button whose label, enabled state, shadow and click listener
 * come from the fields below. The setters store a value and call notifyChanged so the row is bound
 * again, and onBindView copies the fields onto the button found in that view. setLastSyncTime only
 * changes the summary text.
 */
package com.albetor.somtodo.ui.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.util.FontHelper;

public class SyncPreference extends Preference {
	/**
	 * Starts true, so the button is enabled and reads as "sync now" until setSyncEnabled(false) is
	 * called.
	 */
	private boolean mSyncEnabled = true;
	private View.OnClickListener mSyncClickListener;
	private Button mSync;

	public SyncPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_sync);
	}
	
	public SyncPreference(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		FontHelper.getInstance(getContext()).setFont((TextView)view.findViewById(android.R.id.title));
		FontHelper.getInstance(getContext()).setFont((TextView)view.findViewById(android.R.id.summary));
		
		// Looked up afresh on each bind, from whichever view is being bound.
		mSync = (Button)view.findViewById(R.id.sync_button);
		mSync.setEnabled(mSyncEnabled);
		if (mSyncEnabled) {
			mSync.setText(R.string.sync_now);
			mSync.setShadowLayer(0.00001f, 0, -2, 0x66000000);
		} else {
			mSync.setText(R.string.sync_button_disabled);
			mSync.setShadowLayer(0, 0, 0, 0);
		}
		mSync.setOnClickListener(mSyncClickListener);
		
		FontHelper.getInstance(getContext()).setFontBold(mSync);
	}
	
	/**
	 * Takes a time in epoch milliseconds. Example: 30 seconds ago shows the "now" string, 3 hours
	 * ago a relative span, and 2 days ago the formatted date. A future time gives a negative
	 * difference, so it also shows "now".
	 */
	public void setLastSyncTime(long time) {
		long diffTime = System.currentTimeMillis() - time;
		if (DateUtils.MINUTE_IN_MILLIS > diffTime) {
			setSummary(R.string.now);
		} else if (DateUtils.DAY_IN_MILLIS > diffTime) {
			setSummary(DateUtils.getRelativeTimeSpanString(time));
		} else {
			CharSequence formatString = getContext().getString(R.string.last_sync_time_date_format);
			setSummary(DateFormat.format(formatString, time));
		}
	}
	
	public void setSyncEnabled(boolean enabled) {
		// Rebinds only when the value really changes.
		if (mSyncEnabled != enabled) {
			mSyncEnabled = enabled;
			notifyChanged();
		}
	}
	
	public void setOnSyncClickListener(View.OnClickListener onSyncClickListener) {
		mSyncClickListener = onSyncClickListener;
		// Rebinds every time, even when the same listener is set again.
		notifyChanged();
	}
}
