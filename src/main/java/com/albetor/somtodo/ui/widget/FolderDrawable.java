/*
 * A bitmap drawable for a folder picture, tinted with a theme folder color and optionally overlaid
 * with a mask image. The mask is looked up by name first in the theme package and then in the
 * app's own package. onBoundsChange stores where the mask goes, and draw paints it over the tinted
 * folder.
 */
package com.albetor.somtodo.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.albetor.somtodo.util.ThemeUtils;

public class FolderDrawable extends BitmapDrawable {
	public static final String SMALL = "small";
	public static final String NORMAL = "normal";
	public static final String BIG = "big";
	
	private int mMaskX, mMaskY;
	private Bitmap mMask;
	private Paint mPaint;
	
	public FolderDrawable(Resources res, int folderImageRes, Context context, int colorResId, String type) {
		// The folder bitmap must be decoded before super runs, hence the static helper.
		super(res, getFolderBitmap(res, folderImageRes));
		String maskName;
		// Only NORMAL and BIG load a mask; SMALL or any other type leaves mMask null, so draw
		// paints just the folder.
		if(NORMAL.equals(type)){
			maskName = "thm_folder_normal_mask";
			int id = res.getIdentifier(maskName, "drawable", ThemeUtils.getThemePackageName(context));
		
			if(id == 0){
				id = context.getResources().getIdentifier(maskName, "drawable", context.getPackageName());	
			}
			
			mMask = BitmapFactory.decodeResource(res, id);
		}else if(BIG.equals(type)){
			maskName = "thm_folder_big_mask";
			int id = res.getIdentifier(maskName, "drawable", ThemeUtils.getThemePackageName(context));
		
			if(id == 0){
				id = context.getResources().getIdentifier(maskName, "drawable", context.getPackageName());	
			}
			
			mMask = BitmapFactory.decodeResource(res, id);
		}
		int color = ThemeUtils.getFolderColor(context, colorResId);
		// SRC_IN keeps the bitmap's shape and replaces its pixels with the folder color.
		setColorFilter(color, PorterDuff.Mode.SRC_IN);

		mPaint = new Paint();
	}

	// The bounds are set only after construction, so the mask offsets follow each change of them.
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The mask's top-left corner sits at half the right and bottom edges, for example at (50,
		// 40) for bounds of 100 by 80.
		mMaskX = bounds.right / 2;
		mMaskY = bounds.bottom / 2;
	}
	
	private static Bitmap getFolderBitmap(Resources res, int folderImageRes) {

		return BitmapFactory.decodeResource(res, folderImageRes);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		if(mMask != null)
			canvas.drawBitmap(mMask, mMaskX, mMaskY, mPaint);
	}

}
