package com.albetor.somtodo.ui.phone;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.widget.EditBackText;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BaseActionBarActivity;
import com.albetor.util.FontHelper;

public class TodoEditActivity extends BaseActionBarActivity implements View.OnClickListener {

    private static final int STATE_INSERT = 0;
    private static final int STATE_EDIT = 1;

    /**
     * Defaults to insert; onCreate switches it only for ACTION_EDIT.
     */
    private int mState = STATE_INSERT;
    private Uri mUri;
    private EditBackText edtTodo;
    private TextView btnSave;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_edit);
        overridePendingTransition(0, 0);

        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);
        findViewById(R.id.bg).setBackgroundColor(
                ThemeUtils.getColor(getApplicationContext(),
                        "thm_newfolder_bg"));

        edtTodo = (EditBackText) findViewById(R.id.todo_edit);

        edtTodo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    saveTodo();
                    finish();
                }
                // Returning false lets the default editor-action handling run as well.
                return false;
            }
        });


        // Back while editing saves instead of discarding, then closes.
        edtTodo.setOnBackKeyListener(new EditBackText.onBackKeyListener() {
            @Override
            public void onEditBack() {
                saveTodo();
                finish();
            }
        });


        btnSave = (TextView) findViewById(R.id.save);
        ThemeUtils.setTextColor(getApplicationContext(), btnSave, "thm_newfolder_save_text");
        btnSave.setOnClickListener(this);


        FontHelper.getInstance(getApplicationContext()).setFont(edtTodo);
        FontHelper.getInstance(getApplicationContext()).setFont(btnSave);


        Intent intent = getIntent();

        mUri = intent.getData();
        if (mUri == null) {
            finish();
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_INSERT.equals(action)) {
            mState = STATE_INSERT;
        } else if (Intent.ACTION_EDIT.equals(action)) {
            mState = STATE_EDIT;
            String[] projection = {"content"};
            Cursor c = getContentResolver().query(mUri, projection, null, null, null);
            // Edit mode reads the current text from the first row of the URI. A row deleted
            // meanwhile leaves nothing to edit, and the screen closes.
            if (c == null || !c.moveToFirst()) {
                if (c != null) {
                    c.close();
                }
                finish();
                return;
            }
            String content = c.getString(c.getColumnIndex("content"));
            c.close();

            edtTodo.setText(content);
            // The loaded text is selected in full, so the first keystroke replaces it.
            edtTodo.setSelection(0, edtTodo.length());
        } else {
            finish();
            return;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (edtTodo != null) {
            // The keyboard is raised on every resume, not only the first.
            Utils.showKeyboard(getApplicationContext(), edtTodo);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the call in onCreate so that leaving the screen has no animation either.
        overridePendingTransition(0, 0);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            saveTodo();
            finish();
        }
    }

    private void saveTodo() {

        // An empty field writes nothing, starts no sync and leaves the review counter unchanged.
        // Every caller still finishes, so an empty insert simply closes the screen.
        if (edtTodo.length() == 0)
            return;

        GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Todo", "TodoEdit_Insert");

        String content = edtTodo.getText().toString();

        ContentValues values = new ContentValues();
        values.put("content", content);


        if (mState == STATE_INSERT) {
            // Insert passes mUri as given; edit updates the row at mUri with no extra selection.
            getContentResolver().insert(mUri, values);
        } else if (STATE_EDIT == mState) {
            getContentResolver().update(mUri, values, null, null);
        }


        // A sync starts after each stored save.
        Utils.startSync(this, false, false);
        /**
         * 리뷰 요청용 할일 입력 횟수 증가
         */
        int cnt = PrefUtils.getReviewCnt(getApplicationContext());
        // Each stored save, insert or edit, adds one to the review counter, so three saves raise a
        // count of 5 to 8.
        PrefUtils.putReviewCnt(getApplicationContext(), cnt + 1);

    }
}
