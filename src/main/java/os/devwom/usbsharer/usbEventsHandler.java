/*
 * Moves lun and sharing notifications onto the main thread before calling the subclass's
 * onLunChange and onSharingChange. Calls already on the main thread run directly. Each lun change
 * is delivered, while sharing changes from other threads are merged into a single pending post.
 */
package os.devwom.usbsharer;

import android.os.Handler;
import android.os.Looper;

import os.devwom.usbsharer.kerneldrivers.nbdDownloaderDilalog;

abstract class usbEventsHandler extends nbdDownloaderDilalog.nbdDialogManager implements usbEventsHandlerBase {
	private static final String LOG_TAG = usbEventsHandler.class.getName();
	private final Handler mHandler;
	private boolean pendingNotify = false;

	public usbEventsHandler(){
		// A no-argument Handler binds to the constructing thread's looper, so this must be built
		// on the main thread for posts to run there.
		mHandler = new Handler();
	}
	
	@Override
	public final void onLunChangeNotify(final int nLun, final String image, final String prevImage) {
		if (Looper.getMainLooper().getThread().equals(Thread.currentThread())){
			onLunChange(nLun, image, prevImage);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onLunChange(nLun, image, prevImage);
				}
			});
		}
	}

	@Override
	public final void onSharingNotify() {
		synchronized(mHandler){
			// Example: three background calls before the post runs produce one onSharingChange.
			// The flag is cleared before the callback, so a change during it posts again.
			if (!pendingNotify){
				if (Looper.getMainLooper().getThread().equals(Thread.currentThread())){
					onSharingChange();
				} else {
					pendingNotify = true;
					
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized(mHandler){
								pendingNotify = false;	
							}
							
							onSharingChange();
						}
					});
				}
			}
		}
	}
}
