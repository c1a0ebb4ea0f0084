/*
 * Creates or renames a folder through a content URI carried as the launching intent's data. With
 * ACTION_INSERT a new row is inserted on save; with ACTION_EDIT the row's title and icon are
 * loaded first and updated on save. Any other action, or a missing URI, closes the screen. The
 * icon picker is six inflated rows in folders_container: tapping one moves the check mark and
 * stores its index in mChkPos, which saveFolder writes as the icon column alongside the typed
 * title. The save button and the keyboard Done action both save and finish, back from the text
 * field finishes without saving, and each write starts a sync.
 */
package com.albetor.somtodo.ui.phone;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.widget.EditBackText;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BaseActivity;
import com.albetor.util.FontHelper;

public class FolderEditActivity extends BaseActivity implements View.OnClickListener {

    private static final int STATE_INSERT = 0;
    private static final int STATE_EDIT = 1;

    private EditBackText editFolder;
    private TextView btnSave;
    private LinearLayout mFolderGroup;

    /**
     * Defaults to insert; onCreate switches it to edit only for ACTION_EDIT.
     */
    private int mState = STATE_INSERT;
    /**
     * Index of the checked icon row, from 0 to 5. setFolderGroup sets it to 0 before any intent
     * data is read.
     */
    private int mChkPos;
    private Uri mUri;

    @Override
    protected void onPause() {
        super.onPause();
        // Together with the call in onCreate, this removes transition animations both into and out
        // of the screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_folder_edit);

        overridePendingTransition(0, 0);

        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true); // 밝은 배경이면 어두운 아이콘

        findViewById(R.id.bg).setBackgroundColor(
                ThemeUtils.getColor(getApplicationContext(), "thm_newfolder_bg"));
        findViewById(R.id.divider).setBackgroundColor(
                ThemeUtils.getColor(getApplicationContext(), "thm_newfolder_divider"));

        mFolderGroup = (LinearLayout) findViewById(R.id.folders_container);

        editFolder = (EditBackText) findViewById(R.id.folder_edit);
        editFolder.setBackgroundDrawable(ThemeUtils.getDrawble(getApplicationContext(),
                "thm_textfield_2_n"));
        editFolder.setTextColor(ThemeUtils.getColor(getApplicationContext(),
                "thm_newfolder_textfield_text"));
        editFolder.setHintTextColor(ThemeUtils.getColor(getApplicationContext(),
                "thm_newfolder_textfield_hint_text"));
        editFolder.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done saves and then finishes; returning false still lets the text view run its
                // own handling of the action.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    saveFolder();
                    finish();
                }
                return false;
            }
        });

        editFolder.setOnBackKeyListener(new EditBackText.onBackKeyListener() {

            @Override
            public void onEditBack() {
                SomLog.i("onEditBack");
                finish();
            }
        });

        btnSave = (TextView) findViewById(R.id.save);
        btnSave.setOnClickListener(this);
        ThemeUtils.setTextColor(getApplicationContext(), btnSave,
                "thm_newfolder_save_text");

        FontHelper.getInstance(getApplicationContext()).setFont(editFolder);
        FontHelper.getInstance(getApplicationContext()).setFont(btnSave);

        // The icon rows are built before the intent is read, so edit mode's setFoldercheck has
        // rows to mark.
        setFolderGroup();

        final Intent intent = getIntent();
        mUri = intent.getData();
        if (mUri == null) {
            finish();
            return;
        }
        final String action = intent.getAction();

        if (Intent.ACTION_INSERT.equals(action)) {
            mState = STATE_INSERT;
        } else if (Intent.ACTION_EDIT.equals(action)) {
            mState = STATE_EDIT;

            Cursor cursor = null;
            final String[] projection = { "title", "icon" };
            cursor = getContentResolver().query(mUri, projection, null, null, null);
            // The icon value read here is used as a row index in setFoldercheck, so it must fall
            // within the six rows.
            cursor.moveToFirst();
            String title = cursor.getString(cursor.getColumnIndex("title"));
            int pos = cursor.getInt(cursor.getColumnIndex("icon"));
            cursor.close();

            editFolder.setText(title);
            // Selecting the whole title lets typing replace the old name at once.
            editFolder.setSelection(0, editFolder.length());
            setFoldercheck(pos);
        } else {
            finish();
            return;
        }
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.save) {
            saveFolder();
            finish();
        }
    }

    private void saveFolder() {
        // With an empty field nothing is written and no sync starts, but both callers still
        // finish, so the screen closes without changes.
        if (editFolder.length() == 0) {
            return;
        }
        String text = editFolder.getText().toString();

        ContentValues values = new ContentValues();

        values.put("title", text);
        values.put("icon", mChkPos);

        if (mState == STATE_INSERT) {
            getContentResolver().insert(mUri, values);
        } else if (STATE_EDIT == mState) {
            getContentResolver().update(mUri, values, null, null);
        }

        // Runs after either the insert or the update.
        Utils.startSync(this, false, false);
    }

    private void setFolderGroup() {
        // Builds six equal-weight rows; row i shows folder drawable i, so a row's index doubles as
        // its icon value.
        for (int i = 0; i < 6; i++) {
            RelativeLayout group = (RelativeLayout) LayoutInflater.from(this).inflate(
                    R.layout.activity_folder_edit_item, null);
            ((ImageView) group.findViewById(R.id.folder)).setImageDrawable(ThemeUtils
                    .getFolderDrawable(this, "normal", i));
            group.findViewById(R.id.chk).setVisibility(View.GONE);
            mFolderGroup.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            group.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The index in the container equals the loop's i, because the rows are added
                    // in order and nothing else goes into the container.
                    int i = mFolderGroup.indexOfChild(v);
                    setFoldercheck(i);
                }
            });
        }
        setFoldercheck(0);
    }

    /**
     * Child 1 of each row is its check view. All check views are hidden first, then only the one
     * at pos is themed and shown. pos must be an index of an existing row.
     */
    private void setFoldercheck(int pos) {
        mChkPos = pos;
        for (int i = 0; i < mFolderGroup.getChildCount(); i++) {
            ((RelativeLayout) mFolderGroup.getChildAt(i)).getChildAt(1).setVisibility(View.GONE);
        }
        ThemeUtils.setDrawble(getApplicationContext(),
                ((RelativeLayout) mFolderGroup.getChildAt(pos)).getChildAt(1),
                "thm_newfolder_chk");
        ((RelativeLayout) mFolderGroup.getChildAt(pos)).getChildAt(1).setVisibility(View.VISIBLE);
    }

}
