/*
 * Shows the terms and privacy-policy pages in two WebViews with an agree button. Agreeing stores
 * isAgreed as true through PrefUtils, returns RESULT_OK with the id the activity was launched
 * with, and finishes. Pressing back takes the RESULT_CANCELED path instead.
 */
package com.albetor.somtodo.kakao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.ui.BaseActivity;
import com.albetor.util.FontHelper;

public class KakaoSignupTermsActivity extends BaseActivity {
	
	private View mAgreeButton;
	private TextView mAgreeText;
	
	private WebView mTermsView, mPrivacyPolicyView;
	
	private int id = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kakao_signup_terms);
		
		// Apply edge-to-edge insets
		EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
		// Apply status bar color
		EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
		// Set dark system bar icons
		EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);
		
		// Defaults to 0 when the launching intent has no id extra; the value is echoed back
		// unchanged in the result.
		id = getIntent().getIntExtra("id", 0);
		
		mTermsView = findViewById(R.id.albetor_terms_view);
		// JavaScript is turned on only for the terms page, not for the privacy view.
		mTermsView.getSettings().setJavaScriptEnabled(true);
		// Setting a plain WebViewClient keeps link navigation inside this WebView instead of
		// handing it to a browser app.
		mTermsView.setWebViewClient(new WebViewClient());
		mTermsView.loadUrl("http://cloudnotes.example/user/terms?forkakao=true");
		
		mPrivacyPolicyView = findViewById(R.id.albetor_privacy_policy_view);
		mPrivacyPolicyView.setHorizontalScrollBarEnabled(false);
		mPrivacyPolicyView.setWebViewClient(new WebViewClient());
		mPrivacyPolicyView.loadUrl("http://cloudnotes.example/user/privacy?forkakao=true");
		
				
		mAgreeText = findViewById(R.id.agree_text);
		FontHelper.getInstance(getApplicationContext()).setFont(mAgreeText);
		
		mAgreeButton = findViewById(R.id.agree_button);
		FontHelper.getInstance(getApplicationContext()).setFont((TextView)mAgreeButton);
		mAgreeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is written before the result is set, so it is stored even if the caller
				// ignores the result.
				PrefUtils.setBoolean(KakaoSignupTermsActivity.this, "isAgreed", true);
				
				Intent intent = new Intent();
				intent.putExtra("id", id);
				KakaoSignupTermsActivity.this.setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

}
