/*
 * Builds the general settings screen from a preference XML and wires its entries: a sync-network
 * choice, a version entry that flags an available update, and links to the terms and privacy
 * pages. onCreate loads the XML first, then initSyncPreferences and initUpdatePreference adjust
 * entries found by key, so those keys must exist in the XML. The sync choice is read from and
 * written to PrefUtils as an index into string arrays. Its whole category is removed for users who
 * are not logged in. A RESULT_OK from a child activity with request code 4 is passed back to this
 * screen's caller.
 */
package com.albetor.somtodo.ui.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.AlertDialog;

import com.albetor.somtodo.R;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.ui.preference.SomPreference;
import com.albetor.somtodo.ui.preference.SomPreferenceCategory;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.UIUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BasePreferenceActivity;
import com.albetor.ui.WebActivity;

public class SettingGeneralActivity extends BasePreferenceActivity {
    int listSort = 0;
    /**
     * Root screen of the loaded XML, kept so initSyncPreferences can remove the sync category from
     * it.
     */
    private PreferenceScreen mScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle();

        setContentView(R.layout.activity_setting);

        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        // Must run before every findPreference call below, since each lookup in this class
        // searches the hierarchy added here.
        addPreferencesFromResource(R.xml.setting_genernal_preferences);
        mScreen = (PreferenceScreen) findPreference("setting_general_preference_screen");

        initSyncPreferences();

        initUpdatePreference();

        Preference preferenceTerms = findPreference("preference_terms");
        preferenceTerms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(SettingGeneralActivity.this, WebActivity.class);
                intent.putExtra("url", AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.TERMS, SettingGeneralActivity.this));
                intent.putExtra("title", getString(R.string.terms));
                startActivity(intent);

                // Returning false reports the click as not consumed, so the preference's default
                // click handling still runs after the web page is started.
                return false;

            }

        });

        Preference preferencePrivacy = findPreference("preference_privacy");
        preferencePrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(SettingGeneralActivity.this, WebActivity.class);
                intent.putExtra("url", AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.PRIVACY, SettingGeneralActivity.this));
                intent.putExtra("title", getString(R.string.privacy_policy));
                startActivity(intent);

                return false;

            }

        });

        // Opens the version check screen; initUpdatePreference has already set this entry's icon
        // and summary.
        findPreference("preference_version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                startActivity(new Intent(getApplicationContext(), VersionCheckActivity.class));

                return false;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4 with RESULT_OK is handled. The isMoveStore flag from the child,
        // defaulting to false, is copied into this activity's own result and the screen closes. If
        // data is null, the result carries no extra at all.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                Intent resultIntent = new Intent();
                if (data != null) {
                    boolean isMoveToStore = data.getBooleanExtra("isMoveStore", false);
                    resultIntent.putExtra("isMoveStore", isMoveToStore);
                }
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    /**
     * Sets up the sync entry: a summary from the stored choice, a click that opens a single-choice
     * dialog, and removal of the sync category when no user is logged in.
     */
    private void initSyncPreferences() {
        SomPreference preferenceSyncNetwork = (SomPreference) findPreference("preference_sync");
        preferenceSyncNetwork.setKey("preference_sync");

        int syncNetwork = PrefUtils.getSyncNetwork(this);
        // The stored value is used directly as an array index, so it must lie within the summary
        // array; for example a stored 1 shows the second summary string.
        String syncOption = getResources().getStringArray(R.array.sync_preference_item_summarys)[syncNetwork];
        preferenceSyncNetwork.setSummary(syncOption);

        // Order 0 places this entry first among its siblings.
        preferenceSyncNetwork.setOrder(0);

        preferenceSyncNetwork.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String[] items = getResources().getStringArray(R.array.sync_preference_titles);
                String[] summarys = getResources().getStringArray(R.array.sync_preference_summarys);
                int syncNetWorkState = PrefUtils.getSyncNetwork(getApplicationContext());

                // The dialog pre-checks the stored choice and uses the titles and summaries as the
                // two lines of each row.
                UIUtils.showSingleChoiceTwoLineListDialog(SettingGeneralActivity.this, R.string.sync_setting, items, summarys, syncNetWorkState, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog dialog2 = (AlertDialog) dialog;
                        // The checked row is read from the list view rather than from which, so
                        // the saved value is the row marked as selected when the listener runs.
                        int position = dialog2.getListView().getCheckedItemPosition();
                        // Rows 0, 1 and 2 each send their own analytics event; any other position
                        // sends none but is still saved below.
                        switch (position) {
                            case 0:
                                GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Sync", "Sync_Setting_Auto");
                                break;
                            case 1:
                                GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Sync", "Sync_Setting_Wifi");
                                break;
                            case 2:
                                GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Sync", "Sync_Setting_Manual");
                                break;
                        }
                        PrefUtils.putSyncNetwork(getApplicationContext(), position);
                        String summaryString = getResources().getStringArray(R.array.sync_preference_item_summarys)[position];
                        // Looked up again by key to refresh the summary on this screen to the
                        // newly saved choice.
                        findPreference("preference_sync").setSummary(summaryString);
                    }
                });
                return false;
            }
        });
        SomLog.i("initSyncPreferences");

        // For logged-out users the whole sync category is removed, and the null check keeps this
        // from failing if the category is absent from the XML.
        if (!LoginUtils.isLogin(getApplicationContext())) {
            SomLog.i("isSomLogin");
            SomPreferenceCategory category = (SomPreferenceCategory) findPreference("preference_category_sync");
            if (category != null) {
                mScreen.removePreference(category);
            }
        }

    }

    /**
     * When Utils.isUpdate reports an update, the entry shows the new icon with an empty summary;
     * otherwise it hides the icon and shows the installed version name.
     */
    private void initUpdatePreference() {
        SomPreference updatePreference = (SomPreference) findPreference("preference_version");
        boolean isUpdateVersion = Utils.isUpdate(this);
        if (isUpdateVersion) {
            updatePreference.setNewIcon(true);
            updatePreference.setSummary("");
        } else {

            updatePreference.setNewIcon(false);
            updatePreference.setSummary(Utils.getVersionName(getApplicationContext()));
        }
    }
}
