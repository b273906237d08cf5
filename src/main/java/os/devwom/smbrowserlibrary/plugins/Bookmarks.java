/*
 * Stores bookmarks in a private SharedPreferences file, with the Uri string as the key and the
 * bookmark name as the value. Writes are committed synchronously. getConections splits the entries
 * by whether their scheme is "file".
 */
package os.devwom.smbrowserlibrary.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Map;
import java.util.Set;

public class Bookmarks {
	private static final String PREFS_NAME = "bookmarks";

	public static boolean setConection(Context ctx, Uri uri, String data) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor e = settings.edit();

		// A repeated key overwrites the earlier name, but "x" and "x/" are separate keys.
		e.putString(uri.toString(), data);

		e.commit();
		return true;
	}

	public static Uri[] getConections(Context ctx, boolean fileScheme) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		Map<String, ?> map = settings.getAll();
		// Sized for every entry and trimmed afterwards. For example, with 5 entries of which 2 are
		// file Uris and fileScheme true, i ends at 2 and a 2-element array is returned.
		Uri uris[] = new Uri[map.size()];
		Set<String> keys = map.keySet();
		int i = 0;
		for (String s : keys) {
			Uri uri = Uri.parse(s);
			if (fileScheme) {
				if ("file".equals(uri.getScheme()))
					uris[i++] = uri;
			} else {
				if (!"file".equals(uri.getScheme()))
					uris[i++] = uri;
			}
		}
		Uri[] urisRet = new Uri[i];
		System.arraycopy(uris, 0, urisRet, 0, i);

		return urisRet;
	}

	public static String getConectionName(Context ctx, Uri uri) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		// A missing key yields "", which BookmarkDialog treats the same as no stored name.
		return settings.getString(uri.toString(), "");
	}

	public static void removeConnection(Context ctx, Uri uri) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		e.remove(uri.toString());
		e.commit();
	}

}
