package os.devwom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import java.io.File;
import java.util.Vector;

import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.usbsharer.R;

/**
 * Small helpers for /proc, hex strings, the store and bitmaps.
 */
public class SystemTools {

    /** The store the app is sold through */
    public enum kindMarket {GOOGLE}

    /** The kernel's full version line */
    public static String getKernelLong() {
        try {
            return FileUtils.readFile("/proc/version").trim();
        } catch (Exception e) {
            // If /proc/version cannot be read, this falls back to the JVM's os.version.
            return System.getProperty("os.version");
        }
    }

    /** The pids whose parent is pid */
    public static Vector<String> getChilds(int pid) {
        Vector<String> res = new Vector<String>();
        File[] procs = new File("/proc").listFiles();
        if (procs != null) {
            for (File p : procs) {
                // Only numeric entries of /proc are processes.
                if (!p.getName().matches("[0-9]+")) {
                    continue;
                }
                try {
                    String stat = FileUtils.readFile(p + "/stat");
                    // Fields after the name, which ends at the last ')': state, ppid, ...
                    String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
                    // For example, "123 (a b) S 1 ..." gives f[0] = "S" and f[1] = "1", the parent
                    // pid.
                    if (Integer.parseInt(f[1]) == pid) {
                        // The pids come back as strings, in /proc listing order.
                        res.add(p.getName());
                    }
                } catch (Exception e) {
                    // The process ended meanwhile.
                }
            }
        }
        return res;
    }

    public static byte[] hexStringToByteArray(String s) {
        // Each byte takes two hex digits, and an odd last digit is ignored. For example, "0aff"
        // gives {10, -1}. A non-hex digit throws NumberFormatException.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** No app can open the folder: offers to look for a file manager in the store. */
    public static void proposeInstallSManager(final Activity ac) {
        AlertDialog.Builder d = new AlertDialog.Builder(ac);
        d.setMessage(R.string.nofilemanager);
        d.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ac.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=file%20manager")));
            }
        });
        d.setNegativeButton(R.string.no, null);
        d.show();
    }

    /** The bitmap centred on a transparent square as wide as its longest side. */
    public static Bitmap composeSquared(Bitmap b) {
        // For example, a 40×30 bitmap lands on a 40×40 square, with 5 px of transparency above and
        // below.
        int sz = Math.max(b.getWidth(), b.getHeight());
        Bitmap res = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        new Canvas(res).drawBitmap(b, (sz - b.getWidth()) / 2f, (sz - b.getHeight()) / 2f, null);
        return res;
    }
}
