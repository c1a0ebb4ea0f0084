package com.albetor.somtodo.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.albetor.somtodo.R;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.kakao.KakaoUtils;
import com.albetor.somtodo.receiver.NotificationReceiver;
import com.albetor.somtodo.service.SomTodoSyncJobScheduler;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.somtodo.ui.widget.FolderCheckListAdapter;
import com.albetor.somtodo.ui.widget.SomAlertDialog;
import com.albetor.ui.lock.LockUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

public class Utils {
    /**
     * The keyboard request runs 150 ms later through a Handler on the calling thread's Looper, so
     * the caller needs a Looper thread, normally the main thread, and the keyboard is not
     * requested before this method returns.
     */
    public static void showKeyboard(final Context context, final View view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT marks the request as not coming directly from the user, so the
                // system may decline it.
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 150);
    }

    public static void hideKeyboard(Context context, TextView edit) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window is identified by the given view's token, and flag 0 hides regardless of how
        // the keyboard was shown.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * The answer comes only from whether the lookup throws: a returned PackageInfo means
     * installed, and NameNotFoundException means not installed. The stack trace is printed even
     * for that ordinary "not installed" answer.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void moveTodosToFolder(final Context context,
                                         final long folderId, final long[] ids, final long[] doneIds,
                                         final DialogInterface.OnClickListener positiveClickListener) {

        String[] folderProjection = new String[]{"_id",
                "icon", "title", "lock"};
        final ContentResolver resolver = context.getContentResolver();
        // Id 0 is excluded here because the HOME row added below stands in for it, so it does not
        // appear twice.
        Cursor cursor = resolver.query(SomTodo.Folders.CONTENT_URI,
                folderProjection, "status != 'D' AND _id != 0", null, null);
        // Prepend a HOME entry for the root folder
        MatrixCursor matrixCursor = new MatrixCursor(folderProjection);
        // The values follow folderProjection order: _id 0, icon -1, title "HOME", lock 0.
        matrixCursor.addRow(new Object[]{0l, -1, "HOME", 0});
        // HOME takes merged position 0, and the database rows take positions 1 to n in query
        // order.
        final MergeCursor mergeCursor = new MergeCursor(new Cursor[]{matrixCursor,
                cursor});
        int folderPosition = 0;
        // This scan moves the merged cursor forward. It stops at the first row whose _id equals
        // folderId.
        while (mergeCursor.moveToNext()) {
            long fid = mergeCursor.getLong(0);
            if (fid == folderId) {
                folderPosition = mergeCursor.getPosition();
                break;
            }
        }

        for (long id : doneIds) {
            SomLog.e("Done", "" + id);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.move_folder);
        // No click listener is set for the list, so the choice is read only when the positive
        // button is pressed.
        builder.setSingleChoiceItems(new FolderCheckListAdapter(context,
                mergeCursor), folderPosition, null);
        builder.setPositiveButton(R.string.positive,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first checked item id is used as the target folder id; in
                        // single-choice mode at most one item is checked.
                        long targetId = ((AlertDialog) dialog).getListView()
                                .getCheckItemIds()[0];
                        if (folderId == targetId)
                            return;
                        SomTodo.Todos.changeFolderItems(resolver, folderId,
                                targetId, ids, doneIds);
                        if (positiveClickListener != null)
                            positiveClickListener.onClick(dialog, which);
                    }
                });
        // Cancelling only dismisses the dialog; the dismiss listener below still closes the
        // cursors.
        builder.setNegativeButton(R.string.negative, null);
        // The folder cursors are closed once the dialog is gone, whichever way it ended.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mergeCursor.close();
            }
        });
        // show() returns at once, so the move has not happened when this method returns; callers
        // learn of it through positiveClickListener.
        builder.show();
    }

    public static void deleteTodos(final Context context, final long folderId,
                                   final long[] ids, final DialogInterface.OnClickListener positiveClickListener) {

        showConfirmDialog(context, R.string.delete_item_dialog_title,
                R.string.delete_item_dialog_message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds an IN list from the raw ids, for example {3, 7, 12} gives "_id IN
                        // (3,7,12)". Commas go between elements only, not after the last one.
                        StringBuilder where = new StringBuilder("_id IN (");
                        for (int i = 0, length = ids.length; i < length; i++) {
                            where.append(ids[i]);
                            if (i < length - 1) {
                                where.append(",");
                            }
                        }
                        where.append(")");
                        ContentValues values = new ContentValues();
                        values.put("status", "D");
                        // rev_time is stored in whole seconds: 5,250 ms of epoch time becomes 5.
                        values.put("rev_time",
                                System.currentTimeMillis() / 1000);
                        context.getContentResolver().update(
                                SomTodo.Todos.getContentUri(folderId), values,
                                where.toString(), null);
                        if (positiveClickListener != null)
                            positiveClickListener.onClick(dialog, which);
                    }
                });

    }

    /**
     * The positive button is always labelled with R.string.delete, whatever title and message are
     * passed. The dialog is already showing when it is returned.
     */
    public static Dialog showConfirmDialog(Context context, int title,
                                           int message, DialogInterface.OnClickListener positiveClickListener) {

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.delete, positiveClickListener)
                .setNegativeButton(R.string.negative, null).show();
    }

    /**
     * Returns true only when the folder's lock column is greater than 0; a folder with no row
     * gives false.
     */
    public static boolean isSingleLock(Context context, final long folderId) {
        Cursor lockCursor = context.getContentResolver()
                .query(ContentUris.withAppendedId(
                                SomTodo.Folders.CONTENT_URI, folderId),
                        new String[]{"lock"}, null, null, null);
        try {
            if (lockCursor.moveToFirst()) {
                if (lockCursor.getInt(0) > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } finally {
            // Closing in finally runs on every return path above.
            lockCursor.close();
        }
    }

    public static void deleteFolderAlertDlg(final Context context,
                                            final long folderId, final boolean sync) {

        Cursor countCsr = context
                .getContentResolver()
                .query(SomTodo.Todos.getContentUri(folderId),
                        new String[]{"folder_id"}, null, null,
                        null);
        int count = countCsr.getCount();
        countCsr.close();
        SomLog.d("getCount " + count);
        if (count == 0) {
            boolean isSingleLock = isSingleLock(context, folderId);
            if (isSingleLock) {
                LockUtils.startLockActivity((TodoListActivity) context,
                        isSingleLock, folderId);
            } else {
                deleteFolder(context, folderId, sync);
            }
            return;
        }

        final SomAlertDialog dialog = new SomAlertDialog(context);
        dialog.setTitle(R.string.title_delete_folder);
        dialog.setMessage(R.string.message_delete_folder);
        dialog.setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isSingleLock = isSingleLock(context, folderId);
                        if (isSingleLock) {
                            LockUtils.startLockActivity(
                                    (TodoListActivity) context, isSingleLock,
                                    folderId);
                        } else {
                            deleteFolder(context, folderId, sync);
                        }
                    }
                });
        dialog.setNegativeButton(R.string.negative, null);
        dialog.show();
    }

    /**
     * Marks only the folder row with status 'D'; nothing else is written here. With sync true it
     * calls startSync without a toast and with overallSync false, so the user's network preference
     * can still stop the sync.
     */
    public static void deleteFolder(Context context, long folderId,
                                    boolean sync) {
        String folderIdStr = Long.toString(folderId);
        // folderIdStr is used only for this log line.
        SomLog.d("lock", "folderId " + folderIdStr);

        ContentResolver resolver = context.getContentResolver();
        Uri folderUri = ContentUris.withAppendedId(
                SomTodo.Folders.CONTENT_URI, folderId);
        ContentValues folderValues = new ContentValues();
        folderValues.put("status", "D");
        resolver.update(folderUri, folderValues, null, null);
        if (sync)
            Utils.startSync(context, false, false);
    }

    public static void somLogout(Context context) {
        // FaceBook Logout
        facebookLogout();
        KakaoUtils.removeKakaoPreference(context);
        // Delete DB DATA
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(SomTodo.Folders.CONTENT_URI, null, null);
        resolver.delete(SomTodo.Todos.CONTENT_URI, null, null);
        // Clear stored preferences
        PrefUtils.clearAppwidgetFolderId(context);
        PrefUtils.clearLogin(context);
    }

    private static void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    public static boolean isCompletedSync(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String countProjection[] = new String[]{SomTodo.CommonNoteColumns.COUNT_AS_COUNT};

        Cursor foldersCsr = resolver.query(SomTodo.Folders.CONTENT_URI,
                countProjection, "(status != 'S' OR online_id IS NULL) AND seq != -1", null, null);
        // The count is read from the first column of the first row of the result.
        foldersCsr.moveToFirst();
        if (foldersCsr.getInt(0) > 0) {
            SomLog.d("SomTodo.Folders.CONTENT_URI false " + foldersCsr.getInt(0));
            foldersCsr.close();
            return false;
        }
        foldersCsr.close();

        Cursor notesCsr = resolver.query(SomTodo.Todos.CONTENT_URI,
                countProjection, "(status != 'S' OR online_id IS NULL) AND seq != -1", null, null);
        notesCsr.moveToFirst();
        if (notesCsr.getInt(0) > 0) {
            SomLog.d("SomTodo.Notes.CONTENT_URI false " + notesCsr.getInt(0));
            notesCsr.close();
            return false;
        }
        notesCsr.close();
        return true;
    }

    /**
     * Both preference times and now are in seconds, and 86400 * 3 is three days. Example: now
     * 1,000,000 gives a window start of 740,800. A notice at 800,000 with last read 700,000
     * returns true. A notice at 700,000 returns false because it is older than the window.
     */
    public static boolean hasUnreadNotice(Context context) {
        long lastReadTime = PrefUtils.getLastNoticeReadTime(context);
        long lastRecentTime = PrefUtils.getLastNoticeTime(context);
        long now = System.currentTimeMillis() / 1000;

        if (lastRecentTime > lastReadTime && lastRecentTime > now - 86400 * 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each early return calls setNextNotification instead of scheduling, and only the last line
     * schedules the sync job. overallSync true skips the network-preference check but not the
     * login or connectivity checks.
     */
    public static void startSync(Context context, boolean isShowToast,
                                 boolean overallSync) {
        if (!LoginUtils.isLogin(context)) {
            NotificationReceiver.setNextNotification(context);
            return;
        }

        if (!overallSync) {
            int networkType = PrefUtils.getSyncNetwork(context);

            // 2: sync disabled, 1: sync over Wi-Fi only
            if (PrefUtils.SYNC_MANUAL == networkType) {
                NotificationReceiver.setNextNotification(context);
                return;
            } else if (PrefUtils.SYNC_WIFI_AUTO == networkType) {
                if (!isWifiConnecting(context)) {
                    NotificationReceiver.setNextNotification(context);
                    return;
                }
            }
        }

        // Connectivity is tested only when a toast was requested. Silent callers schedule the job
        // even while offline.
        if (isShowToast && !isNetworkConnected(context)) {
            SomToast.show(context, R.string.network_no_connectivity_toast, Toast.LENGTH_SHORT);
            NotificationReceiver.setNextNotification(context);
            return;
        }

        SomTodoSyncJobScheduler.setSyncJob(context);
    }

    /**
     * A Wi-Fi network that is still connecting already counts as true; a missing Wi-Fi NetworkInfo
     * counts as false.
     */
    public static boolean isWifiConnecting(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The stored "yyyy-MM-dd" end date parses to 00:00 local time of that day, and after(now) is
     * strict. From the first moment of the end date onward the result is already false. A missing
     * or unparseable date also gives false.
     */
    public static boolean isPremiumMember(Context context) {
        String endDate = PrefUtils.getPremiumEndDate(context);
        if (endDate == null) {
            return false;
        }
        try {
            Calendar now = Calendar.getInstance();

            Calendar af = Calendar.getInstance();
            af.setTime((new SimpleDateFormat("yyyy-MM-dd")).parse(endDate));

            return af.after(now);

        } catch (ParseException e) {

        }
        return false;
    }

    public static void startMainActivity(Activity activity) {
        Intent mainIntent = new Intent(Intent.ACTION_VIEW);
        mainIntent.setData(SomTodo.Todos.getContentUri(0l));
        activity.startActivity(mainIntent);
        activity.finish();
    }

    /**
     * Colours each non-overlapping occurrence of word. Each search starts where the previous match
     * ended, so "aaa" with word "aa" colours only indices 0 to 2. A new span is created for each
     * match because setting the same span object again would move it. The text is rebuilt from
     * toString(), so spans it already had are dropped. An empty word skips the loop and just
     * resets the text.
     */
    public static void changeTextinView(TextView view, String word, int color) {
        String originaltext = view.getText().toString();

        Spannable spantext = new SpannableString(originaltext);

        int end = 0;
        while (word.length() > 0) {
            int start = originaltext.indexOf(word, end);
            ForegroundColorSpan colorspan = new ForegroundColorSpan(color);

            if (start >= 0) {
                end = start + word.length();
                spantext.setSpan(colorspan, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                break;
            }

        }

        view.setText(spantext);
    }

    /**
     * key and msg are only logged. The intent uses KakaoUtils.ACTION_SEND_KAKAO with the same
     * folder-0 URI, and the activity is then finished.
     */
    public static void startMainActivity(FragmentActivity context, String key,
                                         String msg) {
        SomLog.d("kakao", key + " / " + msg);
        Intent mainIntent = new Intent(KakaoUtils.ACTION_SEND_KAKAO);
        mainIntent.setData(SomTodo.Todos.getContentUri(0l));
        context.startActivity(mainIntent);
        context.finish();
    }

    public static boolean isMobileContryKR(Context context) {
        // Compares the configuration's mobile country code with 450. The mcc is 0 when it is
        // undefined, which gives false.
        if (context.getResources().getConfiguration().mcc == 450) {
            return true;
        } else {
            return false;
        }
    }

    public static void goMarket(Context context) {
        // -1 is the marker for a plain startActivity without a request code.
        goMarket(context, -1);
    }

    /**
     * The context is cast to AppCompatActivity for both the package name and
     * startActivityForResult. A ClassCastException from another context type, or a failure to
     * resolve the market: URI, is caught and only logged.
     */
    public static void goMarket(Context context, final int reqCode) {
        try {
            Intent goMarket = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="
                            + ((AppCompatActivity) context).getPackageName()));
            if (reqCode == -1) {
                context.startActivity(goMarket);
            } else {
                ((AppCompatActivity) context).startActivityForResult(goMarket, reqCode);
            }
        } catch (Exception e) {
            SomLog.d("err " + e.getMessage());
        }

    }

    /**
     * Returns the full locale string for five exact forms: "ko_KR", "ko", "ja_JP", "ja" and
     * "zh_CN". Anything else, including plain "zh" or "zh_TW", gives "en".
     */
    public static String getLanguageWeb() {
        String lang = getLocale();
        if (Locale.KOREA.toString().equals(lang)
                || Locale.KOREAN.toString().equals(lang)
                || Locale.JAPAN.toString().equals(lang)
                || Locale.JAPANESE.toString().equals(lang)
                || Locale.CHINA.toString().equals(lang)) {
            return lang;
        }
        return Locale.ENGLISH.getLanguage();
    }

    public static String getLocale() {
        // Locale.toString() joins language and country, as in "ko_KR". Locales with a variant or
        // script produce longer strings that match none of the exact comparisons in this class.
        return Locale.getDefault().toString();
    }

    /**
     * Keeps only the names of "com.google" accounts that match Patterns.EMAIL_ADDRESS, in the
     * order AccountManager returns them.
     */
    public static ArrayList<String> getGoogleEmail(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

        Account[] accounts = AccountManager.get(context)
                .getAccountsByType("com.google");
        ArrayList<String> googleEmail = new ArrayList<String>();
        for (int i = 0; i < accounts.length; i++) {
            Account account = accounts[i];
            if (emailPattern.matcher(account.name).matches()) {
                googleEmail.add(account.name);
            }
        }
        return googleEmail;
    }

    /**
     * Joins the addresses with ", " and no trailing separator; no accounts gives "".
     */
    public static String getGoogleIds(Context context) {
        ArrayList<String> gemails = getGoogleEmail(context);
        StringBuilder googleids = new StringBuilder();
        for (int i = 0; i < gemails.size(); i++) {
            googleids.append(gemails.get(i));
            if (i != gemails.size() - 1)
                googleids.append(", ");
        }
        return googleids.toString();
    }

    public static StateListDrawable getPressdDrawble(Resources resources,
                                                     int normalDrawable, int pressedDrawable) {
        // Loads both resources and delegates to the Drawable overload below.
        return getPressdDrawble(resources,
                resources.getDrawable(normalDrawable),
                resources.getDrawable(pressedDrawable));
    }

    /**
     * The two state sets are "not pressed" and "pressed", so exactly one matches in any state and
     * the order they are added in does not change the result.
     */
    public static StateListDrawable getPressdDrawble(
            Resources resources, Drawable normalDrawable,
            Drawable pressedDrawable) {
        StateListDrawable stateList = new StateListDrawable();
        int[] state1 = {-android.R.attr.state_pressed};
        int[] state2 = {android.R.attr.state_pressed};
        stateList.addState(state1, normalDrawable);
        stateList.addState(state2, pressedDrawable);
        return stateList;
    }

    /**
     * Has the same behaviour as the Drawable overload; calls with ColorDrawable arguments resolve
     * here because it is the more specific overload.
     */
    public static StateListDrawable getPressdDrawble(Resources resources,
                                                     ColorDrawable normalDrawable, ColorDrawable pressedDrawable) {
        StateListDrawable stateList = new StateListDrawable();
        int[] state1 = {-android.R.attr.state_pressed};
        int[] state2 = {android.R.attr.state_pressed};
        stateList.addState(state1, normalDrawable);
        stateList.addState(state2, pressedDrawable);
        return stateList;
    }

    public static boolean chkICS() {
        // Always returns false, whatever the device.
        return false;
    }

    /**
     * Works like getPressdDrawble but switches on the focused state instead of the pressed state.
     */
    public static StateListDrawable getFocusDrawble(Resources resources,
                                                    Drawable normalDrawable, Drawable focusDrawable) {
        StateListDrawable stateList = new StateListDrawable();
        int[] state1 = {-android.R.attr.state_focused};
        int[] state2 = {android.R.attr.state_focused};
        stateList.addState(state1, normalDrawable);
        stateList.addState(state2, focusDrawable);
        return stateList;
    }

    public static boolean isPortrait(Context context) {
        // Landscape and undefined orientations both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns null when the app's own package lookup throws. The two getters below turn that into
     * -1 and null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pi;
    }

    public static int getVersionCode(Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi != null ? pi.versionCode : -1;
    }

    public static String getVersionName(Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi != null ? pi.versionName : null;
    }

    /**
     * Returns true only when both codes are known and the stored code is higher. Example:
     * installed 41 and stored 42 gives true; 42 and 42 gives false. Either value being -1 gives
     * false.
     */
    public static boolean isUpdate(Context context) {
        int deviceVersion = getVersionCode(context);
        int sommanVersion = PrefUtils.getSomManVersionCode(context);
        SomLog.i("deviceVersion " + deviceVersion + " / sommanVersion "
                + sommanVersion);
        if (deviceVersion != -1 && sommanVersion != -1) {
            if (sommanVersion > deviceVersion) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The font preference stores an index into this array, so the order of entries matters. For
     * exactly ja_JP, zh_CN or zh the list has 2 entries. Other locales get 4, plus the theme font
     * appended last when a theme with a font is applied.
     */
    public static String[] getFontNames(Context context) {
        ArrayList<String> tmpFontName = new ArrayList<String>();
        if (Locale.getDefault().equals(Locale.JAPAN)
                || Locale.getDefault().equals(Locale.CHINA)
                || Locale.getDefault().equals(Locale.CHINESE)) {
            tmpFontName.add(context
                    .getString(R.string.font_nanum_gothic));
            tmpFontName.add(context.getString(R.string.font_system));
        } else {
            tmpFontName.add(context
                    .getString(R.string.font_nanum_gothic));
            tmpFontName.add(context.getString(R.string.font_system));
            tmpFontName.add(context.getString(R.string.font_Rabbit_trip));
            tmpFontName.add(context.getString(R.string.font_Highgrade));

            if (ThemeUtils.isThemeApply(context)
                    && ThemeUtils.getFont(context) != null) {
                tmpFontName.add(context.getString(R.string.font_theme));
            }
        }
        String[] fontNames = new String[tmpFontName.size()];
        for (int i = 0; i < tmpFontName.size(); i++) {
            fontNames[i] = tmpFontName.get(i);
        }
        return fontNames;
    }

    /**
     * If the stored index is out of range it falls back to entry 0 and rewrites the preference.
     * Example: index 4 saved with the theme font, then the locale changes to ja_JP with only 2
     * entries; the lookup throws, "font_nanum_gothic" is returned and the preference becomes 0.
     */
    public static String getFontName(Context context) {
        String[] fontNames = getFontNames(context);
        int intSelect = PrefUtils.getFontSetting(context);
        String select;
        try {
            select = fontNames[intSelect];
        } catch (Exception e) {
            select = fontNames[0];
            PrefUtils.putFontSetting(context, 0);
        }

        return select;
    }

    public static boolean isLanguageKR(Context context) {
        String lang = getLocale();
        // Matches only the exact string "ko_KR"; a plain "ko" locale gives false.
        if (Locale.KOREA.toString().equals(lang)) {
            return true;
        } else {
            return false;
        }

    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The context must be an AppCompatActivity, since the display is reached through its
     * WindowManager.
     */
    public static int getDpi(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((AppCompatActivity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);
        return dm.densityDpi;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts, whether or not it has finished connecting; only a null active
        // network gives false.
        return conn.getActiveNetworkInfo() != null;
    }

    public static void goWeb(Context context, String url) {
        // When offline it shows a toast and starts nothing.
        if (!isNetworkConnected(context)) {
            SomToast.show(context, R.string.network_error_toast);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the browser.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Selected by the String parameter type. It opens the store page of the given package; a
     * failure is logged and swallowed.
     */
    public static void goMarket(Context context, String packageName) {
        try {
            ((AppCompatActivity) context).startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            SomLog.d("err " + e.getMessage());
        }
    }

    /**
     * Created on the first shuffle call and reused afterwards; no other method uses it.
     */
    private static Random rnd;

    private static void swap(File[] arr, int i, int j) {
        File t = arr[i];
        arr[i] = arr[j];
        arr[j] = t;
    }

    /**
     * Fisher-Yates from the end: for each i from the length down to 2, element i-1 swaps with a
     * random index in [0, i-1]. Example with 3 files: i=3 swaps index 2 with nextInt(3), then i=2
     * swaps index 1 with nextInt(2). A null array throws at arr.length, the exception is caught,
     * and the call does nothing.
     */
    public static void shuffle(File[] arr) {
        try {
            if (rnd == null) {
                rnd = new Random();
            }
            for (int i = arr.length; i > 1; i--) {
                swap(arr, i - 1, rnd.nextInt(i));
            }
        } catch (Exception e) {

        }
    }

    // Android 단말의 화면 회전 막기
    public static void disableRotation(Activity currentActivity) {

        // Save the current orientation, then lock it
        int currentOrientation = currentActivity.getResources()
                .getConfiguration().orientation;

        // 현재 디바이스의 회전 상태를 가져옴
        int rotation = currentActivity.getWindowManager().getDefaultDisplay()
                .getOrientation();

        // 현재 디바이스의 회전 상태를 체크하여
        // 해당 상태에 맞춰서 Orientation (세로, 가로 보기)를 고정
        if (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_90) {
            // ROTATION_0 and ROTATION_90 lock the plain portrait or landscape request.
            // ROTATION_180 and ROTATION_270 lock the reverse ones, so rotation 270 in landscape
            // gives REVERSE_LANDSCAPE. An undefined orientation leaves the request unchanged.
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                currentActivity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                currentActivity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        } else if (rotation == Surface.ROTATION_180
                || rotation == Surface.ROTATION_270) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                currentActivity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                currentActivity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }

    }

    // Android 단말의 화면 회전 다시 허용
    public static void enableRotation(Activity currentActivity) {
        // UNSPECIFIED returns control to the system and undoes the lock set by disableRotation.
        currentActivity
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Scans like changeTextinView but applies bold. A fresh StyleSpan is needed for each match,
     * and spans the text already had are dropped.
     */
    public static void changeTextSpanBold(TextView view, String word) {
        String originaltext = view.getText().toString();

        Spannable spantext = new SpannableString(originaltext);

        int end = 0;
        while (word.length() > 0) {
            int start = originaltext.indexOf(word, end);

            StyleSpan boldspan = new StyleSpan(android.graphics.Typeface.BOLD);
            if (start < 0) {
                break;
            }
            end = start + word.length();
            spantext.setSpan(boldspan, start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        view.setText(spantext);

    }

    /**
     * Each word is searched from the start of the text on its own, so matches of different words
     * may overlap and are all bolded. Empty words are skipped.
     */
    public static void changeTextSpanBold(TextView view,
                                          ArrayList<String> words) {
        String originaltext = view.getText().toString();

        Spannable spantext = new SpannableString(originaltext);
        for (int i = 0; i < words.size(); i++) {
            int end = 0;
            while (words.get(i).length() > 0) {
                int start = originaltext.indexOf(words.get(i), end);

                StyleSpan boldspan = new StyleSpan(
                        android.graphics.Typeface.BOLD);
                if (start < 0) {
                    break;
                }
                end = start + words.get(i).length();
                spantext.setSpan(boldspan, start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        }
        view.setText(spantext);

    }

    /**
     * The header line depends on done, then a star for a favourite or a check mark otherwise, then
     * key. A non-zero expire_time in seconds is multiplied by 1000 and formatted as "(~MM/dd)".
     * After that come the description and a fixed footer.
     */
    public static String getShareTodo(Context context, boolean done,
                                      boolean favorite, String key, String desc, long expire_time) {
        StringBuilder sb = new StringBuilder();
        if (done) {
            sb.append(context.getString(R.string.kakao_done_header)).append(
                    "\n\n");
        } else {
            sb.append(context.getString(R.string.kakao_todo_header)).append(
                    "\n\n");
        }

        if (favorite) {
            sb.append("★ ");
        } else {
            sb.append("✓ ");
        }

        sb.append(key);

        if (expire_time != 0) {
            String expire_date = DateFormat.format("MM/dd",
                    expire_time * 1000).toString();
            sb.append(" (~").append(expire_date).append(")");
        }

        sb.append("\n").append(desc).append("\n\n(from SomTodo)");

        return sb.toString();
    }

    public static String getShareTodoList(Context context, String title,
                                          long folderId) {
        SomLog.i("getShareTodoList");
        StringBuilder sb = new StringBuilder();
        sb.append(title).append("\n\n");
        String[] projection = {"content", "expire_time",
                "is_done", "is_favorite"};

        Cursor csr = context.getContentResolver().query(
                SomTodo.Todos.getContentUri(folderId), projection,
                "status != 'D'", null,
                "is_done, seq");

        boolean first1 = true;
        boolean first2 = true;
        while (csr.moveToNext()) {
            // Column indexes follow the projection: 0 content, 1 expire_time, 2 is_done, 3
            // is_favorite.
            boolean is_done = csr.getInt(2) > 0 ? true : false;
            boolean is_favorite = csr.getInt(3) > 0 ? true : false;

            if (!is_done && first1) {
                sb.append(context.getString(R.string.kakao_todo_header)).append(
                        "\n");
                first1 = false;
            }
            if (is_done && first2) {
                sb.append("\n");
                sb.append(context.getString(R.string.kakao_done_header))
                        .append("\n");
                first2 = false;
            }

            String todo = csr.getString(0);
            if (is_favorite) {
                sb.append("★ ");
            } else {
                sb.append("✓ ");
            }
            sb.append(todo);
            long date = csr.getLong(1);
            if (date != 0) {
                String expire_date = DateFormat
                        .format("MM/dd", date * 1000).toString();
                sb.append(" (~").append(expire_date).append(")");
            }
            // A newline is added after every row except the last, so the footer's own "\n\n" gives
            // exactly one blank line.
            if (!csr.isLast())
                sb.append("\n");
        }

        csr.close();

        sb.append("\n\n(from SomTodo)");

        return sb.toString();
    }

    /**
     * time is in milliseconds. "hh" is a 12-hour value, so the "a" marker is appended after a
     * space; both parts use the default locale.
     */
    public static String getDate(long time) {
        StringBuilder sb = new StringBuilder();
        Date date = new Date(time);
        sb.append(new SimpleDateFormat("yyyy. M. d(E) hh:mm").format(date))
                .append(" ");
        sb.append(new SimpleDateFormat("a").format(date));
        return sb.toString();
    }

    public static int dpToPx(Context context, int value) {
        // The scale is the screen's horizontal dpi divided by 160. Example: xdpi 320 and value 10
        // gives 20; xdpi 240 and value 5 gives 7.5, which rounds to 8.
        float scale = context.getResources().getDisplayMetrics().xdpi;
        return Math.round(value * (scale / 160));
    }

    /**
     * Builds support-mail text: the mail header, a row of dashes whose count is the user level,
     * the account identity, Kakao ids when connected, and then the Google ids, device model,
     * Android release and app version lines.
     */
    public static String makeQnaText(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getString(R.string.qna_mail)).append("\n\n");

        int level = PrefUtils.getUserLevel(context);
        // A level of -1 is treated as 0; any other negative value also prints no dashes because
        // the loop does not run.
        if (level == -1)
            level = 0;

        for (int i = 0; i < level; i++)
            sb.append("-");

        sb.append("\n");
        boolean isFacebook = PrefUtils.isFaceBookLogin(context);
        String[] facebook = PrefUtils.getExternalInfo(context,
                "facebook");
        String[] google = PrefUtils.getExternalInfo(context, "google");
        // For an external login, which provider is shown depends only on isFaceBookLogin, and
        // element 0 of that provider's stored info is printed.
        if (LoginUtils.isExternalLogin(context)) {
            sb.append("SOM ID").append(" : ");
            if (isFacebook) {
                sb.append("FACEBOOK").append(" / ").append(facebook[0]);
            } else {
                sb.append("GOOGLE+").append(" / ").append(google[0]);
            }
        } else {
            String userId = PrefUtils.getUsername(context);
            if (!TextUtils.isEmpty(userId)) {
                sb.append("SOM ID").append(" : ").append(userId);
            }
        }

        String kakaoId = KakaoUtils.getKakaoUserIdv1(context);
        String talkId = KakaoUtils.getKakaoUserIdv2(context);
        if (KakaoUtils.isConnectedKakaoAccount(context)) {
            sb.append("\nKAKAO ID : ");
            if (!TextUtils.isEmpty(kakaoId))
                sb.append(kakaoId).append(" ");
            if (!TextUtils.isEmpty(talkId))
                sb.append(talkId);
        }

        sb.append("\nGOOGLE ID").append(" : ").append(getGoogleIds(context))
                .append("\n");
        sb.append("MODEL").append(" : ").append(Build.MODEL)
                .append("\n");
        sb.append("ANDROID VERSION").append(" : ")
                .append(Build.VERSION.RELEASE).append("\n");
        sb.append("SOMTODO VERSION NAME").append(" : ")
                .append(getVersionName(context)).append("\n");
        sb.append("SOMTODO VERSION CODE").append(" : ")
                .append(getVersionCode(context)).append("\n");
        return sb.toString();
    }


    public static String makeQnaReformText(Context context) {
        // Passes false, so the stored OAuth token lines are left out.
        return makeQnaReformText(context, false);
    }

    /**
     * Uses the same fields as makeQnaText in a different order. Identity and device lines come
     * first, each starting with a newline. Then come the first info string, the level dashes with
     * negative levels as 0, the second info string, and the mail address last.
     */
    public static String makeQnaReformText(Context context, boolean isPrefViewFragment) {
        StringBuilder sb = new StringBuilder();

        boolean isFacebook = PrefUtils.isFaceBookLogin(context);
        String[] facebook = PrefUtils.getExternalInfo(context,
                "facebook");
        String[] google = PrefUtils.getExternalInfo(context, "google");
        if (LoginUtils.isExternalLogin(context)) {
            sb.append("SOM ID").append(" : ");
            if (isFacebook) {
                sb.append("FACEBOOK").append(" / ").append(facebook[0]);
            } else {
                sb.append("GOOGLE+").append(" / ").append(google[0]);
            }
        } else {
            String userId = PrefUtils.getUsername(context);
            if (!TextUtils.isEmpty(userId)) {
                sb.append("SOM ID").append(" : ").append(userId);
            }
        }
        String kakaoId = KakaoUtils.getKakaoUserIdv1(context);
        String talkId = KakaoUtils.getKakaoUserIdv2(context);
        if (KakaoUtils.isConnectedKakaoAccount(context)) {
            sb.append("\nKAKAO ID : ");
            if (!TextUtils.isEmpty(kakaoId))
                sb.append(kakaoId).append(" ");
            if (!TextUtils.isEmpty(talkId))
                sb.append(talkId);
        }

        sb.append("\nGOOGLE ID").append(" : ").append(getGoogleIds(context));
        sb.append("\nMODEL").append(" : ").append(Build.MODEL);
        sb.append("\nANDROID VERSION").append(" : ")
                .append(Build.VERSION.RELEASE);
        sb.append("\nSOMTODO VERSION NAME").append(" : ")
                .append(getVersionName(context));
        sb.append("\nSOMTODO VERSION CODE").append(" : ")
                .append(getVersionCode(context));
        // Only when this flag is true are the stored OAuth token and secret added, each on its own
        // line and only if it is non-empty.
        if (isPrefViewFragment) {
            String token = PrefUtils.getOAuthToken(context);
            String token_secret = PrefUtils.getOAuthTokenSecret(context);
            if (!TextUtils.isEmpty(token)) {
                sb.append("\n").append(token);
            }
            if (!TextUtils.isEmpty(token_secret)) {
                sb.append("\n").append(token_secret);
            }

        }

        sb.append("\n(" + context.getString(R.string.preference_qna_send_info_1) + ")\n");


        int level = PrefUtils.getUserLevel(context);
        if (level < 0)
            level = 0;

        for (int i = 0; i < level; i++)
            sb.append("-");

        sb.append("\n\n" + context.getString(R.string.preference_qna_send_info_2) + "\n\n");
        sb.append(context.getString(R.string.qna_mail)).append("\n");
        return sb.toString();
    }

}
