/*
 * Sends analytics events to Firebase Analytics. Ad events build their label from the advertiser
 * stored for an ad file plus the ad type and terms, then go through sendEvent.
 */
package com.albetor.somtodo.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.albetor.somtodo.util.download.AttachUtils;

import java.io.File;

public class GaEventUtils {

    /**
     * Position indexes the files under AD_FILE_PATH/type. An index out of range or a null list
     * throws, is caught, and no event is sent. The label has the form advertiser_type_terms, for
     * example "acme_banner_click".
     */
    public static void sendADEvent(Context context, int position, String type, String terms) {
        try {
            final File[] fileList = AttachUtils.getFileList(AttachUtils.AD_FILE_PATH + "/" + type);
            File file = fileList[position];

            sendEvent(context, "Phone", "Ad", PrefUtils.getString(context, file.getName() + "_advertiser") + "_" + type + "_" + terms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendEvent(Context context, String category, String action, String label) {
        SomLog.d("sendEvent " + category + "/" + action + "/" + label);
        Bundle bundle = new Bundle();
        // The action string becomes the bundle parameter name and the category becomes the
        // Firebase event name.
        bundle.putString(action, label);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(category, bundle);
    }
}
