/*
 * A settings row that shows the signed-in albetor id, a note about web login, and a premium button
 * that opens PremiumActivity. setAlbetorId and setVisiblePremiumButton store their value and call
 * notifyChanged, so the next onBindView applies it.
 */
package com.albetor.somtodo.ui.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.phone.PremiumActivity;
import com.albetor.somtodo.util.Utils;
import com.albetor.util.FontHelper;

/**
 * Row showing the signed-in albetor id, a web login note, and a premium button that is hidden
 * unless enabled.
 */
public class AlbeTorAccountPreference extends Preference {

	private String mAlbetorId;
	private boolean mVisiblePremiumButton;

	public AlbeTorAccountPreference(Context context) {
		this(context, null);
	}

	public AlbeTorAccountPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_albetor_account);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView albetorIdLabelText = (TextView) view.findViewById(R.id.albetor_id_label_text);
		FontHelper.getInstance(getContext()).setFontBold(albetorIdLabelText);
		TextView albetorIdText = (TextView) view.findViewById(R.id.albetor_id_text);
		FontHelper.getInstance(getContext()).setFontBold(albetorIdText);
		// mAlbetorId stays null until setAlbetorId is called, and TextView shows null as empty
		// text.
		albetorIdText.setText(mAlbetorId);
		TextView webLoginInfomationText = (TextView) view.findViewById(R.id.web_login_infomation_text);
		FontHelper.getInstance(getContext()).setFont(webLoginInfomationText);

		// The note text is styled around a fixed substring through Utils.changeTextinView.
		Utils.changeTextinView(webLoginInfomationText, "www.notes-app.example", 0xff86bdbb);

		Button premiumButton = (Button) view.findViewById(R.id.premium_button);
		// A new listener is attached on each bind; it starts PremiumActivity from the preference's
		// context.
		premiumButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), PremiumActivity.class);
				getContext().startActivity(i);
			}
		});
		FontHelper.getInstance(getContext()).setFontBold(premiumButton);
		// The premium button stays hidden by default because mVisiblePremiumButton starts false.
		premiumButton.setVisibility(mVisiblePremiumButton ? View.VISIBLE : View.GONE);
	}

	public void setAlbetorId(String albetorId) {
		mAlbetorId = albetorId;
		notifyChanged();
	}

	public void setVisiblePremiumButton(boolean visible) {
		mVisiblePremiumButton = visible;
		notifyChanged();
	}
}
