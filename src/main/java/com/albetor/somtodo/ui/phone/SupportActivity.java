/*
 * Shows the support screen from a preference XML with two entries. Help opens the FAQ page in
 * WebActivity, and questions opens a mail chooser addressed to support. initPreferences must run
 * after the XML is added, because it finds both entries by key.
 */
package com.albetor.somtodo.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.albetor.somtodo.R;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BasePreferenceActivity;
import com.albetor.ui.WebActivity;

public class SupportActivity extends BasePreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        addPreferencesFromResource(R.xml.support);
        showTitle();

        initPreferences();

    }


    private void initPreferences() {
        findPreference("preference_help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(SupportActivity.this, WebActivity.class);
                intent.putExtra("url", AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.FAQ, SupportActivity.this));
                intent.putExtra("title", getString(R.string.help));
                startActivity(intent);

                // Returning false leaves the click unconsumed, so default preference handling
                // still applies.
                return false;
            }

        });

        findPreference("preference_qna").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The lock helper's lock is turned off before the external mail chooser is
                // started.
                getLockHelper().setLockEnabled(false);
                String sendMail = "mailto:";
                // Premium members get the premium support address; a non-premium user gets mailto:
                // followed by the regular address string.
                if (Utils.isPremiumMember(getApplicationContext())) {
                    sendMail += getString(R.string.support_premium_email_address);
                } else {
                    sendMail += getString(R.string.support_email_address);
                }
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail
                // links, and Utils.makeQnaText fills in the body.
                Intent qna = new Intent(Intent.ACTION_SENDTO, Uri.parse(sendMail));
                qna.putExtra(Intent.EXTRA_TEXT, Utils.makeQnaText(SupportActivity.this));
                startActivity(Intent.createChooser(qna, getString(R.string.qna)));
                return false;
            }

        });
    }

}
