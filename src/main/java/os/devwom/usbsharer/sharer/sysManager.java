/*
 * Finds the kernel's USB mass-storage LUN directories under /sys with root access, wraps each one
 * as a LunControler in a shared static list, and answers which image each LUN is sharing. init
 * must succeed before getLuns, getControler or the per-LUN helpers are used; checkInit throws
 * otherwise. The class also turns emulated storage paths into their /data/media form. It builds
 * the symlink folder that shares several directories as one image, naming the links by 8.3, CDnn
 * or plain-name rules, and it writes a filtered /sys listing to a log for bug reports.
 */
package os.devwom.usbsharer.sharer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImageDB;
import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.usbSharerManager;
import os.devwom.utils.DevelOptions;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.utils.Fileroot;
import os.devwom.utils.bugReport;

public class sysManager {
	/**
	 * Base directory for all virtual image names; the loop image, folder and multi-folder names
	 * below get a LUN number appended by the getVirtual*Name helpers.
	 */
	public static final String USB_BASE_DIR_IMAGE_FILE = "/dev/SMdir/";
	public static final String USB_UMS_AUTO_RESTORE = USB_BASE_DIR_IMAGE_FILE
			+ "ums_autorestore";
	public static final String STORAGE = "/storage/";
	private static final String USB_MEMORY_LOOP_IMAGE_FILE = USB_BASE_DIR_IMAGE_FILE
			+ "imgs/img";
	private static final String USB_FOLDER_FILE = USB_BASE_DIR_IMAGE_FILE
			+ "VFolder";
	static final String USB_MULTI_FOLDER_FILE = USB_BASE_DIR_IMAGE_FILE
			+ "VMFolder";

	private static final String LOG_TAG = sysManager.class.getName();
	/**
	 * Candidate gadget directories, scanned in this order for lun* children when the saved base
	 * directory yields none.
	 */
	private static final String[] SYS_BASE = { "/sys/devices/platform/usb_mass_storage"
		,"/sys/devices/platform/msm_hsusb/gadget"
		,"/sys/devices/platform/s3c6410-usbgadget/gadget"
		,"/sys/devices/platform/s3c-usbgadget/gadget"
		,"/sys/devices/platform/tegra-udc.0/gadget"
		,"/sys/devices/lm-2/gadget"
		,"/sys/devices/platform/fsl-tegra-udc/gadget"
		,"/sys/devices/platform/omap/musb-omap2430/musb-hdrc/gadget" 
  		,"/sys/devices/platform/musb_hdrc/gadget"
		};

	/**
	 * Extra bases whose LUN entries are matched with a different listFiles pattern; they are tried
	 * only after every SYS_BASE entry finds nothing.
	 */
	private static final String[] SYS_BASE_SPECIAL = { "/sys/devices/gadget"

	};
	
	/**
	 * Stays null until init succeeds; every static query reads it, and once it is set init returns
	 * early.
	 */
	private static ArrayList<LunControler> luns=null;

	private static SMBFileroot[] getAllPosibleLuns(Fileroot parentDir ){
		return parentDir.listFiles("lun*", true);
	}
	/**
	 * Discovery runs in this order: the directory saved in preferences, then SYS_BASE, then
	 * SYS_BASE_SPECIAL, then a du scan of all /sys, then an emulator-only fallback. Synchronized
	 * so that concurrent callers cannot build the list twice.
	 */
	public synchronized static boolean init(Context ctx) throws Exception {
		// Without root it shows a toast and returns false at once, while a background thread kills
		// the app's own process five seconds later.
		if (!Fileroot.initFilerrot(ctx)) {
			Toast.makeText(ctx, "No root access, abortig", Toast.LENGTH_LONG)
					.show();
			new Thread() {
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}.start();
			return false;
		}
		
		// Already initialised: later calls only recheck root and return.
		if(luns!=null)return true;
		
		DevelOptions.initTRACE();

		SMBFileroot[] lluns = null;
		// Collects the index of every base that held LUNs, so an ambiguity exception names them,
		// e.g. "ED:  0 4".
		String exist_dirs = "ED: ";
		
		String basedir=Preferences.getLunsBaseDir(ctx);
		if( basedir!=null ){
			Fileroot sys = new Fileroot(basedir);
			SMBFileroot[] llunsAux = getAllPosibleLuns(sys);
			if(llunsAux!=null && llunsAux.length>0){
				lluns=llunsAux;
			}
		}
		if(lluns==null || lluns.length<=0) {
			for (int j = 0; j < SYS_BASE.length; j++) {
				Fileroot sys = new Fileroot(SYS_BASE[j]);
				SMBFileroot[] llunsAux = getAllPosibleLuns(sys);
				if(llunsAux!=null && llunsAux.length>0){
					exist_dirs+=" " + j;
					// Only one base may supply LUNs; finding a second means the layout is
					// ambiguous, so it throws instead of guessing.
					if (lluns==null || lluns.length<=0) {
						lluns= llunsAux;
					}else {
						throw new Exception(exist_dirs);
					}
				}
			}
		}
		if(lluns==null || lluns.length<=0){
			for (int j = 0; j < SYS_BASE_SPECIAL.length; j++) {
				SMBFileroot[] llunsAux=new Fileroot(SYS_BASE_SPECIAL[j]).listFiles("'<NULL>-lun'*", true);
				if(llunsAux!=null && llunsAux.length>0){
					exist_dirs+=" sp"+j;
                    if (lluns==null || lluns.length<=0) {
                        lluns= llunsAux;
                    }else {
						throw new Exception(exist_dirs);
                    }
				}
			}
			
		}
		if(lluns==null || lluns.length<=0) { // search the whole /sys tree for a single lun0
			final ArrayList<String> findTot=new ArrayList<String>();
			Fileroot.CallableString onLine=new Fileroot.CallableString() {
				@Override
				public void call(String v) {
					if(v.endsWith("/lun0/file"))
						findTot.add(v);
				}};

			// Each du output line goes to onLine; only paths ending in /lun0/file are kept, and
			// more than one match aborts.
			Fileroot.run("usbsharer du -a /sys" , null, onLine);

			if(findTot.size()>0){
				if(findTot.size()>1)
					throw new Exception("Too much lun0 " + findTot.size());
				// Keeps the text from the first '/' up to just before "/lun0/file", so
				// "8\t/sys/x/gadget/lun0/file" gives "/sys/x/gadget".
				String base=findTot.get(0).substring(findTot.get(0).indexOf('/'), 
						findTot.get(0).length()-"/lun0/file".length());
				Fileroot sys = new Fileroot(base);
				SMBFileroot[] llunsAux = getAllPosibleLuns(sys);
				if(llunsAux!=null && llunsAux.length>0){
					lluns=llunsAux;
				}
				
			}
		}
		if(lluns==null || lluns.length<=0) {
			if(DevelOptions.IS_EMULATOR)
				lluns= new Fileroot[]{ new Fileroot("/sys/devices/platform/usb_mass_storage/lun0") }; //for debug
			else
				throw new Exception("No Luns");
		}
			
		// Only LUN directories that contain a "file" entry become controllers;
		// FORCE_MAX_ONE_SHARING_DEVICE stops after the first one.
		luns = new ArrayList<LunControler>();
		for (int i = 0; i < lluns.length; i++) {
			Fileroot file = new Fileroot(lluns[i].getRealPath()+"/file");
			if (file.exists()) {
				LunControler nuevo = new LunControler (file,lluns[i].getRealPath(),lluns[i].getName());
				luns.add(nuevo);
				if(DevelOptions.FORCE_MAX_ONE_SHARING_DEVICE){
					break;
				}
			}
		}
		// If no LUN had a file entry, luns is reset to null so that a later init retries discovery
		// instead of returning early with an empty list.
		if( luns.size()<=0 ){
			if(DevelOptions.IS_EMULATOR){
				Fileroot file = new Fileroot(lluns[0].getRealPath()+"/file");
				LunControler nuevo = new LunControler (file,lluns[0].getRealPath(),lluns[0].getName());
				luns.add(nuevo);
			}else {
				luns = null;
				throw new Exception("No Luns2");
			}
		}
		// Saves what getParentTest returns for the first LUN, so the next init tries that
		// directory first.
		if( basedir==null || !basedir.equals(((Fileroot) lluns[0]).getParentTest())){
			Preferences.setLunsBaseDir(ctx,((Fileroot) lluns[0]).getParentTest()); //so, next execution will be quick
		}
		return true;
	}
	
	private static synchronized void checkInit(){
		if(luns==null)
			throw new RuntimeException("Uninitialized");
	}
	public static ArrayList<LunControler> getLuns(){
		checkInit();
		return luns;
	}
	
	/**
	 * Throws on an uninitialised list or on an index outside 0..size-1.
	 */
	public static LunControler getControler(int lun){
		checkInit();
		if(lun<0 || lun >= luns.size())
			throw new RuntimeException("Index out of range");
		return luns.get(lun);
	}
	/**
	 * An image counts as this app's if any one holds: it has a config record, it is a virtual
	 * image name, it is a LUKS device, or KernelDriver reports a directory for it.
	 */
	public static boolean isImageOurs(Context ctx, String imageFile) {
		configImage image=configImageDB.getRecord(ctx, imageFile);
		return  image!=null || sysManager.isVirtualImage(imageFile) || 
				usbSharerManager.isLuksDevice(imageFile) || 
				KernelDriver.getDirname(imageFile)!=null;
	}

	/**
	 * First warns if any LUN is sharing, then kills the KernelDriver server of each LUN whose
	 * directory lies under path. Next it unmounts every mounted config record whose path or mount
	 * point, in emulated or unemulated form, starts with the unemulated path, and reports
	 * successes and failures in separate toasts.
	 */
	public static void umountAllUsedImagesOn(Context ctx,final String path) {
		String unemulatedPath=getUnemulatedPath(path);
		if (weHaveSharedImage()) {
			Toast.makeText(
					ctx,ctx.getString(R.string.unsharebeforesharefullmedia),Toast.LENGTH_LONG)
					.show();
		}
		configImage[] items = configImageDB.getRecords(ctx);
		int i=0;
		for(LunControler c:luns){
			String nbd=c.getSharedImage();
			String dir=getUnemulatedPath(KernelDriver.getDirname(nbd));
			if(dir!=null && dir.startsWith(unemulatedPath)) {
				KernelDriver.killServer(nbd);
			}
			i++;
		}
		String umounted="";
		String unableumount="";
		for(i=0;i<items.length; i++){
			if( items[i].isMounted() && (
					items[i].getUnEmulatedPath().startsWith(unemulatedPath) ||
					items[i].getEmulatedPath().startsWith(unemulatedPath) ||
					items[i].getUnEmulatedMountPoint().startsWith(unemulatedPath) ||
					items[i].getEmulatedMountPoint().startsWith(unemulatedPath) )  ){
				if( ! items[i].umount() ){
					unableumount+="\n"+items[i].getName();
				}else{
					umounted+="\n"+items[i].getName();
				}
			}
		}
		if(umounted.length()>0)
			Toast.makeText(
					ctx,
					ctx.getString(R.string.umounted,umounted),
					Toast.LENGTH_LONG)
					.show();
		if(unableumount.length()>0)
			Toast.makeText(
					ctx,
					ctx.getString(R.string.unableumountmulti,unableumount),
					Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Returns true as soon as one LUN reports isUsed.
	 */
	private static boolean weHaveSharedImage() {
		checkInit();
		for(LunControler c:luns){
			if(c.isUsed()){
				return true;
			}
		}
		return false;
	}

	/**
	 * Memory loop image names are the imgs/img prefix followed by anything, usually a LUN number.
	 */
	static boolean isVirtualMemoryLoopImage(String imageFile){
		return imageFile.startsWith(USB_MEMORY_LOOP_IMAGE_FILE);
	}
	public static boolean isVirtualImage(String imageFile) {
		if (imageFile==null) return false;
		return isVirtualMemoryLoopImage(imageFile) || 
				KernelDriver.isVirtualImage(imageFile);
	}


	public static String getVirtualImageName(Context ctx, String image) {
		String nam=KernelDriver.getDirname(image);
		if(nam==null) {
			nam="";
		}else {
			nam=": "+nam;
		}
		// ": " and the base dir are cut, so ": /dev/SMdir/VFolder0" gives ": VFolder0".
		if(nam.startsWith(": " + USB_FOLDER_FILE))
			nam= ": "+nam.substring(USB_BASE_DIR_IMAGE_FILE.length()+2);
		// A multi-folder name is replaced by the image path stored in its .name file.
		if(nam.startsWith(": " + USB_MULTI_FOLDER_FILE))
			nam= ": "+getRealMultiFolderName(nam.substring(2));
		return ctx.getString(R.string.virtualimage)+nam;
	}

	/**
	 * A VMFolder path maps back to the text of its ".name" file, which createMultiFolderFolder
	 * writes. If the file is readable by others, FileUtils.readFile is tried first, with readText
	 * as the fallback. Other paths, a missing .name file or an IOException leave the input
	 * unchanged.
	 */
	static String getRealMultiFolderName(String simage) {
		if(simage!=null && simage.startsWith(USB_MULTI_FOLDER_FILE)) {
			Fileroot f=new Fileroot(simage+".name");
			if(f.exists())
				try {
					if(f.canOthersR()) {
						try {
							simage = FileUtils.readFile(f.getRealPath());
						} catch (Exception e) {
							simage = f.readText();
						}
					}else
						simage=f.readText();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return simage;
	}

	/**
	 * Counts as emulated only on API 17 or later, when Environment says so and
	 * EMULATED_STORAGE_TARGET is set to a non-empty value.
	 */
	@TargetApi(11)
	public static boolean isStorageEmulated() {
		if (Build.VERSION.SDK_INT >= 17 && Environment.isExternalStorageEmulated()) {
			final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
			if (!TextUtils.isEmpty(rawEmulatedStorageTarget)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns the free space, in MiB, of the mnt directory under the base directory when it
	 * exists; otherwise the argument comes back unchanged. E.g. 262144 free blocks of 4096 bytes
	 * are 1073741824 bytes, and >> 20 gives 1024.
	 */
	public static long getAvailableMegasForVirtualImageMounted(long imagefileSize) {
		if(new File(USB_BASE_DIR_IMAGE_FILE + "/mnt").exists()){
			StatFs dev = new StatFs(USB_BASE_DIR_IMAGE_FILE + "/mnt");
			int bs=dev.getBlockSize();
			long availableMegs=(long) bs * dev.getFreeBlocks();
			availableMegs = availableMegs >> 20;
			imagefileSize = availableMegs;
		}
		return imagefileSize;
	}

	/**
	 * These per-LUN wrappers go through getControler, so they share its uninitialised and range
	 * errors.
	 */
	public static boolean isLunUsed(int nLun) {
		return getControler(nLun).isUsed();
	}



	public static boolean isLunRO(int nLun) {
		return getControler(nLun).isRO();
	}

	public static void setLunRO(Activity ac, int nLun, boolean value) {
		getControler(nLun).setRO(ac, value);
	}

	public static String getSharedImage(int nLun) {
		return getControler(nLun).getSharedImage();
	}

	/**
	 * E.g. lun 1 gives /dev/SMdir/imgs/img1; the folder variants append the number the same way.
	 */
	public static Fileroot getVirtualMemoryLoopImageName(int lun) {
		return new Fileroot(USB_MEMORY_LOOP_IMAGE_FILE+lun);
	}

	public static Fileroot getVirtualFolderName(int lun) {
		return new Fileroot(USB_FOLDER_FILE+lun);
	}
	public static Fileroot getVirtualMultiFolderName(int lun) {
		return new Fileroot(USB_MULTI_FOLDER_FILE+lun);
	}

	
	/**
	 * Maps each LUN's shared image back to its source: a LUKS device gives its loop, a virtual
	 * image gives its KernelDriver directory, and a memory loop image gives its text before the
	 * first space. A multi-folder then resolves through its .name file. The first LUN whose result
	 * equals qimage wins; otherwise the result is -1, and always -1 on the emulator.
	 */
	public static int getSharerLun(String qimage) {
		if(DevelOptions.IS_EMULATOR) return -1;
		int i=0;
		for(LunControler c:luns){
			String simage=c.getSharedImage();
			if(simage!=null) {
				String simageR=simage;
				if(usbSharerManager.isLuksDevice(simage)) {
					usbSharerManager.luksStatus status = new usbSharerManager.luksStatus(usbSharerManager.getLuksName(simage));
					simage=status.loop;
					if(simage==null)
						throw new RuntimeException("Why is null");
				}else if(isVirtualImage(simage)) {
					simage=KernelDriver.getDirname(simage);
					if(simage==null && isVirtualMemoryLoopImage(simageR)) {
						// E.g. "/dev/SMdir/imgs/img0 extra" gives "/dev/SMdir/imgs/img0".
						simage= simageR.split(" ",2)[0];
					}
					simage=getRealMultiFolderName(simage);
					if(simage==null)
						throw new RuntimeException("Why is null2 "+simageR);
				}
				if(simage.equals(qimage))
					return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * qimage is unemulated first so that it is compared in the same form getSharerLun produces.
	 */
	public static boolean isShared(String qimage) {
		return getSharerLun(getUnemulatedPath(qimage))>=0;
	}

	/**
	 * The dialog cannot be cancelled; "yes" sends a report carrying the stack trace, and both
	 * buttons then finish the activity.
	 */
	public static void askReportAndClose(final Activity activity, final Exception e) {
		final String bt=Misc.getExceptionStackTraceToString(e);
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setTitle(R.string.incompatibledeviceyet);
		dlg.setMessage(R.string.plzreport);
		DialogInterface.OnClickListener lis=new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					nowork(activity,bt);
				}
				activity.finish();
			}
		};
		dlg.setCancelable(false);
		dlg.setPositiveButton(R.string.yes, lis);
		dlg.setNegativeButton(R.string.no, lis);
		dlg.show();

	}
	/**
	 * Same pattern, but the activity stays open and "yes" sends the "not full compatible" report.
	 */
	public static void askReportNoFullCompatible(final Activity activity) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setTitle(R.string.fullincompatibledeviceyet);
		dlg.setMessage(R.string.plzreport);
		DialogInterface.OnClickListener lis=new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){
					noFullCompatible(activity);
				}
			}
		};
		dlg.setCancelable(false);
		dlg.setPositiveButton(R.string.yes, lis);
		dlg.setNegativeButton(R.string.no, lis);
		dlg.show();

	}

	/**
	 * Runs du over /sys and keeps the lines whose lowercase text contains lun, mass, usb or file.
	 * It writes them to mylssys.log in the FileUtils base directory, creating that directory if
	 * needed, and returns the log path.
	 */
	private static String createReportFile() {
		String outfile=FileUtils.getBaseDir()+"mylssys.log";
		final ArrayList<String> findTot=new ArrayList<String>();
		Fileroot.CallableString onLine=new Fileroot.CallableString() {
			@Override
			public void call(String v) {
				String lc=v.toLowerCase();
				if(lc.contains("lun")|| lc.contains("mass") || 
						lc.contains("usb") || lc.contains("file"))
					findTot.add(v);
			}};
		// Added before the scan so it becomes the first line of the log.
		findTot.add("find /sys|egrep 'lun|mass|usb|file'");
		Fileroot.run("usbsharer du -a /sys" , null, onLine);
		
		File dir = new File (FileUtils.getBaseDir());
		if (!dir.isDirectory())
			dir.mkdirs();
		writeToFile(findTot, outfile);
		return outfile;
	}
	public static void nowork(Context ctx,String extraText) {
		new bugReport();
		bugReport.send(ctx,extraText,createReportFile());
	}
	public static void noFullCompatible(Context ctx) {
		new bugReport();
		bugReport.send(ctx,"UsbSharer: Not full compatible",null,createReportFile());
	}
	
	/**
	 * Replaces any existing file and writes one entry per line; an IOException surfaces as a
	 * RuntimeException.
	 */
	private static void writeToFile(List<String> list,String path) {
		System.out.println("writing to " + path);
		try {
			File file = new File(path);
			if( file.exists() )
				file.delete();
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			for (String str : list) {
				out.write(str);
				out.newLine();
			}
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null for null. For an absolute path it first resolves realpath; a missing path
	 * leaves rp null. On emulated storage, a /storage/ path under the external storage directory
	 * has the EMULATED_STORAGE_TARGET prefix swapped for /data/media/. If the target were
	 * /storage/emulated, "/storage/emulated/0/DCIM" would become "/data/media/0/DCIM". A path
	 * whose realpath lies under EMULATED_STORAGE_SOURCE has that prefix swapped instead; anything
	 * else is returned as given.
	 */
	public static String getUnemulatedPath(String inPath) {
		String rp=null;
		if(inPath==null) return null;
		
		if(inPath.startsWith("/")) {
			try {
				rp = usbSharerManager.realpath(inPath);
			} catch (FileNotFoundException e) {
			}
		}
		if (isStorageEmulated() && inPath.startsWith(STORAGE)) {
			String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
			String rawEmulatedStorageSource = System.getenv("EMULATED_STORAGE_SOURCE");
			String rawStorage= System.getenv("EXTERNAL_STORAGE");
			String ExSD = Environment.getExternalStorageDirectory().toString();
			if(inPath.startsWith(ExSD + "/") || inPath.equals(ExSD) ){
				if(inPath.startsWith(rawEmulatedStorageTarget + "/"))
					inPath = "/data/media/"+inPath.substring((rawEmulatedStorageTarget+"/").length()); 
				else
					throw new RuntimeException("Unexpected "+ rawEmulatedStorageTarget + " " + ExSD);
			}else	if(rp !=null &&
					(rp.startsWith(rawEmulatedStorageSource + "/") ||
					 rp.equals(rawEmulatedStorageSource) ) ){
				rp = "/data/media"+rp.substring(rawEmulatedStorageSource.length()); 
				inPath=rp;
			}
		}
		return inPath;
	}

	/**
	 * Collects the source directories by entry type. The default type takes the directory itself;
	 * ALLDIRS and ALL take its children through listFiles(true) or listFiles(false). Missing
	 * directories are reported but are not fatal. It then recreates VMFolder<nLun>, links each
	 * source under its mapped name and writes the .name file. The result is null when no directory
	 * remains, when the mapping fails or when the .name file cannot be written.
	 */
	public static Fileroot createMultiFolderFolder(Context ctx,int nLun, configImage image, boolean ro, boolean force) {
		Vector<configImage.MultiDirEntry> dirsRec=image.getEmulatedMultiDirs();
		Vector<String> dirs=null;
		Vector<String> unexDirs=null;
		if (dirsRec!=null) {
			dirs=new Vector<String>();
			unexDirs=new Vector<String>();
			for (configImage.MultiDirEntry emulated:dirsRec) {
				String s=getUnemulatedPath(emulated.getDir());
				switch (emulated.getType()) {
				default:
					Fileroot f= new Fileroot(s);
					if(!f.exists()) {
						unexDirs.add(emulated.getDir() );						
					}else {
						dirs.add(s);
					}									
					break;
				case ALLDIRS:
					f = new Fileroot(s);
					if(!f.exists()) {
						unexDirs.add(emulated.getDir() );						
					}else {
						SMBFileroot[] d = f.listFiles(true);
						if(d!=null)
							for(int i=0;i<d.length;i++)
								dirs.add(d[i].getRealPath());
					}
					break;
				case ALL:
					f = new Fileroot(s);
					if(!f.exists()) {
						unexDirs.add(emulated.getDir() );						
					}else {
						SMBFileroot[] d = f.listFiles(false);
						if(d!=null)
							for(int i=0;i<d.length;i++)
								dirs.add(d[i].getRealPath());
					}
					break;
				}
			}
		}
		if(unexDirs!=null && unexDirs.size()>0) {
			String msg="";
			for (String s:unexDirs) {
				msg+=s+"\n";
			}
			// An Activity context can show a dialog; any other context gets a toast.
			if (ctx instanceof Activity) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
				dlg.setTitle(R.string.followingdirsnotexists);
				dlg.setMessage(msg);
				dlg.setPositiveButton(android.R.string.ok, null);
				dlg.show();
			}else {
				msg=ctx.getString(R.string.followingdirsnotexists) + "\n" + msg;
				Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
			}

		}
		if(dirs!=null && dirs.size()>0) {
			Fileroot folderFile=sysManager.getVirtualMultiFolderName(nLun);
			Fileroot folderFileInsideConfig = new Fileroot(folderFile.getRealPath()+".name");

			// The folder is removed and created again so that links from an earlier share cannot
			// survive.
			folderFile.rmDir(true);
			folderFile.mkdirs(true);
			Map<String, String> fileMapping;
			try {
				// The image's emulated mount point string is what selects the naming scheme in
				// getFileMapping.
				fileMapping=getFileMapping(ctx,dirs,folderFile.getRealPath(),image.getEmulatedMountPoint());
			} catch (MsgException e) {
				Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_LONG).show();
				return null;
			}
			for(Map.Entry<String, String> entry:fileMapping.entrySet()) {
				// Both link ends are wrapped by validNameForShell and single-quoted so that each
				// path reaches ln as one argument.
				Fileroot.run( "usbsharer ln -s '"+Fileroot.validNameForShell(
							getUnemulatedPath(entry.getKey()))+"' "+
							"'"+Fileroot.validNameForShell(entry.getValue())+"'");
			}
			// The .name file is rewritten with the image's unemulated path so that
			// getRealMultiFolderName can map this folder back to the image.
			folderFileInsideConfig.rm();
			try {
				folderFileInsideConfig.createWithText( image.getUnEmulatedPath());
			} catch (IOException e) {
				e.printStackTrace();
				folderFile=null;
			}

			return folderFile;
		}
		Toast.makeText(ctx, R.string.nodirectoriestoshare, Toast.LENGTH_LONG).show();
		return null;
	}
	/**
	 * Carries a user-facing message that createMultiFolderFolder shows as a toast.
	 */
	private static class MsgException extends Exception{
		public MsgException(String msg) {
			super(msg);
		}			
	}

	public static class NoCdromException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * patternMaping is compared with the localized scheme names; any other value keeps the
	 * original names.
	 */
	private static  Map<String, String> getFileMapping(Context ctx,Vector<String> dirs, String vFolderPath, String patternMaping) throws MsgException{
		if(ctx.getString(R.string.map_8_3).equals(patternMaping)){
			return getFileMapping_Map8_3(ctx,dirs,vFolderPath);
		}else if(ctx.getString(R.string.map_cdnn).equals(patternMaping)){
			return getFileMapping_MapCDnn(ctx,dirs,vFolderPath);
		}else{
			return getFileMapping_NoMap(ctx,dirs,vFolderPath);
		}
	}
	/**
	 * The base name is split at its first '.', keeping at most 8 name characters. Without a dot,
	 * characters past 8 spill into the extension, which is cut to 3. Both parts are then
	 * lowercased and cleaned. E.g. "My.Photos.2020" gives "my.pho", and "longfilename" gives
	 * "longfile.nam". A clash retries with idx 1, 2, ... until the name is unused.
	 */
	private static Map<String, String> getFileMapping_Map8_3(Context ctx,Vector<String> dirs, String vFolderPath) throws MsgException {
		Map<String,String> res=new HashMap<String,String>(dirs.size()); 
		for(String s:dirs){
			String orgBasename=extractName(s);
			int ptoIdx=orgBasename.indexOf('.');
			String name;
			String ext;
			if(ptoIdx>=0){
				name=orgBasename.substring(0,Math.min(8,ptoIdx));
				ext=orgBasename.substring(ptoIdx+1, orgBasename.length());
			}else{
				if(orgBasename.length()>8){
					name=orgBasename.substring(0,8);
					ext=orgBasename.substring(8, orgBasename.length());
				}else{
					name=orgBasename;
					ext="";
				}
			}
			if(ext.length()>3)
				ext=ext.substring(0, 3);
			name=replace83Chars(name);
			ext=replace83Chars(ext);
			String destName=vFolderPath+"/"+getComposedName(ctx,name,ext,0);
			int idx=1;
			while(res.containsValue(destName)){
				destName=vFolderPath+"/"+getComposedName(ctx,name,ext,idx);
				idx++;
			}
			res.put(s, destName);
		}
		return res;
	}

	/**
	 * idx 0 gives name.ext; 1–9 gives name.e~N, or name.~N when there is no extension; 10–99 gives
	 * name.~N and drops the extension. From 100 up it throws MsgException. E.g. ("my","pho",2)
	 * gives "my.p~2".
	 */
	private static String getComposedName(Context ctx, String name, String ext, int idx) throws MsgException {
		if(idx<0)
			throw new RuntimeException("Unexpected "+idx);
		else if(idx==0){
			if(ext==null || ext.length()<=0)
				name=name;
			else
				name=name+"."+ext;
		}else if(idx<10){
			if(ext==null || ext.length()<=0)
				name=name+".~"+(idx);
			else
				name=name+"."+ext.charAt(0)+"~"+(idx);
		}else if(idx<100){
			name=name+".~"+(idx);
		}else{
			throw new MsgException(ctx.getString(R.string.map_error_toomaching83));
		}
		return name;
	}

	/**
	 * Lowercases the string, then every character above 127 or in the list is replaced by '_'
	 * throughout the string, e.g. "a+b" gives "a_b".
	 */
	private static String replace83Chars(String string) {
		String s = string.toLowerCase();
		String replace=".*?<>|\":/\\[];,+='";
		for (int i = 0; i < s.length(); i++) {
		  char curChar = s.charAt(i);
		  if( curChar>127 )
			  s = s.replace(curChar, '_');
		  else{
			  int idx=replace.indexOf(curChar);
			  if(idx>=0)
				  s = s.replace(replace.charAt(idx), '_');
		  }
		}
		return s;		
	}

	/**
	 * Names follow list order, CD01, CD02, ...; 99 or more directories are rejected, so the
	 * highest name is CD98.
	 */
	private static Map<String, String> getFileMapping_MapCDnn(Context ctx,Vector<String> dirs, String vFolderPath) throws MsgException {
		if(dirs.size()>=99)
			throw new MsgException(ctx.getString(R.string.map_error_morethan99dirs));
		Map<String,String> res=new HashMap<String,String>(dirs.size()); 
		for(int i=0;i<dirs.size();i++){
			String orgDestName=vFolderPath+"/"+String.format("CD%02d",i+1);
			res.put(dirs.get(i), orgDestName);
		}
		return res;
	}
	/**
	 * Keeps each base name and adds ~1, ~2 on clashes, so ".../x/docs" and ".../y/docs" become
	 * "docs" and "docs~1".
	 */
	private static Map<String, String> getFileMapping_NoMap(Context ctx,Vector<String> dirs, String vFolderPath) {
		Map<String,String> res=new HashMap<String,String>(dirs.size()); 
		for(String s:dirs){
			String orgDestName=vFolderPath+"/"+extractName(s);
			String destName=orgDestName;
			
			int suffix=1;
			while(res.containsValue(destName)){
				destName=orgDestName+"~"+suffix;
				suffix++;
			}
			res.put(s, destName);
		}
		return res;
	}
	/**
	 * Returns the text after the last '/': the whole string if there is no slash, and empty if the
	 * path ends in one.
	 */
	private static String extractName(String s) {
		return s.substring(s.lastIndexOf('/')+1);
	}

	public static boolean isMultiFolder(String imageFile) {
		return imageFile.startsWith(USB_MULTI_FOLDER_FILE);
		
	}

	/**
	 * On emulated storage, the app-visible external storage prefix is replaced with
	 * getExternalStorageDirectory's value; other paths are unchanged.
	 */
	public static String convertExternalStorageToShell(String path) {
		if(isStorageEmulated() ){
			String emulatedPath=Environment.getExternalStorageDirectory().getAbsolutePath() ;
			if(path.startsWith(emulatedPath)){
				path=getExternalStorageDirectory()+path.substring(emulatedPath.length());
			}
		}
		return path;
	}

	/**
	 * Without emulation this is Environment's directory; with emulation it is Fileroot's
	 * EXTERNAL_STORAGE value, or "/sdcard" when that is null.
	 */
	@SuppressLint("SdCardPath")
	public static String getExternalStorageDirectory() {
		String ret;
		if(!isStorageEmulated() ){
			ret=Environment.getExternalStorageDirectory().getAbsolutePath();
		}else{
			ret= Fileroot.getEXTERNAL_STORAGE();
			if(ret==null){
				ret="/sdcard";				
			}
		}
		return ret;
	}
}
