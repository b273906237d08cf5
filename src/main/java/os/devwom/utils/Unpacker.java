package os.devwom.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.devwom.smbrowserlibrary.utils.FileUtils;

/**
 * Copies the helper tools bundled as raw resources into the app's folders.
 */
public class Unpacker {

    /** Creates base/sub for each sub; false if one could not be made */
    public static boolean checkDirs(String base, String[] subdirs) {
        for (String sub : subdirs) {
            File d = new File(base, sub);
            // isDirectory is checked first because mkdirs returns false for a folder that already
            // exists, and that case must not count as a failure.
            if (!d.isDirectory() && !d.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the raw resource to destPath as an executable (0755), unless an equal copy is there.
     * The file is replaced by a rename, so a copy that is running is not disturbed.
     * @return null on success, else what failed
     */
    public static String copyFile(Context ctx, String destPath, int rawResId) {
        File dest = new File(destPath);
        try {
            if (dest.exists()) {
                InputStream raw = ctx.getResources().openRawResource(rawResId);
                InputStream cur = new FileInputStream(dest);
                // Compares the whole contents by the MD5 of both streams, so any change in the
                // resource makes the file be copied again.
                boolean same = FileUtils.getMd5(raw).equals(FileUtils.getMd5(cur));
                raw.close();
                cur.close();
                // An equal copy that lost its execute bit is still rewritten, which restores the
                // bit.
                if (same && dest.canExecute()) {
                    return null;
                }
            }
            // Written beside the target so that the rename stays within one folder.
            File tmp = new File(destPath + ".tmp");
            InputStream in = ctx.getResources().openRawResource(rawResId);
            OutputStream out = new FileOutputStream(tmp);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
            // With false as the second argument, the bits apply to all users and not only the
            // owner. If any step fails, the old file stays in place.
            if (!tmp.setReadable(true, false) || !tmp.setExecutable(true, false) || !tmp.renameTo(dest)) {
                return "unable to install " + destPath;
            }
            return null;
        } catch (IOException e) {
            return e.toString();
        }
    }
}
