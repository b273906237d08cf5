/*
 * Static Android helpers with no shared state: an emulator check on build strings, spinner
 * adapters using the platform's simple item layouts, a resource drawable scaled to a square, a
 * popup window style for an activity, and left trimming of whitespace.
 */
package os.devwom.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import os.devwom.usbsharer.USApp;

public class myUtils {

    public static boolean isEmulator() {
        // True when any one of three build strings matches; each check is a prefix or substring
        // match, so any product name containing "sdk" also counts.
        return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.PRODUCT.contains("sdk");
    }

    public static SpinnerAdapter getSpinnerAdapter(Context ctx, int arrayRes) {
        return getSpinnerAdapter(ctx, ctx.getResources().getStringArray(arrayRes));
    }

    public static SpinnerAdapter getSpinnerAdapter(Context ctx, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** The drawable resource as a square bitmap of sizePx */
    public static Drawable getScaledDrawable(int drawableRes, int sizePx) {
        // The bitmap is decoded through the application context at full size, then both sides
        // become sizePx, so a non-square source is stretched rather than cropped.
        Bitmap b = BitmapFactory.decodeResource(USApp.getContext().getResources(), drawableRes);
        return new BitmapDrawable(USApp.getContext().getResources(), Bitmap.createScaledBitmap(b, sizePx, sizePx, true));
    }

    /** Called before super.onCreate: the activity floats over the dimmed one below. */
    public static void showAsPopUp(Activity ac) {
        ac.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = ac.getWindow().getAttributes();
        params.dimAmount = 0.5f;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        ac.getWindow().setAttributes(params);
    }

    public static String ltrim(String s) {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        // Trailing whitespace is kept; a string of only whitespace gives an empty string, and one
        // with none comes back with the same content.
        return s.substring(i);
    }
}
