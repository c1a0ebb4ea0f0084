/*
 * Shows the FAQ page of one category in WebActivity's web view and lets the user mail a question
 * about it. onCreate reads the category that SupportReformActivity put into the intent and derives
 * the mail subject and address suffix from it. It then wires the QnA button to sendQnaMail and
 * loads the FAQ URL with the category's id as category_id. sendQnaMail only reads the two mail
 * fields set in onCreate.
 */
package com.albetor.somtodo.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.albetor.somtodo.R;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.api.item.FaqCategoryItem;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.FaqCategoryUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.WebActivity;

/**
 * Faq 자세하게 열람
 */

public class SupportWebActivity extends WebActivity {

    private FaqCategoryItem mCategoryItem;

    private String mMailSubject = "";
    private String mMailCategoryType = "";

    private RelativeLayout mQnaButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        if (null != getIntent()) {
            mCategoryItem = FaqCategoryUtils.getFaqCategoryData(getIntent());
        } else {
            this.finish();
        }

        // For a category titled T, the subject is "<T> <app name> <qna>", with angle brackets
        // where the list screen's dialog uses square ones.
        mMailSubject = "<" + mCategoryItem.getTitleForLocal() + "> " + getString(R.string.app_name) + " " + getString(R.string.qna);
        mMailCategoryType = mCategoryItem.getSuffix();


        showback();


        setVisibleQnaButton(true);
        mQnaButton = getButtonQna();

        mQnaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQnaMail();
            }
        });

        setTitle(mCategoryItem.getTitleForLocal());

        String url = AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.FAQ_NEW, this, "category_id=" + mCategoryItem.getId());
        SomLog.d("AAAAAAA", "FAQ URL : " + url);
        setUrl(url);
        loadUrl();
    }

    private void sendQnaMail() {
        getLockHelper().setLockEnabled(false);
        String directoryEmail = Utils.isPremiumMember(getApplicationContext()) ? getString(R.string.support_email_address_reform_premium) : getString(R.string.support_email_address_reform);
        // The premium or regular address format gets the category suffix, as in the list screen's
        // dialog.
        String str = String.format(directoryEmail, mMailCategoryType);
        String mailBodyText = Utils.makeQnaReformText(SupportWebActivity.this);
        // Only the address goes into the mailto URI; subject and body travel as SENDTO extras
        // instead of URI parameters.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:" + str));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mMailSubject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBodyText);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.qna)));
    }

}
