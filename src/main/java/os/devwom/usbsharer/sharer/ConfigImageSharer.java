/*
 * Entry points that share and unshare configured images on a lun. shareConfigImage rejects busy
 * luns and a missing virtual-folder driver, then routes by image kind: plain folders go to
 * shareFolder, multi-directory images are first merged into one folder and then go to shareFolder,
 * and everything else goes to SharerFactory. shareFolder may ask for the lun's emulation type
 * through a dialog before FolderImageCreator builds the image on its own thread. The broadcast
 * handlers match an intent's file or multidir URI against the stored image records, and every
 * unshare call is passed on to SharerFactory.
 */
package os.devwom.usbsharer.sharer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.actionManager;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImageDB;
import os.devwom.usbsharer.dialogs.QuickLunKindDialog;
import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.kerneldrivers.nbdDownloaderDilalog;
import os.devwom.utils.Fileroot;

public class ConfigImageSharer {
	/**
	 * URI scheme used by intents that name a multi-directory image instead of a single path.
	 */
	private static final String MULTIDIR_SCHEME="multidir";
	public static final String INTENT_SHARE="os.devwom.usbsharer.sharer.ACTION_SHARE";
	public static final String INTENT_UNSHARE="os.devwom.usbsharer.sharer.ACTION_UNSHARE";
	/**
	 * Shares the image only if the virtual folder driver is available.
	 */
	public static void shareConfigImage(final nbdDownloaderDilalog.nbdDialogManager ac,actionManager.ActionDoneListener lst,final configImage Image,final int nLun,boolean force_share,boolean ro,long size,long numFiles,String pass
			){
			// This overload only checks that the driver is present; if it is absent, nothing
			// happens and no install is offered.
			if(KernelDriver.hasVFolderDriver(ac))
				shareConfigImage((Context)ac,lst,Image,nLun,force_share,ro,size,numFiles,pass);
	}
	public static void shareConfigImage(final Context ac,actionManager.ActionDoneListener lst,final configImage Image,final int nLun,boolean forcedShare,boolean ro,long size,long numFiles,String pass
			){
		// isUsed already shows the "occupied" toast, so returning early here is enough.
		if(isUsed(nLun))return;
		if(!KernelDriver.ensureVFolderDriver(ac))return;
		if(Image.isDirectory())
			shareFolder(ac,lst,Image.getAutoUnshare(),nLun,Image.getUnEmulatedPath(),ro,forcedShare,Image.getEncryptedPartitionedShare(),Preferences.getEmulationType(nLun),size,numFiles,Image.getName());
		else if(Image.isMultiDir())
			shareMultiFolder(ac,lst,nLun,Image,ro,forcedShare,size,numFiles,Image.getName());
		else
			SharerFactory.shareImage(Image.getAutoUnshare(),ac,nLun,Image.getUnEmulatedPath(),ro,forcedShare,pass,Image.getName());
	}
	/**
	 * The optional int extra "device" chooses the lun (0 when absent), and the intent data URI
	 * chooses which stored image to share.
	 */
	public static void shareBroadcastIntent(Context ctx,Intent intent){
		String _TAG="UsbSharer Broadcast";
		configImage[] images=configImageDB.getRecords(USApp.getContext());
		int nlun=0;
		if(intent.hasExtra("device"))
			nlun=intent.getIntExtra("device", -1);
		ArrayList<LunControler> luns=sysManager.getLuns();
		// Valid luns are the list indexes, e.g. with two luns only 0 and 1 pass; a -1 from an
		// extra of the wrong type is also rejected.
		if(nlun>=luns.size()||nlun<0){
			SMsg.e(_TAG, "Invalid device "+nlun+" max="+(luns.size()-1));return;
		}
		// A lun that already has an image is refused with a log entry and a toast, not shared
		// over.
		if(luns.get(nlun).getSharedImage()!=null){
			SMsg.e(_TAG, ctx.getString(R.string.deviceoccupied,nlun));
			USApp.toastShowInMain(ctx.getString(R.string.deviceoccupied,nlun), Toast.LENGTH_SHORT);
			return;
		}

		String scheme=intent.getScheme();
		if(scheme==null||!(scheme.equals("file")||scheme.equals(MULTIDIR_SCHEME))){
			SMsg.e(_TAG, "Invalid scheme "+scheme+" allowed file or "+MULTIDIR_SCHEME);
			return;
		}
		boolean isMultidir=scheme.equals(MULTIDIR_SCHEME);
		String path=intent.getData().getPath();
		String p=path;
		// One replaceAll pass does not remove every repeat, e.g. "/a///b" becomes "/a//b", so the
		// loop runs until the string stops changing ("/a/b").
		do{
			p=path;
			path=p.replaceAll("//", "/");
		}while(!path.equals(p));
		if(isMultidir){
			if(path.startsWith("/"))
				path=path.substring(1);
			SMsg.d(_TAG,"To share multidir "+path+" using device "+nlun);
		}else{
			SMsg.d(_TAG,"To share path "+path+" using device "+nlun);
		}
		// The first record of the same kind whose emulated path matches exactly is shared, and the
		// method returns.
		for(int j=0;j<images.length;j++){
			if(isMultidir!=images[j].isMultiDir())
				continue;
			if(images[j].getEmulatedPath().equals(path)){
				SMsg.d(_TAG,ctx.getString(R.string.autosharing,images[j].getName()));
				USApp.toastShowInMain(ctx.getString(R.string.autosharing,images[j].getName()), Toast.LENGTH_SHORT);
				configImage im=images[j];
				// Any share mode other than RW is shared read-only.
				boolean ro=!(im.getShareMode()==configImage.ShareMode.RW);
				// The share is forced, has no listener and no password, and size and file count of
				// -1 mean they are unknown.
				shareConfigImage(ctx,null,images[j],nlun,true,ro,-1,-1,null);
				return;
			}
		}
		// When nothing matches, the log lists every URI this handler would accept.
		SMsg.d(_TAG,"Image to share not found"+"\nAvailable data intent:");
		for(int j=0;j<images.length;j++){
			if(images[j].isMultiDir())
				SMsg.d(_TAG,"multidir:///"+images[j].getEmulatedPath());
			else
				SMsg.d(_TAG,"file://"+images[j].getEmulatedPath());
		}
	}
	/**
	 * Unlike sharing, the lun comes from the matched image record, so this intent needs no
	 * "device" extra.
	 */
	public static void unshareBroadcastIntent(Context ctx,Intent intent){
		String _TAG="UsbUnSharer Broadcast";
		configImage[] images=configImageDB.getRecords(USApp.getContext());

		String scheme=intent.getScheme();
		if(scheme==null||!(scheme.equals("file")||scheme.equals(MULTIDIR_SCHEME))){
			SMsg.e(_TAG, "Invalid scheme "+scheme+" allowed file or "+MULTIDIR_SCHEME);
			return;
		}
		boolean isMultidir=scheme.equals(MULTIDIR_SCHEME);
		String path=intent.getData().getPath();
		String p=path;
		do{
			p=path;
			path=p.replaceAll("//", "/");
		}while(!path.equals(p));
		if(isMultidir){
			if(path.startsWith("/"))
				path=path.substring(1);
			SMsg.d(_TAG,"To unshare multidir "+path);
		}else{
			SMsg.d(_TAG,"To unshare path "+path);
		}
		for(int j=0;j<images.length;j++){
			if(isMultidir!=images[j].isMultiDir())
				continue;
			if(images[j].getEmulatedPath().equals(path)){
				configImage im=images[j];
				// A negative value means the image is not shared on any lun, and the user is told
				// so.
				int nLun=im.getSharerImage();
				if(nLun<0){
					SMsg.d(_TAG, ctx.getString(R.string.notshared,images[j].getName()));
					USApp.toastShowInMain(ctx.getString(R.string.notshared,images[j].getName()), Toast.LENGTH_SHORT);
					return;
				}
				SMsg.d(_TAG,"To unshare device "+nLun);
				unShare(ctx,nLun,true);
				SMsg.d(_TAG,ctx.getString(R.string.autounsharing,images[j].getName()));
				USApp.toastShowInMain(ctx.getString(R.string.autounsharing,images[j].getName()), Toast.LENGTH_SHORT);
				return;
			}
		}
		SMsg.d(_TAG,"Image to unshare not found"+"\nAvailable data intent:");
		for(int j=0;j<images.length;j++){
			if(images[j].isMultiDir())
				SMsg.d(_TAG,"multidir:///"+images[j].getEmulatedPath());
			else
				SMsg.d(_TAG,"file://"+images[j].getEmulatedPath());
		}
	}

	private static void shareFolder(final Context ac,actionManager.ActionDoneListener lst,final boolean autoUnshare,final int nLun,String folderR,final boolean ro,final boolean force,final boolean doSharePartitioned,final int emulationType,final long sizeRec,final long numFilesRec,final String configName){
		if(!KernelDriver.ensureVFolderDriver(ac))return;
		// The path is converted back to its unemulated form before the image is built.
		final String folder=sysManager.getUnemulatedPath(folderR);
		// Size and file count are kept only as a pair; e.g. size 500 with count -1 turns both into
		// -1.
		final long size=(sizeRec>=0&&numFilesRec>=0)?sizeRec:-1;//ignore if have just one value invalid
		final long numFiles=(sizeRec>=0&&numFilesRec>=0)?numFilesRec:-1;//ignore if have just one value invalid
		if(isUsed(nLun))return;
		// A non-positive emulation type means the lun kind is not configured. Only an Activity can
		// show the chooser dialog, so other contexts just get a toast, which names the lun only
		// when there is more than one.
		if(emulationType<=0){
			if(!(ac instanceof Activity)){
				USApp.toastShowInMain(ac.getString(R.string.deviceunconfiguredautoshare,(sysManager.getLuns().size()>1)?(" "+nLun):""), Toast.LENGTH_LONG);
				return;
			}
			// After the user picks a type, shareFolder runs again with that type and the already
			// normalized size and count, and then the listener refreshes its content.
			new QuickLunKindDialog(ac,false,nLun,new QuickLunKindDialog.OnOk(){
				@Override
				public void onOk(int emulationT){
					shareFolder(ac,lst,autoUnshare,nLun,folderR,ro,force,doSharePartitioned,emulationT,size,numFiles,configName);
					if(lst!=null)lst.updateContent();
				}
			}).show();
			return;
		}
		// Type 1 is a CD, type 2 a CD with 512-byte sectors, and any other positive type a disk.
		// Partitioning is kept only for disks, and a toast warns when it was requested for either
		// CD type.
		boolean shareAsCD=(emulationType==1)?true:false;//cd
		boolean shareAsCD512=(emulationType==2)?true:false;//cd with 512 byte sectors
		boolean sharePartitioned=((!shareAsCD)&&(!shareAsCD512)&&doSharePartitioned);
		if(doSharePartitioned&&(shareAsCD||shareAsCD512))
			USApp.toastShowInMain(R.string.cdnopartition, Toast.LENGTH_LONG);
		
		// The CD flag passed on here is true only for type 1.
		FolderImageCreator.createShareFolderImage(ac,autoUnshare,nLun,folder, ro, force,sharePartitioned,shareAsCD,size,numFiles,configName);
	}
    private static void shareMultiFolder(final Context ac,actionManager.ActionDoneListener lst,final int nLun,final configImage image,final boolean ro,final boolean force,final long size,final long numFiles,final String configName){
    	if(!KernelDriver.ensureVFolderDriver(ac))return;
    	if(isUsed(nLun))return;
		// A null folder means the multi-directory folder could not be built, and the share stops
		// silently.
		Fileroot folderFile=sysManager.createMultiFolderFolder(ac,nLun, image,ro,force);
		if(folderFile!=null)
			shareFolder(ac,lst,image.getAutoUnshare(),nLun,folderFile.getRealPath(), ro, force,image.getEncryptedPartitionedShare(),Preferences.getEmulationType(nLun),size,numFiles,configName);
    }    
	private static boolean isUsed(int nLun){
		// A lun counts as busy when it has a shared image or when LunStatusControler reports it in
		// use, for example while a folder image is still being built.
		if(sysManager.isLunUsed(nLun)||LunStatusControler.isUsed(nLun)){
			USApp.toastShowInMain(R.string.usboccupied, Toast.LENGTH_SHORT);
			return true;
		}
		return false;
	}
	//from image
	public static void shareImage(final boolean autoUnshare,final Context ctx,final int lun,final String image,final boolean ro,final boolean force,final String configName){
		if(isUsed(lun))return;
		SharerFactory.shareImage(autoUnshare,ctx,lun,image,ro,force,configName);
	}
	//any
	public static void unShare(final Context ctx,final int lun, final boolean force) {
		SharerFactory.unShare(ctx,lun, force);
	}
	public final static void forceExecuteUnshare(final Context ctx,final int nLun,final String imageFile){
		SharerFactory.forceExecuteUnshare(ctx,nLun, imageFile);
	}
	/**
	 * Unshares every used lun.
	 */
	public static void unShareAll(final Context ctx,boolean force){
		// The running index turns each list position into its lun number, because luns are
		// addressed by their index in getLuns.
		int i=0;
		for(LunControler c:sysManager.getLuns()){
    		if(c.isUsed())
    			unShare(ctx,i,force);
    		i++;
		}
	}
	public static void unShare(final Context ctx,final String unshareImage,boolean force) {
		SharerFactory.unShare(ctx, unshareImage, force);
	}
    public static boolean isIntermediateStatus(final int nLun){
    	// A lun is in transition if either the USB function controller or the lun status
    	// controller says so.
    	return UMSStatusControler.isIntermediateStatus(nLun)||LunStatusControler.isIntermediateStatus(nLun);
    }
}
