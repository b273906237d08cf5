/*
 * Static helpers that compose, rescale, shear, grey and decode bitmaps for icons. Icon edges come
 * from getPxSize, which turns a Sizes value plus an optional browser zoom from
 * StaticInterface.pref into pixels. The squared helpers then scale a bitmap to that edge. Resource
 * and size calls read StaticInterface.cmds for the context, so it must be set first.
 */
package os.devwom.smbrowserlibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import os.devwom.smbrowserlibrary.base.StaticInterface;

public class Bitmaps {
	private static final String LOG_TAG = Bitmaps.class.getName();
	
	public enum Sizes {DPI16, DPI32};
	
	/**
	 * Draws toAdd onto a mutable copy, so org is left unchanged. x picks a column at quarter-width
	 * steps and y picks the top or bottom half: on a 64x64 org, x=1 and y=1 put toAdd at (16, 32).
	 */
	public static Bitmap addBitmap(Bitmap org, Bitmap toAdd, int x, int y) {
		if (x < 0 || x > 2 || y < 0 || y > 1) {
			throw new RuntimeException("Invalid values");
		} 
		int width = org.getWidth()/2;
		int height = org.getHeight()/2;
		Bitmap dest = org.copy(org.getConfig(), true);
        Canvas canvas = new Canvas(dest);
        canvas.setDensity(0); // to not resize it
        float xDest = width * x / 2, yDest;
        if (y > 0) {
        	yDest = height;
        } else {
        	yDest = 0;
        }
        canvas.drawBitmap(toAdd, xDest, yDest, null);
		return dest;
	}
	/**
	 * Centres bmp2 on a copy of bmp1: for 64 and 16 pixel edges both offsets are 32-8=24.
	 */
	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
	    Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	    Canvas canvas = new Canvas(bmOverlay);
	    canvas.drawBitmap(bmp1, new Matrix(), null);
	    canvas.drawBitmap(bmp2, bmp1.getWidth()/2-bmp2.getWidth()/2, bmp1.getHeight()/2-bmp2.getHeight()/2, null);
	    return bmOverlay;
	}
	
	public static Bitmap getBitmapResource(int resource) {
		Bitmap res = BitmapFactory.decodeResource(StaticInterface.cmds.getContext().getResources(), resource);
		return res;
	}
	public static Bitmap getSquaredBitmapResource(int resource, Sizes size) {
		return getSquaredBitmap(getBitmapResource(resource), size);
	}
	
	public static Bitmap getZoomSquaredBitmapResource(int resource, Sizes size) {
		return getZoomSquaredBitmap(getBitmapResource(resource), size);
	}
	
	/**
	 * For DPI16 a negative zoom is halved by an arithmetic shift, so -3 becomes -2 and gives 14
	 * dp; DPI32 takes the zoom as is. At density 1.5, 16 dp becomes (int)(24+0.5)=24 pixels.
	 */
	public static int getPxSize(Sizes size, int zoom) {
		int sz;
		switch (size) {
		case DPI16:
			if (zoom < 0) zoom >>= 1;
			sz = Misc.getDipToPixel(StaticInterface.cmds.getContext(), 16+zoom);
			break;
		case DPI32:
			sz = Misc.getDipToPixel(StaticInterface.cmds.getContext(), 32+zoom);
			break;
		default:
			throw new RuntimeException("Unexpected");
		}
		return sz;
	}
	private static int getPxSize(Sizes size, boolean useZoom) {
		return getPxSize(size, useZoom ? StaticInterface.pref.getBrowserZoom(): 0);
	}
	public static int getPxSize(Sizes size) {
		return getPxSize(size, false);
	}
	
	public static int getZoomPxSize(Sizes size) {
		return getPxSize(size, true);
	}
	public static Bitmap getZoomSquaredBitmap(Bitmap b, Sizes size) {
		int sz = getZoomPxSize(size);
		return getSquaredBitmap(b, sz);
	}
	
	public static Bitmap getSquaredBitmap(Bitmap b, Sizes size) {
		int sz = getPxSize(size);
		return getSquaredBitmap(b, sz);
	}
	/**
	 * Returns the same instance when it is already sz x sz, otherwise a filtered scaled copy that
	 * ignores aspect ratio.
	 */
	public static Bitmap getSquaredBitmap(Bitmap b, int sz) {
		if (b.getWidth() != sz || b.getHeight() != sz) {
			b = Bitmap.createScaledBitmap(b, sz, sz, true);
		}
		return b;
	}
	
	/**
	 * Shears the image into an array 20% wider. Row i gets difPixels-despl padding entries before
	 * its pixels and despl after, so each row fills exactly newWidth. For width 10 and height 5,
	 * newWidth is 12: row 0 is padded by 2 on the left and row 4 by 2 on the right.
	 */
	public static Bitmap convertToLink(Bitmap b) {
		int width = b.getWidth(), height = b.getHeight();
		int newWidth = (int)(width*1.2);
		int colors[] = new int[newWidth*height];
		int difPixels = newWidth-width, posW = 0;
		for (int i = 0; i < height; i++) {
			// With a single row the divisor is 0, the float quotient is NaN and the cast yields 0.
			int despl = (int)((float)i/(float)(height-1) * (float)difPixels);
			for (int k = despl; k < difPixels; k++) {
				colors[posW++] = 0xFF;
			}
			for (int j = 0; j < width; j++) {
				colors[posW++] = b.getPixel(j, i);
			}
			for (int k = 0; k < despl; k++) {
				colors[posW++] = 0xFF;
			}
		}
		Bitmap ret = Bitmap.createBitmap(colors, newWidth, height, Bitmap.Config.ARGB_8888);
		return ret;
	}
	
	/**
	 * Drawables without a positive intrinsic size are logged and give null, so callers must check
	 * the result.
	 */
	public static Bitmap  drawableToBitmap(Drawable drawable) {
		Bitmap bmp;
		int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
        	SMsg.e(LOG_TAG, "Invalid sizes");
        	bmp = null;
        } else {
	        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
	        Canvas c = new Canvas(bmp);
	        drawable.setBounds(new Rect(0, 0, w, h));
	        drawable.draw(c);
        }
        return bmp;
	}
	/**
	 * The saturation-0 filter draws a greyscale copy. The decoded original is then recycled, so
	 * only the returned bitmap is usable.
	 */
	public static Bitmap getBitmapGrayedResource(int id) {
		Bitmap bmpOriginal = Bitmaps.getBitmapResource(id);
		int width, height;
	    height = bmpOriginal.getHeight();
	    width = bmpOriginal.getWidth();    
	         
	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix(new float[]{
	    		(float)0.3,(float) 0.3, (float)0.3, 0, 0,
	    	    (float)0.59,(float) 0.59, (float)0.59, 0, 0, 
	    	    (float)0.11,(float) 0.11, (float)0.11, 0, 0, 
	    	    0, 0, 0, 1, 0, 
	    	    0, 0, 0, 0, 1, 
	    });
	    cm.setSaturation(0.0f);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    c.drawBitmap(bmpOriginal, 0, 0, paint);
	    bmpOriginal.recycle();
	    return bmpGrayscale;
	}
	/**
	 * Returns 1 when the bounds already fit. For a 1000x500 source and a 100x100 request, the
	 * width branch gives round(1000/100)=10.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) { 
	    final int height = options.outHeight; 
	    final int width = options.outWidth; 
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) { 
	
	        if (width > height) { 
	            inSampleSize = Math.round((float)width / (float)reqHeight); 
	        } else { 
	            inSampleSize = Math.round((float)height / (float)reqWidth); 
	        } 
	    } 
	    return inSampleSize; 
	}
	
	/**
	 * The first decode only fills outWidth and outHeight; the second applies the computed sample
	 * size to those same options.
	 */
	private static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) { 
		
		// First decode with inJustDecodeBounds=true to check dimensions 
		final BitmapFactory.Options options = new BitmapFactory.Options(); 
		options.inJustDecodeBounds = true; 
		BitmapFactory.decodeFile(path, options); 
			
		// Calculate inSampleSize 
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight); 
	
		// Decode bitmap with inSampleSize set 
		options.inJustDecodeBounds = false; 
		return BitmapFactory.decodeFile(path, options); 
	}
	
	public static Bitmap decodeSquaredSampledBitmap(String path, int sz) {
		return decodeSampledBitmap(path, sz, sz);
	}
}
