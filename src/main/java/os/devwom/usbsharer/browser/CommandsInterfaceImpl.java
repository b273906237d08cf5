/*
 * Supplies the browser library with this app's system commands: context, storage paths, kill,
 * remount, and disk-usage and open-file listings. Shell actions go through Fileroot.run and report
 * its exit code. Mount sizes come from /proc/mounts plus File space queries, and open files from
 * the /proc/<pid>/fd links. Several answers are fixed: root mode and inited are always reported
 * true, and debug always false.
 */
package os.devwom.usbsharer.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.FilerootAdapter;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.utils.Fileroot;

class CommandsInterfaceImpl implements StaticInterface.CommandsInterface {

	public Context getContext() {
		return USApp.getContext();
	}

	public boolean isInited(Activity ctx) {
		return true;
	}

	public int copyStreams(InputStream in, OutputStream out, Object dialog) throws IOException {
		throw new RuntimeException("UNIMPLEMENTED");
	}

	public String convertExternalStorageToShell(String path) {
		return sysManager.convertExternalStorageToShell(path);
	}

	public boolean getDebug() {
		return false;
	}

	public int killpid(String... strings) {
		// Each pid is prefixed with a space and the result trimmed, so the arguments end up
		// separated by single spaces with none leading.
		String pids = "";
		for (String s : strings) {
			pids += " " + s;
		}
		return Fileroot.run("kill -" + pids.trim());
	}

	public boolean getRootMode() {
		return true;
	}

	public boolean initFilerrot(Context context) {
		return Fileroot.initFilerrot(context);
	}

	public Bitmap gitDirBitmap() {
		return Fileroot.getRootFolderIconStatic();
	}

	public ArrayList<String> getDFInfoKb() {
		return dfInfoKb(null);
	}

	public ArrayList<String> getDFInfoKb(String mPoint) {
		return dfInfoKb(mPoint);
	}

	/**
	 * The machine's mounts as "device size used available percent mountpoint options fstype",
	 * TAB-separated, sizes in KB; for a path, only the mount that holds it.
	 */
	private static ArrayList<String> dfInfoKb(String path) {
		ArrayList<String> res = new ArrayList<String>();
		String holder = "";
		try {
			BufferedReader r = new BufferedReader(new FileReader("/proc/mounts"));
			String l;
			while ((l = r.readLine()) != null) {
				// /proc/mounts fields are device, mount point, filesystem type and options, so
				// f[1] is the mount point, f[2] the type and f[3] the options.
				String[] f = l.split(" ");
				// /proc/mounts writes a space inside a path as the octal escape \040.
				String mp = f[1].replace("\\040", " ");
				// A path matches a mount if it equals the mount point or lies below it. The added
				// "/" stops "/mnt/sdcard2/x" from matching "/mnt/sdcard", and "/" is left as is so
				// that every absolute path matches it.
				if (path != null && !(path.equals(mp) || path.startsWith(mp.equals("/") ? mp : mp + "/"))) {
					continue;
				}
				File m = new File(mp);
				// Sizes are truncated to KB. avail is the space this process may use. used is
				// total minus free, and free counts reserved blocks, so used plus avail can be
				// less than size.
				long size = m.getTotalSpace() / 1024, avail = m.getUsableSpace() / 1024;
				long used = size - m.getFreeSpace() / 1024;
				String line = f[0] + "\t" + size + "\t" + used + "\t" + avail + "\t"
						+ (size > 0 ? used * 100 / size : 0) + "\t" + mp + "\t" + f[3] + "\t" + f[2];
				if (path == null) {
					res.add(line);
				} else if (mp.length() >= holder.length()) {
					holder = mp;
					res.clear();
					res.add(line);
				}
			}
			r.close();
		} catch (IOException e) {
			// A read failure yields null, not a partial list.
			return null;
		}
		return res;
	}

	public String getExternalStorageDirectory() {
		return sysManager.getExternalStorageDirectory();
	}

	/** "pid name file" for each file that a process holds open under the mount point */
	public ArrayList<String> getMylsof(String mPoint) {
		ArrayList<String> res = new ArrayList<String>();
		File[] procs = new File("/proc").listFiles();
		// If /proc cannot be listed, the result is an empty list.
		for (File p : procs == null ? new File[0] : procs) {
			File[] fds = new File(p, "fd").listFiles();
			// Only numeric names are processes. Processes whose fd directory cannot be listed give
			// null and are skipped.
			if (!p.getName().matches("[0-9]+") || fds == null) {
				continue;
			}
			for (File fd : fds) {
				try {
					// The canonical path resolves the fd symlink to the file it refers to.
					String target = fd.getCanonicalPath();
					if (target.startsWith(mPoint.endsWith("/") ? mPoint : mPoint + "/")) {
						res.add(p.getName() + "\t" + FileUtils.readFile(p + "/comm").trim() + "\t" + target);
					}
				} catch (Exception e) {
					// The process or the file went away meanwhile.
				}
			}
		}
		return res;
	}

	public boolean remount(String device, String mountPoint, boolean writeable) {
		// The device argument is not used. Only the single-quoted mount point is passed, and
		// success means exit code 0.
		return Fileroot.run("mount -o remount," + (writeable ? "rw" : "ro") + " '"
				+ Fileroot.validNameForShell(mountPoint) + "'") == 0;
	}

	public boolean allowHideBrowserStBar() {
		return false;
	}

	public FilerootAdapter.ExtraIcons getExtraIcons(String folder) {
		return null;
	}

	public void askReportNoFullCompatible(Activity act) {
		sysManager.askReportNoFullCompatible(act);
	}

}
