package os.devwom.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The file behind a content Uri of a picked image */
public class ImageFilePath {

    /** null when the provider gives no file path */
    public static String getPath(Context ctx, Uri uri) {
        // Only the DATA column is asked for. A provider without it gives idx -1, and so null.
        Cursor c = ctx.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            int idx = c.getColumnIndex(MediaStore.MediaColumns.DATA);
            // An empty cursor also gives null.
            return idx >= 0 && c.moveToFirst() ? c.getString(idx) : null;
        } finally {
            c.close();
        }
    }
}
