/*
 * Plain base activity that forwards each lifecycle step to a LockHelper and plays custom open and
 * close transitions. Each resume checks the full permission list; if any permission is missing, it
 * opens PermissionRequestActivity instead of resuming the helper. It can fill or hide a bottom
 * banner-ad row depending on premium membership, and it logs results and back presses.
 */
package com.albetor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ad.BannerAdUnitType;
import com.albetor.somtodo.ad.BannerAdUtil;
import com.albetor.somtodo.ui.phone.PermissionRequestActivity;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.Utils;
import com.albetor.somtodo.util.permission.PermissionTkbList;
import com.albetor.somtodo.util.permission.PermissionUtils;
import com.albetor.ui.lock.LockHelper;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    private BannerAdUtil mBannerAdUtil;

    private LockHelper mLockHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created before the transition and logo setup, so every later lifecycle
        // callback finds it non-null.
        mLockHelper = LockHelper.newInstance(this);
        mLockHelper.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        // Sets the logo only when the theme supplies a support action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setLogo(R.drawable.actionbar_compat_logo);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLockHelper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Permission check on every resume: if it fails, the request screen opens and
        // LockHelper.onResume is skipped, and returning without a grant repeats this.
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

    /**
     * Alias that simply runs setBottomLabelAd.
     */
    public void setAdLib() {
        setBottomLabelAd();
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
    protected void onDestroy() {
        super.onDestroy();
        mLockHelper.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit uses the reverse transition pair.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mLockHelper.onSaveInstanceState(outState);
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
        // Unlike BaseActionBarActivity, there is no switch here; every back press is reported.
        GaEventUtils.sendEvent(this, "Phone", "Todo", "onBackPressed");
    }

    /**
     * Casting to ViewGroup lets any container type hold the ad; premium members get an emptied,
     * hidden row, and everyone else gets a new BannerAdUtil bound to this lifecycle.
     */
    public void setBottomLabelAd() {

        ViewGroup mAdView  = (ViewGroup) findViewById(R.id.layout_label_ad);
        if(mAdView == null) {
            SomLog.w(TAG, "setBottomAd >> mAdView is null.");
            return;
        }
        /** 프리미엄 멤버십 처리 */
        if (Utils.isPremiumMember(getApplicationContext())) {
            mAdView.removeAllViews();
            mAdView.setVisibility(View.GONE);
        } else {
            /* 하단 배너 광고 ****************************************************************/
            mBannerAdUtil = new BannerAdUtil(getLifecycle(), mAdView, BannerAdUnitType.TODO_VIEWER, this);
            mBannerAdUtil.setBottomAd();
        }
    }
}
