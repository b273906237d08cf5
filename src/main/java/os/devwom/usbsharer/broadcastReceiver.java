/*
 * Routes system and app broadcasts to the image sharer: power loss marks the cable disconnected
 * and unshares every image, power return marks it connected and starts auto-share, media eject
 * unmounts images on the ejected volume, and the custom actions share, unshare or forward lun
 * notifications. Each branch that touches the sharer first calls sysManager.init and drops the
 * event if it returns false or throws.
 */
package os.devwom.usbsharer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import os.devwom.usbsharer.sharer.ConfigImageSharer;
import os.devwom.usbsharer.sharer.LunStatusControler;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.utils.CableAutoshare;

public class broadcastReceiver extends BroadcastReceiver {
	/**
	 * Action for a scheduled unshare; the intent data path names the image to release.
	 */
	public static final String UNSHARE_SHCHEDULED = "unshare_shceduled";

	private static final String LOG_TAG = broadcastReceiver.class.getName();

	@Override
	public void onReceive(Context ctx, Intent intent) {
		
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			usbEventsListener.setConnected(false);
			
			// Unsharing is attempted only when the preferences report at least one shared image.
			if (Preferences.getNumSharedImages() > 0) {				
				try {
					if (!sysManager.init(ctx)) return;				
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				
				ConfigImageSharer.unShareAll(ctx, false);
				
			}
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			usbEventsListener.setConnected(true);
			CableAutoshare.launchAutoShare(ctx);
			
		} else if (action.equals(Intent.ACTION_MEDIA_EJECT)){
			
			try {
				if (!sysManager.init(ctx)) return;				
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			// The ejected volume's path comes from the intent data, and images stored on that path
			// are unmounted.
			sysManager.umountAllUsedImagesOn(ctx, intent.getData().getPath());
		} else if (action.equals(UNSHARE_SHCHEDULED)){
			
			try {
				if (!sysManager.init(ctx)) return;				
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			// A scheduled unshare is skipped if the cable was reconnected after it was set, so
			// reconnecting in time keeps the image shared.
			if (!usbEventsListener.isConnected()){
				String unsareImage = intent.getData().getPath();
				
				ConfigImageSharer.unShare(ctx, unsareImage, true);
			}
		} else if (action.equals(LunStatusControler.NOTIFICATION_DELETED)){
			
			try {
				if (!sysManager.init(ctx)) return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			// The intent is passed unchanged to the lun status controller.
			LunStatusControler.broadcast(intent);
						
		} else if (action.equals("os.devwom.usbsharer.sharer.ACTION_SHARE")) {
			try {
				if (!sysManager.init(ctx)) return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			ConfigImageSharer.shareBroadcastIntent(ctx, intent);
		} else if (action.equals("os.devwom.usbsharer.sharer.ACTION_UNSHARE")) {
			try {
				if (!sysManager.init(ctx)) return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
			ConfigImageSharer.unshareBroadcastIntent(ctx, intent);
		}
	}
}
