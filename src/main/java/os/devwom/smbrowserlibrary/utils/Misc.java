/*
 * Static helpers around the Android context. They check for intent handlers, open a store page,
 * read display size and theme attributes, and convert between pixels, dp and sp. They also measure
 * text line heights and format hex, stack traces and big-endian longs. Several methods read
 * StaticInterface.cmds for the context, so it must be set before they are called.
 */
package os.devwom.smbrowserlibrary.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.StaticInterface;

public class Misc {
	private static final String HEXES = "0123456789ABCDEF";
	
	public static boolean existApplications(Context ctx, Intent filter) {
		PackageManager pm = ctx.getPackageManager();
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
		// ones startActivity can reach.
		List <ResolveInfo> ril = pm.queryIntentActivities(filter, PackageManager.MATCH_DEFAULT_ONLY);
		return (ril != null && ril.size() > 0);
	}
	
	public static void launchMarket(Context context, String packagename) {
		String uri = "market://details?id=";
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri+packagename));
		try {
		    context.startActivity(goToMarket);	
		} catch (ActivityNotFoundException anfe) {
		    goToMarket =  new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://market.android.com/details?id="+packagename));
		    context.startActivity(goToMarket);	
		}
	}
	
	public static int getDisplayWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)StaticInterface.cmds.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}
	
	public static int getDisplayHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)StaticInterface.cmds.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
	/**
	 * Conversions from pixels truncate, while conversions to pixels add 0.5 before the cast and so
	 * round positive values to nearest: at density 2, 15 px gives 7 dp and 7 dp gives 14 px. The
	 * sp variants use scaledDensity, which includes the user's font scale.
	 */
	public static int getPixelToDip(final Context ctx, final int pixel) {
	    float density = ctx.getResources().getDisplayMetrics().density;
	    return (int)(pixel / density);
	}
	public static int getDipToPixel(final Context ctx, final int dip) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}
	
	public static int getSpToPixel(final Context ctx, final int sp) {
		float scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scaledDensity + 0.5f);
	}
	
	public static int getPixelToSp(Context context, int px) {
	    float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	    return (int)(px / scaledDensity);
	}
	
	
	/**
	 * Writes two uppercase digits per byte, high nibble first. Masking with 0xF0 before the shift
	 * avoids sign extension, so byte -1 gives "FF". Null gives null and an empty array gives an
	 * empty string.
	 */
	public static String getHex(byte[] raw) {
        if (raw == null) {
          return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
          hex.append(HEXES.charAt((b & 0xF0) >> 4))
             .append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
      }
	
	/**
	 * For each view, measures the height a one-character line would have with that view's padding,
	 * typeface and pixel text size, and sums these heights. Fresh TextViews are measured so the
	 * given views are not changed. Width is capped at the display width and height is
	 * unconstrained. Null or empty input throws.
	 */
	public static int computedIconSizeBasedVerticalTV(TextView...verticalTextViews) {
		if (verticalTextViews == null || verticalTextViews.length <= 0) {
			throw new RuntimeException("UX");
		}
		int sz = 0, widthMeasureSpec, heightMeasureSpec;
		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Misc.getDisplayWidth(), View.MeasureSpec.AT_MOST);
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < verticalTextViews.length; i++) {
			TextView textView = new TextView(verticalTextViews[i].getContext());
			textView.setPadding(verticalTextViews[i].getPaddingLeft(), verticalTextViews[i].getPaddingTop(), verticalTextViews[i].getPaddingRight(), verticalTextViews[i].getPaddingBottom());
			textView.setTypeface(verticalTextViews[i].getTypeface());
			textView.setText("a", TextView.BufferType.SPANNABLE);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, verticalTextViews[i].getTextSize());
			textView.measure(widthMeasureSpec, heightMeasureSpec);
			sz += textView.getMeasuredHeight();
		}
		return sz;
	}
	
	public static int getFromAttribute_Color(Context ctx, int attrib) {
		TypedValue typedValue = new TypedValue();
		// Follows references to the final value; data holds a colour only when the attribute
		// resolves to one.
		ctx.getTheme().resolveAttribute(attrib, typedValue, true);  
		return typedValue.data;
	}
	
	public static int getFromAttribute_Sz(Context ctx, int attrib) {
		TypedValue typedValue = new TypedValue();

		int[] textSizeAttr = new int[] { attrib };
		int indexOfAttrTextSize = 0;
		TypedArray a = ctx.obtainStyledAttributes(typedValue.data, textSizeAttr);
		// Gives -1 when the attribute has no dimension, otherwise its size in pixels.
		int textSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
		a.recycle();
		return textSize;
	}
	
	public static int getFromAttribute_ResId(Context ctx, int attr) {
		int resId;
		// Attribute 0 short-circuits to resource 0 without a theme lookup.
		if (attr == 0) {
			resId = 0;
		} else {
			final TypedValue typedvalueattr = new TypedValue();
			ctx.getTheme().resolveAttribute(attr, typedvalueattr, true);
			resId = typedvalueattr.resourceId;
		}
		return resId;
	}

	/**
	 * Action bar height from the theme minus the title height dimension, in pixels.
	 */
	public static int getButtonsBarSzH(final Context ctx) {
		return getFromAttribute_Sz(ctx, R.attr.actionBarSize)-
			ctx.getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_title_height);
	}
	public static String getExceptionStackTraceToString(Exception t)  {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    t.printStackTrace(pw);
	    return sw.toString();
	}

	/**
	 * Writes the lowest byte at off+7 and moves toward off, so the most significant byte comes
	 * first. For example, v=0x0102 stores 0x01 at off+6, 0x02 at off+7 and zeros before them. buf
	 * needs at least off+8 entries.
	 */
	public static void putBigEndianLong(byte[] buf, int off, long v) {
		for (int i = 7; i >= 0; i--, v >>= 8) {
			buf[off + i] = (byte) v;
		}
	}
}
