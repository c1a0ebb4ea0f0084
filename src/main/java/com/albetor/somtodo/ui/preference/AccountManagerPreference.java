/*
 * A settings row that shows logout, withdraw and Kakao-disconnect buttons for the albetor,
 * external and Kakao logins, and runs each account-ending flow behind confirmation dialogs.
 * setVisibleAccountButtons stores three flags and calls notifyChanged, and onBindView then
 * reapplies them to the views. Logout paths check sync state and sometimes network state, then
 * reach somLogout, which clears the local login through Utils and then signs out of the Google
 * client and the Kakao SDK. Withdraw and disconnect start a KakaoWithdrawTask, which sends the
 * server request off the main thread. On a 200 reply, it drops the Kakao data or logs out fully on
 * the main thread, then unlinks the Kakao SDK account.
 */
package com.albetor.somtodo.ui.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.GoogleApiClient;
import com.kakao.sdk.user.UserApiClient;
import com.albetor.somtodo.R;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.kakao.KakaoUtils;
import com.albetor.somtodo.kakao.KakaoWithdraw;
import com.albetor.somtodo.service.SomTodoSyncJobService;
import com.albetor.somtodo.service.SyncService;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.SomToast;
import com.albetor.somtodo.util.Utils;
import com.albetor.util.FontHelper;

import java.io.IOException;

public class AccountManagerPreference extends Preference {

	/**
	 * These flags are set only through setVisibleAccountButtons and read in onBindView. They start
	 * false, so every account button stays hidden until that call.
	 */
	private boolean mAlbetorVisible;
	private boolean mKakaoVisible;
	private boolean mExternalVisible;

	public AccountManagerPreference(Context context) {
		this(context, null);
	}

	public AccountManagerPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AccountManagerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_account_manager);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Button somLogoutButton = (Button) view.findViewById(R.id.albetor_logout_button);
		FontHelper.getInstance(getContext().getApplicationContext()).setFontBold(somLogoutButton);
		somLogoutButton.setOnClickListener(mSomLogoutListener);
		// With an external login the label becomes the plain logout string; otherwise it keeps the
		// layout's text.
		if (LoginUtils.isExternalLogin(getContext())) {
			somLogoutButton.setText(R.string.logout);
		}
		Button kakaoLogoutButton = (Button) view.findViewById(R.id.kakao_logout_button);
		FontHelper.getInstance(getContext().getApplicationContext()).setFontBold(kakaoLogoutButton);
		kakaoLogoutButton.setOnClickListener(mKakaoLogoutListener);
		Button kakaoWithdrawButton = (Button) view.findViewById(R.id.kakao_withdraw_button);
		FontHelper.getInstance(getContext().getApplicationContext()).setFontBold(kakaoWithdrawButton);
		kakaoWithdrawButton.setOnClickListener(mKakaoWithdrawListener);

		TextView kakaoIdText = (TextView) view.findViewById(R.id.kakao_kakao_id);
		// The Kakao id is appended to the label after one space and is set even when the Kakao
		// views end up hidden.
		kakaoIdText.setText(getContext().getString(R.string.kakao_id) + " " + KakaoUtils.getKakaoApiId(getContext()));
		ImageView kakaoLogoutImage = (ImageView) view.findViewById(R.id.kakao_logout_img);

		// The single logout button serves both the albetor and the external login, so it shows if
		// either flag is set.
		if (mAlbetorVisible || mExternalVisible) {
			somLogoutButton.setVisibility(View.VISIBLE);
		} else {
			somLogoutButton.setVisibility(View.GONE);
		}

		if (mKakaoVisible) {
			kakaoLogoutImage.setVisibility(View.VISIBLE);
			kakaoLogoutButton.setVisibility(View.VISIBLE);
			kakaoWithdrawButton.setVisibility(View.VISIBLE);
			kakaoIdText.setVisibility(View.VISIBLE);
		} else {
			kakaoLogoutImage.setVisibility(View.GONE);
			kakaoLogoutButton.setVisibility(View.GONE);
			kakaoWithdrawButton.setVisibility(View.GONE);
			kakaoIdText.setVisibility(View.GONE);
		}
	}

	/**
	 * notifyChanged triggers a rebind, so onBindView applies the new flags. For example, (false,
	 * true, false) hides the logout button and shows the Kakao image, id, logout and withdraw
	 * views.
	 */
	public void setVisibleAccountButtons(boolean albetorVisible, boolean kakaoVisible, boolean externalVisible) {
		mAlbetorVisible = albetorVisible;
		mKakaoVisible = kakaoVisible;
		mExternalVisible = externalVisible;
		SomLog.d("albetorVisible " + albetorVisible + " / kakaoVisible " + kakaoVisible + " / externalVisible "
				+ externalVisible);
		notifyChanged();
	}

	/**
	 * somLogout touches this client only when it is non-null and connected.
	 */
	private GoogleApiClient mGoogleApiClient;

	View.OnClickListener mSomLogoutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SomLog.i("mSomLogoutListener");
			// Both sync services are checked before any dialog opens. If either one is running,
			// the click only shows a toast.
			if (SyncService.isSyncing()) {
				SomToast.show(getContext(), R.string.logout_syncing_toast, Toast.LENGTH_SHORT);
				return;
			}
			if (SomTodoSyncJobService.isSyncing()) {
				SomToast.show(getContext(), R.string.logout_syncing_toast, Toast.LENGTH_SHORT);
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
					.setTitle(R.string.logout).setMessage(R.string.logout_dialog_message)
					.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The network is checked on confirm rather than on click, so a
							// connection lost while the dialog is open still stops the logout.
							if (!Utils.isNetworkConnected(getContext())) {
								SomToast.show(getContext(), R.string.network_error_toast);
								return;
							}
							// If some items are not yet synced, a second confirmation is required
							// before logging out.
							if (Utils.isCompletedSync(getContext())) {
								somLogout();
							} else {
								confirmNotSyncedLogout();
							}
						}
					});
			builder.setNegativeButton(R.string.negative, null).show();
		}
	};

	View.OnClickListener mKakaoLogoutListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SomLog.i("mKakaoLogoutListener");
			// With a albetor login as well, Kakao logout only drops the local Kakao data, with no
			// dialog. With Kakao as the only account, it becomes a full logout behind a
			// confirmation.
			if (PrefUtils.isSomLogin(getContext())) {
				KakaoUtils.removeKakaoPreference(getContext());
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(R.string.kakao_logout_dialog_message);
				builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This path checks only the job service's sync state and does not check
						// the network before logging out.
						if (SomTodoSyncJobService.isSyncing()) {
							SomToast.show(getContext(), R.string.logout_syncing_toast, Toast.LENGTH_SHORT);
						} else {
							if (Utils.isCompletedSync(getContext())) {
								somLogout();
							} else {
								// This is the same unsynced-items confirmation as
								// confirmNotSyncedLogout, built inline.
								AlertDialog.Builder builder2 = new AlertDialog.Builder(getContext());
								builder2.setTitle(R.string.logout);
								builder2.setMessage(R.string.not_synced_items_logout_dialog_message);
								builder2.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										somLogout();
									}
								}).setNegativeButton(R.string.negative, null).show();
							}
						}
					}
				});
				builder.setNegativeButton(R.string.negative, null);
				builder.show();
			}
		}
	};

	View.OnClickListener mKakaoWithdrawListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SomLog.d("isSomLogin " + PrefUtils.isSomLogin(getContext()) + " / isConnectedKakaoAccount "
					+ KakaoUtils.isConnectedKakaoAccount(getContext()));

			// A Kakao-only user gets a full withdraw, which ends in a logout. With a albetor
			// login, the Kakao link is only disconnected.
			if (!PrefUtils.isSomLogin(getContext())) {
				// if connected Kakao account
				SomLog.d("카카오만");
				showWithdrawAlertDialog();
			} else {
				showKaKaoDisconnectAlertDialog();
			}
		}
	};

	/**
	 * Local login state is cleared first through Utils, then the Google client, then the Kakao SDK
	 * session. The Kakao callback only logs and returns null to satisfy the callback's return
	 * type.
	 */
	private void somLogout() {
		SomLog.d("somLogout");
		Utils.somLogout(getContext());
		// Google
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.clearDefaultAccountAndReconnect();
			mGoogleApiClient.disconnect();
		}
		// Kakao
		UserApiClient.getInstance().logout(error -> {
			SomLog.d("TAG", "SomLogoutTask >> onPostExecute >> Kakao Logout Success");
			return null;
		});
	}

	/**
	 * Cancelling here leaves the login untouched; only the positive button reaches somLogout.
	 */
	private void confirmNotSyncedLogout() {
		new AlertDialog.Builder(getContext()).setTitle(R.string.logout)
				.setMessage(R.string.not_synced_items_logout_dialog_message)
				.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						somLogout();
					}
				}).setNegativeButton(R.string.negative, null).show();
	}

	/**
	 * Used when an albetor login exists. After the sync and network checks, it runs the task in
	 * DISCONNECT mode, which keeps the albetor login.
	 */
	private void showKaKaoDisconnectAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(R.string.kakao_disconnect_dialog_message);
		builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (SomTodoSyncJobService.isSyncing()) {
					SomToast.show(getContext(), R.string.logout_syncing_toast, Toast.LENGTH_SHORT);
					return;
				}
				if (!Utils.isNetworkConnected(getContext())) {
					SomToast.show(getContext(), R.string.network_error_toast);
					return;
				}
				kakaoWithdraw(KakaoWithdrawTask.DISCONNECT);
			}
		});
		builder.setNegativeButton(R.string.negative, null);
		builder.show();
	}

	/**
	 * Used for Kakao-only users. After the same sync and network checks, it runs the task in
	 * WITHDRAW mode, which ends in a full logout.
	 */
	private void showWithdrawAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.kakao_withdraw_button);
		builder.setMessage(R.string.kakao_withdraw_dialog_message);
		builder.setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (SomTodoSyncJobService.isSyncing()) {
					SomToast.show(getContext(), R.string.logout_syncing_toast, Toast.LENGTH_SHORT);
					return;
				}
				if (!Utils.isNetworkConnected(getContext())) {
					SomToast.show(getContext(), R.string.network_error_toast);
					return;
				}
				kakaoWithdraw(KakaoWithdrawTask.WITHDRAW);
			}
		});
		builder.setNegativeButton(R.string.negative, null);
		builder.show();
	}

	private void kakaoWithdraw(int mode) {
		// A fresh task is built for each call, because an AsyncTask instance can be executed only
		// once.
		new KakaoWithdrawTask(mode).execute();
	}

	private class KakaoWithdrawTask extends AsyncTask<Void, Void, KakaoWithdraw> {

		/**
		 * The mode passed in picks what onFinish does after a successful server reply.
		 */
		public static final int WITHDRAW = 0;
		public static final int DISCONNECT = 1;

		private int mode;

		public KakaoWithdrawTask(int mode) {
			this.mode = mode;
		}

		@Override
		protected KakaoWithdraw doInBackground(Void... params) {
			KakaoWithdraw result = null;
			try {
				SomApi api = new SomApi(getContext());
				api.setAccessToken(PrefUtils.getOAuthToken(getContext()), PrefUtils.getOAuthTokenSecret(getContext()));
				result = api.withdrawKakao(getContext());
			} catch (IOException e) {

			}
			return result;
		}

		/**
		 * DISCONNECT keeps the albetor login and removes only the Kakao data. Any other mode logs
		 * out fully.
		 */
		private void onFinish() {
			if (mode == DISCONNECT)
				KakaoUtils.removeKakaoPreference(getContext());
			else
				somLogout();
		}

		@Override
		protected void onPostExecute(KakaoWithdraw result) {
			SomLog.d(mode + " KakaoWithdrawTask result " + (result != null ? result.getCode() : "null"));
			if (result == null || result.getCode() != 200) {
				SomToast.show(getContext(), R.string.network_error_toast, Toast.LENGTH_SHORT);
			}
			if (result != null && result.getCode() == 200) {
				onFinish();
				// Kakao
				try {
					UserApiClient.getInstance().unlink(error -> null);
				} catch (Exception e) {
					SomToast.show(getContext(), R.string.network_error_toast);
				}
			}
		}
	}

}
