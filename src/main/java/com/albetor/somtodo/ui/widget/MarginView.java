/*
 * An image view that draws a stored bitmap scaled to the view's full height and centered,
 * stretching its outermost columns to fill any side margins. Bitmaps arrive through setBitmap,
 * either directly, through the overridden image setters, or from a Picasso load via SimpleTarget.
 * With no bitmap stored, it draws as a plain image view.
 */
package com.albetor.somtodo.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MarginView extends AppCompatImageView {

	/**
	 * When set, this bitmap replaces normal image drawing in draw; ImageView's own drawable is not
	 * used.
	 */
	Bitmap bannerBitmap = null;

	public MarginView(Context context){
		super(context);
	}

    public MarginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmap(Bitmap bannerBitmap){
		this.bannerBitmap = bannerBitmap;
		invalidate();
	}

	@Deprecated
	@Override
	public void setImageDrawable(Drawable drawable) {
		// Expects a BitmapDrawable, since its bitmap is taken by a direct cast.
		super.setImageDrawable(drawable);

		if(drawable == null) return;
		setBitmap(((BitmapDrawable)drawable).getBitmap());
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// super is not called, so ImageView keeps its previous drawable and only the stored bitmap
		// changes.
		setBitmap(bitmap);
	}

	/**
	 * Recycles the stored bitmap and clears the field so draw falls back to super; the same bitmap
	 * must not be used elsewhere after this.
	 */
	public void stop(){
		if (bannerBitmap != null && !bannerBitmap.isRecycled()){
			bannerBitmap.recycle();
			bannerBitmap = null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (bannerBitmap == null){
			super.draw(canvas);
			return;
		}
		
		int myWidth = getWidth();
		int myHeight = getHeight();
		
		// Width keeps the bitmap's aspect ratio at view height, capped at the view width. For a
		// 1080 by 200 view and a 300 by 100 bitmap, the width is 600 and offsetX is 240. A 600 by
		// 100 bitmap gives 1200, which is capped to 1080, squeezing it horizontally with no
		// margin.
		Paint paint = new Paint();
		
		int desiredWidth = (myHeight * bannerBitmap.getWidth()) / bannerBitmap.getHeight();
		if (desiredWidth > myWidth) desiredWidth = myWidth;
		Bitmap renderBitmap = createScaledBitmap(bannerBitmap, desiredWidth, myHeight, true);
		
		
		int offsetX = (myWidth - desiredWidth) / 2;
		int offsetY = 0;
		if (offsetX < 0) offsetX = 0;
		
		canvas.drawBitmap(renderBitmap, new Rect(0,0,desiredWidth,myHeight), new Rect(offsetX, offsetY, offsetX + desiredWidth, offsetY + myHeight), paint);
		// Fill the side margins by stretching the bitmap's edge columns
		if (offsetX > 0){
			canvas.drawBitmap(renderBitmap, 
								new Rect(0,0,1,myHeight), 
								new Rect(0,0,offsetX,myHeight), 
								paint);
		
			canvas.drawBitmap(renderBitmap, 
					new Rect(desiredWidth -1,0,desiredWidth,myHeight), 
					new Rect(offsetX + desiredWidth,0,myWidth,myHeight), 
					paint);
		}
		
	}

	public Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, boolean filter){
		return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
	}

	/**
	 * Sends a bitmap loaded by Picasso into setBitmap; failed loads and placeholders are ignored,
	 * so the current bitmap stays.
	 */
	public class SimpleTarget implements Target {


		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			setBitmap(bitmap);
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {

		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}
	}
}
