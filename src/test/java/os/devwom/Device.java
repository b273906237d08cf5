package os.devwom;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.os.Looper;
import org.robolectric.Shadows;

import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.utils.Fileroot;

/**
 * Starts the USB gadget stand-in (stubs/device/gadget.py) once for the JVM, stops it when the JVM
 * ends, and points the app at it through its preference luns_base_dir.
 */
public final class Device {

    /**
     * Holds one mount folder per kind, keyed by cdrom, so both kinds can run side by side in one
     * JVM.
     */
    private static final Map<Boolean, File> mnts = new HashMap<>();

    public static String start() throws Exception {
        return start(true);
    }

    /** The gadget stand-in; without cdrom, that of an older kernel whose LUNs have no cdrom attribute */
    public static synchronized String start(boolean cdrom) throws Exception {
        File mnt = mnts.get(cdrom);
        if (mnt == null) {
            File dir = Files.createTempDirectory("gadget").toFile();
            final Process p = new ProcessBuilder("/usr/bin/python3", "stubs/device/gadget.py", dir.getPath(),
                    cdrom ? "" : "--no-cdrom").inheritIO().start();
            long end = System.currentTimeMillis() + 20000;
            // The appearance of lun0/file counts as ready. Gives up after 20 s, or as soon as the
            // script exits.
            while (!new File(dir, "lun0/file").exists()) {
                if (System.currentTimeMillis() > end || !p.isAlive()) {
                    throw new IllegalStateException("the gadget stand-in did not start");
                }
                Thread.sleep(50);
            }
            final String path = dir.getPath();
            // At JVM end this unmounts the app's FUSE mount first and then this folder, waiting at
            // most 5 s for each. The script is destroyed even if unmounting throws.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    new ProcessBuilder("fusermount", "-u", "/dev/SMdir/fuse").start().waitFor(5, TimeUnit.SECONDS);
                    new ProcessBuilder("fusermount", "-u", path).start().waitFor(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                p.destroy();
            }));
            mnt = dir;
            mnts.put(cdrom, dir);
        }
        return mnt.getPath();
    }

    /**
     * Points the app at the gadget of an older kernel (cdrom false) or back. The app finds its
     * LUNs once per process, as a phone keeps its kernel while the app runs, so it is made to look
     * again.
     */
    public static String useKernel(Context ctx, boolean cdrom) throws Exception {
        String base = start(cdrom);
        Preferences.setLunsBaseDir(ctx, base);
        Field luns = sysManager.class.getDeclaredField("luns");
        luns.setAccessible(true);
        // Clears the static LUN list so that init reads the folder again, instead of keeping the
        // LUNs of the other kind.
        luns.set(null, null);
        sysManager.init(ctx);
        return base;
    }

    /** Runs the main looper until the condition holds, for the app's background threads; false after 60 s */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return poll(() -> {
            // Idles the main looper on each round so callbacks posted by background threads get to
            // run.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    /**
     * Until the condition holds, for the app's background threads alone; false after 60 s. For
     * where the main thread's queue is long (earlier tests' screens still listen) and the state
     * looked for may come and go within it.
     */
    public static boolean poll(BooleanSupplier condition) throws InterruptedException {
        // Tests the condition every 50 ms until the 60 s deadline passes.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** What LUN n's attribute reads, without its newline */
    public static String lun(int n, String attr) throws Exception {
        return lun(true, n, attr);
    }

    /** The same, on the gadget with or without cdrom attributes */
    public static String lun(boolean cdrom, int n, String attr) throws Exception {
        // trim drops any surrounding whitespace, not only the newline.
        return new String(Files.readAllBytes(new File(start(cdrom), "lun" + n + "/" + attr).toPath())).trim();
    }

    /**
     * The app finds its LUNs here. Each test has other app folders, where a phone keeps the same:
     * a folder-image server that an earlier test started is stopped (the app starts it again when
     * it needs it), and this test's bin/ is the one where the root shell put the helpers.
     */
    public static String use(Context ctx) throws Exception {
        // Unmounts the FUSE mount an earlier test left. Waits at most 5 s and ignores the exit
        // code.
        new ProcessBuilder("fusermount", "-u", "/dev/SMdir/fuse").start().waitFor(5, TimeUnit.SECONDS);
        File bin = new File(ctx.getFilesDir().getParent(), "bin");
        File helpers = new File(Fileroot.getDATA_FILE_PATH(ctx), "bin");
        // Links only once, and an existing link or folder is kept.
        if (!bin.exists()) {
            Files.createSymbolicLink(bin.toPath(), helpers.toPath());
        }
        String base = start();
        Preferences.setLunsBaseDir(ctx, base);
        return base;
    }
}
