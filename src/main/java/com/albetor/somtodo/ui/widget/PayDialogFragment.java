/*
 * Shows a full-screen, title-less purchase popup for the product id passed as payType, and runs
 * the buy flow from it. newInstance stores payType and from in the arguments. onCreateView reads
 * them to pick the layout, background image and pay-button margin. onActivityCreated wires the
 * close and pay buttons and creates the BillingUtils instance that onPay, onActivityResult and
 * onDestroy later use. Tapping pay sends a signed-out user to MultiAccountActivity and otherwise
 * starts a subscription purchase; a finished purchase dismisses the dialog and calls the optional
 * OnPayFinishListener.
 */
package com.albetor.somtodo.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.albetor.billing.BillingUtils;
import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.phone.MultiAccountActivity;
import com.albetor.somtodo.util.BackgroundUtils;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.SomToast;
import com.albetor.somtodo.util.Utils;

public class PayDialogFragment extends DialogFragment {

	/**
	 * Both values travel in the arguments bundle, so they come back with the fragment; from is
	 * only used to build analytics labels.
	 */
	public static PayDialogFragment newInstance(String payType, String from) {
		PayDialogFragment f = new PayDialogFragment();

		Bundle b = new Bundle();
		b.putString("payType", payType);
		b.putString("from", from);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps mBilling and the listener across configuration changes.
		// Rotation stays locked until onDestroyView unlocks it.
		setRetainInstance(true);
		
		Utils.disableRotation(getActivity());
	}

	@Override
	public void onDestroyView() {
		Utils.enableRotation(getActivity());
		// For a retained dialog the dismiss message is cleared before the view goes, so this
		// teardown is not delivered as a dismissal.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	private Button payButton;
	private BillingUtils mBilling;
	private String premiumType;
	private String from;

	/**
	 * Request code for the login screen, checked again in onActivityResult.
	 */
	private final static int REQUEST_LOGIN = 840;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SomLog.i("PayDialogFragment onCreateView");
		// Window features must be requested before the inflated content is attached, so the window
		// is set up first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getDialog().setCanceledOnTouchOutside(false);

		premiumType = getArguments().getString("payType");
		SomLog.i("premiumType " + premiumType);
		from = getArguments().getString("from");
		SomLog.i("from " + from);

		View v = null;

		// Bottom margin of the pay button in pixels, chosen by orientation, product and screen
		// density; it stays 59 wherever a branch leaves it alone. For example, portrait with the
		// event product at density 300 is not at most 240 but is at most 320, so it gets 77.
		int marginBottom = 59;

		if (Utils.isPortrait(getActivity())) {
			v = inflater.inflate(R.layout.dialog_fragment_pay, container);
			ImageView bg = (ImageView) v.findViewById(R.id.bg);
			// The event product keeps the background set in the layout; every other product gets
			// the premium popup image.
			if ("albetor.todo.event1.1.android".equals(premiumType)) {

				if (Utils.getDpi(getActivity()) <= 240) {
					marginBottom = 58;
				} else if (Utils.getDpi(getActivity()) <= 320) {
					marginBottom = 77;
				} else {
					marginBottom = 116;
				}
			} else {
				bg.setImageResource(R.drawable.popup_premium);

				if (Utils.getDpi(getActivity()) <= 240) {
					marginBottom = 45;
				} else if (Utils.getDpi(getActivity()) <= 320) {
					// keeps the default margin
				} else {
					marginBottom = 90;
				}
			}
		} else {
			v = inflater.inflate(R.layout.dialog_fragment_pay_land, container);
			ImageView bg = (ImageView) v.findViewById(R.id.bg);

			if ("albetor.todo.event1.1.android".equals(premiumType)) {

				if (Utils.getDpi(getActivity()) <= 240) {
					marginBottom = 45;
				} else if (Utils.getDpi(getActivity()) <= 320) {
					// keeps the default margin
				} else {
					marginBottom = 90;
				}
			} else {
				bg.setImageResource(R.drawable.popup_premium_land);

				if (Utils.getDpi(getActivity()) <= 240) {
					marginBottom = 38;
				} else if (Utils.getDpi(getActivity()) <= 320) {
					marginBottom = 50;
				} else {
					marginBottom = 76;
				}
			}

		}

		payButton = (Button) v.findViewById(R.id.btn);
		// The cast assumes the button's parent in both layouts is a FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) payButton.getLayoutParams();
		params.setMargins(0, 0, 0, marginBottom);
		payButton.setLayoutParams(params);

		if ("albetor.todo.event1.1.android".equals(premiumType)) {
			payButton.setText(getString(R.string.popup_event1_btn));
		} else {
			payButton.setText(getString(R.string.popup_premium_btn));
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ImageButton closeButton = (ImageButton) getView().findViewById(R.id.ibtn_x);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		payButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A signed-out user gets the login screen, started from the hosting activity with
				// REQUEST_LOGIN; a signed-in user goes straight to onPay.
				if (!LoginUtils.isLogin(getActivity())) {
					Intent intent = new Intent(getActivity(), MultiAccountActivity.class);
					getActivity().startActivityForResult(intent, REQUEST_LOGIN);
				} else {
					onPay();
				}
			}
		});
		
		// Clicks are dispatched on the main thread after this method returns, so onPay finds
		// mBilling set.
		mBilling = new BillingUtils(requireActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SomLog.i("PayDialogFragment ");
		SomLog.onActivityResultLog(requestCode, resultCode, data);
		try {
			SomLog.i("!getIabHelper()");
			super.onActivityResult(requestCode, resultCode, data);

			// A login that does not return RESULT_OK hides the billing progress dialog, and a
			// successful one leaves it as is. Every other request code also hides it, and any
			// exception here is swallowed.
			if (requestCode == REQUEST_LOGIN) {
				if (resultCode != Activity.RESULT_OK) {
					mBilling.setProgDlg(false);
				}
			} else {
				if (requestCode == 10001) {
					mBilling.setProgDlg(false);
				} else {
					mBilling.setProgDlg(false);
				}
			}
		} catch (Exception e) {
		}
	}

	private void onPay() {
		// Checks run in order, no network and then already premium, and each ends with a toast and
		// no purchase.
		if (!Utils.isNetworkConnected(getActivity())) {
			SomToast.show(getActivity(), R.string.network_error_toast);
		} else if (Utils.isPremiumMember(getActivity())) {
			SomToast.show(getActivity(), R.string.premium_pay_already_toast);
		} else {
			String month = "Month";

			if ("albetor.todo.event1.1.android".equals(premiumType)) {
				month = "Event1";
			}


			// The label is from plus _Click_ plus Month or Event1; for example, from "Settings"
			// with the event product gives "Settings_Click_Event1".
			GaEventUtils.sendEvent(getActivity(), "Phone", "Premium", from + "_Click_" + month);
			// Starts a purchase of premiumType as a subscription, and the callback below runs when
			// it finishes.
			mBilling.onPay(premiumType, "subs", new BillingUtils.OnPurchaseFinishListener() {


				@Override
				public void onFinish(Boolean serverResult) {

					BackgroundUtils.refreshPremiumInfo(getActivity());

					String month = "Month";

					if ("albetor.todo.event1.1.android".equals(premiumType)) {
						month = "Event1";
					}
					// Same label as the click event, with _Pay appended.
					GaEventUtils.sendEvent(getActivity(), "Phone", "Premium", from + "_Click_" + month+"_Pay");

					// Disabling the button before dismissing stops a second purchase from this
					// dialog.
					payButton.setClickable(false);

					mBilling.setProgDlg(false);
					getDialog().dismiss();

					// The listener is optional; with none set, the dialog just closes.
					if (onFinishListener != null)
						onFinishListener.onFinish();
				}
			});
		}
	}


	@Override
	public void onDestroy() {

		super.onDestroy();

		try {


			// Billing is released only if onActivityCreated created it, and errors while releasing
			// are ignored.
			if (mBilling != null) mBilling.onDestroy();
		} catch (Exception e) {
		}
	}

	private OnPayFinishListener onFinishListener;

	public void setOnFinishListener(OnPayFinishListener onFinishListener) {
		this.onFinishListener = onFinishListener;
	}

	public interface OnPayFinishListener {
		public void onFinish();
	}
}
