/*
 * Reads and writes the app's settings and account state, almost all of it in the default
 * SharedPreferences of the given Context; clearAppwidgetFolderId alone works on the widget's own
 * preference file. Most setters open an Editor, write one key and call commit(), so the value is
 * on disk when the call returns. Getters return a fixed default when a key is absent, and several
 * defaults (-1, null, an empty string) act as "not set" markers that callers test for. clearLogin
 * removes the account keys together and then broadcasts a logout intent inside the process.
 */
package com.albetor.somtodo.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetor.somtodo.R;
import com.albetor.somtodo.appwidget.WidgetFolderConfigure;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PrefUtils {
    /**
     * Values stored under sync_network; SYNC_AUTO (0) is also what getSyncNetwork returns when
     * nothing has been stored.
     */
    public static final int SYNC_AUTO = 0;
    public static final int SYNC_WIFI_AUTO = 1;
    public static final int SYNC_MANUAL = 2;

    /**
     * The lock flag and lock_password are both removed by clearLogin, so logging out also turns
     * the lock off and returns "" for the password.
     */
    public static boolean isLock(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lock", false);
    }

    public static String getUsername(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
    }

    public static String getLockPassword(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lock_password",
                "");
    }

    public static boolean isAutoSync(Context context) {
        // Defaults to true, so auto sync counts as on until the key is explicitly written as
        // false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_sync", true);
    }

    public static boolean isSomLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("login", false);
    }

    public static boolean isFaceBookLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("login_facebook",
                false);
    }

    public static boolean isGoogleLogin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("login_google",
                false);
    }

    /**
     * Removes every account, lock, premium, invite and sync-history key through one Editor and a
     * single commit, so they disappear together; display settings such as font, theme and
     * sync_network are left in place. The logout intent goes through LocalBroadcastManager, so it
     * reaches only receivers registered in this process, and it is sent whatever commit returns.
     */
    public static void clearLogin(Context context) {
        SomLog.e("---------------------------------------------");
        SomLog.e("clearLogin");
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();


        editor.remove("oauth_token");
        editor.remove("oauth_token_secret");
        editor.remove("login");
        editor.remove("username");
        editor.remove("lock");
        editor.remove("folder_lock");
        editor.remove("lock_password");
        editor.remove("rev");
        editor.remove("premium_end_date");
        editor.remove("premium_UserLevel");
        editor.remove("putKakaoInviteEventLength");
        editor.remove("KaKaoInvite_time_millis");
        // Removing last_sync_time makes getLastSyncTime report -1 again, so getLastSyncString
        // drops its "last synced" line after logout.
        editor.remove("last_sync_time");

        editor.remove("login_facebook");
        editor.remove("login_google");

        editor.remove("facebook_id");
        editor.remove("facebook_email");

        editor.remove("google_id");
        editor.remove("google_email");

        boolean result = editor.commit();
        SomLog.d("clearLogin " + result);
        SomLog.e("---------------------------------------------");
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.albetor.somtodo.intent.filer.logout"));
    }

    /**
     * Each key already in the widget preference file is kept, but its value is overwritten with 0L
     * rather than removed. The keys are taken from getAll() first, and all the writes land in one
     * commit.
     */
    public static void clearAppwidgetFolderId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(WidgetFolderConfigure.PREF_NAME,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        for (String key : sp.getAll().keySet()) {
            SomLog.i(key);
            editor.putLong(key, 0);
        }
        editor.commit();
    }

    /**
     * The OAuth token and secret default to "" and are removed either by clearLogin or one at a
     * time by removeOAuthToken and removeOAuthTokenSecret.
     */
    public static String getOAuthToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("oauth_token", "");
    }

    public static String getOAuthTokenSecret(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "oauth_token_secret", "");
    }

    public static int getSyncNetwork(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("sync_network",
                SYNC_AUTO);
    }

    public static void putSyncNetwork(Context context, int syncNetwork) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("sync_network", syncNetwork);
        editor.commit();
    }

    /**
     * The stored long is later passed to SimpleDateFormat.format in getLastSyncString, which reads
     * a Number as epoch milliseconds.
     */
    public static void putLastSyncTime(Context context, long time) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("last_sync_time", time);
        editor.commit();
    }

    /**
     * With nothing stored this returns -1, so a device that never synced reports no sync time.
     */
    public static long getLastSyncTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_sync_time",
                -1);
    }

    /**
     * Notice times default to 0 when never stored, unlike last_sync_time, whose default is -1.
     */
    public static long getLastNoticeTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_notice_time", 0);
    }

    public static void putLastNoticeTime(Context context, long time) {
        Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putLong("last_notice_time", time);
        ed.commit();
    }


    public static long getLastNoticeReadTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_notice_read_time", 0);
    }

    public static void putLastNoticeReadTime(Context context, long time) {
        Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putLong("last_notice_read_time", time);
        ed.commit();
    }


    /**
     * Defaults to true until putFirstListEditMode stores false.
     */
    public static boolean isFirstListEditMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_list_edit_mode", true);
    }

    public static void putFirstListEditMode(Context context, boolean isFirst) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("first_list_edit_mode", isFirst);
        editor.commit();
    }

    /**
     * Defaults to 0 when no skip time has been stored.
     */
    public static long getLastMultiAccountSkipTimeMillis(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_multi_account_skip_time_millis", 0);
    }

    public static void putLastMultiAccountSkipTimeMillis(Context context, long nowTime) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("last_multi_account_skip_time_millis", nowTime);
        editor.commit();
    }



    public static boolean isClosedTutorialGuidePopup(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("closed_tutorial_guide_popup", false);
    }

    public static void putClosedTutorialGuidePopup(Context context, boolean closed) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("closed_tutorial_guide_popup", closed);
        editor.commit();
    }



    /**
     * Returns null rather than "" when no end date is stored, which is also the state after
     * clearLogin or removePremiumEndDate, so callers must check for null.
     */
    public static String getPremiumEndDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("premium_end_date",
                null);
    }

    public static void putPremiumEndDate(Context context, String string) {
        SomLog.d("putPremiumEndDate " + string);
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("premium_end_date", string);
        editor.commit();
    }

    public static void removePremiumEndDate(Context context) {
        SomLog.d("removePremiumEndDate");
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("premium_end_date");
        editor.commit();
    }

    public static void removeOAuthToken(Context context) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("oauth_token");
        editor.commit();
    }

    public static void removeOAuthTokenSecret(Context context) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("oauth_token_secret");
        editor.commit();
    }

    public static void putFontSetting(Context context, int fontType) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("font_type", fontType);
        editor.commit();
    }

    /**
     * An absent key and a stored -1 both mean no choice yet, and the default is then picked by
     * locale: 1 when the default Locale equals Locale.JAPAN or Locale.CHINA, 0 otherwise. Example:
     * with nothing stored, a ja_JP device gets 1 and an en_US device gets 0. The chosen default is
     * not written back, so it follows later locale changes.
     */
    public static int getFontSetting(Context context) {
        int font = PreferenceManager.getDefaultSharedPreferences(context).getInt("font_type", -1);
        if (font == -1) {
            if (Locale.getDefault().equals(Locale.JAPAN)
                    || Locale.getDefault().equals(Locale.CHINA)) {
                font = 1;
            } else {
                font = 0;
            }
        }
        return font;
    }

    public static void putSomManVersionName(Context context, String versionName) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("appversion", versionName);
        editor.commit();
    }

    public static String getSomManVersionName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("appversion", null);
    }

    public static void putSomManVersionCode(Context context, int versionCode) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("appVersionCode", versionCode);
        editor.commit();
    }

    /**
     * -1 means no version code has been stored yet.
     */
    public static int getSomManVersionCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("appVersionCode", -1);
    }

    public static void putThemePackageName(Context context, String themeName) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("themePackageName", themeName);
        editor.commit();
    }

    /**
     * Without a stored value, the app's own package name is returned.
     */
    public static String getThemePackageName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("themePackageName",
                context.getPackageName());
    }

    public static void putThemeName(Context context, String themeName) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("themeName", themeName);
        editor.commit();
    }

    /**
     * Without a stored value, the name comes from the thm_som_name string resource in the current
     * locale.
     */
    public static String getThemeName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("themeName",
                context.getString(R.string.thm_som_name));
    }

    public static void putUserLevel(Context context, int level) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("premium_UserLevel", level);
        editor.commit();
    }

    /**
     * -1 when no level is stored, which is also the case after clearLogin removes
     * premium_UserLevel.
     */
    public static int getUserLevel(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("premium_UserLevel", -1);
    }

    /**
     * Builds the sync button text. When a sync time is stored, it writes a first line of the
     * last_synced label plus the time, formatted with the pattern from last_sync_time_date_format,
     * and ends it with "\n"; it then always appends the sync-now label. Example: with no stored
     * time (-1) the result is only the sync-now label, otherwise two lines.
     */
    public static String getLastSyncString(Context context) {
        SimpleDateFormat format = new SimpleDateFormat(
                context.getString(R.string.last_sync_time_date_format));
        StringBuilder sb = new StringBuilder();
        long lastSyncTime = PrefUtils.getLastSyncTime(context);
        if (lastSyncTime != -1) {
            sb.append(context.getString(R.string.last_synced));
            sb.append(" ");
            sb.append(format.format(lastSyncTime));
            sb.append("\n");
        }
        sb.append(context.getString(R.string.setting_btn_sync_now));
        return sb.toString();
    }

    public static void putFontSize(Context context, int fontSize) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("font_size", fontSize);
        edit.commit();
    }

    /**
     * The font size defaults to 2 when unset.
     */
    public static int getFontSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("font_size", 2);
    }

    /**
     * Generic accessors for any key in the default preferences; their getters fall back to "" for
     * strings, -1 for int and long, and false for booleans, unless a default is passed.
     */
    public static void setString(Context context, String key, String s) {
        Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(key, s);
        ed.commit();
    }

    public static String getString(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Has the same effect as remove(context, key).
     */
    public static void delKey(Context context, String key) {
        Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.remove(key);
        ed.commit();
    }

    public static void setInt(Context context, String key, int s) {
        Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt(key, s);
        ed.commit();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, -1);
    }

    public static int getInt(Context context, String key, int s) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, s);
    }

    public static void setBoolean(Context context, String key, boolean s) {
        Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putBoolean(key, s);
        ed.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void putReviewDlgShow(Context context, boolean show) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean("reviewDlg", show);
        edit.commit();
    }

    /**
     * Boxed Boolean, but never null, because getBoolean falls back to false.
     */
    public static Boolean getReviewDlg(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("reviewDlg", false);
    }

    public static void putReviewCnt(Context context, int cnt) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("reviewCnt", cnt);
        edit.commit();
    }

    /**
     * Defaults to 0; SomInit.onReviewChk compares this count against 20.
     */
    public static int getReviewCnt(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("reviewCnt", 0);
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, -1);
    }

    /**
     * The int default is widened to long; the two-argument getLong passes -1.
     */
    public static long getLong(Context context, String key, int s) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, s);
    }

    /**
     * Reads "<prefix>_id" into result[0] and "<prefix>_email" into result[1], each "" when absent.
     * Example: prefix "google" reads google_id and google_email.
     */
    public static String[] getExternalInfo(Context context, String prefix) {
        String[] result = new String[2];
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        result[0] = pref.getString(prefix + "_id", "");
        result[1] = pref.getString(prefix + "_email", "");
        return result;
    }

    /**
     * Returns "" unless LoginUtils.isExternalLogin is true; it then uses the facebook keys when
     * the facebook login flag is set and the google keys in every other case.
     */
    public static String getExternalEmail(Context context) {
        if (!LoginUtils.isExternalLogin(context))
            return "";
        String prefix = isFaceBookLogin(context) ? "facebook" : "google";
        return getExternalInfo(context, prefix)[1];
    }

    /**
     * Unlike getExternalEmail, checks both login flags explicitly and returns "" when neither is
     * set; the facebook_name and google_name keys are written by putExternalInfo.
     */
    public static String getExternalName(Context context) {
        if (!LoginUtils.isExternalLogin(context))
            return "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (PrefUtils.isFaceBookLogin(context)) {
            return pref.getString("facebook_name", "");
        } else if (PrefUtils.isGoogleLogin(context))
            return pref.getString("google_name", "");
        return "";
    }

    /**
     * Writes all three "<prefix>_" keys in one commit; with prefix "facebook" or "google" these
     * are the keys that getExternalEmail and getExternalName read back.
     */
    public static void putExternalInfo(Context context, String prefix, String id, String email,
                                       String name) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(prefix + "_id", id);
        edit.putString(prefix + "_email", email);
        edit.putString(prefix + "_name", name);
        edit.commit();
    }

    public static void remove(Context context, String key) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.commit();
    }

    public static void setLong(Context context, String key, long s) {
        Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putLong(key, s);
        ed.commit();
    }
}
