/*
 * Detects and loads the kernel support for shared virtual folders, either the FUSE filesystem or
 * the NBD block device. It also starts the FUSE helper process and maps image paths under
 * /dev/SMdir/fuse to folder, loop and FIFO names. Detection reads /proc/devices, /proc/filesystems
 * and /proc/modules through Fileroot, after root access is checked. Loading tries the system
 * module path first; when insmod fails there, loadDriver retries with the copy in the app data
 * directory. Return codes are 0 (present or loaded), 1 (waiting on a confirm dialog), 2 (no root
 * or no module file) and 3 (insmod failed). hasVFolderDriver is the interactive entry point and
 * ensureVFolderDriver the forced one.
 */
package os.devwom.usbsharer.kerneldrivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.usbSharerManager;
import os.devwom.utils.DevelOptions;
import os.devwom.utils.Fileroot;

public class KernelDriver {
    public enum Driver { NBD,FUSE }
    
    private static String LOG_TAG=KernelDriver.class.toString();
    /**
     * The FUSE helper's pid file; readFUSEPid returning non-null is the only test used for "FUSE
     * is running".
     */
    private static final String USB_BASE_FUSE_PID_FILE="/dev/SMdir/fuse/.mypid";
    private static final String USB_BASE_FUSE_MNT="/dev/SMdir/fuse";
    private static final String FIFO_DIR;
    static {
        // Needs USApp's context to exist when this class is first loaded; the trailing slash lets
        // names be appended directly.
        FIFO_DIR = USApp.getContext().getFilesDir().getAbsolutePath() + "/";
    }
    private static final String _SYS_NBD_MODULE_PATH ="/system/lib/modules/nbd.ko";
    private static final String _SYS_FUSE_MODULE_PATH ="/system/lib/modules/fuse.ko";

    private static final String NBD_DEVICE = "/dev/block/nbd";
    private static final String NBD_DRIVER_NAME  ="nbd";
    private static final String FUSE_DRIVER_NAME ="fuse";
    
    
    /**
     * Shows a toast and finishes the activity when root access cannot be set up; every probe calls
     * this first, so without root they report the feature as absent.
     */
    private static synchronized boolean checkFilerotOrFinish(final Context ac) {
        if (!Fileroot.initFilerrot(ac)) {
            Toast.makeText(ac,"No root access, abortig",Toast.LENGTH_LONG).show();
            if (ac instanceof Activity) ((Activity) ac).finish();
            return false;
        }
        return true;
    }


    /**
     * Builtin means the kernel reports support but /proc/modules lists no module of that name;
     * with no support at all it throws instead of returning.
     */
    protected static boolean isBultinInKernel(final Activity ac,Driver type) throws IOException {
        if (!hasKernelSupport(ac, type)) {
            throw new IOException("Not loaded");
        }
        return !hasModuleLoaded(ac,type);
    }

    
    /**
     * /proc/devices lines look like "43 nbd", so a match on a space plus the name finds the block
     * driver.
     */
    private static boolean hasDevice(final Context ac,String driverName) {
        if (!checkFilerotOrFinish(ac)) return false;
        final Fileroot file=new Fileroot("/proc/devices");
        if (!file.exists()) throw new RuntimeException("Unexpected inexistent file /proc/devices");
        final ArrayList<String> lines;
        try {
            lines = file.dump();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (String line : lines) {
            if (line.endsWith(" "+driverName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * /proc/filesystems lines look like "nodev\tfuse", hence the tab before the name.
     */
    private static boolean hasFilesystem(final Context ac,String driverName) {
        if (!checkFilerotOrFinish(ac)) return false;
        final Fileroot file=new Fileroot("/proc/filesystems");
        if (!file.exists()) throw new RuntimeException("Unexpected inexistent file /proc/filesystems");
        final ArrayList<String> lines;
        try {
            lines = file.dump();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (String line : lines) {
            if (line.endsWith("\t"+driverName)) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean hasFUSEDriver(final Context ac) {
        // With FUSE disabled in preferences it reports absent, so callers choose NBD.
        if (Preferences.getDisableFuse(ac)) return false;
        return hasFilesystem(ac,FUSE_DRIVER_NAME);
    }

    private static boolean hasModuleLoaded(final Activity ac,String module) {
        if (!checkFilerotOrFinish(ac)) return false;
        final Fileroot file=new Fileroot("/proc/modules");
        // A missing /proc/modules (kernel without module support) counts as not loaded rather than
        // an error.
        if (!file.exists()) return false;
        final ArrayList<String> lines;
        try {
            lines = file.dump();
        } catch (IOException e) {
           throw new RuntimeException(e);
        }
        for (String line : lines) {
            if (line.startsWith(module+" ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Support that is already present returns 0 before the module file is checked, so a missing
     * file only matters when loading is needed. Without force, a Yes/No dialog is shown and 1 is
     * returned at once.
     */
    private static int loadDriverModule(final Context ctx,final Driver type,final String module,final boolean force){
        if (!checkFilerotOrFinish(ctx)) return 2;
        final Fileroot file = new Fileroot(module);
        if (hasKernelSupport(ctx, type)) return 0;
        if (!file.exists()) return 2;
        if (force) return loadDriver(ctx, type, file.getRealPath(), force);
        // The confirm dialog needs an Activity, so the interactive path rejects any other Context.
        if (!(ctx instanceof Activity)) throw new RuntimeException("UX");
        final Activity ac =(Activity)ctx;
        AlertDialog.Builder dlg = new AlertDialog.Builder(ac);
        dlg.setTitle(ac.getString(R.string.unloadeddriver, type.toString()));
        dlg.setMessage(ac.getString(R.string.wantload, file.getRealPath()));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (which==DialogInterface.BUTTON_POSITIVE) {
                    // The load result is discarded here because the caller has already received 1;
                    // failure shows only through loadDriver's toast or a further dialog.
                    loadDriver(ac, type, file.getRealPath(), false);
                }
            }
        };
        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.yes, listener);
        dlg.setNegativeButton(R.string.no, listener);
        dlg.show();
        return 1;
    }
    /**
     * When insmod fails on the system module path, it retries through loadDriverModule with the
     * local path. That retry returns 2 if the local file is missing, and 3 only comes from a
     * failure on a non-system path.
     */
    private static int loadDriver(final Context ctx,final Driver type,final String modulePath,final boolean force) {
        if (!Fileroot.insmod(modulePath)) {
            if (modulePath.equals(getSYS_MODULE_PATH(type))) {
                return loadDriverLocalModule(ctx, type, force);
            }
            Toast.makeText(ctx, ctx.getString(R.string.unableloaddriver, type.toString()), Toast.LENGTH_LONG).show();
            return 3;
        }
        return 0;
    }
    
    private static int loadDriverLocalModule(final Context ctx,final Driver type,final boolean force) {
        return loadDriverModule(ctx,type, getLOCAL_MODULE_PATH(ctx,type), force);
    }
    private static int loadDriverSysModule(final Context ctx,final Driver type,final boolean force) {
        return loadDriverModule(ctx,type, getSYS_MODULE_PATH(type), force);
    }


    private static String readFUSEPid(){
        FileInputStream fstream = null;
        String pid = null;
        DataInputStream in = null;
        try {
            fstream = new FileInputStream(USB_BASE_FUSE_PID_FILE);
            in = new DataInputStream(fstream);
            // The first line is the pid; an empty file gives null, and so does a missing file,
            // through FileNotFoundException.
            pid=in.readLine();
            in.close();
            fstream.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (in!=null) in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                if (fstream!=null) fstream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
        return pid;
    }


    public static boolean stopFUSE() {
        int ret;
        String Command = "/../.."+Fileroot.getDATA_FILE_PATH(USApp.getContext())+"/bin/usbsharer um /dev/SMdir/fuse";
        // The unmount command goes through the optional remote prefix, and exit status 0 counts as
        // success.
        ret = Fileroot.run(getDoRemote()+Command);
        if (ret==0) {
            return true;
        }
        return false;
    }
        
    private static String getFuseVvfatBin() {
        return "/../.."+Fileroot.getDATA_FILE_PATH(USApp.getContext())+"/bin/fuse_vvfat";
    }
    
    private static String getDoRemote() {
        // With the mount-hack preference on, commands are wrapped as "usbsharer rc <command>";
        // otherwise the prefix is empty.
        return Preferences.getEnableMountHack() ? "usbsharer rc " : "";
    }

    
    private static boolean checkFUSE(final Context ac) {
        if (hasFUSEDriver(ac)) {
            String doRemoteCommand;
            String Command;
            String pid=readFUSEPid();
            // With no pid file, it unmounts any stale mount and makes sure the mount directory
            // exists. It then starts fuse_vvfat with the mount point and the quoted FIFO
            // directory, and reads the pid again only when that command exits 0.
            if (pid == null) { // No FUSE at all running
                int ret;
                stopFUSE();
                Fileroot dir = new Fileroot(USB_BASE_FUSE_MNT);
                if (!dir.isDirectory()) {
                    dir.mkdirs(true);
                }
                doRemoteCommand = "/dev/SMdir/fuse '" + Fileroot.validNameForShell(FIFO_DIR)+"'"; 
                Command = getFuseVvfatBin() + " " + doRemoteCommand;
                doRemoteCommand = getDoRemote() + Command;
                ret = Fileroot.run(Command);
                if (ret == 0) {
                    pid=readFUSEPid();
                }
            }
            // True when a pid existed already or appeared after the start.
            return pid != null;
        }
        return false;
    }

    /**
     * Maps an image path back to its folder. For example, "/dev/SMdir/fuse/sdcard/music.vvfat"
     * drops the 15-character mount prefix and ".vvfat", giving "/sdcard/music". NBD devices are
     * looked up in usbSharerManager, and any other path gives null.
     */
    private static String getNBD_FUSE_Dirname(final String imageFile) {

        if (imageFile != null) {
            final String dirname;
            if (isFUSEImage(imageFile)) {
                if (!imageFile.endsWith(".vvfat")) {
                    throw new RuntimeException(imageFile+" should end .vvfat");
                }
                dirname=imageFile.substring(USB_BASE_FUSE_MNT.length(),imageFile.length()-".vvfat".length());
            } else if(imageFile.startsWith(NBD_DEVICE)) {
                dirname=usbSharerManager.getNBDDirname(imageFile);
            } else {
                return null;
            }
            return dirname;
        }
        return null;
    }
      
    private static boolean isFUSEImage(String imageFile) {
        // Paths under the mount that end in ".loop" are loop entries, not FUSE images.
        return imageFile.startsWith(USB_BASE_FUSE_MNT) && !imageFile.endsWith(".loop");
    }

    public static String getRealLoopName(String imageFile) {
        // For example, "/dev/SMdir/fuse/mnt/img.loop" gives "/mnt/img"; paths that are not loop
        // entries give null.
        if (imageFile.startsWith(USB_BASE_FUSE_MNT) && imageFile.endsWith(".loop")) {
            return imageFile.substring(USB_BASE_FUSE_MNT.length(),imageFile.length()-".loop".length());
        }
        return null;
        
    }

    public static boolean hasFUSERunning() {
        return readFUSEPid()!=null;
    }
    /**
     * Reads the folder's ".rp" file under the mount, joins its lines with newlines without a
     * trailing one, and returns FIFO_DIR + name + ".fifo". If the file is missing or unreadable,
     * the slashes in the folder are replaced instead; for example, "/sdcard/music/" becomes
     * FIFO_DIR + "_sdcard_music.fifo".
     */
    public static String getPipeName(String folder) {
        while (folder.endsWith("/")) {
            folder=folder.substring(0,folder.length()-1);
        }
        String name="";
        FileInputStream fstream;
        DataInputStream in;
        try {
            fstream = new FileInputStream(USB_BASE_FUSE_MNT+folder+".rp");
            in = new DataInputStream(fstream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return FIFO_DIR + folder.replaceAll("/", "_")+".fifo";
        }
        try {
            while (true) {
                String line;
                if ((line = in.readLine()) == null) break;
                // readLine yields raw bytes as chars; reinterpret them as UTF-8
                char []tc=line.toCharArray();
                byte []utf8=new byte[tc.length];
                for(int i = 0; i < utf8.length; i++) {
                    utf8[i] = (byte) tc[i];
                }
                line = new String(utf8, "utf-8");
                name += line + "\n";
            }
        } catch (IOException e) {
            return FIFO_DIR + folder.replaceAll("/", "_")+".fifo";
        }
        if (name.length()>0) {
            name=name.substring(0,name.length()-1);
        }
        try {
            in.close();
            fstream.close();
        } catch (IOException e) {
        }
        return FIFO_DIR+ name +".fifo";
    }
    
    /**
     * Strips trailing slashes, then builds the FUSE image path; for example, "/sdcard/music/"
     * gives "/dev/SMdir/fuse/sdcard/music.vvfat", which getDirname maps back.
     */
    public static String getVvfatName(String folder) {
        while (folder.endsWith("/")) {
            folder=folder.substring(0,folder.length()-1);
        }
        return USB_BASE_FUSE_MNT+folder+".vvfat";
    }

    public static String getDirname(final String imageFile) {
        return getNBD_FUSE_Dirname(imageFile);
    }
    
    public static boolean isVirtualImage(final String imageFile) {
        if (isFUSEImage(imageFile)) return true;
        // An NBD device counts as virtual only when usbSharerManager knows a folder for it.
        if(imageFile.startsWith(NBD_DEVICE)) {
            final String dir=usbSharerManager.getNBDDirname(imageFile);
            if (dir!=null) return true;
        }
        return false;
    }

    /**
     * On the emulator it reports support without checking. A running FUSE helper is enough.
     * Otherwise it loads the preferred driver: a 2 from the system module tries the local module,
     * and a second 2 shows the download dialog. Codes 1 and 3 return false, so a pending Yes/No
     * dialog counts as not ready yet.
     */
    public static boolean hasVFolderDriver(nbdDownloaderDilalog.nbdDialogManagerInterface parent) {
        if (DevelOptions.IS_EMULATOR) return true;
        final Activity ac=parent.getActivity();
        if (checkFUSE(ac)) return true;
        
        int ret=0;
        final Driver type;
        if (Preferences.getDisableFuse(ac)) {
            type=Driver.NBD;
        } else {
            type=Driver.FUSE;
        }
        if (!hasKernelSupport(ac, type)) {
            ret = loadDriverSysModule(ac,type,false);
            if (ret==2) {
                ret=loadDriverLocalModule(ac,type,false);
                if (ret==2) {
                    nbdDownloaderDilalog.show(parent,type);
                    return false;
                }
            }
        }
        if (ret!=0) {
            return false;
        }
        return true;
    }

    /**
     * The forced, dialog-free variant of hasVFolderDriver; it accepts any Context and also returns
     * false when neither module loads.
     */
    public static boolean ensureVFolderDriver(Context ctx) {
        if (checkFUSE(ctx)) return true;
        
        boolean ret=true;
        final Driver type;
        if (Preferences.getDisableFuse(ctx)) {
            type=Driver.NBD;
        } else {
            type=Driver.FUSE;
        }
        if (!hasKernelSupport(ctx, type)) {
            ret = loadDriverSysModule(ctx,type,true)==0;
            if (!ret) {
                ret=loadDriverLocalModule(ctx,type,true)==0;
                if (!ret) return false;
            }
            // After loading FUSE, checkFUSE must succeed; a loaded NBD driver is enough.
            ret=type!=Driver.FUSE || checkFUSE(ctx);
        }
        return ret;
    }
   

    
    
    /**
     * FUSE is looked up in /proc/filesystems and NBD in /proc/devices, each under its driver name.
     */
    protected static boolean hasKernelSupport(final Context ac,Driver type) {
        boolean has;
        switch (type) {
            case FUSE: has =  hasFilesystem(ac, getModuleDriverName(type));break;
            case NBD: has =  hasDevice(ac, getModuleDriverName(type));break;
            default: throw new RuntimeException("Unexpected");
        }
        return has;
    }
    
    
    
    private static String getSYS_MODULE_PATH(Driver type) {
        switch (type) {
            case FUSE: return _SYS_FUSE_MODULE_PATH;
            case NBD:  return _SYS_NBD_MODULE_PATH;
            default: throw new RuntimeException("Unexpected");
        }
    }

    /**
     * Holds the local module paths, which are filled on first use from the app data directory.
     */
    private static class hide {
        static String LOCAL_MODULE_PATH_NBD=null;
        static String LOCAL_MODULE_PATH_FUSE=null;
    }

    /**
     * Both paths are assigned together when the NBD one is still null; synchronized so another
     * thread cannot see one set and the other null.
     */
    protected static synchronized String getLOCAL_MODULE_PATH(Context ctx,Driver type) {
        if (hide.LOCAL_MODULE_PATH_NBD==null) {
            hide.LOCAL_MODULE_PATH_FUSE = Fileroot.getDATA_FILE_PATH(ctx) + "/fuse.ko";
            hide.LOCAL_MODULE_PATH_NBD=Fileroot.getDATA_FILE_PATH(ctx)+"/nbd.ko";
        }
        switch (type) {
            case FUSE: return hide.LOCAL_MODULE_PATH_FUSE;
            case NBD:  return hide.LOCAL_MODULE_PATH_NBD;
            default: throw new RuntimeException("Unexpected");
        }
    }

    public static boolean killServer(final String sharedImage) {
        if(KernelDriver.isFUSEImage(sharedImage)) {
            // isFUSEImage already excludes ".loop", so any other suffix here breaks the naming
            // rule.
            if (!sharedImage.endsWith(".vvfat")) throw new RuntimeException("never should happen");
            // For FUSE images the result is whether the .vvfat entry under the mount was removed.
            return new Fileroot(sharedImage).rm();
        }
        // NBD images are passed to "usbsharer nbdkill" as a shell-quoted path; exit status 0
        // counts as success.
        return Fileroot.run("usbsharer nbdkill '"+Fileroot.validNameForShell(sharedImage)+"'")==0;
    }


    protected static String getModuleDriverName(Driver type) {
        switch (type) {
            case FUSE: return FUSE_DRIVER_NAME;
            case NBD:  return NBD_DRIVER_NAME;
            default: throw new RuntimeException("Unexpected");
        }
    }


    protected static boolean hasModuleLoaded(Activity ac, Driver type) {
        return hasModuleLoaded(ac, getModuleDriverName(type));
    }

    public static boolean rmmod(Driver type) {
        // Unloads the module by its driver name; true only when rmmod exits 0.
        return Fileroot.run("rmmod "+KernelDriver.getModuleDriverName(type))==0;
    }

}
