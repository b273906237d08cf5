/*
 * Switches read-only mount points to read-write around a root file operation and back again,
 * keeping a log so an interrupted switch can be undone later. The constructor picks, from the
 * mount table, the read-only mounts that hold the given files. mount(true) remounts them writable
 * and records each one in the log file; mount(false) remounts them read-only and deletes the log
 * once all succeed. checkUncompleteRemount must run first, because it creates the log handle that
 * mount requires, and it offers to restore any mounts the log still lists. The static restoredOK
 * flag is shared by every instance and every dialog path.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

public class AutoRW_RO_Manager {
	/**
	 * Shared by all instances; it stays null until checkUncompleteRemount first runs, and mount
	 * throws if it is still null.
	 */
	private static SMBFilerootFile logFile = null;
	/**
	 * Mount table captured when the instance is built; later mount changes are not seen by this
	 * instance.
	 */
	private final MountManager.MountInfoFilerootFile[] mi = MountManager.getMountInfo();
	/**
	 * Mount points that were read-only and hold at least one of the constructor's files; these are
	 * the only ones mount switches.
	 */
	private final ArrayList<String> restorableRODirs = new ArrayList<String>();
	/**
	 * Set once the log has been found absent, fully restored, or dismissed; after that, later
	 * checkUncompleteRemount calls return at once.
	 */
	private static boolean restoredOK = false;;
	
	
	
	/**
	 * On the first call it builds the log handle from the package name; on later calls it does
	 * nothing once restoredOK is set. If the log still exists, a non-cancelable dialog lets the
	 * user remount the listed paths read-only or delete the log without restoring.
	 */
	public static synchronized void checkUncompleteRemount(final Context ctx) {
		if (logFile == null) {
			StaticInterface.cmds.initFilerrot(ctx);
			logFile = PluginManager.getNewSMBFilerootFile("/dev/.SMmountlog."+ctx.getPackageName());	
		}else
			if (restoredOK) return; 
		
		// Reload so exists() reflects the file as it is now, not as it was when the handle was
		// made or last checked.
		logFile.reload();
		if (logFile.exists()) {			
			FloatingDialogBuilder d = new FloatingDialogBuilder(ctx);			
			d.setTitle(R.string.warning);
			
			d.setMessage(R.string.uncompleteremount);					
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							restoreLogFile(ctx);								
							break;
						case DialogInterface.BUTTON_NEGATIVE:					
							logFile.delete();
							setRestoredOK(true);
							break;					
					}
				}
			};
		
			d.setPositiveButton(android.R.string.yes,listener);
			d.setNegativeButton(R.string.notrecomended,listener);		
			d.setCancelable(false);	
			d.show();
			
		}else
			setRestoredOK(true);
					
	}
	
	
	/**
	 * Shown when restoring failed and processes are still using the mount points: retry, give up
	 * and drop the log, or kill those processes and then retry.
	 */
	private static void tryKillAndRemount(final Context ctx, final Vector<MountManager.MPointUsed> usinInfo) {
		
		FloatingDialogBuilder d = new FloatingDialogBuilder(ctx);
		d.setTitle(R.string.warning);
		d.setMessage(MountManager.printUsesWarnKill(ctx, usinInfo));
	
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						restoreLogFile(ctx);								
						break;
					case DialogInterface.BUTTON_NEGATIVE:					
						logFile.delete();
						setRestoredOK(true);
						break;		
					case DialogInterface.BUTTON_NEUTRAL:
						MountManager.killRWProcesses(usinInfo);
						restoreLogFile(ctx);
						break;
				}
			}
		
		};
	
		d.setPositiveButton(R.string.tryagain,listener);
		d.setNegativeButton(R.string.notrecomended,listener);		
		d.setNeutralButton(R.string.killandremount, listener);
		
		d.setCancelable(false);	
		d.show();
	}
	
	private static synchronized void setRestoredOK(boolean value) {
		restoredOK=value;
	}
	
	/**
	 * Each log line is one mount point; all are remounted read-only, and the log is removed only
	 * when every one succeeds. On failure it either offers to kill the processes holding the
	 * mounts or re-shows the warning dialog, which runs again because restoredOK was just cleared.
	 */
	private static synchronized void restoreLogFile(final Context ctx) {
		boolean allOk = true;
		String[] lines = null;
		
		try {		
			lines = logFile.readText().split("\n");
			for (int i=0;i<lines.length;i++) {					
				if (!MountManager.remountDevicesPath(lines[i], false))
					allOk = false;										
			}
			if (allOk) logFile.delete();							
		} catch (IOException e) {
			allOk=false;
			e.printStackTrace();
			Toast.makeText(ctx, R.string.unablecompleteaction, Toast.LENGTH_SHORT).show();
		}				
		setRestoredOK(allOk);
		if (!allOk) {
			// lines is still null here when reading the log threw.
			Vector<MountManager.MPointUsed> usinInfo = MountManager.getUsinInfo(lines);
			if (usinInfo!=null && usinInfo.size()>0) 
				tryKillAndRemount(ctx, usinInfo);
			else 
				checkUncompleteRemount(ctx);
		}
		
	}
	
	/**
	 * Only in root mode: walks the mount table from its last entry back to the first, and the
	 * foundOrg, foundFile and foundFile2 flags stop a file from matching twice. Example: with
	 * entries [/, /system], /system is visited first, so /system/app/x.apk is claimed by /system
	 * and the later "/" prefix match is skipped. A mount is kept only if it matched something and
	 * its info starts with "RO".
	 */
	public AutoRW_RO_Manager(ArrayList<SMBFileroot> files, SMBFileroot file, SMBFileroot file2) {		
		this();
		if (StaticInterface.cmds.getRootMode()) {
			boolean[] foundOrg = new boolean[files!=null?files.size():0];
			for (int i=0;i<foundOrg.length;i++) foundOrg[i]=false;
			boolean foundFile = false;			
			boolean foundFile2 = false;
			String mountpoint;
			boolean ro;
			for (int i=mi.length-1;i>=0;i--) {
				mountpoint = mi[i].getMpoint();
				boolean needAdding = false;
				ro = mi[i].getInfo().startsWith("RO");
				// Append a slash so /system does not match /systemx/...; the root is left as "/"
				// since it already ends in one.
				if (!mountpoint.equals("/")) mountpoint=mountpoint+"/";					
				if (checkAddingToRW_RO_Dirs(mi[i], mountpoint, ro, files, foundOrg)) {
					needAdding=true;
				}
				if (!foundFile && checkAddingToRW_RO_Dir(mi[i], mountpoint, ro, file)) {
					foundFile = true;
					needAdding=true;
				}
				if (!foundFile2 && checkAddingToRW_RO_Dir(mi[i], mountpoint, ro, file2)) {
					foundFile2 = true;
					needAdding=true;
				}
				if (needAdding && ro) {
					restorableRODirs.add(mi[i].getMpoint());
				}
				
			}
		}
	}
	
	private AutoRW_RO_Manager() {
	}
	
	/**
	 * Marks each not-yet-found file in the list that lies under this mount and returns true if any
	 * did; foundOrg is indexed in step with files.
	 */
	private boolean checkAddingToRW_RO_Dirs(MountManager.MountInfoFilerootFile mi, String mountpoint,
			boolean ro, ArrayList<SMBFileroot> files, boolean[] foundOrg) {
		boolean addedToMountPoint = false;
		
		if (files!=null) {
			int i=0;						
			for (SMBFileroot f:files) {
				if (!foundOrg[i] && checkFileDirIncludedOn(mi, mountpoint, f)) {
					foundOrg[i]=true;
					addedToMountPoint=true;							
				}
				i++;
			}
		}		
	
		
		return addedToMountPoint;
	}


	/**
	 * 
	 * @param mi mi data
	 * @param mountpoint mountpoint of mi with '/' added at the end 
	 * @param fileDir file or dir to search
	 * @return true if is found in mi list (file or dir)
	 */
	private boolean checkFileDirIncludedOn(MountManager.MountInfoFilerootFile mi, String mountpoint,
			SMBFileroot fileDir) {
		// Only SMBFilerootFile entries can match; any other SMBFileroot gives false. The equals
		// test catches the mount point itself, which lacks the trailing slash.
		boolean addedToMountPoint = false;
		if (fileDir instanceof SMBFilerootFile) 
			if (((SMBFilerootFile)fileDir).getResolvedRealpath().startsWith(mountpoint) ||
					((SMBFilerootFile)fileDir).getResolvedRealpath().equals(mi.getMpoint())) {
				addedToMountPoint = true;									
		}
		return addedToMountPoint;
	}


	private boolean checkAddingToRW_RO_Dir(MountManager.MountInfoFilerootFile mi, String mountpoint, boolean ro, SMBFileroot file) {
		boolean addedToMountPoint = false;
		if (file!=null) {
			addedToMountPoint = checkFileDirIncludedOn(mi, mountpoint, file);
		}
		return addedToMountPoint;
	}


	public void mount(boolean rw, final Activity ctx) {
		mount(rw, ctx, 0);
	}	
	
	/**
	 * Remounts every stored directory to the requested mode in up to three passes (retry 0 to 2),
	 * one second apart. After the third failed pass it clears restoredOK and, on the UI thread,
	 * shows the unfinished-remount dialog so the user can restore from the log.
	 */
	private void mount(boolean rw, final Activity ctx, int retry) {
		if (retry>2) {
			setRestoredOK(false);
			ctx.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					checkUncompleteRemount(ctx);
				}
			});
		}else {
			boolean allOK = true;			
			String txt = "";
			if (logFile==null)
				throw new RuntimeException("Unexpected");
				
			for (String s:restorableRODirs) {
				if (MountManager.remountDevicesPath(s, rw)) {
					// Only mounts that actually switched are logged, so a later restore touches
					// just those.
					txt=txt+s+"\n";							
				}else allOK=false;
			}
			
			if (rw) {
				try {						
					// Each pass rewrites the whole log, so it lists the mounts switched on the
					// latest attempt.
					logFile.createWithText(txt);
				}catch (IOException e) {
					throw new RuntimeException("Creating",e);
				}
			}else if (allOK) 
				logFile.delete();
			
			if (!allOK) {		
				try {
					// Waits one second before the next pass; an interrupt only ends the wait early
					// and the retry still happens.
					Thread.sleep(1000);
				} catch (InterruptedException e) {						
					e.printStackTrace();
				}
				mount(rw, ctx, retry + 1);
			}
		}		
	}
	
	/**
	 * True when the constructor found at least one read-only mount to switch; always false when
	 * root mode was off.
	 */
	public boolean needsRemounting() {		
		return restorableRODirs.size()>0;
	}
	
	/**
	 * Danger confirmation dialog: positive maps to BRICK, neutral to SAFE and negative to CANCEL,
	 * each passed to the subclass's onClick. It cannot be dismissed without pressing a button.
	 */
	public static abstract class Alert extends FloatingDialogBuilder {

		public Alert(final Context context) {
			super(context);
			setTitle(R.string.danger);
		
			setMessage(R.string.aboutromodify);					
			
			DialogInterface.OnClickListener accion = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
						case DialogInterface.BUTTON_POSITIVE:
							Alert.this.onClick(AlertResponse.BRICK); //brick								
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							Alert.this.onClick(AlertResponse.SAFE); //safe
							break;
						case DialogInterface.BUTTON_NEGATIVE:					
							Alert.this.onClick(AlertResponse.CANCEL); //cancel
							break;
						default:throw new RuntimeException("Unexpected");
					}
				}
			};
		
			setPositiveButton(R.string.brick,accion);
			setNeutralButton(R.string.safeaction, accion);
			setNegativeButton(R.string.cancel,accion);		
			
			setCancelable(false);
		}
		
		protected abstract void onClick(AlertResponse response);
		
	}
	
	public static enum AlertResponse {BRICK,SAFE,CANCEL}
}
