/*
 * Holds one stored configuration in memory and answers questions about what it points to. The kind
 * is derived, not stored. A path without a leading / is a multi-folder; otherwise the file on disk
 * decides between folder, LUKS image and plain image. That kind drives the default icon, whether
 * read-write sharing is offered, and how mount works. configImageDB fills and reads the
 * package-private fields directly and assigns id on save. Mounting, sharing and LUN lookups go to
 * usbSharerManager and sysManager with the stored path.
 */
package os.devwom.usbsharer.databases;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Vector;

import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.usbsharer.usbSharerManager;
import os.devwom.utils.Fileroot;

/**
 * A stored configuration: a disk image, a folder, or a named group of folders (multi-folder).
 * Paths are kept in their unemulated form, as the root shell sees them; a multi-folder's path is
 * its name, with no leading "/", and its mount point holds the name-mapping pattern.
 */
public class configImage implements Comparable<configImage> {

    public enum ShareMode {RO, RW, Ask}

    public enum KindOfImage {NONE, FOLDER, MULTI_FOLDER, IMAGE, IMAGE_ENCRYPTED}

    public enum Status {MOUNTED, SHARED, UNUSED}

    /**
     * One folder of a multi-folder, with how much of it is shared; type may be null, which
     * configImageDB stores as NULL.
     */
    public static class MultiDirEntry {
        public enum Type {CURR, ALLDIRS, ALL}

        private final String dir;
        private final Type type;

        public MultiDirEntry(String dir, Type type) {
            this.dir = dir;
            this.type = type;
        }

        public String getDir() {
            return dir;
        }

        public Type getType() {
            return type;
        }

        /** The folder as it is stored: unemulated. */
        public String getDBPath() {
            // dir is kept as given and converted only here; setMultiDirs calls this before
            // storing.
            return sysManager.getUnemulatedPath(dir);
        }
    }

    /**
     * -1 until configImageDB saves or reads the record; setRecord reuses only ids above 0.
     */
    int id = -1;
    String path;
    String mountPoint;
    /**
     * Defaults for a new record: ask for the share mode, unshare automatically with no delay,
     * neither encrypted nor partitioned, the default icon, no folder list.
     */
    ShareMode shareMode = ShareMode.Ask;
    boolean autoUnshare = true;
    int delayedUnshare = 0;
    boolean encryptedPartitionedShare = false;
    String iconPath = null;
    Vector<MultiDirEntry> multiDirs = null;

    /**
     * Used by configImageDB, which sets every field from a row.
     */
    configImage() {
    }

    public configImage(String path, String mountPoint) {
        // Only absolute paths are converted. For a multi-folder name the path passes unchanged,
        // and so does its mount point, the name pattern.
        this.path = path.startsWith("/") ? sysManager.getUnemulatedPath(path) : path;
        this.mountPoint = this.path.startsWith("/") ? sysManager.getUnemulatedPath(mountPoint) : mountPoint;
    }

    /** The settings of src under another path. */
    public configImage(configImage src, String newPath) {
        // Every setting, including id and the mount point, is copied from src; only the path
        // changes.
        this(src);
        this.path = newPath.startsWith("/") ? sysManager.getUnemulatedPath(newPath) : newPath;
    }

    public configImage(configImage src) {
        id = src.id;
        path = src.path;
        mountPoint = src.mountPoint;
        shareMode = src.shareMode;
        autoUnshare = src.autoUnshare;
        delayedUnshare = src.delayedUnshare;
        encryptedPartitionedShare = src.encryptedPartitionedShare;
        iconPath = src.iconPath;
        // The Vector is shared, not copied, so a change to one record's folder list shows in both.
        multiDirs = src.multiDirs;
    }

    /** The inverse of sysManager.getUnemulatedPath: /data/media/… back to the storage the user sees. */
    static String getEmulatedPath(String unemulated) {
        // Converts only when storage is emulated and the variable is set. With target T,
        // /data/media/0/Music becomes T/0/Music; other paths, and null, come back unchanged.
        String target = System.getenv("EMULATED_STORAGE_TARGET");
        if (unemulated != null && target != null && sysManager.isStorageEmulated()
                && unemulated.startsWith("/data/media/")) {
            return target + "/" + unemulated.substring("/data/media/".length());
        }
        return unemulated;
    }

    public int getId() {
        return id;
    }

    public String getUnEmulatedPath() {
        return path;
    }

    public String getEmulatedPath() {
        return getEmulatedPath(path);
    }

    public String getUnEmulatedMountPoint() {
        return mountPoint;
    }

    public String getEmulatedMountPoint() {
        // A multi-folder's mount point is a name pattern, not a path, so it is not converted.
        return isMultiDir() ? mountPoint : getEmulatedPath(mountPoint);
    }

    public String getName() {
        // /data/media/0/disk.img gives disk.img; a multi-folder name has no /, so lastIndexOf
        // gives -1 and the whole name is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getDirName() {
        int idx = path.lastIndexOf('/');
        // A file directly under / (idx 0) or a name without / (idx -1) gives /;
        // /data/media/0/disk.img gives the emulated form of /data/media/0.
        return idx <= 0 ? "/" : getEmulatedPath(path.substring(0, idx));
    }

    public ShareMode getShareMode() {
        return shareMode;
    }

    public void setShareMode(ShareMode shareMode) {
        this.shareMode = shareMode;
    }

    public boolean getAutoUnshare() {
        return autoUnshare;
    }

    public void setAutoUnshare(boolean autoUnshare) {
        this.autoUnshare = autoUnshare;
    }

    /** In seconds */
    public int getDelayedUnshare() {
        return delayedUnshare;
    }

    public void setDelayedUnshare(int delayedUnshare) {
        this.delayedUnshare = delayedUnshare;
    }

    /** Encrypted images: shared still encrypted. Folders: shared with a partition table. */
    public boolean getEncryptedPartitionedShare() {
        return encryptedPartitionedShare;
    }

    public void setEncryptedPartitionedShare(boolean encryptedPartitionedShare) {
        this.encryptedPartitionedShare = encryptedPartitionedShare;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIcon(Context ctx, String iconPath) {
        this.iconPath = iconPath;
    }

    public Vector<MultiDirEntry> getUnEmulatedMultiDirs() {
        return multiDirs;
    }

    public Vector<MultiDirEntry> getEmulatedMultiDirs() {
        // Builds new entries in a new Vector, so callers can change the result without touching
        // the stored list.
        if (multiDirs == null) {
            return null;
        }
        Vector<MultiDirEntry> res = new Vector<MultiDirEntry>();
        for (MultiDirEntry e : multiDirs) {
            res.add(new MultiDirEntry(getEmulatedPath(e.getDir()), e.getType()));
        }
        return res;
    }

    public void setMultiDirs(Vector<MultiDirEntry> dirs) {
        if (dirs == null) {
            multiDirs = null;
            return;
        }
        // Each dir is converted to its unemulated form before it is kept.
        multiDirs = new Vector<MultiDirEntry>();
        for (MultiDirEntry e : dirs) {
            multiDirs.add(new MultiDirEntry(e.getDBPath(), e.getType()));
        }
    }

    public boolean isMultiDir() {
        return !path.startsWith("/");
    }

    public boolean isDirectory() {
        return !isMultiDir() && new Fileroot(path).isDirectory();
    }

    public boolean isLuks() {
        return !isMultiDir() && usbSharerManager.isLuks(path);
    }

    public KindOfImage getImageType() {
        // Tested first because a multi-folder name is not a file. For a real path the disk
        // decides; anything neither a folder nor LUKS counts as a plain image.
        if (isMultiDir()) {
            return KindOfImage.MULTI_FOLDER;
        }
        if (isDirectory()) {
            return KindOfImage.FOLDER;
        }
        return isLuks() ? KindOfImage.IMAGE_ENCRYPTED : KindOfImage.IMAGE;
    }

    /** Folders and block devices are shared read-only. */
    public boolean canShareRW() {
        if (isMultiDir()) {
            // A multi-folder name is not a file, so Fileroot is not consulted for it.
            return false;
        }
        Fileroot f = new Fileroot(path);
        return !f.isDirectory() && !f.isBlock();
    }

    public boolean isMounted() {
        // Only images can be mounted. LUKS images report whether their mapping is mounted; others
        // go through isUsed.
        if (isMultiDir() || isDirectory()) {
            return false;
        }
        return isLuks() ? usbSharerManager.isLuksMounted(path) : usbSharerManager.isUsed(path);
    }

    /** pass is null for an image that is not encrypted */
    public boolean mount(String pass) {
        // Both calls receive the stored, unemulated path and mount point.
        return isLuks() ? usbSharerManager.mountLUKS(path, mountPoint, pass) : usbSharerManager.doMount(path, mountPoint);
    }

    public boolean umount() {
        return usbSharerManager.UmountDisk(path);
    }

    public boolean isShared() {
        return sysManager.isShared(path);
    }

    /** The LUN that shares it, or -1 */
    public int getSharerImage() {
        return sysManager.getSharerLun(path);
    }

    public Drawable getIcon(Context ctx, Status status, boolean isCdrom) {
        Resources res = ctx.getResources();
        int sz = (int) res.getDimension(R.dimen.widgetsize);
        Bitmap icon = iconPath == null ? null : Bitmaps.decodeSquaredSampledBitmap(iconPath, sz);
        if (icon == null) {
            icon = BitmapFactory.decodeResource(res, getDefaultIcon());
        }
        // Scaled to the widget size and copied into a mutable ARGB_8888 bitmap, since the Canvas
        // below draws the badge onto it.
        icon = Bitmap.createScaledBitmap(icon, sz, sz, true).copy(Bitmap.Config.ARGB_8888, true);
        if (status != Status.UNUSED) {
            // The badge fills the lower-right quarter (sz 96 gives the rect 48,48 to 96,96). It is
            // the folder picture when mounted, otherwise a drive picture, the optical one for a
            // CD-ROM share.
            int badge = status == Status.MOUNTED ? R.drawable.file_folder
                    : isCdrom ? R.drawable.driveoptical : R.drawable.driveremovable;
            new Canvas(icon).drawBitmap(BitmapFactory.decodeResource(res, badge), null,
                    new Rect(sz / 2, sz / 2, sz, sz), null);
        }
        return new BitmapDrawable(res, icon);
    }

    private int getDefaultIcon() {
        switch (getImageType()) {
            case FOLDER:
                return R.drawable.file_folder;
            case MULTI_FOLDER:
                return R.drawable.multi_folder;
            case IMAGE_ENCRYPTED:
                return R.drawable.lmediaflash;
            default:
                return R.drawable.mediaflash;
        }
    }

    @Override
    public int compareTo(configImage another) {
        // Orders by the last path segment, ignoring case, so same-named records in different
        // folders compare equal.
        return getName().compareToIgnoreCase(another.getName());
    }
}
