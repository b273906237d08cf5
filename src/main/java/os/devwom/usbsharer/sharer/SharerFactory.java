/*
 * Shares a disk image on a USB mass-storage lun and takes it back off. By default the shareImage
 * overloads go through UMSActivity, which calls back here with the check turned off and lands in
 * executeShareImageUMSNoCheck. The share and unshare workers both run off the main thread and
 * update LunStatusControler as they go. Each one writes the image path, or a newline, into the
 * lun's file control and broadcasts the change. Each then arms or cancels a per-image alarm that
 * later delivers an unshare to broadcastReceiver. When unsharing, the image's config record
 * decides whether to act now, later or not at all.
 */
package os.devwom.usbsharer.sharer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharer.LunFileListener;
import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.broadcastReceiver;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImageDB;
import os.devwom.usbsharer.imgManager;
import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.usbEventsListener;
import os.devwom.usbsharer.usbSharerManager;
import os.devwom.utils.Fileroot;
import os.devwom.widget.ConfigureSharingDevices;

class SharerFactory {
    /**
     * Delay for forced shares with autoUnshare on: the alarm fires 30 * 1000 = 30000 ms after the
     * share is done.
     */
    private static final int DELAYED_SHARE_FORCE_SECONDS = 30;
    private static final String LOG_TAG=SharerFactory.class.getName();

    static void shareImage(final boolean autoUnshare, final Context ctx, final int lun, final String image, final boolean ro, final boolean force, final String configName){
        shareImage(autoUnshare, ctx, lun, image, ro, force, null, configName);
    }

    /**
     * Sets checkUmsEnabled to true and autoUMS to false, so the request passes through
     * UMSActivity.shareImage first.
     */
    static void shareImage(final boolean autoUnshare, final Context ctx, final int nlun, final String image, final boolean ro, final boolean force, String pass, final String configName){
        shareImage(autoUnshare, ctx, nlun, image, ro, force, pass, true, false, configName);
    }

    /**
     * With checkUmsEnabled false the share runs directly, and autoUMS decides whether mass storage
     * is switched on first. UMSActivity calls back with false, so the request never loops back
     * into it.
     */
    static void shareImage(final boolean autoUnshare, final Context ctx, final int nlun, final String image, final boolean ro, final boolean force, String pass, boolean checkUmsEnabled, boolean autoUMS, final String configName){
        if(checkUmsEnabled){
            UMSActivity.shareImage(autoUnshare, ctx, nlun, image, ro, force, pass, configName);
        }else{
            executeShareImageUMSNoCheck(autoUnshare, ctx, nlun, image, ro, force, pass, autoUMS, configName);
        }
    }
    
    /**
     * Synchronized, so share workers run one at a time. On the main thread this only starts a
     * worker thread that calls it again, then returns at once. The caller gets no result and never
     * sees exceptions from the worker. Every early return resets the lun to UNUSED, so the SHARING
     * status set first is not left behind.
     */
    private static synchronized void executeShareImageUMSNoCheck(final boolean autoUnshare, final Context ctx, final int nlun, final String image, final boolean ro, final boolean force, String pass, boolean setAutoums, final String configName){
        if(Thread.currentThread().equals(Looper.getMainLooper().getThread())){
            new Thread(){
                public void run(){
                    executeShareImageUMSNoCheck(autoUnshare, ctx, nlun, image, ro, force, pass, setAutoums, configName);
                }
            }.start();
        }else{
            // The lun is marked as being shared before any check, so each failure below has to
            // undo this.
            LunStatusControler.setLunStatus_SHARING_IMAGE(nlun, image, configName);
            USApp.sleep(100);
            if(setAutoums){
                // Mass storage is switched on with auto-restore, so the earlier USB functions come
                // back once no lun is used. If the switch throws, the lun is released before the
                // exception is rethrown.
                try{
                    UMSStatusControler.setFunctionsMassStorage(true);
                }catch(RuntimeException e){
                    LunStatusControler.setLunStatus_UNUSED(nlun);
                    throw e;
                }
            }
            LunControler ctrl=sysManager.getControler(nlun);
            // The lun must be empty here; sharing onto a used lun throws.
            if(ctrl.isUsed()){
                throw new RuntimeException("Unexpected used lun");
            }

            final boolean isVirtualImage=sysManager.isVirtualImage(image);

            if(!isVirtualImage){
                Fileroot img=new Fileroot(image);
                if(!img.exists()){
                    USApp.toastShowInMain(R.string.imagenotexist,Toast.LENGTH_LONG);
                    LunStatusControler.setLunStatus_UNUSED(nlun);
                    return;
                }else{
                    // Block devices can only be shared read-only. The share is refused when the
                    // lun has no ro control file, and also when the caller asked for read-write.
                    if(img.isBlock() && !ctrl.ro.exists()){
                        USApp.toastShowInMain(R.string.rodisabled,Toast.LENGTH_LONG);
                        USApp.toastShowInMain(R.string.blockneedro,Toast.LENGTH_LONG);
                        USApp.toastShowInMain(R.string.updatekernel,Toast.LENGTH_LONG);
                        LunStatusControler.setLunStatus_UNUSED(nlun);
                        return;
                    }else if(img.isBlock() && !ro){
                        USApp.toastShowInMain(R.string.blockneedro,Toast.LENGTH_LONG);
                        LunStatusControler.setLunStatus_UNUSED(nlun);
                        return;
                    }
                }
            }

            // A real image gets a config record the first time it is shared, with its mount path
            // made from getMntsDir() plus the file name, e.g. /x/disk.img maps to
            // getMntsDir()+"disk.img".
            if(!isVirtualImage && configImageDB.getRecord(ctx, image)==null){
                configImageDB.setRecord(ctx, new configImage(image, imgManager.getMntsDir()+ new File(image).getName()));
            }

            // The size is read before sharing because a memory loop image file is deleted below
            // once it is handed to the lun.
            final long imageSize=new Fileroot(image).getSize();

            try{
                // The ro flag is set before the image path is written, so the lun attaches the
                // image already in the chosen mode.
                ctrl.setRO(ctx, ro);

                // A non-empty passphrase sends the image through LUKS, which fills the lun file
                // itself. If that fails, ro is cleared and the lun is released.
                if(pass != null && pass.length()>0){
                    if(!usbSharerManager.shareLuks(image, pass, ctrl.file)){
                        USApp.toastShowInMain(R.string.unableshare, Toast.LENGTH_LONG);
                        ctrl.setRO(ctx, false);
                        LunStatusControler.setLunStatus_UNUSED(nlun);
                        return;
                    }
                }else{
                    // Writing the path into the lun's file control attaches the image. Real images
                    // are written as their unemulated path, virtual ones as given.
                    ctrl.file.createWithText(isVirtualImage?image:sysManager.getUnemulatedPath(image));
                    if(isVirtualImage){
                        if(sysManager.isVirtualMemoryLoopImage(image)){
                            //The memory loop image file is removed once it has been handed to the lun
                            new Fileroot(image).rm();
                        }
                    }
                }

                // The share count, the status and the EVENT_IMAGE_SHARED broadcast are updated
                // only after the lun holds the image.
                Preferences.updateNumSharedImages();
                LunStatusControler.setLunStatus_SHARED_IMAGE(nlun, image, configName);
                ctx.sendBroadcast(new Intent(usbEventsListener.EVENT_IMAGE_SHARED));
            }catch (IOException e){
                 throw new RuntimeException(e);
            }
            LunFileListener.startService(ctx);

            int emulationType=Preferences.getEmulationType(nlun);
            //Images above this size are rejected for CD emulation
            if(imageSize > 2250L*1024*1024 && (emulationType ==ConfigureSharingDevices.EMULATION_CD_2048  || emulationType==ConfigureSharingDevices.EMULATION_CD_512)){
                unShare(ctx, nlun, true);
                // This runs on a worker thread, so the dialog is built through USApp.post. Only an
                // Activity context can host it; other contexts get a toast.
                if(ctx instanceof Activity){
                    USApp.post(new Runnable() {
                        public void run() {
                            AlertDialog.Builder d=new AlertDialog.Builder(ctx);
                            d.setTitle(R.string.imagetoobig);
                            d.setMessage(R.string.tobigcdimage);
                            d.setPositiveButton(android.R.string.ok, null);
                            d.show();
                        }
                    });

                }else{
                    USApp.toastShowInMain(R.string.tobigcdimage, Toast.LENGTH_LONG);
                }
            }else{
                // Forced shares with autoUnshare get an alarm 30 s ahead, and forced shares
                // without it cancel any pending alarm. Unforced shares cancel the alarm when
                // usbEventsListener reports a connection, and otherwise unshare after 5000 ms.
                if(force){
                    unshareDelayed(ctx, image, autoUnshare?System.currentTimeMillis()+DELAYED_SHARE_FORCE_SECONDS*1000:-1);
                }else{
                    if(usbEventsListener.isConnected()){
                        unshareDelayed(ctx, image, -1);
                    }else{
                        unshareDelayed(ctx, image, System.currentTimeMillis()+5000);
                    }
                }
            }
        }
    }
    
    /**
     * Unshares whatever the lun currently holds. If it holds nothing, the image is null and the
     * three-argument form throws. Fileroot is initialised with the context first.
     */
    private static final void executeUnShare(final Context ctx, final int lun) {
        Fileroot.initFilerrot(ctx);
        final LunControler ctrl=sysManager.getControler(lun);
        final String imageFile=ctrl.getSharedImage();
        executeUnShare(ctx, lun, imageFile);
    }
    
    /**
     * Runs the unshare cleanup (LUKS close, kernel-driver server stop) for an image the lun no
     * longer holds. It refuses when the lun still has an image or when no image is named.
     */
    static final void forceExecuteUnshare(final Context ctx, final int nLun, final String imageFile){
        LunControler ctrl=sysManager.getControler(nLun);
        if(ctrl.getSharedImage() != null){
            throw new RuntimeException("Only allowed call when there is nothing shared");
        }
        if(imageFile ==null || imageFile.length()<=0){
            throw new RuntimeException("Image file can't be null");
        }
        executeUnShare(ctx, nLun, imageFile);
    }
    
    /**
     * Synchronized like the share worker. An image that isImageOurs rejects gets only a toast. On
     * the main thread the UNSHARING status is set first and the work moves to a new thread, which
     * sets it again because the lun still holds the image.
     */
    private static final synchronized void executeUnShare(final Context ctx, final int nLun, final String imageFile){
        if(imageFile ==null || imageFile.length()<=0){
            throw new RuntimeException("Unexpected");
        }

        final LunControler ctrl=sysManager.getControler(nLun);
        if(!sysManager.isImageOurs(ctx, imageFile)){
            USApp.toastShowInMain(R.string.externalgovernment, Toast.LENGTH_SHORT);
        }else{
            String im=ctrl.getSharedImage();
            if(im!=null && im.length()>0){
                LunStatusControler.setLunStatus_UNSHARING_IMAGE(nLun);
            }
            
            if(Thread.currentThread().equals(Looper.getMainLooper().getThread())){
                new Thread("executeUnShare bg"){
                    public void run(){
                        executeUnShare(ctx, nLun, imageFile);
                    }
                }.start();
            }else{
                try {
                    // A newline written into the lun's file control detaches the image. If that
                    // write fails, the lun is put back to SHARED_IMAGE with no config name and the
                    // remaining steps are skipped.
                    ctrl.file.createWithText("\n");
                }catch (IOException e) {
                    USApp.toastShowInMain(R.string.unableunsharetryhost, Toast.LENGTH_LONG);
                    LunStatusControler.setLunStatus_SHARED_IMAGE(nLun, imageFile, null);
                    return;
                }
                // Once the image is detached, ro is cleared, the share count is refreshed and
                // EVENT_IMAGE_UNSHARED is broadcast.
                ctrl.setRO(null, false);
                Preferences.updateNumSharedImages();
                ctx.sendBroadcast(new Intent(usbEventsListener.EVENT_IMAGE_UNSHARED));
                USApp.toastShowInMain(R.string.imageunshared, Toast.LENGTH_SHORT);

                // If closing LUKS fails because the image file is already gone, this is only
                // logged. A failure while the file still exists throws.
                if(usbSharerManager.isLuksDevice(imageFile)){
                    if(!usbSharerManager.closeLuks(imageFile)){
                        if(new File(imageFile).exists()){
                            throw new RuntimeException("Unable close luks "+imageFile);
                        }else{
                            SMsg.e(LOG_TAG, "Early remove "+imageFile);
                        }
                    }
                }

                // Images backed by a kernel-driver directory have their server stopped.
                // Directories under /dev/SMdir/VMFolder are also removed recursively.
                String dirname=KernelDriver.getDirname(imageFile);
                if(dirname!=null){
                    if(!KernelDriver.killServer(imageFile)){
                        SMsg.e(LOG_TAG, "Unable killNBDServer "+imageFile);
                    }
                    if(dirname.startsWith("/dev/SMdir/VMFolder")){
                        new Fileroot(dirname).rmDir(true);
                    }
                }
                // Restores the default USB functions if no lun is in use, then frees this lun and
                // cancels any pending alarm for the image.
                UMSStatusControler.checkRestoreUMS();
                LunStatusControler.setLunStatus_UNUSED(nLun);
                unshareDelayed(ctx, imageFile, -1);
            }
        }
    }

    /**
     * force skips the per-image settings. Otherwise the shared path is mapped from its LUKS device
     * back to the loop file, and the image's config record decides what happens. For virtual
     * images the record is keyed by the real multi-folder name. With autoUnshare and delay 0 the
     * image is unshared now. With autoUnshare and delay d > 0 an alarm is set d*1000 ms ahead. In
     * any other case a toast says the unshare is skipped. A virtual image without a record is
     * unshared now, while a real image without one stays shared.
     */
    static void unShare(final Context ctx, final int lun, final boolean force){
        if(force){
            executeUnShare(ctx, lun);
        }else{
            // Calling this for a lun with nothing shared throws.
            String imageFile=sysManager.getSharedImage(lun);
            if(imageFile ==null){
                throw new RuntimeException("Unexpected");
            }

            if(usbSharerManager.isLuksDevice(imageFile)){
                usbSharerManager.luksStatus luks=new usbSharerManager.luksStatus(usbSharerManager.getLuksName(imageFile));
                imageFile=luks.loop;
            }

            final boolean isVirtual=sysManager.isVirtualImage(imageFile);
            final configImage image;
            if(isVirtual){
                image=configImageDB.getRecord(ctx, sysManager.getRealMultiFolderName(KernelDriver.getDirname(imageFile)));
            }else{
                image=configImageDB.getRecord(ctx, imageFile);
            }
            if(image!=null){
                if(image.getDelayedUnshare()==0 && image.getAutoUnshare()){
                    executeUnShare(ctx, lun);
                }else if(image.getAutoUnshare() && image.getDelayedUnshare()>0){
                    unshareDelayed(ctx, imageFile, System.currentTimeMillis()+image.getDelayedUnshare()*1000);
                }else{
                    Toast.makeText(ctx, ctx.getString(R.string.skipingunsharefor, image.getEmulatedPath()), Toast.LENGTH_SHORT).show();
                }
            }else if(isVirtual){
                executeUnShare(ctx, lun);
            }
        }
    }
    
    /**
     * Unshares every lun whose image, after the LUKS-to-loop mapping, equals unshareImage. The
     * position in getLuns is passed as the lun number.
     */
    public static void unShare(final Context ctx, final String unshareImage, final boolean force){
        int i=0;
        for(LunControler c:sysManager.getLuns()){
            String simage=c.getSharedImage();
            if(simage!=null){
                if(usbSharerManager.isLuksDevice(simage)){
                    usbSharerManager.luksStatus luks=new usbSharerManager.luksStatus(usbSharerManager.getLuksName(simage));
                    simage=luks.loop;
                }
                if(simage.equals(unshareImage)){
                    unShare(ctx, i, force);
                }
            }
            i++;
        }
    }

    /**
     * Keeps one alarm per image: the intent carries file:<image> as data, so the PendingIntent
     * matches on it and cancel removes only that image's earlier alarm. A time of zero or less
     * only cancels. A positive time arms an RTC_WAKEUP alarm at that wall-clock millisecond, which
     * delivers unshare_shceduled to broadcastReceiver.
     */
    private static void unshareDelayed(final Context ctx, final String image, final long unshareTimems){
        Intent intent=new Intent(ctx, broadcastReceiver.class);
        intent.setAction("unshare_shceduled");
        intent.setData(Uri.parse("file:"+image));
        PendingIntent sender=PendingIntent.getBroadcast(ctx, 0, intent, 0);
        AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        if(unshareTimems>0){
            am.set(AlarmManager.RTC_WAKEUP, unshareTimems, sender);
        }
    }
}
