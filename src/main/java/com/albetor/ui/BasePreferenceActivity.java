/*
 * Preference-screen base activity. It installs a custom themed title bar, wires the up action and
 * forwards each lifecycle step to a LockHelper. onCreate reads the isSomActionbar and
 * isHideUpButton flags, so a subclass must set them before super.onCreate. It plays the same open
 * and close transitions as the other base activities and reports back presses.
 */
package com.albetor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.ui.lock.LockHelper;
import com.albetor.util.FontHelper;

public class BasePreferenceActivity extends AppCompatPreferenceActivity {
    private LockHelper mLockHelper;
    private View mActionBar;
    private ImageView mActionBarBack;
    private TextView mActionBarTitle;
    /**
     * Both flags are read during onCreate, so setting them later changes only later showback
     * calls.
     */
    private boolean isSomActionbar;
    private boolean isHideUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bar is installed before the helper is created and before the up-button listener is
        // attached.
        setupActionBarTitle();
        mLockHelper = LockHelper.newInstance(this);
        mLockHelper.onCreate(savedInstanceState);

        // Here the up listener is wired in onCreate and not inside setupActionBarTitle; it covers
        // the whole bar root returned by showback.
        if (!isHideUpButton) {
            View view = showback();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }


    /**
     * Uses the action_bar_title_item layout and always applies the theme title color, whatever
     * isSomActionbar says.
     */
    private void setupActionBarTitle() {
        if (mActionBar == null) {
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mActionBar = inflater.inflate(
                    R.layout.action_bar_title_item, null);
            TextView v = (TextView) mActionBar
                    .findViewById(R.id.action_bar_title);
            FontHelper.getInstance(getApplicationContext()).setFont(v);
            mActionBarBack = mActionBar.findViewById(R.id.action_bar_back);

            mActionBarTitle = v;

            ThemeUtils.setTextColor(getApplicationContext(), v,
                    "thm_actionbar_title_text");

        }

        getSupportActionBar().setCustomView(mActionBar);
    }

    /**
     * Shows the back icon, picking a fixed or a theme drawable, and returns the custom bar root.
     */
    public View showback() {
        if (mActionBarBack != null) {
            mActionBarBack.setVisibility(View.VISIBLE);
            if (isSomActionbar) {
                mActionBarBack.setImageResource(R.drawable.thm_actionbar_up);
            } else {
                mActionBarBack.setImageDrawable((ThemeUtils.getDrawble(getApplicationContext(), "thm_actionbar_up")));
            }
        }
        return mActionBar;
    }

    public void setSomActionbar() {
        isSomActionbar = true;
    }

    public void hideUpbutton() {
        isHideUpButton = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLockHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The helper is resumed on every resume; no permission check runs here.
        mLockHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLockHelper.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit uses the reverse transition pair.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLockHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLockHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mLockHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mActionBarTitle != null) {
            // The title mirrors into the custom bar only once setupActionBarTitle has created the
            // TextView.
            mActionBarTitle.setText(title);
        }
    }

    public void showTitle() {
        // Shows only the custom view.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    public void showLogo() {
        // Shows only the home logo.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    public LockHelper getLockHelper() {
        return mLockHelper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SomLog.onActivityResultLog(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Every back press is reported after the default handling.
        GaEventUtils.sendEvent(this, "Phone", "Todo", "onBackPressed");
    }
}
