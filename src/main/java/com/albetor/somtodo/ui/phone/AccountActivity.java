/*
 * Builds the account settings screen from an XML preference resource, then reshapes it at runtime.
 * The account category gets one ID row chosen by login type, and the payment category is either
 * shown or detached depending on premium status. Two SharedPreferences listeners rerun these
 * updates: a change to connected_kakao_account in the Kakao preferences file rebuilds the account
 * rows, and a change to premium_end_date in the default preferences rebuilds the premium rows.
 * Both updates also run once in onCreate. onActivityResult chains an account-change result into a
 * login screen and refreshes account info once login returns.
 */
package com.albetor.somtodo.ui.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetor.somtodo.R;
import com.albetor.somtodo.kakao.KakaoInfoPreference;
import com.albetor.somtodo.kakao.KakaoUtils;
import com.albetor.somtodo.ui.preference.AccountManagerPreference;
import com.albetor.somtodo.ui.preference.AlbeTorAccountPreference;
import com.albetor.somtodo.ui.preference.SomPreference;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BasePreferenceActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Account settings screen. It closes itself when no AlbeTor, Kakao or external account remains,
 * or when a logout broadcast arrives.
 */
public class AccountActivity extends BasePreferenceActivity {


    /**
     * Action of the in-app local broadcast that mLogoutReceiver listens for. Sending it through
     * LocalBroadcastManager finishes this screen.
     */
    public static final String INTENT_FILTER_LOGOUT = "com.albetor.somtodo.intent.filer.logout";
    private SharedPreferences mSharedPref;
    private SharedPreferences mKakaoSharedPref;
    /** The payment category while it is off the screen, to be put back when the user turns premium. */
    private PreferenceCategory mPaymentInformationCategory;
    private static final String TAG = "AccountActivity";

    /**
     * Finishes on any matching broadcast and ignores the intent's contents.
     */
    private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Only the connected_kakao_account key triggers a rebuild, so other writes to the Kakao
     * preferences file leave the screen alone.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnKakaoSharedPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("connected_kakao_account")) {
                updateAccountPreferences();
            }
        }
    };

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly. A listener
     * created inline could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("premium_end_date")) {
                updatePremiumPreferences();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle();

        setContentView(R.layout.activity_setting);
        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true); // 밝은 배경이면 어두운 아이콘

        // Must come before the update calls below, because every lookup by key depends on the rows
        // this resource creates.
        addPreferencesFromResource(R.xml.account_preferences);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        mSharedPref.registerOnSharedPreferenceChangeListener(mOnSharedPrefChangeListener);
        mKakaoSharedPref = getSharedPreferences("com.albetor.somtodo.kakao_preferences", Context.MODE_PRIVATE);
        mKakaoSharedPref.registerOnSharedPreferenceChangeListener(mOnKakaoSharedPrefChangeListener);

        // The account update runs first so that any Kakao info row it adds already exists when
        // initPremiumPreferences sets that row's premium button. If the account update calls
        // finish(), the premium update below still runs on the closing screen.
        updateAccountPreferences();
        updatePremiumPreferences();

        // Registered on the application context's manager, which is the same instance onDestroy
        // looks up to unregister.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLogoutReceiver, new IntentFilter(INTENT_FILTER_LOGOUT));

    }

    public void onResume() {
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registrations in onCreate, so no callbacks reach the
        // destroyed screen.
        mSharedPref.unregisterOnSharedPreferenceChangeListener(mOnSharedPrefChangeListener);
        mKakaoSharedPref.unregisterOnSharedPreferenceChangeListener(mOnKakaoSharedPrefChangeListener);

        if (mLogoutReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLogoutReceiver);
        }
    }

    /**
     * Priority is AlbeTor login first, then external login, then Kakao. With none of them the
     * screen finishes and returns before the account-manager row is touched.
     */
    private void updateAccountPreferences() {

        SomLog.d("updateAccountPreferences");

        boolean hasAlbetorAccount = PrefUtils.isSomLogin(this);
        boolean hasKakaoAccount = KakaoUtils.isConnectedKakaoAccount(this);
        boolean hasExternalAccount = LoginUtils.isExternalLogin(this);

        SomLog.d("hasAlbetorAccount " + hasAlbetorAccount);
        SomLog.d("hasKakaoAccount " + hasKakaoAccount);
        SomLog.d("hasExternalAccount " + hasExternalAccount);

        if (!hasAlbetorAccount && !hasKakaoAccount && !hasExternalAccount) {
            finish();
            return;
        }

        // Only one branch applies. For example, with both an AlbeTor and a Kakao account, the
        // Kakao info row is removed and the AlbeTor ID row is shown; the account manager row still
        // receives all three flags.
        if (hasAlbetorAccount) {
            removeKakaoIdPreferences();
            addAlbetorIdPreferences();
        } else if (hasExternalAccount) {
            removeKakaoIdPreferences();
            addExternalPreferences();
        } else if (hasKakaoAccount) {
            removeAlbetorIdPreferences();
            addKakaoIdPreferences();
        }

        ((AccountManagerPreference) findPreference("preference_account_manager")).setVisibleAccountButtons(hasAlbetorAccount, hasKakaoAccount, hasExternalAccount);

    }


    /**
     * Adds the external ID row once, keyed preference_external_id at order 1. That is the same
     * slot the AlbeTor ID row uses, and the two are never added in the same update.
     */
    private void addExternalPreferences() {

        PreferenceCategory category = (PreferenceCategory) findPreference("preference_category_account");
        if (!hasPreference("preference_external_id")) {

            SomPreference externalPref = new SomPreference(this, false);
            externalPref.setKey("preference_external_id");
            externalPref.setTitle(R.string.albetor_id);

            // Any external login that is not Facebook is treated as Google, for both the icon and
            // the info source.
            boolean isFbLogin = PrefUtils.isFaceBookLogin(getApplicationContext());
            externalPref.setExternIcon(isFbLogin ? R.drawable.ic_fb_circle : R.drawable.ic_gg_circle);

            String[] fbInfo = PrefUtils.getExternalInfo(getApplicationContext(), "facebook");
            String[] ggInfo = PrefUtils.getExternalInfo(getApplicationContext(), "google");

            // The summary is element 1 of the info array for the active provider.
            if (isFbLogin) {
                externalPref.setSummary(fbInfo[1]);
            } else {
                externalPref.setSummary(ggInfo[1]);
            }
            externalPref.setOrder(1);
            category.addPreference(externalPref);
        }
    }

    /**
     * Like the external row, the guard keeps repeated updates from stacking duplicate rows. The
     * summary is the stored username.
     */
    private void addAlbetorIdPreferences() {
        PreferenceCategory category = (PreferenceCategory) findPreference("preference_category_account");
        if (!hasPreference("preference_albetor_id")) {
            SomPreference albetorIdPref = new SomPreference(this, false);
            albetorIdPref.setKey("preference_albetor_id");
            albetorIdPref.setTitle(R.string.albetor_id);
            albetorIdPref.setSummary(PrefUtils.getUsername(this));
            albetorIdPref.setOrder(1);
            category.addPreference(albetorIdPref);
        }
    }

    /**
     * Also removes preference_kakao_user_id, which is looked up on the screen itself instead of
     * inside the account category.
     */
    private void removeAlbetorIdPreferences() {
        removePreference("preference_kakao_user_id");
        // The ID row sits in the account category, out of the screen-level removePreference's reach.
        PreferenceCategory category = (PreferenceCategory) findPreference("preference_category_account");
        Preference albetorIdPref = category.findPreference("preference_albetor_id");
        if (albetorIdPref != null) {
            category.removePreference(albetorIdPref);
        }
    }

    /**
     * Guarded by key so that repeated Kakao preference changes add at most one info row. Order 0
     * places it above rows at order 1.
     */
    private void addKakaoIdPreferences() {
        SomLog.d("addKakaoIdPreferences");
        PreferenceCategory category = (PreferenceCategory) findPreference("preference_category_account");
        if (category.findPreference("preference_kakao_account_info") != null) return;
        KakaoInfoPreference kakaoIdPref = new KakaoInfoPreference(this);
        kakaoIdPref.setKey("preference_kakao_account_info");
        kakaoIdPref.setOrder(0);
        category.addPreference(kakaoIdPref);
    }

    /**
     * No-op when the Kakao info row is absent, so it can run on every AlbeTor or external update.
     */
    private void removeKakaoIdPreferences() {

        SomLog.d("removeKakaoIdPreferences");

        PreferenceCategory category = (PreferenceCategory) findPreference("preference_category_account");
        KakaoInfoPreference preference = (KakaoInfoPreference) category.findPreference("preference_kakao_account_info");
        if (preference != null) {
            category.removePreference(preference);
        }
    }

    /**
     * The key check means a row that is already gone is skipped, so repeated calls cause no error.
     */
    private void removePreference(String key) {
        if (hasPreference(key)) {
            getPreferenceScreen().removePreference(findPreference(key));
        }
    }

    /**
     * The member type row is made non-clickable on every pass. A premium member gets the premium
     * summary, loses the upgrade row and gains the end-date row. A free member gets the free
     * summary, and the payment category is detached.
     */
    private void updatePremiumPreferences() {
        SomPreference memberTypePref = (SomPreference) findPreference("preference_member_type");
        memberTypePref.setClickable(false);
        if (Utils.isPremiumMember(this)) {
            memberTypePref.setSummary(R.string.premium_member_preference_summary);
            removePremiumUpgradePreferences();
            addPremiumInfoPreferences();
        } else {
            memberTypePref.setSummary(R.string.free_member_preference_summary);
            removePremiumInfoPreferences();
        }
        // Runs for both member types, so the premium buttons on the account info rows always match
        // the current status.
        initPremiumPreferences();
    }


    /**
     * An account change that returns RESULT_OK starts the login screen. That screen's result comes
     * back under REQUEST_LOGIN, which refreshes account info whatever its result code. Other
     * request codes fall through untouched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        SomLog.i(requestCode + " / " + resultCode + " / " + (data == null));
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // account change
            case SettingActivity2.REQUEST_ACCOUNT_CHANGE:
                SomLog.d("info", "REQUEST_ACCOUNT_CHANGE " + resultCode);
                if (resultCode == RESULT_OK) {
                    // setPackage limits resolution of this implicit action to the app's own
                    // package. join_show is passed as false.
                    Intent intent = new Intent("com.albetor.somtodo.intent.action.LOGIN");
                    intent.putExtra("join_show", false);
                    intent.setPackage(getPackageName());
                    startActivityForResult(intent, SettingActivity2.REQUEST_LOGIN);
                }
                break;
            // login
            case SettingActivity2.REQUEST_LOGIN:
                SomLog.d("info", "REQUEST_LOGIN " + resultCode);
                BackgroundUtils.refreshAccountInfo(getApplicationContext());
                break;
        }
    }


    private void removePremiumUpgradePreferences() {
        removePreference("preference_premium_upgrade");
    }

    /**
     * The premium button on each info row is shown only to free members. Each row is checked first
     * because only some account types add it.
     */
    private void initPremiumPreferences() {
        SomLog.i("initPremiumPreferences");
        boolean isPremiumMember = Utils.isPremiumMember(this);
        if (hasPreference("preference_albetor_info")) {
            AlbeTorAccountPreference albetorPref = (AlbeTorAccountPreference) findPreference("preference_albetor_info");
            albetorPref.setVisiblePremiumButton(!isPremiumMember);
        }
        if (hasPreference("preference_kakao_account_info")) {
            KakaoInfoPreference kakaoPref = (KakaoInfoPreference) findPreference("preference_kakao_account_info");
            kakaoPref.setVisiblePremiumButton(!isPremiumMember);
        }
    }

    /**
     * The end date is parsed as yyyy-MM-dd and re-rendered with the localized pattern from
     * resources. If parsing fails, text stays null and the summary is empty. The row is added only
     * once, at the top of the payment category, which is first put back if a free member's screen
     * dropped it.
     */
    private void addPremiumInfoPreferences() {
        // A null result means removePremiumInfoPreferences detached the category earlier; the
        // saved reference is reattached to the screen instead.
        PreferenceCategory paymentInformationCategory = (PreferenceCategory) findPreference("preference_category_payment_information");
        if (paymentInformationCategory == null) {
            paymentInformationCategory = mPaymentInformationCategory;
            ((PreferenceScreen) findPreference("accout_preference_screen")).addPreference(paymentInformationCategory);
        }
        if (!hasPreference("preference_premium_info")) {
            SomPreference premiumInfoPref = new SomPreference(this);
            premiumInfoPref.setVertical();
            premiumInfoPref.setKey("preference_premium_info");
            premiumInfoPref.setTitle(R.string.premium_info_preference_title);
            // sdf reads the stored end date. df formats it with the pattern text held in
            // resources, so the pattern itself decides the summary's wording.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat df = new SimpleDateFormat(getString(R.string.premium_info_preference_summary));
            String text = null;
            try {
                text = df.format(sdf.parse(PrefUtils.getPremiumEndDate(getApplicationContext())));
            } catch (ParseException e) {

            }
            // Only for user level 4 with the Korean language: the suffix in the formatted text is
            // swapped for the string shown here.
            if (text != null && PrefUtils.getUserLevel(getApplicationContext()) == 4 && Utils.isLanguageKR(getApplicationContext())) {
                text = text.replace(" 결제예정", "까지");
            }
            premiumInfoPref.setSummary(text);
            premiumInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Utils.goMarket(AccountActivity.this);
                    // Returning false leaves any default click handling in place after the market
                    // is opened.
                    return false;
                }
            });
            // Order 0 puts the end-date row first in the payment category.
            premiumInfoPref.setOrder(0);
            paymentInformationCategory.addPreference(premiumInfoPref);
        }
    }

    /**
     * Drops the whole payment-information category from the screen and keeps it for
     * addPremiumInfoPreferences. Nothing happens when the category is already gone.
     */
    private void removePremiumInfoPreferences() {
        PreferenceCategory paymentInformationCategory = (PreferenceCategory) findPreference("preference_category_payment_information");
        PreferenceScreen screen = (PreferenceScreen) findPreference("accout_preference_screen");
        if (paymentInformationCategory != null) {
            // The same category object is saved so that addPremiumInfoPreferences can reattach it
            // without rebuilding it from XML.
            mPaymentInformationCategory = paymentInformationCategory;
            screen.removePreference(paymentInformationCategory);
            // Its premium row goes too, so a later end date gets a new row.
            paymentInformationCategory.removeAll();
        }
    }


    /**
     * findPreference searches nested categories too, so rows inside the account or payment
     * category count as present.
     */
    private boolean hasPreference(String key) {
        return findPreference(key) != null;
    }

}
