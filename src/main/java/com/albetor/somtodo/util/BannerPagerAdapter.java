/*
 * Pages banner images from the files that AttachUtils returns, one ImageView per file, in array
 * order. The constructor fixes the count, and it is 0 when no list comes back, so files added
 * later appear only in a new adapter. Each page decodes its file, sends taps to the single
 * listener, and takes its background colour from a preference keyed by the file name plus "_bg".
 */
package com.albetor.somtodo.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.albetor.somtodo.util.download.AttachUtils;

import java.io.File;

public class BannerPagerAdapter extends PagerAdapter {

    private Context mContext;
    private int mCount;
    private OnBannerClickLinster onBannerClickLinster;
    /**
     * May be null. In that case getCount returns 0 and the pager never asks for a page.
     */
    public final File[] fileList;
    
    public void setOnBannerClickLinster(OnBannerClickLinster onBannerClickLinster){
    	this.onBannerClickLinster = onBannerClickLinster;
    }

    public BannerPagerAdapter(Context context) {
    	 SomLog.i("ads", "BannerPagerAdapter");
        this.mContext = context;
        fileList = AttachUtils.getAdLFileList(context);
        if(fileList!=null){
            mCount = fileList.length;
        }else{
            mCount = 0;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(mContext);

        SomLog.d("ads", "getAbsolutePath "+fileList[position].getAbsolutePath());
        imageView.setImageBitmap(BitmapFactory.decodeFile(fileList[position].getAbsolutePath()));
        container.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No null check is made here, so a listener must be set before any banner can be
                // tapped.
                onBannerClickLinster.onClick();
            }
        });
        
        String color = PrefUtils.getString(mContext,fileList[position].getName() + "_bg");
        // A stored value without a leading '#' gets one, so "ff0000" becomes "#ff0000".
        if(!color.startsWith("#"))
            color ="#"+color;
        SomLog.d("ads", "color "+color);
        
        try{
        	imageView.setBackgroundColor(Color.parseColor(color));
        }catch(Exception e){
            SomLog.e(e.getMessage());
            SomLog.e("color "+color);
        	// Any value that parseColor rejects falls back to #ffffff.
        	imageView.setBackgroundColor(Color.parseColor("#ffffff"));
        }     
        
        return imageView;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the ImageView itself, so an identity comparison matches each page to its
        // view.
        return view == object;
    }
    
    public interface OnBannerClickLinster{
    	public void onClick();
    }
}
