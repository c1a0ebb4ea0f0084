/*
 * Shows to-do search results in a list fragment, fed by a cursor loader that queries the
 * provider's search URI. Typed text arrives through search, and filter changes arrive through the
 * radio-group listener; both restart loader 0, whose onCreateLoader rebuilds the URI and WHERE
 * clause from mSearch, the checked filter and the folder id from the launching intent.
 * SearchAdapter draws a folder header wherever the folder changes between adjacent rows. It also
 * writes done and favorite toggles back to the provider, so the list refreshes. onCreateView must
 * run before the loader is created, since onCreateLoader reads mFilterGroup.
 */
package com.albetor.somtodo.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.ui.widget.TodoListItemView;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.Resouces;
import com.albetor.somtodo.util.SomLog;
import com.albetor.util.FontHelper;

public class SearchFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Starts empty, so the first load from onActivityCreated runs before any text is typed.
	 */
	private String mSearch = "";

	/**
	 * Read from the intent extra "folder_id", or -1 when absent; only values above zero narrow the
	 * query to one folder, otherwise the lock condition applies.
	 */
	private long mFolderId;
	private View mContentView;
	private RadioGroup mFilterGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container, false);
		// Hidden from onActivityCreated until the first result reaches onLoadFinished.
		mContentView = rootView.findViewById(android.R.id.content);

		mFilterGroup = (RadioGroup) rootView.findViewById(R.id.filter_group);
		mFilterGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked filter is read inside onCreateLoader, so restarting the loader is
				// all a change needs.
				getLoaderManager().restartLoader(0, null, SearchFragment.this);
			}
		});

		int[] tvIds = { R.id.all_button, R.id.today_button,
				R.id.favorite_button, R.id.todo_button, R.id.done_button,
				R.id.empty_text, };
		for (int id : tvIds) {
			TextView tv = (TextView) rootView.findViewById(id);
			FontHelper.getInstance(getActivity().getApplicationContext())
					.setFont(tv);
		}
		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) l.getItemAtPosition(position);
		// Item URIs are built per folder, so the row's own folder is read before appending its id.
		long folderId = c.getLong(c.getColumnIndexOrThrow("folder_id"));

		Intent intent = new Intent(Intent.ACTION_VIEW,
				ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id));
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Get folder id
		mFolderId = getActivity().getIntent().getLongExtra("folder_id",
				-1);

		SearchAdapter adapter = new SearchAdapter(getActivity(), null);
		setListAdapter(adapter);
		getLoaderManager().initLoader(0, null, this);

		mContentView.setVisibility(View.GONE);
	}

	public void search(String text) {
		mSearch = text;

		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Encoding keeps slashes or spaces in the text from altering the URI path.
		Uri uri = Uri.withAppendedPath(SomTodo.Todos.CONTENT_SEARCH_URI,
				Uri.encode(mSearch));

		StringBuilder where = new StringBuilder();
		// Stays empty for the all button and when no button is checked, leaving only the folder or
		// lock condition.
		String filterType = "";
		switch (mFilterGroup.getCheckedRadioButtonId()) {
		case R.id.all_button:
			GaEventUtils.sendEvent(getActivity(), "Phone", "Search",
					"Search_All");
			filterType = "";
			break;
		case R.id.today_button:
			GaEventUtils.sendEvent(getActivity(), "Phone", "Search",
					"Search_Today");
			// Compares the day of expire_time, read as Unix seconds, with today in local time, and
			// keeps only unfinished items.
			filterType = "date(expire_time, 'unixepoch', 'localtime') = date('now', 'localtime') AND is_done = 0";
			break;
		case R.id.favorite_button:
			GaEventUtils.sendEvent(getActivity(), "Phone", "Search",
					"Search_Starred");
			filterType = "is_favorite = 1";
			break;
		case R.id.todo_button:
			GaEventUtils.sendEvent(getActivity(), "Phone", "Search",
					"Search_Todo");
			filterType = "is_done = 0";
			break;
		case R.id.done_button:
			GaEventUtils.sendEvent(getActivity(), "Phone", "Search",
					"Search_Done");
			filterType = "is_done = 1";
			break;
		}
		where.append(filterType);
		if("".equals(filterType)) {
			where.append("");

			if (mFolderId > 0) {
				where.append("folder_id = " + mFolderId);
			} else {
				where.append("lock = 0 OR lock IS NULL");
			}
		} else {
			where.append(" AND (");
			if (mFolderId > 0) {
				where.append("folder_id = " + mFolderId);
			} else {
				where.append("lock = 0 OR lock IS NULL");
			}
			where.append(")");
		}
		where.insert(0, "todos.status != ? AND (").append(")");
		SomLog.d("search", "" + where.toString());
		// The placeholder is bound to "D", so rows with that status are excluded; the outer
		// parentheses keep the lock clause's OR inside that test.
		return new CursorLoader(getActivity(), uri, null, where.toString(),
				new String[] { "D" }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		((SearchAdapter) getListAdapter()).swapCursor(data);
		mContentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Drops the adapter's cursor so it keeps no reference to data the loader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((SearchAdapter) getListAdapter()).swapCursor(null);
	}

	private final class SearchAdapter extends CursorAdapter {
		private static final String FOLDER_HOME = "HOME";

		public SearchAdapter(Context context, Cursor c) {
			// Auto-requery makes the adapter observe content changes on the cursor it holds.
			super(context, c, true /* auto-requery */);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final ViewHolder holder = new ViewHolder();

			View v = View.inflate(context, R.layout.search_item, null);
			holder.folder = (TextView) v.findViewById(R.id.folder_text);
			FontHelper.getInstance(context).setFontBold(holder.folder);

			holder.todo = (TodoListItemView) v.findViewById(R.id.todo_view);

			// Stored on the tag so bindView reuses the looked-up views when the row is recycled.
			v.setTag(holder);

			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();

			final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			final long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("folder_id"));

			if (isSectionItem(cursor)) {
				// Folder
				int folderColor = cursor.getInt(cursor
						.getColumnIndexOrThrow("folder_color"));
				String folderTitle = cursor.getString(cursor
						.getColumnIndexOrThrow("folder_title"));
				// Folder id 0 gets a fixed home icon and label; other folders index the icon array
				// by their color value.
				if (folderId != 0) {
					holder.folder
							.setCompoundDrawablesWithIntrinsicBounds(
									Resouces.SEARCH_ITEM_FOLDER_ICONS[folderColor],
									0, 0, 0);
					holder.folder.setText(folderTitle);
				} else {
					holder.folder.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.thm_search_home, 0, 0, 0);
					holder.folder.setText(FOLDER_HOME);
				}
				holder.folder.setVisibility(View.VISIBLE);
			} else {
				holder.folder.setVisibility(View.GONE);
			}

			final boolean isDone = cursor.getInt(cursor
					.getColumnIndexOrThrow("is_done")) == 1;
			final boolean isFavorite = cursor.getInt(cursor
					.getColumnIndexOrThrow("is_favorite")) == 1;
			final String content = cursor.getString(cursor
					.getColumnIndexOrThrow("content"));
			final long expireTime = cursor.getLong(cursor
					.getColumnIndexOrThrow("expire_time"));
			final String memo = cursor.getString(cursor
					.getColumnIndexOrThrow("memo"));
			final boolean hasAlarm = cursor.getInt(cursor
					.getColumnIndex("has_notification")) > 0;

			holder.todo.setDone(isDone);
			// Set on every bind because recycled views would otherwise keep the previous row's id
			// and folder.
			holder.todo.setDoneClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isChecked = ((CompoundButton) v).isChecked();

					Uri uri = ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id);
					ContentValues values = new ContentValues();
					values.put("is_done", isChecked);
					ContentResolver cr = mContext.getContentResolver();
					cr.update(uri, values, null, null);
					// Notifying the search URI makes the loader reload, so filtered lists drop
					// rows that no longer match.
					cr.notifyChange(SomTodo.Todos.CONTENT_SEARCH_URI, null);
				}
			});

			holder.todo.setFavorite(isFavorite);
			holder.todo.setFavoriteClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isChecked = ((CompoundButton) v).isChecked();

					Uri uri = ContentUris.withAppendedId(SomTodo.Todos.getContentUri(folderId), id);
					ContentValues values = new ContentValues();
					values.put("is_favorite", isChecked);
					ContentResolver cr = mContext.getContentResolver();
					cr.update(uri, values, null, null);
					cr.notifyChange(SomTodo.Todos.CONTENT_SEARCH_URI, null);
				}
			});

			holder.todo.setContent(content);
			// expire_time is in seconds, matching the unixepoch conversion in the today filter, so
			// it is scaled to milliseconds.
			holder.todo.setDate(expireTime * 1000);
			holder.todo.setHasNotification(hasAlarm);
			holder.todo.setMemo(memo);
		}

		// if same folder, not show in item view
		private boolean isSectionItem(Cursor cursor) {
			// The first row always opens a section.
			if (cursor.getPosition() == 0) {
				return true;
			}

			long folderId = cursor.getLong(cursor
					.getColumnIndexOrThrow("folder_id"));
			// Steps back one row and then returns, so bindView keeps reading the current row.
			// Example: folder ids 3, 3, 7 give headers on rows 0 and 2.
			cursor.moveToPrevious();

			long prevFolderId = cursor.getLong(cursor
					.getColumnIndexOrThrow("folder_id"));
			cursor.moveToNext();

			return folderId != prevFolderId;
		}
	}

	private static final class ViewHolder {
		public TextView folder;
		public TodoListItemView todo;
	}
}
