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
 * LUKS mapping, the server of a folder. It stops when no LUN is in use.
 */
public class LunFileListener extends Service implements LunStatusListener.LunObserver {

    public static void startService(Context ctx) {
        ctx.startService(new Intent(ctx, LunFileListener.class));
    }

    private boolean watching = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
            stopSelf();
        } else {
            stopIfUnused();
        }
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

    @Override
    public void onLunChangeNotify(int nLun, String image, String prevImage) {
        if (image == null && prevImage != null && prevImage.length() > 0) {
            ConfigImageSharer.forceExecuteUnshare(this, nLun, prevImage);
        }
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
