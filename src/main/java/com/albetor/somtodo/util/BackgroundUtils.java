/*
 * Starts one-off background threads that call the server through SomApi and store the answers in
 * preferences or pass them on. Each method except chkPremium creates its own SomApi on a new
 * thread and catches IOException, so a failed call leaves the stored values as they were.
 * refreshPremiumInfo can hand off to the UI thread to run chkPremium, which keeps its billing
 * helper in a static field so the setup callback can reach it. No caller waits for these threads,
 * and none gets a result or a signal that the work has finished.
 */
package com.albetor.somtodo.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.albetor.billing.BillingUtils;
import com.albetor.somtodo.api.AppVersion;
import com.albetor.somtodo.api.InitInfo;
import com.albetor.somtodo.api.LastNoticeTime;
import com.albetor.somtodo.api.Premium;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.api.item.FaqCategoryInfo;
import com.albetor.somtodo.kakao.KakaoJoinedResult;

import java.io.IOException;

import org.json.JSONException;

public class BackgroundUtils {
	
	/**
	 * Shared by every chkPremium call. Each call replaces it, and the setup callback reads this
	 * field rather than a local, so it uses whichever instance was stored last.
	 */
	static  private BillingUtils mBilling;
	
	
	public static void refreshNoticeInfo(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SomApi api = new SomApi(context);
				try {
					// The request carries the language code of the current configuration locale,
					// and only a result equal to "success" is stored.
					LastNoticeTime lastNoticeTime = api.getLastNoticeTime(context.getResources().getConfiguration().locale.getLanguage());
					if (lastNoticeTime != null && lastNoticeTime.getResult().equals("success")) {
						PrefUtils.putLastNoticeTime(context, lastNoticeTime.getLastNoticeTime());
					}
				} catch (IOException e) {
				}
			}
		}).start();
	}

	public static void refreshPremiumInfo(final Activity activity) {
		// Same refresh, but the billing check is skipped.
		refreshPremiumInfo(activity, false);
	}
	

	public static void refreshPremiumInfo(final Activity activity, final Boolean isChkPremium) {
		// The worker thread uses the application context. The activity is kept only so chkPremium
		// can be posted back to its UI thread.
		final Context context = activity.getApplicationContext();
		// When the user is not logged in, nothing runs at all, because the call sends the stored
		// OAuth token pair.
		if (LoginUtils.isLogin(context)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						SomApi api = new SomApi(context);
						api.setAccessToken(PrefUtils.getOAuthToken(context), PrefUtils.getOAuthTokenSecret(context));
						final Premium premium = api.premium();
                        SomLog.d("isPremium "+ premium.isPremium() + " / "+premium.getEndDate());
						// Level and end date are written only for a premium answer, so a
						// non-premium answer leaves the earlier stored values in place.
						if (premium.isPremium()) {
							PrefUtils.putUserLevel(context, premium.getUserLevel());
							PrefUtils.putPremiumEndDate(context, premium.getEndDate());
						}
						
						// isChkPremium is a Boolean and is unboxed here, so it must not be null. The check
						// runs on the main thread, where billing answers, so mBilling holds the new instance
						// before its setup callback reads it.
						if(isChkPremium)
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									chkPremium(activity, premium);
								}
							});
								
					} catch (IOException e) {
                        SomLog.e(e.getMessage()+""); 
					}
				}
			}).start();
		}
	}
	
	public static void refreshAccountInfo(final Context context) {
		// Unlike refreshPremiumInfo, this runs only when the user is not logged in. If the server
		// reports the account as joined, it writes the username and a login flag to the default
		// preferences.
		if (LoginUtils.isLogin(context)) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				SomApi api = new SomApi(context);
				try {
					KakaoJoinedResult result = api.joinedKakao(context);
					if (result.isJoined()) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						editor.putString("username", result.getUserId());
						editor.putBoolean("login", true);
						// commit writes synchronously, which is acceptable here because the code
						// runs on a worker thread.
						editor.commit();
					}
				} catch (IOException e) {
				}
			}
		}).start();
	}
	
	
	/**
	 * Creates a new billing helper and, once its setup finishes, asks it to check the given
	 * premium answer. If the constructor throws, the exception is dropped, no check happens and
	 * mBilling keeps its old value.
	 */
	public static void chkPremium(final Activity activity, final Premium premium){
		SomLog.v("TTTTBIL","chkPremium Start");
		try{
			mBilling = new BillingUtils(activity, new BillingUtils.OnBillingClientInitListener() {
				@Override
				public void onSetupFinished() {
					SomLog.v("TTTTBIL","chkPremium >> onSetupFinished");
					
					 // If setup finishes inside the constructor, before the assignment, this field
					 // may not yet hold the new helper.
					 if(mBilling != null) {
                         SomLog.v("TTTTBIL","chkPremium >> onSetupFinished >> mBilling.chkPremium(premium)");
						 mBilling.chkPremium(premium);
					 }
				}
			});
		}
		catch(Exception e){
		}
	}

	
	public static void refreshUpdateInfo(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SomApi api = new SomApi(context);
				try {
					AppVersion version = api.getAppVersion();
					// Both version values are overwritten after each successful fetch.
					PrefUtils.putSomManVersionCode(context, version.getVersionCode());
					PrefUtils.putSomManVersionName(context, version.getVersionName());
				} catch (IOException e) {
				}
			}
		}).start();
	}
	
	public static void initAda(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SomApi api = new SomApi(context);
                try {
                	api.getAdInfos();
				} catch (IOException e) {
					SomLog.e("ads", "initAda "+e.getMessage());
					e.printStackTrace();
				}
            }
        }).start();
    }
	
    public static void sendExternalEmail(final Context context, final String mailAdd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SomApi api = new SomApi(context);
                // The token pair is read from preferences on the worker thread, outside the try,
                // so only the send itself is guarded.
                api.setAccessToken(PrefUtils.getOAuthToken(context), PrefUtils.getOAuthTokenSecret(context));
                try {
                    api.sendExternalEmail(mailAdd);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void initData(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SomApi api = new SomApi(context);
                try {
                    InitInfo info = api.getInitData();
                    // Stores one boolean from the init data under a fixed preference key.
                    PrefUtils.setBoolean(context, "NewKakao", info.isNewKakao());
                } catch (IOException e) {
                }
            }
        }).start();
    }


	public static void initFaqCategory(final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SomApi api = new SomApi(context);
				try {
					FaqCategoryInfo list = api.getFaqCategory();
					// The category list is saved only after a successful fetch; after a failure,
					// the previously saved categories remain.
					FaqCategoryUtils.saveCategoryItems(context, list.getCategoryList());
				} catch (IOException e) {
					SomLog.e("ads", "initAda "+e.getMessage());
					e.printStackTrace();
				}
			}
		}).start();
	}
}
