package com.albetor.somtodo.api.item;

import java.util.ArrayList;

/**
 * The FAQ category list, in server order.
 */
public class FaqCategoryInfo {
    private ArrayList<FaqCategoryItem> categoryList = new ArrayList<FaqCategoryItem>();

    public ArrayList<FaqCategoryItem> getCategoryList() {
        return categoryList;
    }
}
