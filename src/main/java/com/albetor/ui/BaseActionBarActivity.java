/*
 * Base screen for action-bar activities. It swaps in a custom title bar, applies themed colors and
 * images, and forwards every lifecycle step to a LockHelper. onCreate builds the bar from the
 * isSomActionbar and isHideUpButton flags, so a subclass must set those flags before calling
 * super.onCreate. The class also hides or fills a bottom banner-ad row depending on premium
 * membership. Through the options menu it can show a rotating refresh icon, which stops once the
 * refresh flag is cleared.
 */
package com.albetor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ad.BannerAdUnitType;
import com.albetor.somtodo.ad.BannerAdUtil;
import com.albetor.somtodo.ui.phone.PermissionRequestActivity;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.somtodo.util.permission.PermissionTkbList;
import com.albetor.somtodo.util.permission.PermissionUtils;
import com.albetor.ui.lock.LockHelper;
import com.albetor.util.FontHelper;

public class BaseActionBarActivity extends AppCompatActivity {
    /**
     * Public switch, true by default; onBackPressed sends its analytics event only while it stays
     * true.
     */
    public boolean mBackTracking = true;
    private LockHelper mLockHelper;
    /**
     * Ad row container, looked up lazily by setBaseAd from R.id.layout_label_ad.
     */
    public LinearLayout adView;
    private BannerAdUtil mBannerAdUtil;
    /**
     * False by default, so setBaseAd clears and hides the ad row unless setIsBaseAdEnable(true)
     * was called first.
     */
    private boolean isBaseAdEnable;
    /**
     * When set, the bar keeps its own background and title color, and the up icon comes from a
     * fixed drawable rather than the theme lookup.
     */
    private boolean isSomActionbar;
    private boolean isHideUpButton;
    private static final String TAG = "BaseActionBarActivity";
    private View mActionBar;
    private ImageView mActionBarBack;
    private TextView mActionBarTitle;
    private RelativeLayout mButtonQna;
    private static final String ARG_PERMISSION_MODE = "ARG_PERMISSION_MODE";

    public void setSomActionbar() {
        isSomActionbar = true;
    }

    public void hideUpbutton() {
        isHideUpButton = true;
    }

    /**
     * When ads are off, it empties the container before hiding it, so no old banner stays
     * attached; otherwise it hands off to setBottomLabelAd.
     */
    public void setBaseAd() {
        if(!isBaseAdEnable) {
            if ( adView == null ) {
                adView = (LinearLayout) findViewById(R.id.layout_label_ad);
            }
            if(adView.getChildCount()>0){
                adView.removeAllViews();
            }
            adView.setVisibility(View.GONE);
            return;
        }
        setBottomLabelAd();
    }
    /**
     * Looks up the container on every call and gives up with a warning if the layout has none.
     */
    public void setBottomLabelAd() {
        LinearLayout mAdView  = (LinearLayout) findViewById(R.id.layout_label_ad);
        if(mAdView == null) {
            SomLog.w(TAG, "setBottomAd >> mAdView is null.");
            return;
        }
        /** 프리미엄 멤버십 처리 */
        if(Utils.isPremiumMember(getApplicationContext())) {
            mAdView.removeAllViews();
            mAdView.setVisibility(View.GONE);
        } else {
            /* 하단 배너 광고 ****************************************************************/
            mBannerAdUtil = new BannerAdUtil(getLifecycle(), mAdView, BannerAdUnitType.TODO_VIEWER, BaseActionBarActivity.this);
            mBannerAdUtil.setBottomAd();
        }
    }


    public void setIsBaseAdEnable(boolean b){
        isBaseAdEnable = b;
    }

    /**
     * Does nothing without a support action bar; elevation 0 removes the shadow under the themed
     * background.
     */
    private void setActionBarBackground() {
        if (getSupportActionBar() == null) {
            return;
        }
        if (!isSomActionbar) {
            getSupportActionBar().setBackgroundDrawable(ThemeUtils.getDrawbleRepeatXY(this, "thm_actionbar_bg"));
            getSupportActionBar().setElevation(0);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry animation pair; finish plays the reverse pair on exit.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        setActionBarBackground();
        // Builds the custom bar before LockHelper exists, so bar setup never depends on the
        // helper.
        setupActionBarTitle();
        mLockHelper = LockHelper.newInstance(this);
        mLockHelper.onCreate(savedInstanceState);
    }

    /**
     * Shows the back icon and returns the root of the whole custom bar, so whatever listener the
     * caller sets covers the full bar; the root is null until setupActionBarTitle has run.
     */
    public View showback() {
        if(mActionBarBack != null) {
            mActionBarBack.setVisibility(View.VISIBLE);
            if(isSomActionbar){
                mActionBarBack.setImageResource(R.drawable.thm_actionbar_up);
            }else {
                mActionBarBack.setImageDrawable((ThemeUtils.getDrawble(getApplicationContext(), "thm_actionbar_up")));
            }
        }
        return mActionBar;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLockHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume repeats the check: if any permission is missing, PermissionRequestActivity
        // is launched and LockHelper.onResume is skipped, so returning without a grant launches
        // the request screen again.
        boolean isPermissionGranted = PermissionUtils.checkAllPermissionGranted(this, PermissionTkbList.PERMISSION_ALL);
        SomLog.w(TAG, "BaseActivity >> onResume >> isPermissionGranted : " + isPermissionGranted);
        if (!isPermissionGranted) {
            Intent intent = new Intent(this, PermissionRequestActivity.class);
            startActivityForResult(intent, PermissionRequestActivity.REQUEST_CODE);
            return;
        } else {
            mLockHelper.onResume();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        mLockHelper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLockHelper.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this exit uses the scale-in/translate-out pair.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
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

    /**
     * Inflates the bar only once and caches its views; later calls reattach the cached view and
     * background. Exceptions from the action bar are printed and swallowed.
     */
    public void setupActionBarTitle() {
        if (mActionBar == null) {
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mActionBar = inflater.inflate(
                    R.layout.action_bar_title_support_item, null);
            TextView v = (TextView) mActionBar
                    .findViewById(R.id.action_bar_title);
            FontHelper.getInstance(getApplicationContext()).setFont(v);
            mActionBarBack = mActionBar.findViewById(R.id.action_bar_back);

            mActionBarTitle = v;

            // The theme title color is applied only on the first inflation.
            if (!isSomActionbar) {
                ThemeUtils.setTextColor(getApplicationContext(), v,
                        "thm_actionbar_title_text");
            }
        }

        if (getSupportActionBar() != null) {
            try {
                getSupportActionBar().setCustomView(mActionBar);
                if (!isSomActionbar) {
                    Drawable d = ThemeUtils.getDrawbleRepeatXY(this, "thm_actionbar_bg");
                    getSupportActionBar().setBackgroundDrawable(d);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Tapping anywhere on the custom bar finishes the activity unless hideUpbutton was called
        // first.
        if (!isHideUpButton) {
            View view = showback();
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

    }

    /**
     * Builds the bar if needed and caches the button. The SRC_IN filter replaces the icon's color
     * with the theme title color but keeps its alpha shape; the tint is applied even when hiding.
     */
    public void setVisibleQnaButton(boolean visible) {
        if (mActionBar == null) {
            setupActionBarTitle();
        }
        if (mButtonQna == null) {
            mButtonQna = (RelativeLayout) mActionBar.findViewById(R.id.action_bar_qna_button);
        }
        mButtonQna.setVisibility(visible ? View.VISIBLE : View.GONE);

        int sColor = ThemeUtils.getColor(this, "thm_actionbar_title_text");
        ImageView qImg = (ImageView) mButtonQna.findViewById(R.id.action_bar_qna_button_img);
        qImg.getDrawable().setColorFilter(new PorterDuffColorFilter(sColor, PorterDuff.Mode.SRC_IN));
    }

    private ProgressBar mProgressBar;

    /**
     * Builds the bar on demand and caches the progress view, then only toggles its visibility.
     */
    public void setProgressBar(Boolean visible) {
        if (mActionBar == null) {
            setupActionBarTitle();
        }
        if (mProgressBar == null) {
            mProgressBar = (ProgressBar) mActionBar.findViewById(R.id.action_bar_progressbar);
        }
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mActionBarTitle != null) {
            mActionBarTitle.setText(title);
        }
    }

    /**
     * Hides home, up, the default title and the logo, leaving the custom view as the only bar
     * content.
     */
    public void showTitle() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * Opposite of showTitle: logo shown, custom view hidden.
     */
    public void showLogo() {
        getSupportActionBar().setLogo(R.drawable.actionbar_compat_logo);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenu = menu;
        boolean handled = super.onCreateOptionsMenu(menu);
        if (mProgress != null) {
            mProgress.clearAnimation();
            MenuItemCompat.setActionView(mOptionsMenu.findItem(R.id.menu_refresh), null);

        }
        return handled;
    }

    private Menu mOptionsMenu;
    private View mProgress;
    private Animation mProgressAnimation;
    /**
     * Read by the animation listener at the end of each turn to decide whether to stop.
     */
    public boolean mRefreshing;

    /**
     * Ignored, with no state stored, until a menu exists. true attaches the spinning icon to the
     * refresh item; false only records the flag, and the spin stops at the next repeat, up to 1.5
     * s later.
     */
    protected void setRefreshActionButtonState(final boolean refreshing) {
        if ( mOptionsMenu == null ) {
            return;
        }
        mRefreshing = refreshing;

        if (refreshing) {
            // action bar가 없는 경우도 발생하므로..
            MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
            if (refreshItem != null) {
                // The spinner view and its animation are built once and reused on later refreshes.
                if (mProgress == null) {
                    int width = Utils.dpToPx(this, 48);
                    int height = Utils.dpToPx(this, 48);
                    TypedValue tv = new TypedValue();
                    // The default is 48 dp, replaced by the theme's actionBarSize when that
                    // resolves; both sides use it, so the view is square. For example, 48 dp at
                    // density 2.0 gives 96 px, and the pivot sits at 48,48.
                    if (getTheme().resolveAttribute(
                            android.R.attr.actionBarSize, tv, true)) {
                        width = TypedValue.complexToDimensionPixelSize(tv.data,
                                getResources().getDisplayMetrics());
                        height = TypedValue.complexToDimensionPixelSize(
                                tv.data, getResources().getDisplayMetrics());
                    }
                    ImageView v = new ImageView(this);
                    v.setMinimumHeight(height);
                    v.setMinimumWidth(width);
                    v.setScaleType(ImageView.ScaleType.CENTER);
                    v.setImageResource(R.drawable.thm_actionbar_refresh);
                    mProgress = v;
                    // One full turn about the view's center in absolute pixels, linear, every 1500
                    // ms, repeating until stopped.
                    Animation anim = new RotateAnimation(
                            0,
                            360f,
                            Animation.ABSOLUTE,
                            width / 2,
                            Animation.ABSOLUTE,
                            height / 2);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setDuration(1500);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // This is the only place the spin stops after
                            // setRefreshActionButtonState(false).
                            if (!mRefreshing) {
                                mProgress.clearAnimation();
                                MenuItemCompat.setActionView(
                                        mOptionsMenu.findItem(R.id.menu_refresh), null);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    mProgressAnimation = anim;
                }
                MenuItemCompat.setActionView(refreshItem,
                        mProgress);
                mProgress.startAnimation(mProgressAnimation);

            }

        }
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
        // The super call runs first, so the event is sent even though the activity is already
        // finishing.
        if (mBackTracking) {
            GaEventUtils.sendEvent(this, "Phone", "Todo", "onBackPressed");
        }
    }

    public RelativeLayout getButtonQna() {
        return this.mButtonQna;
    }
}
