/*
 * Premium subscription screen with a monthly and a yearly purchase button and a sticky header that
 * follows scrolling. Each button sends a logged-out user to MultiAccountActivity. In the mode set
 * by the "ViewMode" intent extra it only shows a toast; otherwise it calls onPay, which checks the
 * network, login and current premium state before starting a "subs" purchase through BillingUtils.
 * When the purchase finishes, the screen refreshes the premium info, returns RESULT_OK with the
 * product id under "type" and closes.
 */
package com.albetor.somtodo.ui.phone;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.albetor.billing.BillingUtils;
import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.widget.ObservableScrollView;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.SomToast;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BaseActionBarActivity;
import com.albetor.util.FontHelper;

import java.util.Locale;

public class PremiumActivity extends BaseActionBarActivity implements ObservableScrollView.Callbacks {
    protected static final String TAG = "PremiumActivity";
    private ObservableScrollView mObservableScrollView;
    private RelativeLayout mSticky;
    private View mPlaceholderView;
    /**
     * Created at the end of onCreate and released in onDestroy, so it stays null until onCreate
     * completes.
     */
    private BillingUtils mBilling;

    /**
     * Read from the "ViewMode" extra in initViews. When true, the price labels are replaced with
     * fixed strings and both buttons show a toast instead of paying.
     */
    private boolean isKaKaoViewMode = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The null check covers an activity destroyed before the billing helper was created,
            // and any error from releasing it is printed and ignored.
            if (mBilling != null)
                mBilling.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inflating the layout again replaces every view, so initViews has to find and wire the
        // fields, listeners and fonts again.
        setContentView(R.layout.activity_premium);
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showTitle();

        // Keeps the screen awake for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_premium);
        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        initViews();

        mBilling = new BillingUtils(this);
    }

    private void initViews() {

        isKaKaoViewMode = getIntent().getBooleanExtra("ViewMode", false);

        setTitle(getString(R.string.premium_pay_title));

        mObservableScrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
        mObservableScrollView.setCallbacks(this);
        mSticky = (RelativeLayout) findViewById(R.id.sticky);
        mPlaceholderView = findViewById(R.id.placeholder);

        // The placeholder's top is only known after layout, so the sticky header is placed again
        // on every layout pass; the listener is never removed.
        mObservableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onScrollChanged(mObservableScrollView.getScrollY());
            }
        });

        TextView tv = (TextView) findViewById(R.id.tv_premium_text);
        FontHelper.getInstance(getApplicationContext()).setFont(tv);
        tv.setText(R.string.premium_pay_txt);

        String name = "Som Premium";

        // Korean and Chinese locales use a localized product name, the Japanese branch leaves the
        // text unchanged, and every other locale uses "Som Premium"; the name and an ARGB colour
        // go to Utils.changeTextinView.
        String locale = Utils.getLocale();
        if (locale.equals(Locale.KOREA.toString())) {
            name = "솜프리미엄";
            Utils.changeTextinView(tv, name, 0xff86bdbb);
        } else if (locale.equals(Locale.CHINA.toString())) {
            name = "棉花云高???";
            Utils.changeTextinView(tv, name, 0xff86bdbb);
        } else if (Locale.JAPAN.toString().equals(locale) || Locale.JAPANESE.toString().equals(locale) || Locale.JAPAN.toString().equals(locale) || Locale.JAPANESE.toString().equals(locale)) {

        } else {
            Utils.changeTextinView(tv, name, 0xff86bdbb);
        }

        // View ids are resolved by name at runtime; skipping 4 sets the font on the tv_premium_N
        // and tv_premium_sub_N pairs for N = 1, 2, 3, 5, 6, 7 and 8, which is seven pairs.
        for (int i = 1; i <= 8; i++) {
            if(i == 4)
                continue;

            FontHelper.getInstance(getApplicationContext()).setFont((TextView) findViewById(getResources().getIdentifier("tv_premium_" + i, "id", getPackageName())));
            FontHelper.getInstance(getApplicationContext()).setFont((TextView) findViewById(getResources().getIdentifier("tv_premium_sub_" + i, "id", getPackageName())));
        }

        final Button one_month = (Button) findViewById(R.id.one_month_button);
        FontHelper.getInstance(getApplicationContext()).setFont(one_month);
        one_month.setText(R.string.premium_pay_month);

        if(isKaKaoViewMode) {
            one_month.setText("매월 3900원");
        }
        one_month.setOnClickListener(new View.OnClickListener() {
            // Each button keeps its own store product id, which is what onPay and the returned
            // "type" extra carry.
            final String productId = "albetor.todo.premium.1.android";

            @Override
            public void onClick(View v) {
                if (!LoginUtils.isLogin(getApplicationContext())) {
                    GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Login", "Login_Premium");
                    Intent intent = new Intent(getApplicationContext(), MultiAccountActivity.class);
                    startActivity(intent);
                    return;
                }

                if(isKaKaoViewMode) {
                    SomToast.show(getApplicationContext(), "이미 솜프리미엄 회원입니다.");
                } else {
                    onPay(productId);
                }
            }
        });
        final Button one_year = (Button) findViewById(R.id.one_year_button);
        FontHelper.getInstance(getApplicationContext()).setFont(one_year);
        one_year.setText(R.string.premium_pay_year);
        if(isKaKaoViewMode) {
            one_year.setText("연간 39800원");
        }
        one_year.setOnClickListener(new View.OnClickListener() {
            final String productId = "albetor.todo.premium.12.android";

            @Override
            public void onClick(View v) {
                if (!LoginUtils.isLogin(getApplicationContext())) {
                    GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Login", "Login_Premium");
                    startActivity(new Intent(getApplicationContext(), MultiAccountActivity.class));
                    return;
                }

                if(isKaKaoViewMode) {
                    SomToast.show(getApplicationContext(), "이미 솜프리미엄 회원입니다.");
                } else {
                    onPay(productId);
                }
            }
        });

        // For members who already have premium, the purchase info, the placeholder and the sticky
        // header are all hidden.
        if (Utils.isPremiumMember(getApplicationContext())) {
            findViewById(R.id.lin_info).setVisibility(View.GONE);
            findViewById(R.id.placeholder).setVisibility(View.GONE);
            findViewById(R.id.sticky).setVisibility(View.GONE);
        }
    }

    public void onPay(final String productId) {
        // The checks run in order (network, then login, then existing premium), and the first one
        // that fails returns before any billing call.
        if (!Utils.isNetworkConnected(getApplicationContext())) {
            SomToast.show(getApplicationContext(), R.string.network_error_toast);
            return;
        }

        if (!LoginUtils.isLogin(getApplicationContext())) {
            startActivity(new Intent(getApplicationContext(), MultiAccountActivity.class));
            return;
        }

        if (Utils.isPremiumMember(getApplicationContext())) {
            SomToast.show(getApplicationContext(), R.string.premium_pay_already_toast);
            return;
        }

        // "subs" marks the product as a subscription for BillingUtils.
        mBilling.onPay(productId, "subs", new BillingUtils.OnPurchaseFinishListener() {

            @Override
            public void onFinish(Boolean isOk) {
                // isOk is only logged; the caller always gets RESULT_OK with the product id after
                // the premium info has been refreshed.
                BackgroundUtils.refreshPremiumInfo(PremiumActivity.this);
                Intent data = new Intent();
                data.putExtra("type", productId);
                SomLog.d(TAG, "onPay >> onFinish >> isOk: " + isOk);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    public void onScrollChanged(int scrollY) {
        // The header is translated to whichever is larger, the placeholder's top or the scroll
        // offset. With the top at 600, scrollY 200 gives 600 and the header stays in place;
        // scrollY 800 gives 800, which pins it to the top of the viewport.
        ViewHelper.setTranslationY(mSticky, Math.max(mPlaceholderView.getTop(), scrollY));
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent() {
    }

}
