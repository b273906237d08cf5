/*
 * Opens help pages in whatever app handles a view intent, building the address from a fixed base
 * plus a subpage suffix.
 */
package os.devwom.usbsharer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class help {
	private static final String BASE_URL = "https://docs.example/app-help";
	
	/**
	 * NEW_TASK lets this start from a non-activity context; an empty subpage opens the base page.
	 */
	private static void show(Context ctx, String subpage){
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setData(Uri.parse(BASE_URL + subpage));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		ctx.startActivity(i);
	
	}
	
	public static void show(Context ctx){
		show(ctx, "");
	}
	
	public static void showNBD(Context ctx){
		show(ctx, "/nbd-driver");
	}
}
