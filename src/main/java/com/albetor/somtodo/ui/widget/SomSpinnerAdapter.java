/*
 * Renders each closed spinner item from a freshly inflated simple_spinner_item layout, showing the
 * string at that position in the app font from FontHelper at size 15 in a fixed grey. The context
 * must be an Activity because its layout inflater is used; drop-down rows keep ArrayAdapter's
 * default views.
 */
package com.albetor.somtodo.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.util.FontHelper;

public class SomSpinnerAdapter<T> extends ArrayAdapter<String> {
	
	/**
	 * The original array is kept so getView can index it directly.
	 */
	private String[] items;

	public SomSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
		items = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = (Activity) getContext();
		
		// A new view is inflated on every call, and convertView is not reused.
		View spinnerItemView = activity.getLayoutInflater().inflate(R.layout.simple_spinner_item, null);
		
		TextView textView = (TextView) spinnerItemView.findViewById(R.id.text1);
		String item = items[position];

		if (items != null && items.length == 0 && TextUtils.isEmpty(item))
			return spinnerItemView;

		textView.setText(item);
		
		FontHelper helper = FontHelper.getInstance(getContext());
		helper.setFont(textView);
		
		textView.setTextSize(15);
		textView.setTextColor(Color.parseColor("#8f8f8f"));
		return spinnerItemView;
	}

}
