/*
 * Lets the user lock either the whole app or a chosen set of folders. A merged cursor puts one
 * made-up "full lock" row above the folders read from the content provider. A multiple-choice
 * ListView tracks which rows are checked, and its click listener keeps the full-lock row and the
 * folder rows from being checked together. Folder rows can only be chosen by premium members; for
 * everyone else, tapping one opens an upgrade prompt. Pressing the confirm action stores the
 * choice through LockUtils and the folders' "lock" column, then closes the screen.
 */
package com.albetor.somtodo.ui.phone;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.ui.widget.SomAlertDialog;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BaseActionBarActivity;
import com.albetor.ui.lock.LockUtils;
import com.albetor.util.FontHelper;

public class LockSettingActivity extends BaseActionBarActivity {
    private static final int MENU_ITEM_DONE = 1;

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_TYPE = "type";

    /**
     * Password passed on to LockUtils when a lock is saved; it comes from the launching intent, or
     * from the stored password if the intent has none.
     */
    private String mPassword;
    private ListView mList;

    private FolderAdapter mAdapter;
    /**
     * Merged cursor that backs the adapter; it is closed in onDestroy.
     */
    private Cursor mCursor;

    private static class FullViewHolder {
        public TextView title;
    }

    private static class FolderViewHolder {
        public ImageView check;
        public ImageView folderIcon;
        public ImageView lockIcon;
        public TextView title;
    }

    /**
     * Builds two kinds of rows: position 0 is the full-lock entry and every later position is a
     * folder. It reads columns by index, so it depends on the projection built in onCreate: 1
     * type, 2 icon, 3 title, 4 lock.
     */
    private class FolderAdapter extends CursorAdapter {
        private static final int TYPE_FULL_LOCK = 0;
        private static final int TYPE_FOLDER_LOCK = 1;

        private LayoutInflater inflater;
        private boolean mEnabledFolderItems;

        public FolderAdapter(Context context, Cursor c) {
            // Passing true asks CursorAdapter to requery automatically when the folder data
            // changes.
            super(context, c, true);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;

            // The made-up first row stores 0 in column 1, so it gets the full-lock layout; folder
            // rows are expected to read something other than 0 here.
            if (cursor.getInt(1) == TYPE_FULL_LOCK) {
                FullViewHolder holder = new FullViewHolder();
                view = inflater.inflate(R.layout.lock_setting_full_item, null);
                holder.title = (TextView) view.findViewById(R.id.title_text);
                FontHelper.getInstance(context.getApplicationContext()).setFont(holder.title);
                view.setTag(holder);

            } else {
                FolderViewHolder holder = new FolderViewHolder();
                view = inflater.inflate(R.layout.lock_setting_folder_item, null);
                holder.check = (ImageView) view.findViewById(R.id.check);
                holder.folderIcon = (ImageView) view.findViewById(R.id.folder_icon);
                holder.lockIcon = (ImageView) view.findViewById(R.id.lock_icon);
                ThemeUtils.setDrawble(getApplicationContext(), holder.lockIcon, "thm_lock");
                holder.title = (TextView) view.findViewById(R.id.title_text);
                FontHelper.getInstance(context.getApplicationContext()).setFont(holder.title);
                view.setTag(holder);
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor.getInt(1) == TYPE_FULL_LOCK) {
                FullViewHolder holder = (FullViewHolder) view.getTag();
                holder.title.setText(R.string.full_lock);
                if (ThemeUtils.isBackTheme(getApplicationContext())) {
                    holder.title.setTextColor(getResources().getColor(android.R.color.white));
                } else {
                    holder.title.setTextColor(getResources().getColor(R.color.text_585858));
                }
            } else {
                FolderViewHolder holder = (FolderViewHolder) view.getTag();
                // Folder icon number and title come from the provider query's "icon" and "title"
                // columns.
                int folderIconNum = cursor.getInt(2);
                String title = cursor.getString(3);
                holder.folderIcon.setImageDrawable(ThemeUtils.getFolderDrawable(getApplicationContext(), "normal", folderIconNum));
                // Premium case: the row's own listener is removed and the view is made
                // non-clickable, so the ListView handles the tap and toggles the checkbox.
                if (mEnabledFolderItems) {
                    view.setOnClickListener(null);
                    view.setFocusable(false);
                    view.setClickable(false);
                    holder.check.getDrawable().mutate().setAlpha(255);
                    holder.folderIcon.getDrawable().mutate().setAlpha(255);
                    holder.lockIcon.getDrawable().mutate().setAlpha(255);
                    holder.title.setTextColor(0xFF515151);
                } else {
                    // Non-premium case: isEnabled returns false, so the ListView ignores the row;
                    // this listener on the view itself catches the tap and shows the upgrade
                    // dialog instead.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Prompt premium upgrade for folder lock
                            SomAlertDialog dialog = new SomAlertDialog(LockSettingActivity.this);
                            dialog.setTitle(R.string.premium_upgrage_folder_lock_title);
                            dialog.setMessage(R.string.premium_upgrage_folder_lock_dialog_message);
                            dialog.setPositiveButton(R.string.premium_learn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Premium", "LockSetting_Page");
                                    Intent intent = new Intent(LockSettingActivity.this, PremiumActivity.class);
                                    intent.putExtra("from", "LockSetting_Page");
                                    startActivity(intent);
                                }
                            });
                            dialog.setNegativeButton(R.string.premium_later, null);
                            dialog.show();
                        }
                    });
                    view.setFocusable(true);
                    view.setClickable(true);
                    // 127 is about half of 255, so the check, folder and lock icons are drawn at
                    // half opacity. mutate() stops this alpha from reaching other views that share
                    // the same drawable.
                    holder.check.getDrawable().mutate().setAlpha(127);
                    holder.folderIcon.getDrawable().mutate().setAlpha(127);
                    holder.lockIcon.getDrawable().mutate().setAlpha(127);
                    holder.title.setTextColor(0x7F515151);
                }

                holder.title.setText(title);
                // A disabled row keeps the dimmed color set above.
                if (mEnabledFolderItems) {
                    if (ThemeUtils.isBackTheme(getApplicationContext())) {
                        holder.title.setTextColor(getResources().getColor(android.R.color.white));
                    } else {
                        holder.title.setTextColor(getResources().getColor(R.color.text_585858));
                    }
                }
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the full-lock row is always enabled; folder rows follow the premium flag.
            if (position == 0) {
                return true;
            } else {
                return mEnabledFolderItems;
            }
        }

        /**
         * Calling notifyDataSetChanged rebinds the visible rows so their dimming and click
         * handling match the new flag.
         */
        public void setEnabledFolderItems(boolean isPremiumMember) {
            mEnabledFolderItems = isPremiumMember;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types let the ListView recycle each layout only into rows of the same kind;
            // getViewTypeCount must return 2 to match.
            if (position == 0) {
                return TYPE_FULL_LOCK;
            } else {
                return TYPE_FOLDER_LOCK;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle();
        setContentView(R.layout.activity_lock_setting);

        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        View rootLayout = findViewById(R.id.rootlayout);
        rootLayout.setBackgroundDrawable(ThemeUtils.getDrawble(getApplicationContext(), "thm_main_bg"));

        // The password from the intent takes priority; LockUtils is the fallback.
        mPassword = getIntent().getStringExtra("lock_password");
        if (mPassword == null) {
            mPassword = LockUtils.getPassword(this);
        }

        mList = (ListView) findViewById(android.R.id.list);
        // First row is the "full lock" entry, followed by the folders
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{COLUMN_ID, COLUMN_TYPE});
        // The made-up row has _id 0 and type 0; the query below leaves out _id 0, so no folder
        // shares that id.
        matrixCursor.addRow(new Object[]{0, 0});
        // The order of these columns fixes the indices used in bindView and when restoring the
        // checked state below.
        String[] projection = {COLUMN_ID, SomTodo.CommonNoteColumns.AS_TYPE_1, "icon", "title", "lock"};
        Cursor cursor = getContentResolver().query(
                SomTodo.Folders.CONTENT_URI, projection, COLUMN_ID + " != 0 AND status != 'D'", null, null);
        mCursor = new MergeCursor(new Cursor[]{matrixCursor, cursor});
        mAdapter = new FolderAdapter(this, mCursor);
        mAdapter.setEnabledFolderItems(Utils.isPremiumMember(this));
        mList.setAdapter(mAdapter);
        // Multiple choice lets several folders be checked at once; getCheckedItemIds in lock()
        // relies on the cursor's _id values for this.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the two modes apart: checking the full-lock row clears every folder row,
                // and checking any folder clears the full-lock row. Unchecking a row changes
                // nothing else.
                if (position == 0) {
                    if (mList.isItemChecked(position)) {
                        for (int i = 1; i < mList.getCount(); i++) {
                            mList.setItemChecked(i, false);
                        }
                    }
                } else {
                    if (mList.isItemChecked(position)) {
                        mList.setItemChecked(0, false);
                    }
                }
            }
        });

        // Restores the saved state: full lock checks row 0, and folder lock checks each folder
        // whose lock column is not 0.
        if (LockUtils.isFullLock(this)) {
            mList.setItemChecked(0, true);
        }

        if (LockUtils.isFolderLock(this)) {
            // Starting at position 1 skips the made-up row, which has no lock column.
            if (mCursor.moveToPosition(1)) {
                do {
                    if (mCursor.getInt(4) != 0) {
                        // Merged-cursor positions match list positions, because the adapter shows
                        // the cursor rows in order.
                        mList.setItemChecked(mCursor.getPosition(), true);
                    }
                } while (mCursor.moveToNext());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the merged cursor closes the folder query under it too.
        mCursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets a custom TextView as its action view so it can use the app font and theme
        // color. An action view does not trigger onOptionsItemSelected by itself, so the click is
        // forwarded to it by hand.
        final MenuItem doneItem = menu.add(0, MENU_ITEM_DONE, 0, R.string.confirm);
        MenuItemCompat.setShowAsAction(doneItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final TextView v = (TextView) inflater.inflate(R.layout.action_menu_text_item_layout, null);
        v.setText(doneItem.getTitle());
        FontHelper.getInstance(getApplicationContext()).setFont(v);
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onOptionsItemSelected(doneItem);
            }
        });
        ThemeUtils.setTextColor(getApplicationContext(), v, "thm_actionbar_btn_text");
        MenuItemCompat.setActionView(doneItem, v);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_DONE:
                // The choice is saved before the activity finishes.
                lock();
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void lock() {
        // Full lock wins over folders: it sets full lock and clears the lock flag on every folder
        // row, with no selection filter.
        if (mList.isItemChecked(0)) {
            LockUtils.setFullLock(this, mPassword);
            ContentValues values = new ContentValues();
            values.put("lock", 0);
            getContentResolver().update(SomTodo.Folders.CONTENT_URI, values, null, null);

        } else {
            // These are the _id values of the checked rows. Row 0 cannot be checked in this
            // branch, so only folder ids appear here.
            long[] ids = mList.getCheckedItemIds();
            int len = ids.length;
            if (len == 0) {
                // Nothing checked removes the lock entirely.
                LockUtils.unlock(this);

            } else {
                LockUtils.setFolderLock(this, mPassword);

                // Joins the ids with commas and closes the parenthesis, so ids {3, 7} give "3,7)",
                // which becomes "_id IN (3,7)" below.
                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < len; i++) {
                    builder.append(ids[i]);
                    if (i < len - 1) {
                        builder.append(",");
                    }
                }

                String selection = builder.append(")").toString();
                ContentValues values = new ContentValues();
                values.put("lock", 1);
                // Checked folders are set to 1, then every other folder is set to 0, so the stored
                // flags match the checked list exactly.
                getContentResolver().update(SomTodo.Folders.CONTENT_URI, values, COLUMN_ID + " IN (" + selection, null);

                SomLog.i("lock", COLUMN_ID + " IN (" + selection);

                values = new ContentValues();
                values.put("lock", 0);
                // This NOT IN update also clears folders that were hidden by the status filter in
                // onCreate.
                getContentResolver().update(SomTodo.Folders.CONTENT_URI, values, COLUMN_ID + " NOT IN (" + selection, null);

                SomLog.i("lock", COLUMN_ID + " NOT IN (" + selection);
            }
        }
    }
}
