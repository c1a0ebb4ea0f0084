/*
 * A full-screen, borderless dialog promoting an event page, built from the login type, account id
 * and nickname that newInstance stores in its arguments. Tapping the background opens the page in
 * a browser activity and leaves the dialog open. Tapping close stores the "not today" checkbox
 * state in preferences and then dismisses. Rotation is locked in onCreate and unlocked in
 * onDestroyView, so the two calls pair up over the fragment's life.
 */
package com.albetor.somtodo.ui.widget;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.SomToast;
import com.albetor.somtodo.util.Utils;

import java.net.URLEncoder;

public class EventAdDialogFragment extends DialogFragment implements View.OnClickListener {
	/**
	 * Format slots in order: encoded nickname, encoded account id, then login type inserted as is.
	 */
	private String urlPrefix = "https://static.eventpage.example/comment/index.html?category=som&username=%s&userid=%s&from=%s";
	private CheckBox checkBox;
	public static EventAdDialogFragment newInstance(String loginType, String accountId, String nickName){
		EventAdDialogFragment fragment = new EventAdDialogFragment();
		Bundle args = new Bundle();
		args.putString("loginType",loginType);
		args.putString("userId",accountId);
		args.putString("name",nickName);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes; onDestroyView relies on this
		// flag.
		setRetainInstance(true);
		Utils.disableRotation(getActivity());
	}

	@Override
	public void onDestroyView() {
		Utils.enableRotation(getActivity());
		// For a retained fragment, clearing the dismiss message keeps the dialog's dismiss from
		// being sent when only the view is being torn down.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		SomLog.i("PayDialogFragment onCreateView");
		// A window feature must be requested before the dialog's content is set, so this has to
		// come before the layout is inflated and returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View view = inflater.inflate(R.layout.dialog_event_ad_layout, container);
		checkBox = view.findViewById(R.id.nottoday);
		view.findViewById(R.id.bg).setOnClickListener(this);
		view.findViewById(R.id.close).setOnClickListener(this);

		return view;
	}

	/**
	 * Any clicked view other than bg dismisses the dialog; only close also saves the checkbox
	 * state first.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.bg) {
			goToEventPage();
		} else {
			if (id == R.id.close) {
				checkTodayVisible();
			}
			getDialog().dismiss();
		}
	}

	private void goToEventPage(){
		try{
			String loginType = getArguments().getString("loginType");
			String accountId = getArguments().getString("userId");
			String nickName = getArguments().getString("name");
			if(TextUtils.isEmpty(nickName)){
				nickName = accountId.split("@")[0];
			}

			String path = String.format(urlPrefix,URLEncoder.encode(nickName,"utf-8"),
					URLEncoder.encode(accountId,"utf-8"),loginType);

			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(path));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(i);
		}catch(Exception e){
			SomToast.show(getActivity(), "오류가 발생했습니다.");
		}
	}

	private void checkTodayVisible(){
		PrefUtils.setBoolean(getActivity(), "evb_not_show_again",checkBox.isChecked());
	}
}
