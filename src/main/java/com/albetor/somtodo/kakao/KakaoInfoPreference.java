/*
 * A preference row that inflates preference_kakao_info and, on each bind, styles a label and an
 * account-change button with FontHelper. Clicking the button opens WebActivity with url, title and
 * chk_Joined extras.
 */
package com.albetor.somtodo.kakao;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.ui.WebActivity;
import com.albetor.util.FontHelper;

public class KakaoInfoPreference extends Preference {
	@SuppressWarnings("unused")
	private String mTmpid, mTmppw;
	
	private boolean mVisiblePremiumButton;
	
	public KakaoInfoPreference(final Context context) {
		this(context, null);
	}

	public KakaoInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_kakao_info);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		Button kakaoAccountChangeButton = view.findViewById(R.id.kakao_account_change_button);
		FontHelper.getInstance(getContext()).setFontBold(kakaoAccountChangeButton);
		kakaoAccountChangeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getContext() here is the preference's context, reached from the anonymous
				// listener through the outer instance.
				Intent intent = new Intent(getContext(), WebActivity.class);
				intent.putExtra("url", AlbeTorUrls.getKakaoUserChangeSom(getContext()));
				intent.putExtra("title", getContext().getString(R.string.account_change));
				intent.putExtra("chk_Joined", true);
				getContext().startActivity(intent);
			}
		});
		
		// Runs after the listener is attached, so the button is hidden on every bind regardless of
		// its earlier state.
		kakaoAccountChangeButton.setVisibility(View.GONE);

		TextView label = view.findViewById(R.id.label);
		label.setText(getContext().getString(R.string.kakao_albetor_connect_label));
		FontHelper.getInstance(getContext()).setFont(label, 0); 
	}

	/**
	 * Stores the flag and calls notifyChanged, which asks the hosting list to rebind this row.
	 */
	public void setVisiblePremiumButton(boolean visible) {
		this.mVisiblePremiumButton = visible;
		notifyChanged();
	}
}
