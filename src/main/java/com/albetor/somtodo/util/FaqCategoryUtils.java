/*
 * Keeps a downloaded FAQ category list in preferences and hands single categories between screens.
 * saveCategoryItems writes each item's fields under keys built from PREF_PREFIX_ID, the itemKey
 * and the field name, and downloads its icon into AttachUtils.FAQ_ICON_PATH as a file named by the
 * itemKey. It then stores the joined itemKey string that loadCategoryItemList later splits to
 * rebuild the list in the same order. setFaqCategoryData and getFaqCategoryData form a pair that
 * share the same extra names.
 */
package com.albetor.somtodo.util;

import android.content.Context;
import android.content.Intent;

import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.api.item.FaqCategoryItem;
import com.albetor.somtodo.util.download.AttachUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FaqCategoryUtils {
    private static final String TAG = "_____CTUTIL";

    // SharedPreferences key holding the FAQ category itemKey list
    private static final String PREF_CATEGORY_KEYS = "FAQ_CAT_INFO";
    private static final String DELIMITER = "_";
    private static final String PREF_PREFIX_ID = "FAQ_ITEM_";

    // Boolean extra key marking that FAQ category data was put into an Intent
    public static final String FAQ_DATA_SET = "FAQ_DATA_SET";

    // Stores the downloaded FAQ category list in SharedPreferences.
    // Previously saved items are deleted together with their icons.
    // Saved prefs: PREF_CATEGORY_KEYS -> itemKey list, PREF_PREFIX_ID + itemKey + DELIMITER + {field} -> values
    public static void saveCategoryItems(Context context, ArrayList<FaqCategoryItem> itemList) {
        SomLog.d(TAG, "saveCategoryItems START :::::::::::: ");

        // Build the itemKey list of the newly received categories
        String ids = "";
        // Joins the keys with the delimiter, so keys a, b, c give "a_b_c" and an empty list gives
        // "". The split here and in loadCategoryItemList relies on no itemKey containing the
        // delimiter.
        for (int i = 0; i < itemList.size(); i++) {
            ids += itemList.get(i).getItemKey();
            if (i < itemList.size() - 1) ids += DELIMITER;
        }
        SomLog.d(TAG, "ids : " + ids);
        // itemKey list saved previously
        String savedIds = PrefUtils.getString(context, PREF_CATEGORY_KEYS);
        SomLog.d(TAG, "savedIds : " + savedIds);

        // The comparison is on the whole string, so the same keys in a new order also cause a full
        // refresh, while an identical list skips all work, including icon downloads.
        if (!ids.equals(savedIds)) {
            // Refresh the data only when the key lists differ

            String[] arrIds = savedIds.split(DELIMITER);
            SomLog.w(TAG, "DELETE OLD Category Data...");

            String prefix;
            for (int i = 0; i < arrIds.length; i++) {
                String itemKey = arrIds[i];
                prefix = PREF_PREFIX_ID + itemKey + DELIMITER;
                SomLog.d(TAG, "arrIds[" + i + "] itemKey : " + itemKey + "   ,, prefix : " + prefix);

                String iconPath = AttachUtils.FAQ_ICON_PATH;
                File imgFile = new File(iconPath, itemKey);
                // The directory check keeps a key such as "../x" from deleting a file outside the
                // icon directory. For an empty key the file resolves to the directory itself,
                // fails the check, and nothing is deleted.
                if (isInsideDir(new File(iconPath), imgFile) && imgFile.exists()) imgFile.delete();

                PrefUtils.remove(context, prefix + "title_ko");
                PrefUtils.remove(context, prefix + "title_en");
                PrefUtils.remove(context, prefix + "title_ja");
                PrefUtils.remove(context, prefix + "title_zh");
                PrefUtils.remove(context, prefix + "cdate");
                PrefUtils.remove(context, prefix + "icon");
                PrefUtils.remove(context, prefix + "suffix");
                PrefUtils.remove(context, prefix + "id");
            }
            // The key list is removed here and written again only after every new item has been
            // stored.
            PrefUtils.remove(context, PREF_CATEGORY_KEYS);

            // Save the newly received category list
            SomLog.i(TAG, "SAVE OLD Category Data...");
            // One SomApi instance is reused for every icon download in the loop.
            SomApi api = new SomApi(context);
            for (int i = 0; i < itemList.size(); i++) {
                FaqCategoryItem item = itemList.get(i);
                prefix = PREF_PREFIX_ID + item.getItemKey() + DELIMITER;
                SomLog.d(TAG, "arrIds[" + i + "] itemKey : " + item.getItemKey() + "   ,, prefix : " + prefix);

                PrefUtils.setString(context, prefix + "title_ko", item.getTitleKo());
                PrefUtils.setString(context, prefix + "title_en", item.getTitleEn());
                PrefUtils.setString(context, prefix + "title_ja", item.getTitleJa());
                PrefUtils.setString(context, prefix + "title_zh", item.getTitleZh());
                PrefUtils.setString(context, prefix + "icon", item.getIconUrl());
                PrefUtils.setString(context, prefix + "suffix", item.getSuffix());
                PrefUtils.setString(context, prefix + "id", item.getId());
                PrefUtils.setLong(context, prefix + "cdate", item.getCdate());

                // Items with an empty itemKey still get their preference fields and stay in the
                // saved key list, but no icon is fetched for them.
                if (!item.getItemKey().equals("")) {
                    String iconPath = AttachUtils.FAQ_ICON_PATH;
                    File imgFile = new File(iconPath, item.getItemKey());
                    // Skipping here leaves the item's preference fields, which are already
                    // written, in place, but no icon is downloaded for it.
                    if (!isInsideDir(new File(iconPath), imgFile)) {
                        SomLog.w(TAG, "arrIds[" + i + "] itemKey : " + item.getItemKey() + "   ,, invalid icon path >> Skip");
                        continue;
                    }
                    // An existing icon with the same name is removed first, so each download
                    // starts from an empty file.
                    if (imgFile.exists()) {
                        SomLog.d(TAG, "arrIds[" + i + "] itemKey : " + item.getItemKey() + "   ,, is Exists >> Delete!!");
                        imgFile.delete();
                    }
                    try {
                        SomLog.d(TAG, "arrIds[" + i + "] itemKey : " + item.getItemKey()
                                + "   ,, Icon Download Start >> FilePath : " + imgFile.getPath());
                        api.downloadFile(imgFile, item.getIconUrl());
                        SomLog.d(TAG, "arrIds[" + i + "] itemKey : " + item.getItemKey()+ "   ,, Icon Download Success");
                    } catch (IOException e) {
                        e.printStackTrace();
                        SomLog.e(TAG, "arrIds[" + i + "] itemKey : " + item.getItemKey()+ "   ,, Icon Download ERROR");
                        if (imgFile.exists()) imgFile.delete(); // drop a partially downloaded icon
                    }
                }
            } // -- end of item list saved

            // The new key list is saved even if some icon downloads failed. A later call with the
            // same keys then takes the unchanged branch and does not retry those downloads.
            PrefUtils.setString(context, PREF_CATEGORY_KEYS, ids);
        }

        SomLog.d(TAG, "saveCategoryItems END :::::::::::: ");
    }

    /**
     * Returns true only when the file's canonical path lies strictly under dir. Canonical paths
     * resolve "..". The added separator stops a sibling such as "icons2" from matching "icons" and
     * rejects dir itself. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    // Builds the FaqCategoryItem list from the itemKeys stored under PREF_CATEGORY_KEYS
    public static ArrayList<FaqCategoryItem> loadCategoryItemList(Context context) {
        ArrayList<FaqCategoryItem> loadList = new ArrayList<>();

        String savedIds = PrefUtils.getString(context, PREF_CATEGORY_KEYS);
        // With no saved keys, an empty list is returned and no item keys are read.
        if (savedIds.isEmpty()) return loadList;

        String[] arrIds = savedIds.split(DELIMITER);
        String prefix;
        FaqCategoryItem item;
        for (int i = 0; i < arrIds.length; i++) {
            prefix = PREF_PREFIX_ID + arrIds[i] + DELIMITER;

            // Each item is filled only from its stored fields, and its itemKey is not set here.
            item = new FaqCategoryItem();
            item.setTitleKo(PrefUtils.getString(context, prefix + "title_ko"));
            item.setTitleEn(PrefUtils.getString(context, prefix + "title_en"));
            item.setTitleJa(PrefUtils.getString(context, prefix + "title_ja"));
            item.setTitleZh(PrefUtils.getString(context, prefix + "title_zh"));
            item.setIconUrl(PrefUtils.getString(context, prefix + "icon"));
            item.setSuffix(PrefUtils.getString(context, prefix + "suffix"));
            item.setId(PrefUtils.getString(context, prefix + "id"));
            item.setCdate(PrefUtils.getLong(context, prefix + "cdate"));

            loadList.add(item);
        }
        SomLog.d(TAG, "FaqCategoryUtils >> loadCategoryItemList -------->\n" + loadList.toString());
        return loadList;
    }



    /**
     * Extra names are PREF_PREFIX_ID plus the field, for example "FAQ_ITEM_title_ko", with no
     * itemKey, so an Intent carries at most one category. If the intent or item is null, the
     * intent is returned unchanged and FAQ_DATA_SET is not set.
     */
    public static Intent setFaqCategoryData(Intent intent, FaqCategoryItem item) {
        if (intent == null) return intent;
        if (item == null) return intent;

        intent.putExtra(FAQ_DATA_SET, true);
        intent.putExtra(PREF_PREFIX_ID + "title_ko", item.getTitleKo());
        intent.putExtra(PREF_PREFIX_ID + "title_en", item.getTitleEn());
        intent.putExtra(PREF_PREFIX_ID + "title_ja", item.getTitleJa());
        intent.putExtra(PREF_PREFIX_ID + "title_zh", item.getTitleZh());
        intent.putExtra(PREF_PREFIX_ID + "icon", item.getIconUrl());
        intent.putExtra(PREF_PREFIX_ID + "suffix", item.getSuffix());
        intent.putExtra(PREF_PREFIX_ID + "id", item.getId());
        intent.putExtra(PREF_PREFIX_ID + "cdate", item.getCdate());

        return intent;
    }
    /**
     * FAQ_DATA_SET is not checked, so any non-null intent yields an item. Fields that are absent
     * come back null, and cdate comes back 0.
     */
    public static FaqCategoryItem getFaqCategoryData(Intent intent) {
        if (intent == null) return null;

        FaqCategoryItem item = new FaqCategoryItem();
        item.setTitleKo(intent.getStringExtra(PREF_PREFIX_ID + "title_ko"));
        item.setTitleEn(intent.getStringExtra(PREF_PREFIX_ID + "title_en"));
        item.setTitleJa(intent.getStringExtra(PREF_PREFIX_ID + "title_ja"));
        item.setTitleZh(intent.getStringExtra(PREF_PREFIX_ID + "title_zh"));
        item.setIconUrl(intent.getStringExtra(PREF_PREFIX_ID + "icon"));
        item.setSuffix(intent.getStringExtra(PREF_PREFIX_ID + "suffix"));
        item.setId(intent.getStringExtra(PREF_PREFIX_ID + "id"));
        item.setCdate(intent.getLongExtra(PREF_PREFIX_ID + "cdate", 0));

        SomLog.d(TAG, "FaqCategoryUtils >> getFaqCategoryData\n" + item.toString());

        return item;
    }
}
