/*
 * Switches the USB gadget to mass storage and back on ICS or later. setFunctionsMassStorage
 * rewrites the gadget files under CLASS_DIR, sets sys.usb.state, and can leave the
 * /dev/SMdir/ums_autorestore flag. checkRestoreUMS later restores the persisted config through
 * setFunctionsDefault once no lun is used. Both switches run off the main thread and mark
 * statusUMS UPDATING while they work, which isIntermediateStatus exposes and LunStatusListener is
 * told about.
 */
package os.devwom.usbsharer.sharer;

import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.utils.LunStatusListener;
import os.devwom.utils.DevelOptions;
import os.devwom.utils.Fileroot;

public class UMSStatusControler {
    private static final String LOG_TAG=UMSStatusControler.class.getName();
	/**
	 * Guarded by statusLock; it is UPDATING only while a switch is running.
	 */
	private static Status statusUMS=Status.FREE;
	private static final Object statusLock=new Object();
    private static String CLASS_DIR="/sys/class/android_usb/android0/";
	private static String GOOGLE_VENDOR_ID="18d1";
	private static String GOOGLE_PRODUCT_ID="0001";
	private static String MASS_STORAGE="mass_storage";

	/**
	 * Does nothing when UMS is already on or the SDK is older than ICS. It returns false only when
	 * UMS turns out to be on during the switch. Called from the main thread, it returns true
	 * before the worker has done anything.
	 */
	static boolean setFunctionsMassStorage(final boolean autorestoreIfNeeded){
		boolean ok=true;
		if(!isUmsEnabled() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(Thread.currentThread().equals(Looper.getMainLooper().getThread())){
				new Thread(){
					public void run(){
						setFunctionsMassStorage(autorestoreIfNeeded);
					}
				}.start();

			}else{
				try{
					setUMSStatus(Status.UPDATING);

					// Checked again after UPDATING is set, because another thread may have
					// switched in the meantime.
					if(isUmsEnabled()){
						USApp.toastShowInMain(USApp.getContext().getString(R.string.alreadyums), Toast.LENGTH_LONG);
						setUMSStatus(Status.FREE);
						return false;
					}
					
					Fileroot
							enable=new Fileroot(CLASS_DIR+"enable"),
							idVendor=new Fileroot(CLASS_DIR+"idVendor"),
							idProduct=new Fileroot(CLASS_DIR+"idProduct"),
							functions=new Fileroot(CLASS_DIR+"functions");

                    // All four gadget files must exist; a missing one raises an IOException that
                    // is handled below.
                    if(!enable.exists()){throw new FileNotFoundException("Not found "+enable.getRealPath());}
                    if(!idVendor.exists()){throw new FileNotFoundException("Not found "+idVendor.getRealPath());}
                    if(!idProduct.exists()){throw new FileNotFoundException("Not found "+idProduct.getRealPath());}
                    if(!functions.exists()){throw new FileNotFoundException("Not found "+functions.getRealPath());}

                    // The gadget is disabled while the ids and the function list change, then
                    // enabled again. With the ADB debug option the list is "mass_storage,adb".
                    enable.createWithText("0");
					idVendor.createWithText(GOOGLE_VENDOR_ID);
					idProduct.createWithText(GOOGLE_PRODUCT_ID);
					String functs;
					if(DevelOptions.ENABLE_DEBUG_ADB){
						functs=MASS_STORAGE+",adb";
					}else{
						functs=MASS_STORAGE;
					}
					functions.createWithText(functs);
					enable.createWithText("1");
					// sys.usb.state is set to the same list, and isUmsEnabled reads this property.
					Fileroot.run("setprop sys.usb.state "+functs);
					Fileroot.run("myls -enableums");
				}catch (IOException e){
					USApp.toastShowInMain(e.getMessage(), Toast.LENGTH_LONG);
					USApp.sleep(2000);
					setUMSStatus(Status.FREE);
					throw new RuntimeException(e);
				}
				if(autorestoreIfNeeded){
					setAutoRestore(true);
				}
				setUMSStatus(Status.FREE);
			}
		}
		return ok;
	}

	/**
	 * Restores the config stored in persist.sys.usb.config by copying it to sys.usb.config.
	 * getprop must exit 0 and give exactly one non-empty line, or the restore fails with a toast
	 * and an unchecked throw. The auto-restore flag is cleared only on success. Called from the
	 * main thread, it returns true before the work is done.
	 */
	static boolean setFunctionsDefault(){
		if(Thread.currentThread().equals(Looper.getMainLooper().getThread())){
			new Thread(){
				public void run(){
					setFunctionsDefault();
				}
			}.start();
		}else{
			try{
                setUMSStatus(Status.UPDATING);
                ArrayList<String> lines=new ArrayList<>();
                if(Fileroot.run("getprop persist.sys.usb.config", lines)!=0){
                	throw new IOException("Unable get, REBOOT your device");
				}
                if(lines.size()!=1){
                	throw new IOException("Unexpected lines, REBOOT your device");
				}
                String f=lines.get(0);
                if(f==null || f.length()<=0){
                	throw new IOException("Unexpected result, REBOOT your device");
				}
                if(Fileroot.run("setprop sys.usb.config "+f)!=0){
                	throw new IOException("Unable restore, REBOOT your device");
				}
			}catch (IOException e){
				USApp.toastShowInMain(e.getMessage(), Toast.LENGTH_LONG);
				USApp.sleep(2000);
				setUMSStatus(Status.FREE);
				throw new RuntimeException(e);
			}
			setAutoRestore(false);
			setUMSStatus(Status.FREE);
		}
		return true;
	}

    /**
     * The exit code is ignored: the result is true only for exactly one output line containing
     * mass_storage, so "mass_storage,adb" counts.
     */
    static boolean isUmsEnabled(){
    	ArrayList<String> lines=new ArrayList<>();
		Fileroot.run("getprop sys.usb.state", lines);
		return lines.size()==1 && lines.get(0) !=null && lines.get(0).contains(MASS_STORAGE);
    }

	/**
	 * Acts only when CLASS_DIR exists. The flag file holds "1" when set and is removed to clear
	 * it; write errors are only printed.
	 */
	private static void setAutoRestore(boolean enable){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			Fileroot dir=new Fileroot(CLASS_DIR);
			if(!dir.exists()){
				SMsg.e(LOG_TAG,"Class dir does not exist");
			}else{
				final Fileroot autorestore=new Fileroot("/dev/SMdir/ums_autorestore");
				if(enable){
					try{
						autorestore.createWithText("1");
					}catch(IOException e){
						e.printStackTrace();
					}
				}else{
					autorestore.rm();
				}
			}
		}
	}
	
	//Does the work off the main thread; calls from the main thread are moved to a new thread
    public static synchronized void checkRestoreUMS(){
    	if(Thread.currentThread().equals(Looper.getMainLooper().getThread())){
        	new Thread(){
        		public void run(){
        			checkRestoreUMS();
                }
        	}.start();
        }else{
        	// Any used lun blocks both the restore and the FUSE stop.
        	boolean somethingShared=false;
    		for(LunControler c: sysManager.getLuns()){
    			if(c.isUsed()){
    				somethingShared=true;
    				break;
    			}
    		}
    		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                // Restores only if setFunctionsMassStorage left the flag. The restore runs
                // synchronously because this is already a worker thread.
                if(new Fileroot("/dev/SMdir/ums_autorestore").exists() && !somethingShared){
                    if(!setFunctionsDefault()){throw new RuntimeException();}
                    USApp.post(new Runnable() {
						public void run() {
							Toast.makeText(USApp.getContext(), R.string.umsmoderestored, Toast.LENGTH_SHORT).show();
						}
					});
                }
            }
			// On JELLY_BEAN_MR1 or later, FUSE is stopped whenever no lun is used, whether or not
			// the flag exists.
			if(!somethingShared)
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
	    			KernelDriver.stopFUSE();
				}
    	}
    }

	/**
	 * Listeners are notified outside the lock.
	 */
	private static void setUMSStatus(Status status){
		synchronized (statusLock){
			statusUMS=status;
		}
		LunStatusListener.notifySharingChange();
	}
	/**
	 * True while any switch is UPDATING.
	 */
	static boolean isIntermediateStatus(int nLun){
		synchronized (statusLock){
			return statusUMS != Status.FREE;
		}
	}
	private enum Status{FREE, UPDATING}
}
