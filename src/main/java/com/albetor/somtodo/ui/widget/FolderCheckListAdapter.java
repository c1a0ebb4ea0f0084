/*
 * Binds a cursor of folders to checkable folder rows, reading columns by fixed position: id, icon
 * index, title and lock flag. Each row is inflated once in newView and refilled in bindView as the
 * list recycles it.
 */
package com.albetor.somtodo.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.Resouces;

public class FolderCheckListAdapter extends CursorAdapter {
	private final int mIdIdx = 0;
	private final int mIconIdx = 1;
	private final int mTitleIdx = 2;
	private final int mLockIdx = 3;

	private LayoutInflater mInflater;

	public FolderCheckListAdapter(Context context, Cursor c) {
		// Passing true turns on auto-requery, so the list refreshes when the cursor's data
		// changes.
		super(context, c, true);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The inflated layout's root must be a CheckedFolderItemView, since bindView casts to it.
		return mInflater.inflate(R.layout.folder_checked_item, null);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		long folderId = cursor.getLong(mIdIdx);
		int icon = cursor.getInt(mIconIdx);
		String title = cursor.getString(mTitleIdx);
		boolean lock = cursor.getInt(mLockIdx) > 0;

		CheckedFolderItemView itemView = (CheckedFolderItemView) view;
		// Only ids above zero use the stored icon index into FOLDER_ICONS; an id of zero or less,
		// for example 0, shows the home icon and ignores the icon column.
		if (folderId > 0) {
			itemView.setFolderIcon(Resouces.FOLDER_ICONS[icon]);
		} else {
			itemView.setFolderIcon(R.drawable.thm_general_home);
		}
		itemView.setTitle(title);
		itemView.setLock(lock);
	}

}
