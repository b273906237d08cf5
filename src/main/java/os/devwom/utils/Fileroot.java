/*
 * Models a local path whose metadata comes from running a bundled "myls" helper through one
 * long-lived shell that every instance shares. File operations such as copy, move, remove, mkdir
 * and chmod are sent to that shell as single-quoted command lines. Static state (DATA_FILE_PATH,
 * shell, shellPid, runingAsRoot and the SHC command table) must be set by initFilerrot before any
 * instance is built, since each constructor calls testInit, which throws otherwise. Every command
 * goes through run, which holds one lock, appends an exit-status marker and reads output lines
 * until that marker appears.
 */
package os.devwom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import os.devwom.smbrowserlibrary.base.MimeType;
import os.devwom.smbrowserlibrary.base.ProgressStatus;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.randominputstream.SMBFilerootRandomInputStream;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.smbrowserlibrary.utils.RootInfo;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.browser.PluginFileroot;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.usbsharer.usbSharerManager;

/**
 * Ordering puts directories first and then names case-insensitively. Equality compares names only,
 * so two entries with the same name in different directories are equal.
 */
public class Fileroot implements Comparable<SMBFileroot>, SMBFilerootFile {

    /**
     * Parent directory as split from the constructor path. getPath joins it to name; the root
     * entry keeps name "/" instead.
     */
    private String baseDir;
    /**
     * Stays "UNK" until a listing supplies a type. parseLSout cuts it at the first ';' and
     * checkMime may replace it.
     */
    private String mime = "UNK";
    /**
     * Set when a link chain is followed past depth 10, or copied from the target during
     * followlink.
     */
    private boolean deadlink;
    private boolean exists;
    private boolean isFifo;
    private boolean isSocket;
    private boolean isChar;
    private boolean isDirectory;
    private boolean isBlock;
    private boolean isLink;
    /**
     * major and minor are filled only for block and character devices and are -1 otherwise.
     */
    private int major;
    private int minor;
    /**
     * ls-style mode string. Index 0 is the type letter and indices 1 to 9 hold the user, group and
     * other triplets that getPermisions and the canOthers methods read.
     */
    private String perms;
    private String gid;
    private String uid;
    private String link;
    private String date;
    private String name;
    /**
     * Preformatted summary of perms, size and date. It is empty for "." and "..".
     */
    private String lsInfo;
    /**
     * Cache for getResolvedRealpath. clearThis resets it, so a reload computes it again.
     */
    private String resolvedRealpath;

    /**
     * Size of the link target as seen by followlink. getRecursiveSize uses it when follow_link is
     * true.
     */
    private long linkSize;

    /**
     * clearThis sets -1, meaning not yet listed. parseLSout sets 0 for every known type, and
     * parseStandard then overwrites it with the listed size.
     */
    private long size; //Real file size if can
    /**
     * Indexes into SHC; the order matches SH_NEEDED_COMMANDS.
     */
    public static final int cp_IDX = 0;
    public static final int mv_IDX = 1;
    public static final int rm_IDX = 2;
    public static final int mkdir_IDX = 3;
    public static final int chmod_IDX = 4;
    public static final int insmod_IDX = 5;
    private Bitmap icon = null;
    private static final String LOG_TAG = Fileroot.class.getName();
    /**
     * Chooses whether launchShell asks androidSH for a root shell. launchShell resets it to false
     * whenever a root probe fails.
     */
    private static boolean runingAsRoot = false;

    private static final long serialVersionUID = 1L;
    /**
     * Null until initFilerrot has unpacked all helpers. testInit treats null as uninitialized.
     */
    private static String DATA_FILE_PATH = null;
    /**
     * The single shell used by run. launchShell and setRootMode replace it.
     */
    private static androidSH shell = null;
    /**
     * PID of the shared shell, read with "echo $$" in setRootMode. cancelSubprocesses refuses to
     * run while it is still -1.
     */
    private static int shellPid = -1;

    /**
     * Resolved lazily and cached. For an existing non-link, the error from realpath propagates as
     * a RuntimeException. Otherwise the name is joined to the resolved parent directory.
     */
    public String getResolvedRealpath() {
        // Computed once and reused, so later changes on disk are not seen until reload clears the
        // cache.
        if (this.resolvedRealpath == null) {
            // An existing non-link is resolved as a whole, so symbolic links anywhere in its path
            // are followed.
            if (!isLink && this.exists) {
                try {
                    this.resolvedRealpath = usbSharerManager.realpath(this.getRealPath());
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            } else if (!isLink && (this.exists || this.isRoot())) {
                this.resolvedRealpath = this.getRealPath();
            }
            // For links and missing paths only the parent is resolved, so the link itself is not
            // followed. Example: baseDir "/sdcard", name "x" gives realpath("/sdcard") + "/x".
            if (this.resolvedRealpath == null) {
                if (this.baseDir.equals("/")) {
                    this.resolvedRealpath = "/" + this.name;
                } else {
                    try {
                        this.resolvedRealpath = usbSharerManager.realpath(this.baseDir) + "/" + this.name;
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return resolvedRealpath;
    }

    @Override
    public Bitmap getIcon() {
        return icon;
    }

    private static final String STANDARD_SH = "/system/bin/sh";
    /**
     * Shell commands that the operations below depend on. Each one is looked up in the static
     * block at class load.
     */
    private static String[] SH_NEEDED_COMMANDS = new String[]{"cp", "mv", "rm", "mkdir", "chmod", "insmod"};
    /**
     * Command prefix per index: either an absolute path, or "busybox" plus the command name when
     * only busybox is found.
     */
    private static String[] SHC = new String[SH_NEEDED_COMMANDS.length];
    /**
     * Becomes false when neither cp nor busybox exists. copyToFN then falls back to copyWOCP.
     */
    private static boolean existCP = true;
    /**
     * Octal literal, read as rwxr-xr-x.
     */
    private static final int tmpShellMode = 0755;

    static {
        // Runs once at class load. A missing command other than cp, with no busybox to fall back
        // on, throws here, and the class then fails to initialize.
        for (int i = 0; i < SH_NEEDED_COMMANDS.length; i++) {
            SHC[i] = findExecutable(SH_NEEDED_COMMANDS[i]);
            if (SHC[i] == null) {
                // Busybox is searched again for each missing command. When it is found, the applet
                // name is appended to its path.
                String busybox = findExecutable("busybox");
                if (busybox == null) {
                    if (i == cp_IDX) {
                        existCP = false;
                    } else {
                        throw new RuntimeException("Command not found" + SH_NEEDED_COMMANDS[i]);
                    }
                } else {
                    SHC[i] = busybox + " " + SH_NEEDED_COMMANDS[i];
                }
            }
        }
    }

    /**
     * May return null for cp_IDX when existCP is false.
     */
    public static String getCommand(int idx) {
        return SHC[idx];
    }

    /**
     * Returns true only when the shell reports exit status 0. The path is quoted so spaces and
     * quotes survive.
     */
    public static boolean insmod(String file) {
        if (run(SHC[insmod_IDX] +
                " '" +
                validNameForShell(file) +
                "'")== 0) {
            return true;
        }
        return false;
    }

    @Override
    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /**
     * Checks four directories in a fixed order and returns the first path that exists. Only
     * existence is tested, not the execute bit.
     */
    private static String findExecutable(String exe) {
        String[] paths = new String[]{"/system/bin/", "/system/xbin/", "/bin/", "/sbin/"};
        for (int i = 0; i < paths.length; i++) {
            File f = new File(paths[i] + exe);
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Same as initFilerrot(Context), except that a false result can be turned into an exception.
     */
    public static boolean initFilerrot(Context context, boolean throwOnFail) {
        boolean ret = initFilerrot(context);
        if (!ret && throwOnFail) {
            throw new RuntimeException("Unable reinit");
        }
        return ret;
    }

    /**
     * Keeps a copy of the system sh in the app's bin directory, made only when the copy is missing
     * or its MD5 differs, and checked again after copying. Nothing is done when
     * Commands.se_enabled(0) is negative. Any failure throws and reports the current mode in
     * octal.
     */
    private static void crete_tmp_shell(String binDir) {
        String tmpShell = binDir +"sh";
        if (Commands.se_enabled(0)<0) {
            return;
        }
        File stdSH = new File(STANDARD_SH);
        File tmpSH = new File(tmpShell);
        if (!tmpSH.exists() || !FileUtils.getMd5File(stdSH).equals(FileUtils.getMd5File(tmpSH))) {
            try {
                copyFileUsingStream(stdSH, tmpSH);
                if (!FileUtils.getMd5File(stdSH).equals(FileUtils.getMd5File(tmpSH))) {
                    throw new RuntimeException("Unable copy equal standard mod=0" + Integer.toOctalString(Commands.getmod(tmpShell)));
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable copy standard sh mod=0" + Integer.toOctalString(Commands.getmod(tmpShell)),e);
            }
        }
        // Masking with 0777 compares only the permission bits and ignores the file type and
        // setuid, setgid and sticky bits.
        if ((Commands.getmod(tmpShell)&0777) != tmpShellMode) {
            Commands.chmod(tmpShell, tmpShellMode);
            if ((Commands.getmod(tmpShell)&0777) != tmpShellMode) {
                throw new RuntimeException("Unable change perms to sh mod=0" + Integer.toOctalString(Commands.getmod(tmpShell)));
            }
        }

    }

    /**
     * Synchronized and effectively run once: the work happens only while DATA_FILE_PATH is null.
     * Any copy failure returns false with DATA_FILE_PATH still null, so a later call retries from
     * the start. The result reports whether the shell finally runs as root.
     */
    public synchronized static boolean initFilerrot(Context context) {
        if (DATA_FILE_PATH == null) {
            Commands.initCommands(context);
            // The parent of the files directory is the app's data directory, under which the bin
            // directory lives.
            String aux = context.getApplicationContext().getFilesDir().getParent();
            if (!Unpacker.checkDirs(aux, new String[]{"bin"})) {
                return false;
            }
            crete_tmp_shell(aux+"/bin/");
            String res = Unpacker.copyFile(context, aux + "/bin/myls", R.raw.myls);
            if (res != null) {
                SMsg.d(LOG_TAG, "copy error " + res);
                return false;
            }
            res = Unpacker.copyFile(context, aux + "/bin/usbsharer", R.raw.usbsharer);
            if (res != null) {
                SMsg.d(LOG_TAG, "copy error usbsharer " + res);
                return false;
            }
            res = Unpacker.copyFile(context, aux + "/bin/cryptsetup", R.raw.cryptsetup);
            if (res != null) {
                SMsg.d(LOG_TAG, "copy error cryptsetup " + res);
                return false;
            }
            res = Unpacker.copyFile(context, aux + "/bin/fuse_vvfat", R.raw.fuse_vvfat);
            if (res != null) {
                SMsg.d(LOG_TAG, "copy error fuse_vvfat " + res);
                return false;
            }
            res = Unpacker.copyFile(context, aux + "/bin/mkdosfs", R.raw.mkdosfs);
            if (res != null) {
                SMsg.d(LOG_TAG, "copy error fuse_vvfat " + res);
                return false;
            }
            // Must be set before launchShell, because launchShell calls testInit and builds PATH
            // from this value.
            DATA_FILE_PATH = aux;
            // The first shell starts with runingAsRoot false. setRootMode(true) then relaunches it
            // as root, and launchShell may fall back to false if root probes fail.
            shell = launchShell(0);
            setRootMode(true);
            // A failing testdirs is only logged and does not change the result.
            int ret = Fileroot.run("usbsharer testdirs");
            if(ret!=0){
                SMsg.d(LOG_TAG, "testdirs " + ret);
            }
        }
        // On repeat calls no initialization happens and only the current mode is returned.
        return runingAsRoot;
    }

    /**
     * Restarts the shell only when the mode changes, but always refreshes shellPid. launchShell
     * can clear runingAsRoot, so the mode after the call may differ from the one requested.
     */
    public static void setRootMode(boolean mode) {
        if (mode != runingAsRoot) {
            runingAsRoot = mode;
            if (shell != null) {
                shell.close();
            }

            shell = launchShell(0);
        }
        ArrayList<String> lines = new ArrayList<String>();
        Fileroot.run("echo $$", lines);
        // "echo $$" must print exactly one line; anything else throws before parseInt.
        if (lines.size() != 1) {
            throw new RuntimeException("getpid size=" + lines.size());
        }
        shellPid = Integer.parseInt(lines.get(0));
    }

    private static void testInit() {
        if (DATA_FILE_PATH == null) {
            throw new RuntimeException("Fileroot uninit");
        }
    }

    /**
     * Makes text safe inside single quotes. Each ' becomes '\'' (close the quote, add an escaped
     * quote, reopen), so a'b turns into a'\''b and 'a'\''b' reaches sh as the one word a'b.
     */
    public static String validNameForShell(String in) {
        return in.replace("'", "'\\''");
    }

    /**
     * Resets every parsed field so that reload or init on a new path keeps nothing from the
     * previous listing. Numbers use -1 for unknown. linkSize and icon are left as they are.
     */
    private void clearThis() {
        this.isFifo = false;
        this.isSocket = false;
        this.isBlock = false;
        this.isChar = false;
        this.isLink = false;
        this.isDirectory = false;
        this.exists = false;
        this.deadlink = false;
        this.mime = "UNK";
        this.perms = null;
        this.gid = null;
        this.uid = null;
        this.link = null;
        this.date = null;
        this.baseDir = null;
        this.name = null;
        this.lsInfo = null;
        this.resolvedRealpath = null;
        this.minor = -1;
        this.major = -1;
        this.size = -1;
    }

    /**
     * Lists the path itself rather than its contents (-d). The listing is parsed only when the
     * command succeeds and prints exactly one non-empty line; otherwise exists stays false.
     */
    private void initFileroot(int linkDepth) {
        ArrayList<String> files = new ArrayList<String>();
        int ret;
        ret = run("myls -l -d '" + validNameForShell(getPath()) + "'", files);
        if (ret == 0) {
            String entry = null;
            ret = 0;
            for (String file : files) {
                if (file.length() != 0) {
                    entry = file;
                    ret++;
                }
            }
            if (ret == 1) {
                // For the root entry the line is forced to end in '/', so the name parsed from its
                // last field ends with '/'.
                if ((this.getPath().equals("/"))) {
                    if (!entry.substring(entry.length() - 1).equals("/")) {
                        entry += "/";
                    }
                }
                parseLSout(entry, linkDepth);
            }
        }

    }

    /**
     * Line format: the first character is the type letter as in ls -l, and the fields are
     * tab-separated. Device lines carry major and minor numbers instead of a size, and link lines
     * add the target after the name.
     */
    private void parseLSout(String ret, int linkDepth) {
        if ((ret != null) && (ret.length() != 0)) {
            byte firstchar = ret.getBytes()[0];
            this.exists = true;
            switch (firstchar) {
                // 'd' has no break and falls into the 'S' and '-' case, so directories also get
                // size 0 before parseStandard reads the real value.
                case 'd':
                    this.isDirectory = true;
                case 'S':
                case '-':
                    this.size = 0;
                    break;
                case 's':
                    this.isSocket = true;
                    this.size = 0;
                    break;
                case 'l':
                    this.isLink = true;
                    this.size = 0;
                    break;
                case 'p':
                    this.isFifo = true;
                    this.size = 0;
                    break;
                case 'b':
                    this.isBlock = true;
                    this.size = 0;
                    break;
                case 'c':
                    this.isChar = true;
                    this.size = 0;
                    break;
                default:
                    // An unrecognized type letter throws instead of producing a half-filled entry.
                    throw new RuntimeException("Unknown file " + ret);
            }

            if (isChar || isBlock) {
                parseDevice(ret);
            } else if (isLink) {
                parseLink(ret, linkDepth);
            } else {
                parseStandard(ret, linkDepth);
            }
            // Keeps only the media type. For example, "text/plain; charset=utf-8" becomes
            // "text/plain".
            this.mime = this.mime.split(";")[0];
            checkMime();
            // Only "." and ".." match this test, and they get an empty lsInfo.
            if(name.startsWith(".") && (name.length()==1 || name.equals(".."))){
                lsInfo = "";
            } else {
                updateLsInfo();
            }
        }
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * Directories are summed recursively. Links use the target size only when follow_link is true.
     * A folder whose listing fails, and its "." and ".." entries, add nothing.
     */
    public long getRecursiveSize(boolean follow_link){
        long ComputeSize;
        if (!isDirectory) {
            if (follow_link && isLink()) {
                ComputeSize = this.linkSize;
            } else {
                ComputeSize = this.size;
            }
        } else {
            ComputeSize = 0;
            SMBFileroot[] files = this.listFiles(false);
            for (int i = 0; files != null && i < files.length; i++) {
                // The cast holds because listFiles builds only Fileroot instances. isDirectory is
                // also true for a link to a directory, so such links are descended whatever
                // follow_link says.
                Fileroot fl = (Fileroot) files[i];
                if (fl.getName().equals(".") || fl.getName().equals("..")) {
                    continue;
                }
                ComputeSize += fl.getRecursiveSize(follow_link);
            }
        }
        return ComputeSize;
    }

    /**
     * Expects eight fields: perms, uid, gid, major, minor, date, mime and name. A non-numeric
     * major or minor throws NumberFormatException.
     */
    private void parseDevice(String ret) {
        String values[] = ret.split("\t");
        this.perms = values[0];
        this.uid = values[1];
        this.gid = values[2];
        this.major = Integer.parseInt(values[3]);
        this.minor = Integer.parseInt(values[4]);
        this.date = values[5];
        this.mime = values[6];
        this.name = unEsc(values[7]);
    }

    /**
     * Expects seven fields, with the target after the name. followlink then copies the target's
     * type flags, mime and size into this entry.
     */
    private void parseLink(String ret, int linkDepth) {
        String[] values = ret.split("\t");
        this.perms = values[0];
        this.uid = values[1];
        this.gid = values[2];
        this.date = values[3];
        this.mime = values[4];
        this.name = unEsc(values[5]);
        this.link = unEsc(values[6]);
        this.size = 0;
        followlink(this.link, linkDepth);
    }


    /**
     * Builds a Fileroot for the target one level deeper and copies its type flags and mime, while
     * this entry keeps its own perms, owner and date. Past depth 10 the entry is marked dead and
     * left as it is.
     */
    private void followlink(String linkPath, int linkDepth) {
        if (linkDepth > 10) {
            this.deadlink = true;
            SMsg.e(LOG_TAG, "deadLink Depth=" + linkDepth);
            return;
        }
        int l;
        // Strips trailing slashes but never shortens "/" itself.
        while (linkPath.endsWith("/") && ((l = linkPath.length()) > 1)) {
            linkPath = linkPath.substring(0, l - 1);
        }
        Fileroot n;
        // A relative target is taken relative to the link's own directory, as the kernel does.
        if (this.link.startsWith("/")) {
            n = new Fileroot(linkPath, linkDepth + 1);
        } else {
            n = new Fileroot(this.baseDir + "/" + linkPath, linkDepth + 1);
        }
        this.deadlink = n.deadlink;
        this.isDirectory = n.isDirectory;
        this.linkSize = 0;
        // At depth 0 isLink stays true as parseLink set it; deeper entries take the flag of their
        // own target.
        if (linkDepth != 0) {
            this.isLink = n.isLink;
        }
        // When the target is not a link, its listed size becomes linkSize. Otherwise the target's
        // linkSize is passed along.
        if (n.isLink) {
            this.linkSize = n.linkSize;
        } else {
            this.linkSize = n.size;
        }
        this.isChar = n.isChar;
        this.isBlock = n.isBlock;
        this.isFifo = n.isFifo;
        this.isSocket = n.isSocket;
        this.mime = n.mime;
    }

    /**
     * Expects at least seven fields: perms, uid, gid, size, date, mime and name. Shorter lines
     * throw, and a non-numeric size throws NumberFormatException.
     */
    private void parseStandard(String ret, int linkDepth) {
        String[] values = ret.split("\t");
        if ((values == null) || (values.length < 7)) {
            throw new RuntimeException("Unable parse X" + ret + "X");
        }

        this.perms = values[0];
        this.uid = values[1];
        this.gid = values[2];
        this.size = Long.parseLong(values[3]);
        this.date = values[4];
        this.mime = values[5];
        this.name = unEsc(values[6]);
    }

    private String unEsc(String name) {
        if (name.indexOf(0x1b) >= 0) {
            String ret = name;
            String[] pairs = new String[]{"\u001bt", "\t", "\u001bn", "\n", "\u001b\u001b", "\u001b"};
            for (int i = 0; i < pairs.length; i += 2) {
                ret = ret.replaceAll(pairs[i], pairs[i + 1]);
            }
            return ret;
        }
        return name;
    }

    /**
     * Starts a shell and stores it in the static field before any setup command, because run
     * always writes to that field. It then sets PATH, umask and rm, and probes with myls. A failed
     * probe closes the shell and retries one level deeper, dropping root after a failed root probe
     * or an IOException.
     */
    private static androidSH launchShell(int depth) {
        // Past depth 6 it gives up, and the exception text carries myls's error output.
        if (depth > 6) {
            try {
                throw new RuntimeException("Too much depth " + androidSH.execCommandReadERROUT(false, "sh -c " + DATA_FILE_PATH + "/bin/myls;exit 0"));
            } catch (IOException e) {
                throw new RuntimeException("Too much depth ", e);
            }
        }
        testInit();
        androidSH sh;
        try {
            ArrayList<String> files = new ArrayList<String>();
            sh = new androidSH(runingAsRoot);
            shell = sh;
            // The bundled bin directory comes first, so myls and usbsharer resolve to the unpacked
            // copies.
            Fileroot.run("export PATH=" + DATA_FILE_PATH + "/bin:$PATH:/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin");
            // With umask 0000, created files and directories get the full mode the creating tool
            // asks for. mkdirs(true) sets 755 afterwards for that reason.
            Fileroot.run("umask 0000");
            Fileroot.run("unalias rm");

            if (runingAsRoot) {
                // In root mode the probe lists "/"; otherwise it lists the app's own bin
                // directory, which the app can always read.
                if (Fileroot.run("cd / && myls -d -l .", files) != 0) {
                    SMsg.e(LOG_TAG, "Pasando a false sz=" + files);
                    runingAsRoot = false;
                    sh.close();
                    return launchShell(depth + 1);
                }
            } else {
                if (Fileroot.run("cd " + DATA_FILE_PATH + "/bin && myls -d -l .", files) != 0) {
                    SMsg.e(LOG_TAG, "Err 2 sz=" + files);
                    sh.close();
                    return launchShell(depth + 1);
                }
            }
            // Removes blank lines in place; idx-- makes up for the shift after each removal.
            for (int idx=0; idx<files.size(); idx++) {
                String ret = files.get(idx);
                if ((ret == null) || (ret.length() == 0)) {
                    files.remove(idx--);
                }
            }
            // The recursive result replaces sh. The shell from this attempt is closed first.
            if (files.size() != 1) {
                SMsg.e(LOG_TAG, "Err 11 sz=" + files);
                runingAsRoot = false;
                sh.close();
                sh = launchShell(depth + 1);
            }
        } catch (IOException e) {
            runingAsRoot = false;
            // IOExceptions are retried up to depth 5 and rethrown after that.
            if (depth > 5) {
                throw new RuntimeException(e);
            } else {
                sh = launchShell(depth + 1);
            }
        }
        return sh;
    }

    /**
     * Reapplies the apk rule and rebuilds lsInfo so the summary matches the new type.
     */
    @Override
    public void setMime(String mime) {
        this.mime = mime;
        checkMime();
        updateLsInfo();
    }

    /**
     * Throws if initialization fails, so a non-null path is returned whenever the call completes.
     */
    public synchronized static String getDATA_FILE_PATH(Context ctx) {
        initFilerrot(ctx, true);
        return DATA_FILE_PATH;
    }

    /**
     * The first element returned by FileUtils.splitName becomes baseDir and the second becomes
     * name.
     */
    private void computeDirAndName(String path) {
        String[] fullName = FileUtils.splitName(path);
        this.baseDir = fullName[0];
        this.name = fullName[1];
    }

    /**
     * For a live link, the whole entry is rebuilt from the resolved target at depth 0, and then
     * the link's own baseDir, name and exists are restored with isLink forced true. Example:
     * "/sdcard/l" pointing to "data" is listed as "/sdcard/data" but keeps name "l" and baseDir
     * "/sdcard".
     */
    private void init(String path, int linkDepth) {
        clearThis();
        computeDirAndName(path);
        initFileroot(linkDepth);
        if ((this.isLink) && (!this.deadlink)) {
            boolean exist = this.exists;
            String name;
            if (link.startsWith("/")) {
                name = link;
            } else {
                name = baseDir + "/" + link;
            }
            name = undotPath(name);
            init(name, 0);
            computeDirAndName(path);
            this.exists = exist;
            this.isLink = true;
        }
    }

    /**
     * Runs myls again on the current real path, clearing cached values such as resolvedRealpath.
     */
    public void reload() {
        String path = getRealPath();
        init(path, 0);
    }

    /**
     * Trailing slashes are removed and an empty result becomes "/". For example "/sdcard//"
     * becomes "/sdcard" and "///" becomes "/". The path is listed at once, so building an instance
     * costs one shell round trip.
     */
    public Fileroot(String path) {
        super();
        testInit();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        this.init(path.length() == 0 ? "/" : path, 0);
    }

    @Override
    public boolean exists() {
        return exists;
    }

    /**
     * Built from one line of a directory listing, so listFiles needs no extra shell call per
     * entry. The name comes from the line itself.
     */
    private Fileroot(String baseDir, String lsLine) {
        super();
        testInit();
        clearThis();
        this.baseDir = baseDir;
        parseLSout(lsLine, 0);
    }

    /**
     * Used by followlink to carry the depth counter that stops link cycles.
     */
    private Fileroot(String path, int linkDepth) {
        super();
        testInit();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        this.init(path.length() == 0 ? "/" : path, linkDepth);
    }

    /**
     * Absolute paths only. Each "/../" removes the component before it. Example: "/a/b/../c" has
     * "/../" at index 4, the kept prefix is "/a/", and joining the remainder gives "/a//c", which
     * collapses to "/a/c". A ".." directly after the leading slash returns "/" at once.
     */
    private String undotPath(String path) {
        if (!path.startsWith("/")) {
            throw new RuntimeException("Path must start with /");
        }
        path = path.replace("//", "/");
        int idx;
        while ((idx = (path + "/").indexOf("/../")) >= 0) {
            if (idx == 0) {
                return "/";
            }
            String AuxPath = path.substring(0, idx - 1);
            AuxPath = AuxPath.substring(0, AuxPath.lastIndexOf('/') + 1);
            path = (AuxPath + path.substring(idx + 3)).replace("//", "/");
        }
        // Drops a trailing slash except on the root itself.
        if (path.endsWith("/") && !path.equals("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Returns null for the root; otherwise it appends "/.." and normalizes. For example "/a/b"
     * becomes "/a", and "/a" becomes "/".
     */
    public String getParentTest() {
        if (name.equals("/")) {
            return null;
        }
        String path = undotPath(this.getRealPath());
        if (path.equals("/")) {
            return null;
        }
        path = undotPath(path + "/..");
        return path;
    }

    /**
     * Lists the parent right away through a new instance, or returns null at the root.
     */
    public SMBFileroot getParentFileA() {
        String path = this.getParentTest();
        return path == null ? null : new Fileroot(path);
    }

    /**
     * Joins the parts without normalizing, so baseDir "/" produces "//x". getRealPath collapses
     * that form.
     */
    private String getPath() {
        if (name.equals("/")) {
            return "/";
        }

        return this.baseDir + "/" + name;

    }

    public String getRealPath() {
        if (name.equals("/")) {
            return "/";
        }
        return undotPath(this.getPath());
    }

    public boolean isDirectory() {
        return this.isDirectory;
    }

    private String[] privateList(String args, String match) {
        String ret[];
        String aux;
        int cnt = 0;
        ArrayList<String> files = new ArrayList<String>();
        aux = "myls " +
                args +
                " '" +
                validNameForShell(this.getRealPath()) +
                "'";
        if (isDirectory) {
            aux += "/";
            if (match != null) {
                aux += patternForShell(match);
            }
        }
        if (Fileroot.run(aux, files)!=0) {
            return null;
        }
        // Sized for every line, then trimmed to the count of non-empty ones by the copy below.
        ret = new String[files.size()];
        for (String file : files) {
            if (file.length() != 0) {
                ret[cnt++] = file;
            }
        }
        String[] list = new String[cnt];
        System.arraycopy(ret, 0, list, 0, cnt);
        return list;
    }

    /**
     * Leaves *, ?, [, ] and ! unquoted so the shell treats them as glob syntax, and single-quotes
     * everything else. Example: "a*b" becomes "'a'*'b'".
     */
    private static String patternForShell(String pattern) {
        StringBuilder out = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if ("*?[]!".indexOf(c) >= 0) {
                if (literal.length() > 0) {
                    out.append('\'').append(validNameForShell(literal.toString())).append('\'');
                    literal.setLength(0);
                }
                out.append(c);
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            out.append('\'').append(validNameForShell(literal.toString())).append('\'');
        }
        return out.toString();
    }

    /**
     * Uses -a so hidden entries appear. With a pattern, -d makes matching directories list as
     * themselves rather than as their contents. Each line becomes an instance whose baseDir is
     * this entry's real path, and onlyDirs filters in a second pass that keeps the listing order.
     */
    public SMBFileroot[] listFiles(String match, boolean onlyDirs) {
        String options;
        if (match == null) {
            options = "-l -a";
        } else {
            options = "-l -a -d";
        }

        String[] files = privateList(options, match);

        if (files == null) {
            return null;
        }
        Fileroot[] aux;

        Fileroot[] ret = new Fileroot[files.length];
        int i = 0;
        String baseDir = getRealPath();
        int numDirs = 0;
        for (String lsLine : files) {
            ret[i] = new Fileroot(baseDir, lsLine);
            if (ret[i].isDirectory) {
                numDirs++;
            }
            i++;
        }
        if (onlyDirs) {
            aux = new Fileroot[numDirs];
            numDirs = 0;
            for (i = 0; i < ret.length; i++) {
                if (ret[i].isDirectory()) {
                    aux[numDirs++] = ret[i];
                }
            }
            ret = aux;
        }
        return ret;
    }


    public SMBFileroot[] listFiles(boolean onlyDirs) {
        return listFiles((String) null, onlyDirs);
    }

    public String getName() {
        return (name.equals("/") ? "/" : name);
    }

    /**
     * As root it runs the mkdir command. Otherwise File.mkdir is used, which fails when the parent
     * is missing or the path already exists. Either failure throws IOException.
     */
    public void mkdir() throws IOException {
        if (runingAsRoot) {
            if (Fileroot.run(SHC[mkdir_IDX] +
                    " '" +
                    validNameForShell(this.getRealPath()) +
                    "'") != 0) {
                throw new IOException("Unable create " + this.getRealPath());
            }
        } else {
            File f = new File(this.getRealPath());
            if (!f.mkdir()) {
                throw new IOException("Unable create " + this.getRealPath());
            }
        }
    }

    public String getLink() {
        return link;
    }

    public boolean isLink() {
        return isLink;
    }

    public boolean isBlock() {
        return isBlock;
    }

    public String getLsInfo() {
        return lsInfo;
    }

    /**
     * Non-recursive removal through delete.
     */
    public boolean rm() {
        return delete(this.getRealPath(), false);
    }

    /**
     * Without recursion it relies on myls -rmdir, and only exit status 0 counts as success. With
     * recursion it uses rm -r.
     */
    public boolean rmDir(boolean recursive) {
        if (!recursive) {
            if (Fileroot.run("myls -rmdir '" +
                    validNameForShell(this.getRealPath()) + "'") == 0) {
                return true;
            }
            return false;
        }
        return delete(this.getRealPath(), recursive);
    }

    /**
     * Rejects empty, relative and "/" targets before building the rm line. Quote escaping leaves
     * the first character unchanged, so testing the escaped string still checks the leading '/'.
     */
    private static boolean delete(String name, boolean recursive) {
        testInit();
        String toRemove = validNameForShell(name);
        String opts = "";
        if (recursive) {
            opts = "-r";
        }
        if ((toRemove == null) || (toRemove.equals("/")) || (toRemove.length() <= 0) || (!toRemove.startsWith("/"))) {
            throw new RuntimeException("Strange remove " + name);
        }
        return Fileroot.run(SHC[rm_IDX] + " " +
                opts + " '" +
                toRemove + "'") == 0;
    }


    /**
     * A single mv call; success means exit status 0. dest must supply a real path.
     */
    public boolean renameTo(SMBFileroot dest) {
        return Fileroot.run(SHC[mv_IDX] +
                " '" +
                validNameForShell(this.getRealPath()) +
                "' '" +
                validNameForShell(dest.getRealPath()) +
                "'") == 0;
    }

    public boolean copyToFN(String destpath) {
        return copyToFN(destpath, false);
    }

    /**
     * Fallback when no cp exists. An existing destination file is deleted first, while an existing
     * destination directory throws. Files are copied with cat in the shared shell, and directories
     * are made with File.mkdir and filled recursively from File.list. The first failure returns
     * false and leaves the partial copy in place.
     */
    private static boolean copyWOCP(String orgFN, String destFN, boolean owerwrite){
        File dest;
        File org = new File(orgFN);
        dest = new File (destFN);

        if (dest.exists()) {
            if (dest.isDirectory()) {
                throw new RuntimeException("Unimplemented");
            } else {
                if (!dest.delete()) {
                    return false;
                }
            }
        }

        if (!org.isDirectory()) {
            if (Fileroot.run("cat '" +
                    validNameForShell(orgFN) +
                    "' > '" +
                    validNameForShell(destFN) +
                    "'")!=0) {
                return false;
            }
        } else {
            if (!dest.mkdir()) {
                return false;
            }
            String[] Files = org.list();
            if (Files != null) {
                for (int i =0; i<Files.length; i++) {
                    if (!copyWOCP(orgFN+"/"+Files[i], destFN+"/"+Files[i],false)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * cp -a copies recursively and keeps attributes. -f is added only for overwrite.
     */
    public boolean copyToFN(String destpath, boolean overwrite) {
        String cpopts;
        if (overwrite) {
            cpopts = "-a -f";
        } else {
            cpopts = "-a";
        }
        if (existCP) {
            if (Fileroot.run(SHC[cp_IDX] +
                    " " +
                    cpopts +
                    " '" +
                    validNameForShell(this.getRealPath()) +
                    "' '" +
                    validNameForShell(destpath) +
                    "'") == 0) {
                return true;
            }
            return false;
        } else {
            return copyWOCP(this.getRealPath(),destpath,overwrite);
        }
    }

    @Override
    public boolean contains(SMBFileroot pchild) {
        return false;
    }

    @Override
    public boolean isDeadlink() {
        return false;
    }

    @Override
    public String getFormatedSize() {
        return FileUtils.byteCountToDisplaySize(size);
    }

    @Override
    public boolean isCopiable(SMBFileroot destino, FileBrowserExecutor browser) {
        return false;
    }

    @Override
    public String getDirName() {
        return null;
    }

    @Override
    public InputStream getIndependentInputStream() throws IOException {
        return null;
    }

    /**
     * Compares the normalized path, so "/x/.." also counts as root.
     */
    @Override
    public boolean isRoot() {
        return this.getRealPath().equals("/");
    }

    @Override
    public boolean linkTo(SMBFileroot linkDestino, boolean force) throws SMBFilerootException {
        return false;
    }

    @Override
    public String getScheme() {
        return null;
    }

    /**
     * Characters 7 and 8 of perms are the read and write flags for others. For example
     * "drwxrwxrw-" gives "rw".
     */
    public boolean canOthersRW() {
        return perms.substring(7, 9).equals("rw");
    }

    @Override
    public boolean canOthersR() {
        return perms.substring(7, 8).equals("r");
    }

    @Override
    public boolean canOthersW() {
        return perms.substring(8, 9).equals("w");
    }

    public static boolean getRootMode() {
        return runingAsRoot;
    }


    /**
     * The shell redirect truncates and rewrites an existing destination in place rather than
     * replacing the file.
     */
    public boolean forceReplaceToFile(String destpath) {
        return Fileroot.run("cat '" +
                validNameForShell(this.getRealPath()) +
                "' > '" +
                validNameForShell(destpath) +
                "'") == 0;
    }

    /**
     * The mode is formatted as four octal digits. For example 493 becomes "0755".
     */
    public boolean chmod(int perms) {
        String permsChmod = String.format("%04o", perms);
        return Fileroot.run(SHC[chmod_IDX] + " " +
                permsChmod + " '" +
                validNameForShell(this.getRealPath()) + "'") == 0;
    }

    public static int run(String command) {
        return run(command,null);
    }

    /**
     * Held for the whole write-then-read cycle so output from two threads' commands never mixes.
     */
    private static final Object sinc= new Object();

    /**
     * Receives each output line, on the thread calling run, before the exit marker arrives.
     */
    public interface CallableString {
        void call(String line);
    }

    public static int run(String command, ArrayList<String> lines) {
        return run(command, lines, null);
    }

    /**
     * Returns the command's exit status, or -1 when writing or reading the shell fails. When
     * given, lines is cleared and then filled with every output line that comes before the marker.
     */
    public static int run(String command, ArrayList<String> lines, CallableString clb) {
        synchronized (Fileroot.sinc) {
            // The trailing marker line carries the exit status of the command
            String comando = command + ";echo '*'$?";
            synchronized (shell) {
                try {
                    shell.write(comando + "\n");
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            if (lines != null) {
                lines.clear();
            }
            String res;
            while (true) {
                try {
                    // readLineOut never returns null: a shell that closes its output throws below.
                    if ((res = shell.readLineOut()) != null) {
                        // A line such as "*0" is the marker and yields status 0. Nothing after it
                        // is read.
                        if (res.matches("\\*\\d+")) {
                            return Integer.parseInt(res.substring(1));
                        }
                        if (lines != null) {
                            lines.add(res);
                        }
                        if (clb != null) {
                            clb.call(res);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
        }
    }

    /**
     * echo -n writes the text with no trailing newline. "sleep 1" runs only if the write
     * succeeded, and delays the return by a second. A non-zero status throws.
     */
    public void createWithText(String text) throws IOException {
        if (Fileroot.run("echo -n '" +
                validNameForShell(text) +
                "' > '" +
                validNameForShell(this.getRealPath()) +
                "'"+
                "&&sleep 1") != 0) {
            throw new IOException("Unable write " + this.getRealPath());
        }
    }

    /**
     * Runs in a separate shell created by androidSH rather than the shared one, with the current
     * root mode.
     */
    public String readText() throws IOException {
        String res = androidSH.execCommandReadOUT(runingAsRoot, "cat '" +
                validNameForShell(this.getRealPath()) +
                "'");
        return res;
    }

    /**
     * A non-SMBFileroot argument throws ClassCastException.
     */
    public boolean equals(Object arg) {
        SMBFileroot another = (SMBFileroot) arg;

        return this.getName().equals(another.getName());
    }

    /**
     * Exactly one of the two being a directory decides the order, directory first. For example,
     * directory "b" sorts before file "a". Otherwise names compare ignoring case.
     */
    public int compareTo(SMBFileroot another) {
        if ((!this.isDirectory() || !another.isDirectory()) && (this.isDirectory() || another.isDirectory())) {
            return (this.isDirectory() ? -1 : 1);
        }
        return this.getName().compareToIgnoreCase(another.getName());
    }

    public String getMime() {
        return mime;
    }

    /**
     * A zip whose name ends in ".apk" is reported as application/apk.
     */
    private void checkMime() {
        if (this.mime.equals("application/zip")) {
            if (this.name.endsWith(".apk")) {
                this.mime = "application/apk";
            }
        }

    }

    /**
     * Pads perms to 10 columns and the display size to 4, followed by the date.
     */
    private void updateLsInfo() {
        this.lsInfo = String.format("%10s %4s %s", this.perms, this.getFormatedSize(), this.date);
    }

    @Override
    public String getUid() {
        return this.uid;
    }

    public String getGid() {
        return gid;
    }

    public String getDate() {
        return date;
    }

    /**
     * Takes the text after the last dot. "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and a
     * name with no dot gives "".
     */
    public String getExtension() {
        String name = this.getName();
        int index = name.lastIndexOf('.');
        if (index < 0) {
            return "";
        }
        return name.substring(index + 1);
    }

    /**
     * Drops the type letter and keeps the nine permission characters.
     */
    public String getPermisionsStr() {
        return this.perms.substring(1);
    }

    /**
     * Reads perms from index 1. In the execute slots, 's' means execute plus setuid or setgid and
     * 'S' means the special bit without execute; in the other triplet 't' and 'T' do the same for
     * the sticky bit. Example: "-rwsr-x--T" yields user rwx with setuid, group r-x, and sticky
     * only for others.
     */
    public int getPermisions() {
        int perm = 0;
        int idx = 1;
        char car;
        if (perms.charAt(idx++) == 'r') perm |= SMBFileroot.S_IRUSR;
        if (perms.charAt(idx++) == 'w') perm |= SMBFileroot.S_IWUSR;
        car = perms.charAt(idx++);
        if ((car == 'x') || (car == 's')) perm |= SMBFileroot.S_IXUSR;
        if ((car == 'S') || (car == 's')) perm |= SMBFileroot.S_ISUID;
        if (perms.charAt(idx++) == 'r') perm |= SMBFileroot.S_IRGRP;
        if (perms.charAt(idx++) == 'w') perm |= SMBFileroot.S_IWGRP;
        car = perms.charAt(idx++);
        if ((car == 'x') || (car == 's')) perm |= SMBFileroot.S_IXGRP;
        if ((car == 'S') || (car == 's')) perm |= SMBFileroot.S_ISGID;
        if (perms.charAt(idx++) == 'r') perm |= SMBFileroot.S_IROTH;
        if (perms.charAt(idx++) == 'w') perm |= SMBFileroot.S_IWOTH;
        car = perms.charAt(idx++);
        if ((car == 'x') || (car == 't')) perm |= SMBFileroot.S_IXOTH;
        if ((car == 'T') || (car == 't')) perm |= SMBFileroot.S_ISVTX;
        return perm;
    }

    /**
     * True when any bit of perm is set in perms.
     */
    private static boolean hasPerm(int perms, int perm) {
        return (perms & perm) != 0;
    }

    public static boolean isS_ISUID(int perms) {
        return hasPerm(perms, SMBFileroot.S_ISUID);
    }

    public static boolean isS_ISGID(int perms) {
        return hasPerm(perms, SMBFileroot.S_ISGID);
    }

    public static boolean isS_ISVTX(int perms) {
        return hasPerm(perms, SMBFileroot.S_ISVTX);
    }

    public static boolean isS_IRUSR(int perms) {
        return hasPerm(perms, SMBFileroot.S_IRUSR);
    }

    public static boolean isS_IWUSR(int perms) {
        return hasPerm(perms, SMBFileroot.S_IWUSR);
    }

    public static boolean isS_IXUSR(int perms) {
        return hasPerm(perms, SMBFileroot.S_IXUSR);
    }

    public static boolean isS_IRGRP(int perms) {
        return hasPerm(perms, SMBFileroot.S_IRGRP);
    }

    public static boolean isS_IWGRP(int perms) {
        return hasPerm(perms, SMBFileroot.S_IWGRP);
    }

    public static boolean isS_IXGRP(int perms) {
        return hasPerm(perms, SMBFileroot.S_IXGRP);
    }

    public static boolean isS_IROTH(int perms) {
        return hasPerm(perms, SMBFileroot.S_IROTH);
    }

    public static boolean isS_IWOTH(int perms) {
        return hasPerm(perms, SMBFileroot.S_IWOTH);
    }

    public static boolean isS_IXOTH(int perms) {
        return hasPerm(perms, SMBFileroot.S_IXOTH);
    }

    /**
     * Any string conversion throws, including string concatenation with an instance.
     */
    public String toString() {
        throw new RuntimeException("Who calls");
    }

    /**
     * Kills every child of the shared shell found by SystemTools, using a separate shell, and
     * leaves the shell itself running. A failed kill is only printed. setRootMode must have run
     * first so that shellPid is known.
     */
    public static void cancelSubprocesses() {
        if (shellPid == -1) {
            throw new RuntimeException("unexpected pid " + shellPid);
        }
        Vector<String> childs = SystemTools.getChilds(shellPid);
        String todos = "";
        for (String s : childs) {
            todos += s + " ";
        }
        todos = todos.trim();
        if (todos.length() > 0) {
            try {
                androidSH.execCommandReadOUT(runingAsRoot, "kill " + todos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1, and closes both streams even on failure.
     */
    private static void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Relies on exists from the last listing, not a fresh check. Returns the file's lines as
     * printed by cat, or null when cat fails.
     */
    public ArrayList<String> dump() throws IOException {
        if (!this.exists()) {
            throw new IOException(this.getRealPath() + " Not exist");
        }
        ArrayList<String> lines = new ArrayList<String>();
        if (Fileroot.run("cat '" +
                validNameForShell(this.getRealPath()) +
                "'", lines) != 0) {
            lines = null;
        }
        return lines;
    }

    /**
     * In root mode the parent is created first when it is not a directory, which recurses up to
     * the first existing ancestor. mkdir then reports its errors on stdout. Otherwise File.mkdirs
     * does the work, and it fails if the directory already exists.
     */
    public void mkdirs() throws IOException {
        if (runingAsRoot) {
            SMBFileroot f = getParentFileA();
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            if (Fileroot.run(SHC[mkdir_IDX] +
                    " '" +
                    validNameForShell(this.getRealPath()) +
                    "' 2>&1") != 0) {
                throw new IOException("Unable create " + this.getRealPath());
            }
        } else {
            File f = new File(this.getRealPath());
            if (!f.mkdirs()) {
                throw new IOException("Unable create " + this.getRealPath());
            }
        }
    }

    @Override
    public RootInfo getMountInfo() {
        return null;
    }

    @Override
    public SMBFileroot getParentFile() {
        String path = this.getParentTest();
        return path == null ? null : new Fileroot(path);
    }

    @Override
    public String getEncodedPath() {
        File f = new File(this.getRealPath());
        Uri u = Uri.fromFile(f);
        String r = "file://" + u.getEncodedPath();
        if (!isRoot() && r.endsWith("/")) {
            throw new RuntimeException("Cant end in / " + this);
        }
        return r;
    }


    @Override
    public boolean forceReplaceToFile(SMBFileroot dest) throws SMBFilerootException {
        return false;
    }

    /**
     * With rootfolder false it reports mkdirs' outcome as a boolean. With it true in root mode it
     * creates the parent chain and the directory, then sets 755; a chmod failure is only logged
     * and still returns true.
     */
    public boolean mkdirs(boolean rootfolder) {
        if (!rootfolder) {
            try {
                this.mkdirs();
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        if (runingAsRoot) {
            SMBFileroot f = getParentFileA();
            if (!f.isDirectory()) {
                try {
                    f.mkdirs();
                } catch (IOException e) {
                    return false;
                }
            }
            String validPath = validNameForShell(this.getRealPath());
            if (Fileroot.run(SHC[mkdir_IDX]+
                    " '" + validPath +
                    "' 2>&1") != 0) {
                return false;
            }
            if (Fileroot.run(SHC[chmod_IDX]+
                    " 755" +
                    " '" + validPath +
                    "' 2>&1") != 0) {
                SMsg.e(LOG_TAG, "Unable set 755 mode for " + this.getRealPath());
            }
            return true;
        } else {
            File f = new File(this.getRealPath());
            if (!f.mkdirs()) {
                return false;
            }
            return true;
        }
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean copyTo(SMBFileroot destFolder) throws SMBFilerootException {
        return false;
    }

    @Override
    public boolean copyTo(SMBFileroot destino, boolean deleteOrg, ProgressStatus p) throws SMBFilerootException {
        return false;
    }

    @Override
    public boolean copyToSameClass(SMBFileroot destino, boolean deleteorg, ProgressStatus p) throws SMBFilerootException {
        return false;
    }

    @Override
    public boolean copyToDifferentClass(SMBFileroot destino, boolean deleteorg, ProgressStatus p) throws SMBFilerootException {
        return false;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return null;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return null;
    }

    @Override
    public long du() {
        return 0;
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public void cancelIOEvents() {
    }

    @Override
    public String getSID() {
        return null;
    }

    @Override
    public boolean isNetworkFile() {
        return false;
    }

    @Override
    public boolean isParent(SMBFileroot pChild) {
        if (!this.isDirectory()) {
            return false;
        }
        String yo = this.getEncodedPath();
        String otro = pChild.getEncodedPath();
        if (!this.isRoot()) {
            yo = yo + "/";
        }
        otro = otro.substring(0, otro.lastIndexOf('/') + 1);
        if (!yo.equals(otro)) {
            return false;
        }
        return true;
    }

    @Override
    public long getLDate() {
        return 0;
    }

    @Override
    public SMBFilerootRandomInputStream getRandomInputStream() throws IOException {
        return null;
    }

    /**
     * Lists the child at once; name is appended without checks.
     */
    @Override
    public SMBFileroot newChild(String name) {
        return new Fileroot(this.getRealPath() + "/" + name);
    }

    /**
     * Requires an absolute path with no trailing '/', and throws otherwise.
     */
    @Override
    public SMBFileroot newObject(String name) throws IOException {
        if (!name.startsWith("/")) {
            throw new RuntimeException("Must start /");
        }
        if (name.endsWith("/")) {
            throw new RuntimeException("Cant end /");
        }
        return new Fileroot(name);
    }

    @Override
    public PluginInterface getPluginInstance() {
        return PluginFileroot.getInstance();
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    /**
     * Decoded once at class load from the application context and shared by every instance.
     */
    static Bitmap rootFolderBitmap = BitmapFactory.decodeResource(USApp.getContext().getResources(),
            R.drawable.file_folder);

    @Override
    public Bitmap getRootFolderIcon() {
        return rootFolderBitmap;
    }

    public static Bitmap getRootFolderIconStatic() {
        return rootFolderBitmap;
    }

    @Override
    public MimeType.TiposMime getTipoMime() {
        return null;
    }

    /**
     * Read only when storage is emulated. An empty or relative value is discarded, so the cache
     * stays null and later calls query the shell again.
     */
    public static String getEXTERNAL_STORAGE(){

        if (SM_EXTERNAL_STORAGE == null) {
            if (sysManager.isStorageEmulated()) {
                SM_EXTERNAL_STORAGE = getEnvVar("EXTERNAL_STORAGE");
                if (SM_EXTERNAL_STORAGE.trim().equalsIgnoreCase("") || (!SM_EXTERNAL_STORAGE.startsWith("/"))) {
                    SM_EXTERNAL_STORAGE = null;
                }
            }
        }
        return SM_EXTERNAL_STORAGE;
    }

    private static volatile String SM_EXTERNAL_STORAGE = null;

    /**
     * Prints the variable through the shared shell and joins multiline output with '\n'. An unset
     * variable yields one empty line and so returns "". A non-zero exit or no output at all
     * throws.
     */
    public static String getEnvVar(String var) {
        ArrayList<String> out = new ArrayList<String>();
        if (Fileroot.run("echo $"+var, out) != 0) {
            throw new RuntimeException("UX");
        }
        if (out.size()<1) {
            throw new RuntimeException("UX");
        }
        StringBuilder ret = new StringBuilder();
        for (int i =0; i <out.size()-1; i++) {
            ret.append(out.get(i)).append('\n');
        }
        ret.append(out.get(out.size()-1));
        return ret.toString();
    }
}
