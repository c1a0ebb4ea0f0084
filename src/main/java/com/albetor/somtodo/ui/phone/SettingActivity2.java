/*
 * Runs the app's settings screen. It shows a grid of eight setting buttons, a sync row and a web
 * row, a top ad area and a flipping bottom banner, and hides the ads for premium members. onCreate
 * finds the views, builds both ad areas and the buttons, and then registers a sync broadcast
 * receiver and a preference listener; onDestroy unregisters both. onBtnRefresh redraws the buttons
 * and rows from login, notice and update state. It runs at start, when a sync ends, and when some
 * launched screens return. onActivityResult chains launched screens together by request code, and
 * a change to premium_end_date rebuilds both ad areas.
 */
package com.albetor.somtodo.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.coupang.ads.config.AdsCreativeSize;
import com.coupang.ads.config.AdsMode;
import com.coupang.ads.java.Result;
import com.coupang.ads.tools.ViewModelExtensionsKt;
import com.coupang.ads.view.banner.auto.AutoScrollBannerView;
import com.coupang.ads.viewmodels.AdsViewModel;
import com.github.jrejaud.viewpagerindicator2.CirclePageIndicator;
import com.kakao.adfit.ads.AdListener;
import com.kakao.adfit.ads.ba.BannerAdView;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.ui.widget.PayDialogFragment;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.BannerPagerAdapter;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.somtodo.util.download.AttachUtils;
import com.albetor.ui.BaseActionBarActivity;
import com.albetor.ui.WebActivity;
import com.albetor.ui.lock.LockUtils;
import com.albetor.util.AdUtils;
import com.albetor.util.FontHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * The activity is also the click listener for the eight grid buttons; onClick turns a clicked view
 * into its position in mButtons and branches on it.
 */
public class SettingActivity2 extends BaseActionBarActivity implements View.OnClickListener {
    private static final String TAG = "SettingActivity2";

    /**
     * Request codes given to startActivityForResult; onActivityResult branches on them to refresh,
     * retry, chain to another screen or finish.
     */
    public static final int REQUEST_ACCOUNT_CHANGE = 0;
    public static final int REQUEST_LOCK_CHANGE = 1;
    public static final int REQUEST_LOGIN = 2;
    public static final int REQUEST_REFRESH_ACCOUNT_INFO = 3;
    public static final int REQUEST_RESTART = 4;
    public static final int REQUEST_LOCK_SET = 5;

    public static final int REQUEST_KAKAOEVENT = 6;

    /**
     * Results under this code reach the default branch of onActivityResult, so leaving the premium
     * screen keeps this screen open.
     */
    private static final int REQUEST_PREMIUM = 7;
    /**
     * A RESULT_CANCELED return under this code finishes this screen as well.
     */
    private static final int REQUEST_PREMIUM_FINISH = 10;

    /**
     * Rebuilt on every onBtnRefresh call; a button's position in this list is its case in onClick
     * and picks which button shows which badge.
     */
    private ArrayList<RelativeLayout> mButtons;
    /**
     * Its first two children are the flipper and the label ad box; setBottomAd adds one close icon
     * per bottom banner after them.
     */
    private RelativeLayout mAdContainer;
    /**
     * The top banner layout, given a fixed background colour and hidden in landscape.
     */
    private RelativeLayout mAdL;
    /**
     * Holds one child per bottom ad file, in the shuffled order of that file array.
     */
    private ViewFlipper mAdView;

    /**
     * The last pay dialog opened from a bottom close icon; onActivityResult hands every result to
     * it.
     */
    private PayDialogFragment mPayDialogFragment;

    /**
     * Kept so onDestroy can unregister the same listener that onCreate registered.
     */
    private SharedPreferences mSharedPref;

    private ViewPager mViewPager;
    private ImageView mPagerDefault;
    /**
     * Index of the top banner page on show; it is set at random during setup and on each page
     * selection, and the banner click reads it to pick the file.
     */
    private int mAdLPos;

    private LinearLayout mIndicatorBg;

    /**
     * Bottom banner flip interval in milliseconds: 8000 ms is 8 seconds per banner.
     */
    private static final int BANNER_DURATION = 8000;

    /**
     * Looked up only for non-premium members and holds either the AdFit banner or the Coupang
     * banner that replaces it.
     */
    private LinearLayout mAdWrap;

    /**
     * Shown only while logged out, by onBtnRefresh; a tap opens the account list.
     */
    private Button mBtnLogin;


    /**
     * Builds the top ad area. It runs from onCreate and again when premium_end_date changes. The
     * pager and indicator are hidden first, and only non-premium members get the pager, default
     * image, ad wrap and label shown, plus an AdFit load. The file-based pager adapter, indicator
     * and random start page are set up for every member. Callers catch the declared exception.
     */
    private void setTopAd() throws Exception {
        AttachUtils.getAdLFileList(getApplicationContext());

        mViewPager.setVisibility(View.INVISIBLE);
        mIndicatorBg.setVisibility(View.GONE);

        if (!Utils.isPremiumMember(getApplicationContext())) {
            setAdfit();

            mViewPager.setVisibility(View.VISIBLE);
            mPagerDefault.setVisibility(View.VISIBLE);

            mAdWrap.setVisibility(View.VISIBLE);

            findViewById(R.id.layout_label_ad).setVisibility(View.VISIBLE);
        }

        final BannerPagerAdapter adapter = new BannerPagerAdapter(getApplicationContext());
        adapter.setOnBannerClickLinster(new BannerPagerAdapter.OnBannerClickLinster() {

            // The ad file list is read again on each click, so the index and targets follow the
            // files present at tap time.
            @Override
            public void onClick() {
                File[] files = AttachUtils.getAdLFileList(getApplicationContext());
                if (files == null || files.length == 0) {
                    // With no top ad files, a click opens the notice action link instead of an ad
                    // target.
                    AdUtils.goNoty(SettingActivity2.this, "somnote://action?move=notice&recent=0");
                    return;
                }

                SomLog.e("ads", "onClick " + mAdLPos);
                // Each banner's target is kept in preferences under its file name plus "_target";
                // a file named a.png reads key a.png_target.
                String target = PrefUtils.getString(getApplicationContext(), files[mAdLPos].getName() + "_target");
                // Logs a click for the top slot "L" with the page index.
                GaEventUtils.sendADEvent(getApplicationContext(), mAdLPos, "L", "CLICK");
                AdUtils.onClick(SettingActivity2.this, target);
            }
        });
        mViewPager.setAdapter(adapter);

        mAdL = (RelativeLayout) findViewById(R.id.banner);
        mAdL.setBackgroundColor(0xffe0dedb);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.banner_indicator);
        // A 4 dp radius in pixels: at density 3.0 the dots are 12 px in radius.
        indicator.setRadius(4 * getResources().getDisplayMetrics().density);
        indicator.setPageColor(0x66ededed);
        indicator.setFillColor(0x99585858);
        indicator.setStrokeWidth(0);

        // Page changes are heard through the indicator once it is bound to the pager.
        indicator.setViewPager(mViewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                // Each newly selected top banner counts as a page view.
                GaEventUtils.sendADEvent(getApplicationContext(), pos, "L", "PV");
                // mAdLPos is also read by the top banner click.
                mAdLPos = pos;
                SomLog.d("ads", "onPageSelected " + mAdLPos);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (adapter.getCount() != 0) {
            // Picks a random start page from 0 to length-1; with 3 files nextInt(3) gives 0, 1 or
            // 2. The start page's view is logged right after.
            mAdLPos = new Random().nextInt(adapter.fileList.length);
            mViewPager.setCurrentItem(mAdLPos);
            GaEventUtils.sendADEvent(getApplicationContext(), mAdLPos, "L", "PV");
        }

        if (!Utils.isPortrait(getApplicationContext())) {
            // In landscape the whole top banner layout is hidden, whatever the member status.
            mAdL = (RelativeLayout) findViewById(R.id.banner);
            mAdL.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the account list for a result under REQUEST_REFRESH_ACCOUNT_INFO, so coming back
     * redraws the buttons and refreshes account info.
     */
    private void goMultiAccount() {
        Intent intent = new Intent(SettingActivity2.this, MultiAccountActivity.class);
        startActivityForResult(intent, REQUEST_REFRESH_ACCOUNT_INFO);
    }

    /**
     * When logged in, opens the lock editor if a lock is set and the lock setup otherwise, for
     * REQUEST_LOCK_CHANGE. When logged out, opens the account list with a lock image and message
     * under REQUEST_LOCK_SET. A RESULT_OK from that screen calls this method again so the lock
     * flow goes on.
     */
    private void goLock() {
        if (LoginUtils.isLogin(getApplicationContext())) {
            GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Setting", "Setting_Lock");
            Intent intent;
            if (LockUtils.isLock(getApplicationContext())) {
                intent = new Intent("com.albetor.somtodo.intent.action.EDIT_LOCK");
            } else {
                intent = new Intent("com.albetor.somtodo.intent.action.LOCK");
                // Marks that lock setup was started from settings.
                intent.putExtra("fromSetting", true);
            }
            startActivityForResult(intent, REQUEST_LOCK_CHANGE);
        } else {
            GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Login", "Login_Lock");
            Intent intent = new Intent(getApplicationContext(), MultiAccountActivity.class);
            intent.putExtra("img", R.drawable.multi_lock);
            intent.putExtra("msg", getString(R.string.lock_alert));
            startActivityForResult(intent, REQUEST_LOCK_SET);
        }
    }

    // 동기화가 끝나면 버튼 상태를 새로 그림
    private BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.albetor.somtodo.intent.action.SYNC_STATE_CHANGED".equals(intent.getAction())) {
                // A missing extra gives -1, which matches neither branch and is ignored; only
                // state 1 (sync ended) redraws.
                int syncState = intent.getIntExtra("state", -1);
                if (0 == syncState) {
                    SomLog.i("STATE_SYNC_STARTED");
                } else if (1 == syncState) {
                    SomLog.i("STATE_SYNC_ENDED");
                    // The redraw re-reads the last-sync text shown in row_0.
                    onBtnRefresh();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle();
        setIsBaseAdEnable(true);

        setContentView(R.layout.activity_setting2);

        // ✅ 공통 유틸로 "insets -> padding -> status bar color" 한방 처리
        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);               // 공통 패딩 처리
        // The order below matters: setBottomAd needs mAdContainer and mAdView, setTopAd needs the
        // pager, indicator, default image and ad wrap, and onBtnRefresh needs mBtnLogin.
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);      // 동적 색 적용
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        mAdContainer = findViewById(R.id.ad_con);
        mAdView = findViewById(R.id.ad);
        // Ad setup errors are only printed, so the settings screen still opens if an ad fails to
        // build.
        try {
            setBottomAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mViewPager = findViewById(R.id.pager);
        mPagerDefault = findViewById(R.id.pager_default);
        // The default pager image starts hidden; setTopAd shows it only for non-premium members.
        mPagerDefault.setVisibility(View.GONE);

        mIndicatorBg = findViewById(R.id.indicator_con);

        // mAdWrap is looked up only here; setTopAd uses it only in its non-premium branch.
        if (!Utils.isPremiumMember(getApplicationContext())) {
            mAdWrap = findViewById(R.id.ad_view_wrap);
        }

        mBtnLogin = findViewById(R.id.login_button);
        FontHelper.getInstance(getApplicationContext()).setFont(mBtnLogin);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goMultiAccount();
            }
        });

        try {
            setTopAd();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // First draw of the buttons and rows, after mBtnLogin has been found.
        onBtnRefresh();


        //Sync 이벤트 실시간 처리
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetor.somtodo.intent.action.SYNC_STATE_CHANGED");
        // The overload with flags exists from API 26; RECEIVER_EXPORTED lets the receiver take
        // this action from senders outside the app too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mSyncReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mSyncReceiver, filter);
        }


        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A change to premium_end_date makes the listener rebuild both ad areas while the screen
        // is open.
        mSharedPref.registerOnSharedPreferenceChangeListener(mOnSharedPrefChangeListener);

        // With move_premium set, the premium screen opens at once under REQUEST_PREMIUM_FINISH, so
        // cancelling it closes this screen too.
        if (getIntent().getBooleanExtra("move_premium", false)) {
            goPremiumActivity("bottom_ad", true);
        }
    }

    /**
     * Builds the bottom ad. A logged-in premium member gets only a hidden container. Anyone else
     * gets the base ad when no bottom ad files exist. Otherwise each file becomes one flipper page
     * made of a colour strip and its image, plus a close icon in the container that opens the pay
     * dialog.
     */
    private void setBottomAd() {
        mAdContainer.setVisibility(View.GONE);
        // Both checks are needed: a premium flag without login still shows the ads.
        if (true == LoginUtils.isLogin(getApplicationContext()) && Utils.isPremiumMember(getApplicationContext())) {
            SomLog.e("setBottomAd");

        } else {
            mAdContainer.setVisibility(View.VISIBLE);
            // A re-run (premium end date change) first drops the last run's banners and close
            // icons; the container's first two children are the flipper and the label ad box.
            mAdView.removeAllViews();
            // With three icons from a previous run the container has 5 children, and
            // removeViews(2, 3) drops the icons; on the first run it removes 0.
            mAdContainer.removeViews(2, mAdContainer.getChildCount() - 2);
            final File[] fileList = AttachUtils.getFileList(AttachUtils.AD_FILE_PATH_S);
            if (fileList == null || fileList.length == 0) {
                setBaseAd();
            } else {
                // Shuffling happens before any child is added, so the flipper order and the
                // fileList order stay the same; the click handler relies on that.
                Utils.shuffle(fileList);
                for (File f : fileList) {
                    // One page per file: a colour strip along the bottom with the banner image
                    // centred over it.
                    RelativeLayout l = new RelativeLayout(getApplicationContext());
                    l.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The displayed child index matches the array index only because
                            // exactly one child per file is added to the flipper, in the same
                            // shuffled order as fileList.
                            String name = fileList[mAdView.getDisplayedChild()].getName();
                            String target = PrefUtils.getString(getApplicationContext(), name + "_target");
                            SomLog.d("ads", "target " + target);
                            GaEventUtils.sendADEvent(getApplicationContext(), mAdView.getDisplayedChild(), "S", "CLICK");
                            AdUtils.onClick(SettingActivity2.this, target);
                        }
                    });

                    ImageView bg = new ImageView(getApplicationContext());
                    // The strip colour comes from preferences under the file name plus "_bg". A
                    // missing "#" is added, so "e0dedb" becomes "#e0dedb", and a value that
                    // Color.parseColor rejects falls back to white.
                    String bgString = PrefUtils.getString(getApplicationContext(), f.getName() + "_bg");
                    if (!bgString.startsWith("#")) {
                        bgString = "#" + bgString;
                    }
                    SomLog.d("ads", "color " + bgString);
                    try {
                        bg.setBackgroundColor(Color.parseColor(bgString));
                    } catch (Exception e) {
                        bg.setBackgroundColor(Color.parseColor("#ffffff"));
                    }


                    ImageView b = new ImageView(getApplicationContext());
                    Bitmap bit = BitmapFactory.decodeFile(f.getAbsolutePath());
                    // The strip is 20 px shorter than the image, so the image's top edge stands
                    // above the strip; a 150 px image gets a 130 px strip.
                    int height = bit.getHeight() - 20;

                    int dpi = Utils.getDpi(SettingActivity2.this);
                    // 화면 밀도에 맞춰 배너 크기 조정
                    if (dpi <= 240) {
                        // At 240 dpi or less, a 150 px image shrinks to 112 px with a 97 px strip.
                        // At 480 dpi or more it grows to 199 px with a 173 px strip (199 minus
                        // (int)26.6). Densities in between keep the original size.
                        bit = Bitmap.createScaledBitmap(bit, (int) (bit.getWidth() / 1.33), (int) (bit.getHeight() / 1.33), true);
                        height = bit.getHeight() - 15;
                    } else if (dpi >= 480) {
                        bit = Bitmap.createScaledBitmap(bit, (int) (bit.getWidth() * 1.33), (int) (bit.getHeight() * 1.33), true);
                        height = bit.getHeight() - (int) (1.33 * 20);
                    }

                    b.setImageBitmap(bit);

                    // This height is replaced at the setting below by the full bitmap height, and
                    // each loop pass overwrites it, so the last file's image sets the flipper
                    // height.
                    mAdView.getLayoutParams().height = height;
                    // The strip is pinned to the page bottom at the strip height.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    l.addView(bg, params);
                    // The image is bottom-aligned and centred, so it overlaps the strip and can
                    // stick out above it.
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    l.addView(b, params);

                    mAdView.getLayoutParams().height = bit.getHeight();
                    mAdView.addView(l);

                    // The icon goes into the container, not the flipper, and every icon gets the
                    // same right and bottom rules. Key name plus "_x" equal to "1" picks the black
                    // icon; any other value picks the white one.
                    ImageView x = new ImageView(getApplicationContext());
                    String name = PrefUtils.getString(getApplicationContext(), f.getName() + "_x");
                    if (name.equals("1")) {
                        x.setImageResource(R.drawable.x_banner_black);
                    } else {
                        x.setImageResource(R.drawable.x_banner_white);
                    }
                    x.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // If a dialog tagged pay_dialog already exists, the method returns
                            // without committing, so only one pay dialog opens at a time.
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            Fragment prev = getSupportFragmentManager().findFragmentByTag("pay_dialog");
                            if (prev != null)
                                return;
                            String category = "Premium";
                            String action = "Ad_Popup";
                            GaEventUtils.sendEvent(getApplicationContext(), "Phone", category, action);

                            // A finished purchase in the dialog opens the congratulations screen.
                            mPayDialogFragment = PayDialogFragment.newInstance("albetor.todo.premium.1.android", action);
                            mPayDialogFragment.setOnFinishListener(new PayDialogFragment.OnPayFinishListener() {

                                @Override
                                public void onFinish() {
                                    Intent intent = new Intent(getApplicationContext(), CongratulationsActivity.class);
                                    startActivity(intent);
                                }
                            });
                            ft.add(mPayDialogFragment, "pay_dialog");
                            // Allows the commit even after the activity's state has been saved.
                            ft.commitAllowingStateLoss();
                        }
                    });
                    mAdContainer.addView(x);

                    // The icon already has RelativeLayout params from addView; the rules added
                    // here apply at the next layout pass.
                    RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) x.getLayoutParams();
                    params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                    // measure(0, 0) measures with UNSPECIFIED specs, giving the icon's natural
                    // size, while getHeight is still 0 before layout.
                    x.measure(0, 0);
                    SomLog.d("getHeight " + x.getHeight());
                    SomLog.d("getMeasuredHeight " + x.getMeasuredHeight());

                    // Bottom padding raises the icon near the strip's top. With a 130 px strip and
                    // a 30 px icon the padding is 98, the view is 128 px tall from the container
                    // bottom, and the icon's top sits 2 px below the 130 px line.
                    x.setPadding(10, 0, 2, height - x.getMeasuredHeight() - 2);

                }

                // Pages slide in from the right and out to the left every 8 seconds.
                mAdView.setFlipInterval(BANNER_DURATION);
                SomLog.i("ads", "length " + fileList.length);

                Animation in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
                Animation out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
                mAdView.setInAnimation(in);
                mAdView.setOutAnimation(out);
                mAdView.startFlipping();
                // Auto start also restarts flipping when the flipper is attached to a window
                // again.
                mAdView.setAutoStart(true);

                // A page view is logged when each incoming slide ends, under the index in shuffled
                // order.
                in.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        GaEventUtils.sendADEvent(getApplicationContext(), mAdView.getDisplayedChild(), "S", "PV");
                    }
                });
            }
        }
    }

    private void onBtnRefresh() {
        // Starts a fresh list on each call, so indexes in onClick always match this pass.
        mButtons = new ArrayList<>();

        // Buttons btn_0..btn_7 are found by resource name, while their strings and icons use
        // 1-based names (setting_btn_1..8, thm_setting_1_n..8). A button's position in mButtons is
        // its case in onClick.
        for (int i = 0; i < 8; ++i) {
            // Each button is looked up by its generated id name, from btn_0 up to btn_7.
            int id = getResources().getIdentifier("btn_" + i, "id", getPackageName());
            RelativeLayout btn = (RelativeLayout) findViewById(id);
            Drawable n = new ColorDrawable(getResources().getColor(R.color.thm_setting_btn_n));
            Drawable p = new ColorDrawable(getResources().getColor(R.color.thm_setting_btn_p));
            // A state drawable that switches between the normal and pressed theme colours.
            btn.setBackgroundDrawable(Utils.getPressdDrawble(getResources(), n, p));
            btn.setOnClickListener(this);

            // Each button's child 0 is the icon, child 1 the label and child 2 the badge; buttons
            // 3 and 4 use the badge.
            ImageView icon = (ImageView) btn.getChildAt(0);
            Drawable d = ThemeUtils.getDrawble(getApplicationContext(), "thm_setting_" + (i + 1) + "_n");
            icon.setImageDrawable(d);

            TextView label = (TextView) btn.getChildAt(1);
            label.setGravity(Gravity.CENTER);
            FontHelper.getInstance(getApplicationContext()).setFont(label);
            label.setTextSize(10);

            id = getResources().getIdentifier("setting_btn_" + (i + 1), "string", getPackageName());
            label.setText(getResources().getText(id));
            label.setTextColor(getResources().getColor(R.color.text_585858));
            mButtons.add(btn);
        }

        // always hide the last button
        mButtons.get(7).getChildAt(0).setVisibility(View.INVISIBLE);
        mButtons.get(7).getChildAt(1).setVisibility(View.INVISIBLE);
        // Not clickable, and onClick has no case 7, so the hidden button does nothing.
        mButtons.get(7).setClickable(false);

        if (!LoginUtils.isLogin(getApplicationContext())) {
            ((TextView) mButtons.get(0).getChildAt(1)).setText(R.string.login);
            // When logged out, button 0 reads "login" and the separate login button shows, and
            // both open the account list.
            mBtnLogin.setVisibility(View.VISIBLE);
        } else {
            mBtnLogin.setVisibility(View.GONE);
        }

        //show unread notice badge
        if (true == Utils.hasUnreadNotice(SettingActivity2.this)) {
            // The notice button's badge shows while an unread notice exists.
            mButtons.get(4).getChildAt(2).setVisibility(View.VISIBLE);
        } else {
            mButtons.get(4).getChildAt(2).setVisibility(View.INVISIBLE);
        }

        if (Utils.isUpdate(SettingActivity2.this)) {
            // The general-settings button's badge shows when Utils.isUpdate is true.
            mButtons.get(3).getChildAt(2).setVisibility(View.VISIBLE);
        } else {
            mButtons.get(3).getChildAt(2).setVisibility(View.INVISIBLE);
        }

        LinearLayout row = (LinearLayout) findViewById(R.id.row_0);
        Drawable n = new ColorDrawable(getResources().getColor(R.color.thm_setting_row_n));
        Drawable p = new ColorDrawable(getResources().getColor(R.color.thm_setting_row_p));
        row.setBackgroundDrawable(Utils.getPressdDrawble(getResources(), n, p));
        // Tapping the sync row starts a sync only for a logged-in user; its end comes back through
        // mSyncReceiver.
        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (LoginUtils.isLogin(getApplicationContext())) {
                    GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Sync", "Sync_Setting");
                    Utils.startSync(getApplicationContext(), true, true);
                }
            }
        });

        TextView label = (TextView) row.getChildAt(1);
        FontHelper.getInstance(getApplicationContext()).setFont(label);
        label.setTextSize(12);
        label.setIncludeFontPadding(false);
        label.setTextColor(getResources().getColor(R.color.text_585858));
        // Re-read on every call, which is how the end-of-sync broadcast updates this text.
        label.setText(PrefUtils.getLastSyncString(getApplicationContext()));

        row = (LinearLayout) findViewById(R.id.row_1);
        n = new ColorDrawable(getResources().getColor(R.color.thm_setting_row_n));
        p = new ColorDrawable(getResources().getColor(R.color.thm_setting_row_p));
        row.setBackgroundDrawable(Utils.getPressdDrawble(getResources(), n, p));

        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Setting", "Setting_Albetor");
                // Opens a web page in an outside app through ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                startActivity(intent);
            }
        });

        label = (TextView) row.getChildAt(1);
        FontHelper.getInstance(getApplicationContext()).setFont(label);
        label.setTextSize(12);
        label.setTextColor(getResources().getColor(R.color.text_585858));
        label.setText(getString(R.string.setting_row_pc));

        // Both rows show only while logged in.
        if (!LoginUtils.isLogin(getApplicationContext())) {
            findViewById(R.id.row_0).setVisibility(View.GONE);
            findViewById(R.id.row_1).setVisibility(View.GONE);
        } else {
            findViewById(R.id.row_0).setVisibility(View.VISIBLE);
            findViewById(R.id.row_1).setVisibility(View.VISIBLE);
        }

        // 저밀도 화면에서는 두 번째 줄을 숨김
        if (Utils.getDpi(SettingActivity2.this) <= 240) {
            // Runs after the login check, so at 240 dpi or less row_1 stays hidden even when
            // logged in.
            findViewById(R.id.row_1).setVisibility(View.GONE);
        }

    }


    private void setAdfit() {
        // Clears whatever banner was in the wrap from an earlier run before adding a new AdFit
        // view.
        mAdWrap.removeAllViews();
        final BannerAdView adfit = new BannerAdView(this);
        adfit.setClientId("YOUR_ADFIT_CLIENT_ID");

        adfit.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailed(int i) {
                // The failed AdFit view is destroyed, and setCoupang removes it from the wrap
                // before adding the replacement.
                adfit.destroy();
                // AdFit 실패 시 쿠팡 광고로 대체
                setCoupang();
            }

            @Override
            public void onAdClicked() {

            }
        });

        adfit.loadAd();
        mAdWrap.addView(adfit);

    }

    private void setCoupang() {
        mAdWrap.removeAllViews();
        AutoScrollBannerView view = new AutoScrollBannerView(this);
        // Builds a view model for 320x100 scrolling creatives, tagged with this activity's class
        // name and "Top".
        AdsViewModel viewModel = ViewModelExtensionsKt.createAdsViewModelJava(this,
                AdsViewModel.class, "YOUR_COUPANG_WIDGET_ID", AdsCreativeSize._320x100,
                AdsMode.SCROLL, this.getLocalClassName(), "Top");
        // Every result lands here. A failure or empty data hides the whole wrap, and a real
        // success logs a "Show" event.
        viewModel.observe(this, adsResult -> {
            Result result = new Result<>(adsResult);
            // An empty-data answer arrives wrapped as a success, so its fixed text form is matched
            // and treated like a failure.
            String errorMessage = "Success(Failure(com.coupang.ads.AdsException: Data is empty))";
            boolean isErrorMessage = errorMessage.equals(result.toString());
            if (result.isSuccess() && !result.isFailure() && !isErrorMessage) {
                GaEventUtils.sendEvent(this, "Coupang", "Somtodo", "Show");
            } else {
                mAdWrap.setVisibility(View.GONE);
            }
        });
        view.bindViewModel(this, viewModel);
        viewModel.loadAdData();

        mAdWrap.addView(view);
        // "Load" is logged on each call, before any result comes back.
        GaEventUtils.sendEvent(this, "Coupang", "Somtodo", "Load");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SomLog.i("requestCode " + requestCode + " resultCode " + resultCode + " " + (data == null));

        // Every result goes to the pay dialog first, whatever its request code.
        if (mPayDialogFragment != null) {
            mPayDialogFragment.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            // Back from the account list with RESULT_OK: retry the lock flow.
            case REQUEST_LOCK_SET:
                if (resultCode == RESULT_OK) {
                    goLock();
                }
                break;

            // Redraws and refreshes on any result code.
            case REQUEST_REFRESH_ACCOUNT_INFO:
                onBtnRefresh();
                BackgroundUtils.refreshAccountInfo(getApplicationContext());
                break;

            // Font and general settings return here. RESULT_OK passes RESULT_OK on to this
            // screen's caller and closes it; any other result only redraws.
            case REQUEST_RESTART:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    onBtnRefresh();
                }
                break;

            // On RESULT_OK, opens the login screen without the join prompt; its return is handled
            // as REQUEST_REFRESH_ACCOUNT_INFO.
            case REQUEST_ACCOUNT_CHANGE:
                SomLog.d("info", "REQUEST_ACCOUNT_CHANGE " + resultCode);
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent("com.albetor.somtodo.intent.action.LOGIN");
                    intent.putExtra("join_show", false);
                    startActivityForResult(intent, REQUEST_REFRESH_ACCOUNT_INFO);
                }
                break;
            case REQUEST_PREMIUM_FINISH:
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;


            // REQUEST_PREMIUM and any other code need nothing more here.
            default:
        }
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners only by weak reference.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("premium_end_date".equals(key)) {
                SomLog.e("premium_end_date");
                // Exceptions are dropped; if setTopAd throws, setBottomAd is skipped for this
                // change.
                try {
                    setTopAd();
                    setBottomAd();
                } catch (Exception e) {
                }

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes both registrations made in onCreate.
        mSharedPref.unregisterOnSharedPreferenceChangeListener(mOnSharedPrefChangeListener);

        if (mSyncReceiver != null) {
            unregisterReceiver(mSyncReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        // Views that are not in mButtons give -1 and match no case.
        int index = mButtons.indexOf(v);

        switch (index) {
            case 0: // account
                if (!LoginUtils.isLogin(getApplicationContext())) {
                    goMultiAccount();
                } else {
                    Intent intent = new Intent(getApplicationContext(), AccountActivity.class);
                    startActivityForResult(intent, REQUEST_REFRESH_ACCOUNT_INFO);
                }
                break;

            case 1: // font
                startActivityForResult(new Intent(getApplicationContext(), FontSettingActivity.class), REQUEST_RESTART);
                break;

            case 2: // lock
                goLock();
                break;

            case 3: // general setting
                Intent intent = new Intent(getApplicationContext(), SettingGeneralActivity.class);
                startActivityForResult(intent, REQUEST_RESTART);
                break;

            case 4: // notice
                // Opens the notice page for REQUEST_REFRESH_ACCOUNT_INFO, so coming back redraws
                // the buttons and badges.
                intent = new Intent(SettingActivity2.this, WebActivity.class);
                intent.putExtra("url", AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.NOTICE, SettingActivity2.this));
                intent.putExtra("title", getString(R.string.notice));
                startActivityForResult(intent, REQUEST_REFRESH_ACCOUNT_INFO);
                // The read time is stored in seconds since the epoch, that is milliseconds divided
                // by 1000.
                PrefUtils.putLastNoticeReadTime(SettingActivity2.this, System.currentTimeMillis() / 1000);
                break;

            case 5: // support
                intent = new Intent(SettingActivity2.this, SupportReformActivity.class);
                startActivityForResult(intent, REQUEST_REFRESH_ACCOUNT_INFO);
                break;

            case 6: // premium
                goPremiumActivity("Setting_Page");
                break;
        }
    }

    /**
     * Opens the premium screen under REQUEST_PREMIUM, which leaves this screen open afterwards.
     */
    private void goPremiumActivity(String from) {
        goPremiumActivity(from, false);
    }

    /**
     * Logs where the premium screen was opened from and passes the same value in the "from" extra.
     */
    private void goPremiumActivity(String from, boolean finish) {
        GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Premium", from);
        Intent intent = new Intent(SettingActivity2.this, PremiumActivity.class);
        intent.putExtra("from", from);
        // finish picks REQUEST_PREMIUM_FINISH, whose cancelled result closes this screen in
        // onActivityResult.
        startActivityForResult(intent, finish ? REQUEST_PREMIUM_FINISH : REQUEST_PREMIUM);
    }
}
