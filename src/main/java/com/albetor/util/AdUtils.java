/*
 * Routes a tapped ad target string by prefix. Market links open the store with the link's id
 * parameter, two in-app scheme actions open the notice page or the premium screen, and any other
 * target goes to Utils.goWeb. Any exception is swallowed, so a malformed target does nothing.
 * goNoty builds the notice URL and opens it in WebActivity in a new task.
 */
package com.albetor.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.albetor.somtodo.R;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.ui.phone.PremiumActivity;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.WebActivity;

public class AdUtils {
    public static void onClick(Activity activity, String target) {
        try {
            SomLog.d("ads", "target " + target);

            Uri uri = Uri.parse(target);
            // Checks are plain prefix matches, so any extra query text after the action still
            // matches.
            if (target.startsWith("market://")) {
                Utils.goMarket(activity, uri.getQueryParameter("id"));
            } else if (target.startsWith("somtodo://action?move=notice")) {
                goNoty(activity, target);
            } else if (target.startsWith("somtodo://action?move=premiuminfo")) {
                // Records an analytics event before opening the premium screen, tagged with the
                // same "Setting_Page" origin as the extra.
                GaEventUtils.sendEvent(activity, "Phone", "Premium", "Setting_Page");
                Intent premiumIntent = new Intent(activity, PremiumActivity.class);
                premiumIntent.putExtra("from", "Setting_Page");
                activity.startActivity(premiumIntent);

            } else {
                Utils.goWeb(activity, target);
            }
        } catch (Exception e) {

        }
    }

    public static void goNoty(Activity activity, String target) {
        Uri uri = Uri.parse(target);
        Intent intent = new Intent(activity, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Appends the target's recent value; when it is absent, string concatenation appends the
        // text null.
        intent.putExtra("url", AlbeTorUrls.makeAlbeTorWebUrl(AlbeTorUrls.NOTICE, activity) + "&recent=" + uri.getQueryParameter("recent"));
        intent.putExtra("title", activity.getString(R.string.notice));
        activity.startActivity(intent);
    }
}
