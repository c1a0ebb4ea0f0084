package com.albetor.somtodo.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.Resouces;
import com.albetor.somtodo.util.SomLog;
import com.albetor.ui.BaseActionBarActivity;
import com.albetor.ui.lock.LockUtils;
import com.albetor.util.FontHelper;

public class TodoWidgetFolderConfigureActivity extends BaseActionBarActivity {

    /**
     * Name of the private shared preferences file that holds one folder id per widget.
     */
    public static final String PREF_NAME = "widget_preference";
    /**
     * Format for the per-widget preference key; widget id 12 gives "appWidgetId_12_folderId".
     */
    private static final String APPWIDGET_FOLDER_ID_KEY = "appWidgetId_%d_folderId";

    /**
     * Request code for the unlock screen, checked in onActivityResult so only that result
     * continues the setup.
     */
    private static final int REQUEST_LOCK = 50;

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private ListView mList;

    /**
     * Row id from the last tap, held until the unlock screen returns; the HOME row gives 0.
     */
    private long mListClickId;

    /**
     * Uses commit, which writes synchronously, so the folder id is stored before setAppWidget goes
     * on to build the widget views.
     */
    static void saveFolderId(Context context, int appWidgetId, long folderId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit();
        editor.putLong(String.format(APPWIDGET_FOLDER_ID_KEY, appWidgetId), folderId);
        editor.commit();
    }

    /**
     * Returns -1 when no folder has been saved for this widget id.
     */
    static long loadFolderId(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return prefs.getLong(String.format(APPWIDGET_FOLDER_ID_KEY, appWidgetId), -1);
    }

    /**
     * Removes only this widget's key; choices saved for other widget ids stay.
     */
    static void deleteFolderId(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit();
        editor.remove(String.format(APPWIDGET_FOLDER_ID_KEY, appWidgetId));
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a cancelled result first, so leaving the screen without picking a folder reports
        // the setup as not completed to the widget host.
        setResult(RESULT_CANCELED);
        showTitle();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The widget id comes from the host's launch intent and stays INVALID_APPWIDGET_ID
            // when the extra is absent.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        setContentView(R.layout.widget_folder_configure);
        
        // Apply edge-to-edge padding
        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        initViews();
        bindFolderListView();

        // Turns off the app lock while this picker is shown; onDestroy calls
        // LockUtils.setLockState with true.
        getLockHelper().setLockEnabled(false);
    }

    /**
     * Saves the folder, then redraws the widget with the builder that matches the provider class
     * registered for this widget id; a provider matching neither class gets no immediate redraw.
     * Finishes with RESULT_OK carrying the same widget id the host passed in.
     */
    private void setAppWidget(long folderId) {
        SomLog.i("setAppWidget " + folderId);
        saveFolderId(getApplicationContext(), mAppWidgetId, folderId);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(mAppWidgetId);

        RemoteViews views = null;
        if (TodoListWidgetProvider.class.getName().equals(info.provider.getClassName())) {
            SomLog.d("TodoListWidgetProvider");
            views = TodoListWidgetProvider.buildPage(this, mAppWidgetId, 0);
            appWidgetManager.updateAppWidget(mAppWidgetId, views);
        } else if (HoneycombTodoListWidgetProvider.class.getName().equals(
                info.provider.getClassName())) {
            SomLog.d("HoneycombTodoListProvider");
            views = HoneycombTodoListWidgetProvider.buildWidget(getApplicationContext(),
                    mAppWidgetId);
            appWidgetManager.updateAppWidget(mAppWidgetId, views);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful unlock continues the setup; any other result leaves the picker open
        // for another choice.
        if (requestCode == REQUEST_LOCK && resultCode == RESULT_OK) {
            setAppWidget(mListClickId);
        }
    }

    private void initViews() {
        SomLog.i("WidgetFolderConfigure initViews");
        mList = (ListView) findViewById(android.R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SomLog.d("onItemClick " + position);
                // CursorAdapter reports the row's _id column as the id, so the HOME row yields 0
                // and folder rows their folder id.
                mListClickId = id;

                boolean full = LockUtils.isFullLock(getApplicationContext());
                boolean single = LockUtils.isSingleLock(getApplicationContext(), id);
                SomLog.e("isFullLock " + full);
                SomLog.e("isSigleLock " + single);
                
                // The per-folder lock flag is handed to the lock helper before the unlock screen
                // may be started.
                getLockHelper().setSingleLock(single);
                
                // Either a full app lock or a lock on this folder routes through the unlock
                // activity; otherwise the widget is set at once.
                if (single || full) {
                    startActivityForResult(new Intent("com.albetor.somtodo.intent.action.UNLOCK"),
                            REQUEST_LOCK);
                } else {
                    setAppWidget(mListClickId);
                }
            }
        });
    }

    /**
     * Builds the list data as one synthetic HOME row followed by every folder row whose status is
     * not 'D'.
     */
    private void bindFolderListView() {
        String[] columns = new String[] {
                "_id", "icon", "title", "todo_count", "lock"
        };
        Cursor homeCountCursor = getContentResolver().query(SomTodo.Todos.getContentUri(0L),
                new String[] {
                    SomTodo.CommonNoteColumns.COUNT_AS_COUNT
                }, "status != 'D' AND is_done = 0", null, null);
        homeCountCursor.moveToFirst();
        int homeCount = homeCountCursor.getInt(0);
        homeCountCursor.close();

        // The synthetic row uses the same columns in the same order as the folder query, with _id
        // 0, icon 0 and lock 0, so HOME never shows a lock icon.
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        matrixCursor.addRow(new Object[] {
                0, 0, "HOME", homeCount, 0
        });

        // Skipping _id 0 here keeps HOME from being listed twice.
        Cursor cursor = getContentResolver().query(SomTodo.Folders.CONTENT_URI, columns,
                "status != 'D' AND _id != 0", null, null);
        // MergeCursor walks the HOME row first and then the folder rows, so HOME sits at list
        // position 0.
        FolderAdapter adapter = new FolderAdapter(this, new MergeCursor(new Cursor[] {
                matrixCursor, cursor
        }));
        mList.setAdapter(adapter);
    }

    /**
     * Binds merged folder rows to list items; column indices are looked up once because both parts
     * of the merged cursor share one projection.
     */
    private class FolderAdapter extends CursorAdapter {

        private final int mIdIdx;
        private final int mIconIdx;
        private final int mTitleIdx;
        private final int mCountIdx;
        private final int mLockIdx;

        public FolderAdapter(Context context, Cursor c) {
            // The third argument turns on auto-requery, so the list reloads when the cursor's
            // content changes.
            super(context, c, true);

            mIdIdx = c.getColumnIndex("_id");

            mIconIdx = c.getColumnIndex("icon");
            mTitleIdx = c.getColumnIndex("title");
            mCountIdx = c.getColumnIndex("todo_count");
            mLockIdx = c.getColumnIndex("lock");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each new row caches its child views in a ViewHolder stored as the view's tag, so
            // bindView can rebind recycled rows without searching for views again.
            View view = View.inflate(context, R.layout.appwidget_folder_picker_item, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)view.findViewById(R.id.folder_image);
            holder.title = (TextView)view.findViewById(R.id.title_text);
            FontHelper.getInstance(context.getApplicationContext()).setFontBold((holder.title));
            holder.itemCount = (TextView)view.findViewById(R.id.item_count_text);
            holder.lockIcon = (ImageView)view.findViewById(R.id.lock_icon);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();
            // Row id 0 is the HOME row and takes a fixed home drawable; other rows index
            // FOLDER_ICONS by their icon value, so icon 3 picks FOLDER_ICONS[3].
            if (cursor.getLong(mIdIdx) != 0) {
                int folderIcon = Resouces.FOLDER_ICONS[cursor.getInt(mIconIdx)];
                holder.icon.setImageResource(folderIcon);
            } else {
                holder.icon.setImageResource(R.drawable.thm_general_home);
            }
            holder.title.setText(cursor.getString(mTitleIdx));
            holder.itemCount.setText(String.valueOf(cursor.getInt(mCountIdx)));
            // Any lock value above 0 shows the lock icon; 0 hides it with GONE so it takes no
            // space.
            holder.lockIcon.setVisibility(cursor.getInt(mLockIdx) > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Holds one row's child views after newView finds them.
     */
    private static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView itemCount;

        public ImageView lockIcon;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the lock state to true as the picker goes away, after onCreate disabled the lock
        // for this screen.
        LockUtils.setLockState(this, true);
        // Closes the merged folder cursor, and with it the folder query.
        ((CursorAdapter) mList.getAdapter()).changeCursor(null);
    }
}
