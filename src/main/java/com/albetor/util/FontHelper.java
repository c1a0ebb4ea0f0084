/*
 * A lazily created singleton that loads the bundled typefaces from assets once and applies them to
 * TextViews. Font and size come from PrefUtils settings unless passed in. Font codes run 0 to 4,
 * and -1 picks 0 or 1 from the default locale. Typefaces sit in static fields; the theme typeface
 * is cached until clearThemeTypeface.
 */
package com.albetor.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.ThemeUtils;

import java.util.Locale;

public class FontHelper {
    /**
     * Holds the application context rather than the caller's, so the singleton does not keep an
     * activity alive.
     */
    private  static Context mContext;
    private  static FontHelper sInstance;
    public static Typeface mNanumGothicTypeface;
    public static Typeface mNanumGothicBoldTypeface;
    public static Typeface mMoonRabbitTypeface;
    public static Typeface mGrowingGradeTypeface;
    public static Typeface mThemeTypeface;

    public String mFontNanumGothic;
    public String mMoonRabbit;
    public String mGrowingGrade;

    private FontHelper(Context c) {

        mNanumGothicTypeface = Typeface.createFromAsset(c.getAssets(), "fonts/NanumGothic.mp3");
        mNanumGothicBoldTypeface = Typeface.createFromAsset(c.getAssets(), "fonts/NanumGothicBold.mp3");
        mMoonRabbitTypeface = Typeface.createFromAsset(c.getAssets(), "fonts/SandolMoonRabbitLight.mp3");
        mGrowingGradeTypeface = Typeface.createFromAsset(c.getAssets(), "fonts/SandolGrowingGradeLight.mp3");
    }

    public static FontHelper getInstance(Context c) {
        // The first call loads all four asset typefaces; later calls reuse them unless the stored
        // context is null.
        if (sInstance == null || mContext == null) {
        	mContext = c.getApplicationContext();
            sInstance = new FontHelper(c);
        }
        return sInstance;
    }
    
    /**
     * Call this when the theme changes, so the next code-4 request reloads the font from
     * ThemeUtils.
     */
    public static void clearThemeTypeface() {
    	mThemeTypeface = null;
    }

    public void setFont(TextView tv) {
    	
        setFont(tv, PrefUtils.getFontSetting(mContext));
    }
    
    public void setFont(TextView tv, int font) {
        tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        // Locale equality is exact: ja_JP, zh_CN or plain zh get 1 (the system typeface via null);
        // zh_TW or any other locale gets 0.
        if (font == -1) {
            if (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.CHINA) || Locale.getDefault().equals(Locale.CHINESE)) {
                font = 1;
            } else {
                font = 0;
            }
        }
        
        switch (font) {
            case 0:
                tv.setTypeface(mNanumGothicTypeface);
                break;
            case 1:
                tv.setTypeface(null);
                break;
            case 2:
                tv.setTypeface(mMoonRabbitTypeface);
                break;
            case 3:
                tv.setTypeface(mGrowingGradeTypeface);
                break;
            case 4:
            	// The theme font is fetched only once and falls back to the regular typeface when
            	// the theme supplies none.
            	if(mThemeTypeface == null) {
            		SomLog.i("mThemeTypeface == null");
            		mThemeTypeface = ThemeUtils.getFont(mContext);
            		if (mThemeTypeface == null) {
            			mThemeTypeface = mNanumGothicTypeface;
            		}
            	}
                tv.setTypeface(mThemeTypeface);
                break;
            // Unknown codes leave the TextView's current typeface unchanged.
            default:
                break;
        }
    }
    
    public void setFontBold(TextView tv) {
        tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        tv.setTypeface(mNanumGothicBoldTypeface);
    }

    /**
     * Maps a size index to sp; example: index 3 gives 20. Any index above 4 returns 2 directly.
     */
    public int getNoteFontSize(int size) {
        if(size > 4) return 2;
        int textSize[] = {12, 14, 16, 20, 24};
        return textSize[size];
    }

    public void setFontSize(TextView v) {
        setFontSize(v, PrefUtils.getFontSize(mContext));
    }
    
    public void setFontSize(TextView v, int size) {
    	v.setTextSize(TypedValue.COMPLEX_UNIT_SP, getNoteFontSize(size));
    }
}
