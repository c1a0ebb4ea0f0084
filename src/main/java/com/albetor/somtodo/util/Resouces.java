/*
 * Holds fixed arrays of drawable and raw resource ids, so other code can pick a resource by index.
 */
package com.albetor.somtodo.util;

import com.albetor.somtodo.R;

public class Resouces {

    /**
     * FOLDER_ICONS and SEARCH_ITEM_FOLDER_ICONS both have six entries, so any index from 0 to 5 is
     * valid in both arrays.
     */
    public static final int[] FOLDER_ICONS = new int[] {
            R.drawable.folder_ico_1,
            R.drawable.folder_ico_2,
            R.drawable.folder_ico_3,
            R.drawable.folder_ico_4,
            R.drawable.folder_ico_5,
            R.drawable.folder_ico_6,
    };

    public static final int[] SEARCH_ITEM_FOLDER_ICONS = new int[] {
            R.drawable.folder_list_row_1,
            R.drawable.folder_list_row_2,
            R.drawable.folder_list_row_3,
            R.drawable.folder_list_row_4,
            R.drawable.folder_list_row_5,
            R.drawable.folder_list_row_6,
    };


    /**
     * Eleven sound resource ids; valid indices run from 0 to 10.
     */
    public static final int[] NOTIFICATION_SOUNDS = {
            R.raw.bell002,
            R.raw.bell003,
            R.raw.bell005,
            R.raw.bell006,
            R.raw.bell007,
            R.raw.bell008,
            R.raw.bell009,
            R.raw.bell010,
            R.raw.bell011,
            R.raw.bell012,
            R.raw.bell013,
    };

}
