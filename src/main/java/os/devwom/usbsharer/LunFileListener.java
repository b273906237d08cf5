package os.devwom.usbsharer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import os.devwom.usbsharer.sharer.ConfigImageSharer;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.usbsharer.utils.LunStatusListener;

/**
 * Watches the LUN files while something is shared. When a LUN is emptied from outside the app
 * (the PC ejects the disk), it cleans up what the image left behind: its notification, an open
 * LUKS mapping, the server of a folder, the count of shared images. It stops when no LUN is in
 * use.
 */
public class LunFileListener extends Service implements LunStatusListener.LunObserver {

    public static void startService(Context ctx) {
        ctx.startService(new Intent(ctx, LunFileListener.class));
    }

    /**
     * This is true once sysManager is initialised and this service is registered as an observer,
     * and onDestroy unregisters only in that case.
     */
    private boolean watching = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start does not initialise or register again.
        if (!watching) {
            try {
                watching = sysManager.init(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (watching) {
                LunStatusListener.addObserver(this);
            }
        }
        if (!watching) {
            // Without sysManager nothing can be watched, so the service ends at once.
            stopSelf();
        } else {
            stopIfUnused();
        }
        // The system does not restart the service after killing it, so startService must be called
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (watching) {
            LunStatusListener.removeObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The app counts the images it shares and updates the count when it unshares one, showing the
     * LUN as unsharing meanwhile; a LUN emptied from outside is still counted. The cleanup runs
     * on its own thread, as it takes the locks that the unsharing holds.
     */
    @Override
    public void onLunChangeNotify(final int nLun, String image, final String prevImage) {
        // Only a LUN that held an image and is now empty counts. A null or empty prevImage means
        // nothing was shared.
        if (image == null && prevImage != null && prevImage.length() > 0) {
            new Thread("LunFileListener") {
                @Override
                public void run() {
                    int used = 0;
                    for (int i = 0; i < sysManager.getLuns().size(); i++) {
                        if (sysManager.isLunUsed(i)) {
                            used++;
                        }
                    }
                    // The cleanup is skipped while the app itself unshares this LUN, if the LUN
                    // was filled again meanwhile, or when the used LUNs already reach the kept
                    // count, which means the unshare was recorded.
                    if (!ConfigImageSharer.isIntermediateStatus(nLun) && !sysManager.isLunUsed(nLun)
                            && used < Preferences.getNumSharedImages()) {
                        ConfigImageSharer.forceExecuteUnshare(LunFileListener.this, nLun, prevImage);
                    }
                }
            }.start();
        }
        // This runs at once and does not wait for the cleanup thread, so the service may stop
        // while that thread still runs.
        stopIfUnused();
    }

    @Override
    public void onSharingNotify() {
    }

    private void stopIfUnused() {
        for (int i = 0; i < sysManager.getLuns().size(); i++) {
            if (sysManager.isLunUsed(i)) {
                return;
            }
        }
        stopSelf();
    }
}
