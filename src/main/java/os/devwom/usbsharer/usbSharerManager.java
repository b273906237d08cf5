/*
 * Wraps the usbsharer helper binary (disk image creation, mounting, sharing and LUKS handling) as
 * shell commands run through Fileroot.run. Exit code 0 becomes true, and output lines become
 * values. Arguments are single-quoted after validNameForShell, and image and mount paths are first
 * mapped through sysManager.getUnemulatedPath. With the mount-hack preference on, mount, LUKS
 * mount and unmount go through the binary's remote-call mode. vvfatdaemon starts a long-running
 * process that serves a directory as a disk and reads its output until it names the device.
 */
package os.devwom.usbsharer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.sharer.FolderSharerControler;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.utils.Fileroot;
import os.devwom.utils.androidSH;
import os.devwom.utils.myUtils;

public class usbSharerManager {
	private static final String	LOG_TAG					= usbSharerManager.class.getName();
	/**
	 * Prefix of the device-mapper names for opened LUKS images. isLuksDevice and getLuksName
	 * recognise such devices by it.
	 */
	private static final String	USB_LUKS_START_DEVICE	= "/dev/mapper/USR_loop";

	public static class luksStatus {
		public final String	offset;
		public final String	loop;
		public final String	device;
		public final String	keysize;
		public final String	cipher;
		public final String	type;

		public luksStatus(String imageName) {
			// All fields stay null when cryptsetup fails or prints nothing. Any key it does not
			// print also stays null.
			ArrayList<String> out = new ArrayList<String>();
			int ret = Fileroot.run("cryptsetup status '" + Fileroot.validNameForShell(imageName) + "'", out);
			if (ret != 0 || out.size() <= 0) {
				offset = null;
				loop = null;
				device = null;
				keysize = null;
				cipher = null;
				type = null;
				return;
			}
			String aoffset = null, aloop = null, adevice = null, akeysize = null, acipher = null, atype = null;
			for (String s : out) {
				// Each line is left-trimmed, split once at the first space into key and value, and
				// the value is trimmed too, e.g. "  type:    LUKS1" gives key "type:" and value
				// "LUKS1". Unknown keys are ignored.
				String[] spl = myUtils.ltrim(s).split(" ", 2);
				spl[1] = myUtils.ltrim(spl[1]);
				if (spl[0].equals("type:"))
					atype = spl[1];
				else if (spl[0].equals("cipher:"))
					acipher = spl[1];
				else if (spl[0].equals("keysize:"))
					akeysize = spl[1];
				else if (spl[0].equals("device:"))
					adevice = spl[1];
				else if (spl[0].equals("loop:"))
					aloop = spl[1];
				else if (spl[0].equals("offset:"))
					aoffset = spl[1];
			}
			type = atype;
			cipher = acipher;
			keysize = akeysize;
			device = adevice;
			loop = aloop;
			offset = aoffset;
		}

	}

	public static String getNBDDirname(String nbdname) {
		ArrayList<String> lines = new ArrayList<String>();
		if (0 != Fileroot.run("usbsharer nbddir '" + Fileroot.validNameForShell(nbdname) + "'", lines))
			return null;
		// The output lines are joined with newlines.
		String ret = "";
		for (String el : lines)
			ret += el + "\n";
		// drop the trailing newline
		return ret.substring(0, ret.length() - 1);
	}

	/**
	 * Returns null if the shell's output ends before a USING: line arrives.
	 */
	public static vvfatDaemon vvfatdaemon(Context ctx, String directory, FolderSharerControler callable) {
		final Process p;
		try {
			String[] shcommand = new String[] { androidSH.getShell(true) };
			p = Runtime.getRuntime().exec(shcommand);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		OutputStream stdin = p.getOutputStream();
		InputStream stderr = p.getErrorStream();
		InputStream stdout = p.getInputStream();
		BufferedReader out = new BufferedReader(new InputStreamReader(stdout), 8192);
		new BufferedReader(new InputStreamReader(stderr), 8192);
		// echo $$ prints the shell's pid. exec then replaces the shell with the binary, so that
		// pid becomes the daemon's pid and can be killed on cancel.
		String command = "echo MYPID$$;exec ";
		command += Fileroot.getDATA_FILE_PATH(ctx) + "/bin/usbsharer vvfatnbd '" + Fileroot.validNameForShell(directory)
				+ "'";
		command += "\n";
		try {
			stdin.write(command.getBytes());
			stdin.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Stays -1 until the MYPID line is read, so no kill is sent before the pid is known.
		int mypid = -1;
		String line;
		{
			while (true) {
				try {
					line = out.readLine();
					if (line == null) {
						p.destroy();
						return null;
					}
					// Cancellation is checked only when a line arrives. Once the kill is sent, a
					// null read makes the method return null.
					if (callable.isCancelled() && mypid > 0) {
						Fileroot.run("kill " + mypid);
					}
					if (mypid == -1 && line.startsWith("MYPID")) {
						// E.g. "MYPID1234" gives 1234.
						mypid = Integer.parseInt(line.substring("MYPID".length()));
					} else if (line.startsWith("USING:")) {
						// What follows "USING:" becomes the daemon's name.
						line = line.substring("USING:".length());
						break;
					} else if (line.startsWith("PF:") || line.startsWith("DUNF:")) {
						// Progress lines are forwarded to the controller.
						callable.onLine(line);
					}
				} catch (IOException e) {
					p.destroy();
					throw new RuntimeException(e);
				}
			}
		}
		// The process is kept so the daemon stays reachable. Its output is not read after this
		// point.
		vvfatDaemon ret = new vvfatDaemon(p, line);
		return ret;
	}

	private static String getUnemulatedPath(String inPath) {
		return Fileroot.validNameForShell(sysManager.getUnemulatedPath(inPath));
	}

	private static String getUsbSharerBin() {
		// Starting with "/.." still names the same absolute path, because the parent of the root
		// is the root.
		return "/.." + Fileroot.getDATA_FILE_PATH(USApp.getContext()) + "/bin/usbsharer";
	}

	private static String getDoRemote() {
		// Either "-rc <binary> " placed before the quoted arguments, or nothing when the mount
		// hack is off.
		return Preferences.getEnableMountHack() ? ("-rc " + getUsbSharerBin() + " ") : "";
	}

	public static class vvfatDaemon {
		final Process	p;
		public final String	name;

		public vvfatDaemon(Process p, String name) {
			this.p = p;
			this.name = name;
		}
	}

	public static boolean DynamicDisk(String imageFile, long megsSize, Vector<String> files, int imageType) {
		String realFiles = new String();
		for (String el : files)
			realFiles += " '" + Fileroot.validNameForShell(el) + "'\\\n";
		return 0 == Fileroot.run("usbsharer dd '" + Fileroot.validNameForShell(imageFile) + "' " + megsSize + " "
				+ imageType + realFiles);
	}

	public static boolean isUsed(String image) {
		return 0 == Fileroot.run("usbsharer iu '" + getUnemulatedPath(image) + "'");
	}

	public static boolean isUsedLuks(String image) {
		return 0 == Fileroot.run("usbsharer ul '" + getUnemulatedPath(image) + "'");
	}

	public static boolean isLuksMounted(String image) {
		return 0 == Fileroot.run("usbsharer lm '" + getUnemulatedPath(image) + "'");
	}

	public static boolean UmountDisk(String image) {
		boolean ret = true;
		// With the hack on, the whole command goes through "usbsharer rc". Either way, the result
		// is true only on exit code 0.
		String command = getUsbSharerBin() + " ud '" + getUnemulatedPath(image) + "'";
		if (Preferences.getEnableMountHack()) {
			if (Fileroot.run("usbsharer rc " + command) != 0)
				ret = false;
		} else if (Fileroot.run(command) != 0)
			ret = false;

		return ret;
	}

	public static boolean doMount(String image, String mountPoint) {
		return 0 == Fileroot.run("usbsharer dm " + getDoRemote() + "'" + getUnemulatedPath(image) + "' '"
				+ getUnemulatedPath(mountPoint) + "'");
	}

	public static boolean newDisk(long megsSize, String imageFile, int imageType) {
		return 0 == Fileroot.run("usbsharer nd " + megsSize + " '" + getUnemulatedPath(imageFile) + "' " + imageType);
	}

	public static String realpath(String file) throws FileNotFoundException {
		final ArrayList<String> out = new ArrayList<String>();
		// A non-zero exit throws FileNotFoundException. Any output other than exactly one line
		// throws RuntimeException.
		boolean ret = 0 == Fileroot.run("usbsharer rp '" + Fileroot.validNameForShell(file) + "'", out);
		if (!ret)
			throw new FileNotFoundException("no solve " + file);
		if (out.size() != 1)
			throw new RuntimeException("unexpected out " + out.size());
		return out.get(0);
	}

	public static boolean newDiskLuks(long megsSize, String imageFile, String Pass, String cipher, int keysize,
			int imageType) {
		return 0 == Fileroot.run("usbsharer nl " + megsSize + " " + keysize + " '" + getUnemulatedPath(imageFile)
				+ "' '" + Fileroot.validNameForShell(cipher) + "' '" + Fileroot.validNameForShell(Pass) + "' "
				+ imageType);
	}

	public static boolean isLuks(String imageFile) {
		int ret = Fileroot.run("usbsharer il '" + getUnemulatedPath(imageFile) + "'");
		return ret == 0;
	}

	public static boolean mountLUKS(String imageFile, String mountPoint, String password) {
		return 0 == Fileroot.run("usbsharer ml " + getDoRemote() + "'" + getUnemulatedPath(imageFile) + "' '"
				+ getUnemulatedPath(mountPoint) + "' '" + Fileroot.validNameForShell(password) + "'");
	}


	public static boolean shareLuks(String imageFile, String Pass, Fileroot usbStorageFile) {
		return 0 == Fileroot.run("usbsharer sl '" + getUnemulatedPath(imageFile) + "' '" + Fileroot.validNameForShell(Pass)
				+ "' '" + Fileroot.validNameForShell(usbStorageFile.getRealPath()) + "'");
	}

	public static boolean closeLuks(String imageFile) {
		// Only a LUKS mapper device is closed, and the command is given its mapper name, not the
		// path.
		return isLuksDevice(imageFile)
				&& 0 == Fileroot.run("usbsharer cl '" + Fileroot.validNameForShell(getLuksName(imageFile)) + "'");
	}

	public static boolean isLuksLinked(String luksName, String imageFile) {
		return 0 == Fileroot.run("usbsharer ll '" + Fileroot.validNameForShell(luksName) + "' '"
				+ getUnemulatedPath(imageFile) + "'");
	}

	public static String getLuksName(String imageFile) {
		// Throws for a name that is not a LUKS device. A mapper path returns its last segment,
		// e.g. "/dev/mapper/USR_loop3" gives "USR_loop3". Any other name is first resolved through
		// KernelDriver.getRealLoopName and then tried again.
		if (!isLuksDevice(imageFile))
			throw new RuntimeException("Unexpected name " + imageFile);
		if (imageFile.startsWith(USB_LUKS_START_DEVICE))
			return imageFile.substring(imageFile.lastIndexOf('/') + 1);
		return getLuksName(KernelDriver.getRealLoopName(imageFile));
	}

	public static boolean isLuksDevice(String imageFile) {
		// Null gives false and the mapper prefix gives true. Any other name is checked again after
		// resolving it through KernelDriver.getRealLoopName.
		if (imageFile == null)
			return false;
		if (imageFile.startsWith(USB_LUKS_START_DEVICE))
			return true;
		return isLuksDevice(KernelDriver.getRealLoopName(imageFile));
	}

}
