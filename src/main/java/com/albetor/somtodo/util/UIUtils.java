/*
 * Builds single-choice list dialogs whose rows are drawn by custom adapters over SingleChoiceItem
 * objects. The checked state lives in each item's flag: the click listener clears every flag, sets
 * the clicked one and asks the adapter to redraw, so the radio buttons follow the flags rather
 * than the list view. The two-line variant shows its dialog itself, while the font variant returns
 * its dialog unshown and the caller must call show().
 */
package com.albetor.somtodo.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albetor.somtodo.R;
import com.albetor.util.FontHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIUtils {

	/**
	 * items2 is read at the same index as items1, so it must be at least as long. A checkedIndex
	 * outside the range leaves every row unchecked. The positive button hands listener only the
	 * button press.
	 */
	public static Dialog showSingleChoiceTwoLineListDialog(Context context, int title, String[] items1, String[] items2,
			int checkedIndex, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);

		ArrayList<SingleChoiceItem> data = new ArrayList<SingleChoiceItem>();
		for (int i = 0, count = items1.length; i < count; i++) {
			SingleChoiceItem item = new SingleChoiceItem(items1[i], items2[i]);
			if (checkedIndex == i)
				item.setChk(true);
			data.add(item);
		}

		final ArrayAdapter<SingleChoiceItem> adapter = new ArrayAdapter<UIUtils.SingleChoiceItem>(context,
				R.layout.select_dialog_singlechoice_twoline, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// A row is inflated without a parent only when no recycled view is offered;
				// recycled rows keep old content, so all three fields must be set on every call.
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.select_dialog_singlechoice_twoline, null);
				}

				SingleChoiceItem item = getItem(position);

				((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getText1());
				((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getText2());
				((RadioButton) convertView.findViewById(android.R.id.checkbox)).setChecked(item.isChk());

				return convertView;
			}
		};

		builder.setSingleChoiceItems(adapter, checkedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Every flag is cleared first, so toggling the clicked item always leaves exactly
				// that one checked, even when it was already checked.
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.getItem(i).setChk(false);
				}

				SingleChoiceItem item = adapter.getItem(which);
				item.setChk(!item.isChk());
				adapter.notifyDataSetChanged();
			}
		});

		builder.setPositiveButton(R.string.positive, listener);

		AlertDialog aDialog = builder.create();
		aDialog.getListView().setSelector(R.drawable.dialog_list_selector);
		aDialog.show();

		return aDialog;
	}
	/**
	 * Follows the same flow with one text line per row and adds a negative button with no
	 * listener, which just dismisses the dialog. Each row's text view is passed to
	 * FontHelper.setFont together with the row position.
	 */
	public static Dialog showFontChoiceListDialog(final Context context, int title, String[] items, int checkedIndex,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String item1 : items) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text1", item1);
			list.add(map);
		}

		ArrayList<SingleChoiceItem> data = new ArrayList<SingleChoiceItem>();
		for (int i = 0, count = items.length; i < count; i++) {
			SingleChoiceItem item = new SingleChoiceItem(items[i]);
			if (checkedIndex == i)
				item.setChk(true);
			data.add(item);
		}

		final ArrayAdapter<SingleChoiceItem> adapter = new ArrayAdapter<UIUtils.SingleChoiceItem>(context,
				R.layout.select_dialog_singlechoice, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.select_dialog_singlechoice, null);
				}

				SingleChoiceItem item = getItem(position);

				TextView tv =((TextView) convertView.findViewById(android.R.id.text1));
				tv.setText(item.getText1());
				FontHelper.getInstance(context).setFont(tv, position);
				((RadioButton) convertView.findViewById(android.R.id.checkbox)).setChecked(item.isChk());

				return convertView;
			}
		};

		builder.setSingleChoiceItems(adapter, checkedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// As in the two-line dialog, clearing every flag before toggling means a click
				// always checks only the clicked row.
				for (int i = 0; i < adapter.getCount(); i++) {
					adapter.getItem(i).setChk(false);
				}

				SingleChoiceItem item = adapter.getItem(which);
				item.setChk(!item.isChk());
				adapter.notifyDataSetChanged();
			}
		});

		builder.setPositiveButton(R.string.positive, listener);
		builder.setNegativeButton(R.string.negative, null);

		AlertDialog dialog = builder.create();
		dialog.getListView().setSelector(R.drawable.dialog_list_selector);

		return dialog;
	}
	/**
	 * Row model holding two texts and a checked flag that the dialogs' click listeners change in
	 * place. The one-text constructor sets text2 to "", so items built that way never return null
	 * from getText2.
	 */
	static class SingleChoiceItem {
		private String text1;
		private String text2;
		private boolean isChk = false;

		public SingleChoiceItem(String text1) {
			this.text1 = text1;
			this.text2 = "";
		}

		public SingleChoiceItem(String text1, String text2) {
			this.text1 = text1;
			this.text2 = text2;
		}

		public String getText1() {
			return text1;
		}

		public String getText2() {
			return text2;
		}

		public boolean isChk() {
			return isChk;
		}

		public void setChk(boolean isChk) {
			this.isChk = isChk;
		}
	}
}
