/*
 * Tracks a sharing state for each LUN and keeps one notification per LUN in step with it. Static
 * arrays indexed by LUN number are sized from sysManager.getLuns() on first use and are only
 * touched under the class lock. Each setLunStatus_ method sets the state, edits that LUN's reused
 * builder and posts it under getId. Each then tells LunStatusListener outside the lock.
 * SHARED_IMAGE may only follow SHARING_IMAGE or UNSHARING_IMAGE. Dismissing a notification that
 * has a delete intent reaches broadcast(), which raises the LUN's cancel flag for
 * getTriggeredCancel to consume.
 */
package os.devwom.usbsharer.sharer;

import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.broadcastReceiver;
import os.devwom.usbsharer.usbShareService;
import os.devwom.usbsharer.utils.LunStatusListener;
import os.devwom.widget.DialogActivity;

public class LunStatusControler {
	private static final String LOG_TAG = LunStatusControler.class.getName();
	private static NotificationManager mNotifyMgr;
	private static String NOTIFICATION_PRESSED = "NOTIFICATION_PRESSED";
	public static String NOTIFICATION_DELETED = "NOTIFICATION_DELETED";
	/**
	 * Length zero means not initialised yet. Once filled, all three arrays have one slot per LUN.
	 */
	private static LunStatusControler.Status[] statusLUN = new LunStatusControler.Status[0];
	/**
	 * Set by a notification dismissal and cleared when read, or when a later status is set.
	 */
	private static boolean[] cancel = new boolean[0];
	private static Builder[] builder = new Builder[0];

	/**
	 * Declaration order matters, because the CREATED and SHARING setters compare ordinals.
	 */
	private enum Status {
		UNUSED, COMPUTING_FOLDER_SIZE, CREATING_FOLDER_IMAGE, CREATED_FOLDER_IMAGE, SHARING_IMAGE, SHARED_IMAGE,	UNSHARING_IMAGE
	}

	private static void initStatusLUN() {
		// The lock is the class, since initialisation replaces the arrays.
		synchronized (LunStatusControler.class) {
			// If getLuns returns no LUNs the arrays stay empty, so every call repeats this scan
			// and any indexing then throws.
			if (statusLUN.length==0) {
				Context ctx = USApp.getContext();
				ArrayList<LunControler> allLun = sysManager.getLuns();	
				statusLUN =	new LunStatusControler.Status[allLun.size()];
				builder = new Builder[allLun.size()];
				cancel = new boolean[allLun.size()];
				
				
				mNotifyMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
				int i=0;
				for(LunControler lun:allLun){
					// A LUN that already holds an image starts as SHARED_IMAGE; an empty one as
					// UNUSED.
					statusLUN[i] = lun.getSharedImage()!=null && lun.getSharedImage().length()>0?LunStatusControler.Status.SHARED_IMAGE:LunStatusControler.Status.UNUSED;
					builder[i]= new Builder(ctx);
					builder[i].setSmallIcon(R.drawable.ntfy_icon);
					cancel[i++]=false;
				}			
			}
		}
	}

	/**
	 * True for every state between the two resting ones, for example CREATING_FOLDER_IMAGE or
	 * UNSHARING_IMAGE.
	 */
	static boolean isIntermediateStatus(int nLun) {
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			return statusLUN[nLun] != LunStatusControler.Status.UNUSED
					&& statusLUN[nLun] != LunStatusControler.Status.SHARED_IMAGE;
		}
	}

	static boolean isUsed(int nLun) {
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			return statusLUN[nLun] != LunStatusControler.Status.UNUSED;
		}
	}
	
	/**
	 * For example, LUN 0 posts under id 10 and LUN 2 under id 12.
	 */
	private static int getId(int nlun) {
		return nlun + 10;
	}

	static void setLunStatus_UNUSED( int nLun) {
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			statusLUN[nLun] = LunStatusControler.Status.UNUSED;

			// Clears intents and texts so the reused builder carries nothing into the next share.
			// The title and progress are left as they were.
			builder[nLun].setDeleteIntent(null).setContentIntent(null)
					.setContentText(null).setContentInfo(null).setTicker(null)
					.setSmallIcon(R.drawable.ntfy_icon);
			mNotifyMgr.cancel(getId(nLun));
			cancel[nLun]=false;
		}
		// Listeners run after the lock is released.
		LunStatusListener.notifySharingChange();
	}

	static void setLunStatus_COMPUTING_FOLDER_SIZE(int nLun, String fileImage) {
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			statusLUN[nLun] = LunStatusControler.Status.COMPUTING_FOLDER_SIZE;
			
			Context ctx = USApp.getContext();
			Builder x = builder[nLun];
			// Shows indeterminate progress. The delete intent makes swiping the notification away
			// a cancel request for this LUN.
			x.setSmallIcon(R.drawable.ntfy_icon_anim)
				.setContentTitle(ctx.getString(R.string.computingreequestedsize))
				.setContentText(fileImage)
				.setProgress(0, 0, true)
				.setContentInfo(ctx.getString(R.string.cancelremovingnotif))
				.setDeleteIntent(getDeleteIntent(nLun));
			
			mNotifyMgr.notify(getId(nLun), x.getNotification());
		}
		LunStatusListener.notifySharingChange();
	}
	
	private static PendingIntent getDeleteIntent(int nLun) {
		Context ctx = USApp.getContext();
		Intent intent = new Intent(ctx, broadcastReceiver.class);
		intent.setAction(NOTIFICATION_DELETED);
		intent.putExtra("LUN", nLun);
		// The LUN is the request code, so FLAG_CANCEL_CURRENT replaces only this LUN's earlier
		// delete intent.
		return PendingIntent.getBroadcast(ctx, nLun, intent,PendingIntent.FLAG_CANCEL_CURRENT);
	}	

	static void setLunStatus_CREATING_FOLDER_IMAGE(int nLun, int numberntries, int numbercurrententry, String title) {
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			Context ctx = USApp.getContext();
			statusLUN[nLun] = LunStatusControler.Status.CREATING_FOLDER_IMAGE;
			Builder x = builder[nLun];
			x.setSmallIcon(R.drawable.ntfy_icon_anim)
				.setContentTitle(ctx.getString(R.string.creatingvirtualimage));		
			// numberntries is the maximum and numbercurrententry the progress, so 100 and 40 draw
			// the bar at 40 percent.
			x.setProgress(numberntries, numbercurrententry, false);
			x.setContentText(title);
			mNotifyMgr.notify(getId(nLun), x.getNotification());			
		}
		LunStatusListener.notifySharingChange();	
	}

	static void setLunStatus_CREATED_FOLDER_IMAGE(int nLun, Vector<String> errors, String imageFile){ 
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			// Allowed only from UNUSED, COMPUTING_FOLDER_SIZE or CREATING_FOLDER_IMAGE. Any later
			// state throws.
			if (statusLUN[nLun].ordinal() >= LunStatusControler.Status.CREATED_FOLDER_IMAGE.ordinal()) {
				throw new RuntimeException("UX " + statusLUN[nLun]);
			}
			statusLUN[nLun] = LunStatusControler.Status.CREATED_FOLDER_IMAGE;
			// A cancel request not yet read by getTriggeredCancel is dropped here, and the delete
			// intent is removed below.
			cancel[nLun]=false;
			Context ctx = USApp.getContext();
			Builder x = builder[nLun];
			x.setContentText(imageFile)
				.setContentInfo(null)
				.setContentTitle(ctx.getString(R.string.sharingimage))
				.setDeleteIntent(null);
			
			// A non-null but empty errors vector still gives the warning icon and dialog.
			if (errors != null) {
				Intent notintent = new Intent(ctx, DialogActivity.class);
				notintent.setAction(NOTIFICATION_PRESSED);
				
				StringBuilder verrors = new StringBuilder();
				for (String s : errors) {
					verrors.append(s).append("\n");
				}
				// The padding keeps the substring below valid: an empty vector gives an empty
				// message, and ["a","b"] gives "a\nb\n", cut to "a\nb".
				if (verrors.length()<=0) verrors.append("\n");
				
				notintent = DialogActivity.launchIntent(notintent, verrors.substring(0, verrors.length()-1), R.string.followingerrorsdetedted);
				// Request code 0 and the same action and class are used for every LUN, so with
				// FLAG_CANCEL_CURRENT a newer error intent replaces the one posted for any other
				// LUN.
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notintent,PendingIntent.FLAG_CANCEL_CURRENT);
				x.setProgress(0, 0, false).setContentIntent(contentIntent).setSmallIcon(R.drawable.ntfy_warn_icon);
				
			} else x.setProgress(0, 0, false).setSmallIcon(R.drawable.ntfy_icon).setContentIntent(null);	
			mNotifyMgr.notify(getId(nLun), x.getNotification());
		}
		LunStatusListener.notifySharingChange();
	}	

	static void setLunStatus_SHARING_IMAGE(int nLun, String imageFile, String friendlyName) {
		// Computed before taking the lock.
		boolean isVirtual = sysManager.isVirtualImage(imageFile); 
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			// Allowed from UNUSED through CREATED_FOLDER_IMAGE, so a LUN cannot start sharing
			// twice.
			if (statusLUN[nLun].ordinal() >= LunStatusControler.Status.SHARING_IMAGE.ordinal()) {
				throw new RuntimeException("UX " + statusLUN[nLun]);
			}
			statusLUN[nLun] = LunStatusControler.Status.SHARING_IMAGE;
			cancel[nLun]=false;
			Context ctx = USApp.getContext(); 
			Builder x = builder[nLun];
			x.setContentTitle(isVirtual?ctx.getString(R.string.sharingvirtualimage):ctx.getString(R.string.sharingimage))
				.setContentText(friendlyName).setDeleteIntent(null);;
			mNotifyMgr.notify(getId(nLun), x.getNotification());
		}
		LunStatusListener.notifySharingChange();
	}

	static void setLunStatus_SHARED_IMAGE(int nLun, String imageFile, String friendlyName){
		boolean isVirtual = sysManager.isVirtualImage(imageFile);
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			// Only a share in progress or an unshare in progress can end in SHARED_IMAGE.
			if (statusLUN[nLun].ordinal() != LunStatusControler.Status.SHARING_IMAGE.ordinal() &&
				statusLUN[nLun].ordinal() != LunStatusControler.Status.UNSHARING_IMAGE.ordinal()) {
				throw new RuntimeException("UX " + statusLUN[nLun]);
			}
			statusLUN[nLun] = LunStatusControler.Status.SHARED_IMAGE;
			cancel[nLun]=false;
			Context ctx = USApp.getContext(); 
			Builder x = builder[nLun];	
			
			long when = System.currentTimeMillis();
			Intent actintent = new Intent(ctx,usbShareService.class);
			actintent.setAction(usbShareService.ACTION_UNSHARE);
			actintent.setData(Uri.parse("file:"+imageFile)); //To distinguish between notifications
			// Request code and flags are both 0, so the file: data is what separates pending
			// intents for different images. Dismissing the notification then sends ACTION_UNSHARE
			// to the service.
			PendingIntent contentIntent = PendingIntent.getService(ctx, 0, actintent,0);	
			// The ticker carries the name, while the title below is formatted with an empty string
			// instead.
			if (friendlyName != null) 
				x.setTicker(ctx.getString(isVirtual?R.string.sharedvirtualimage:R.string.sharedimage, friendlyName));
			x.setContentTitle(isVirtual?ctx.getString(R.string.sharedvirtualimage, ""):ctx.getString(R.string.sharedimage, ""))
				.setContentInfo(ctx.getString(R.string.unshareremovingnotif))
				.setDeleteIntent(contentIntent)
				.setWhen(when);
			mNotifyMgr.notify(getId(nLun), x.getNotification());		
		}
		LunStatusListener.notifySharingChange();
	}


	/**
	 * No state check, so unsharing can be entered from any state.
	 */
	static void setLunStatus_UNSHARING_IMAGE(int nLun) {
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			statusLUN[nLun] = LunStatusControler.Status.UNSHARING_IMAGE;	
			cancel[nLun]=false;
			Context ctx = USApp.getContext(); 
			Builder x = builder[nLun];
			x.setContentTitle(ctx.getString(R.string.unsharingimage))
				.setContentInfo(null).setTicker(null);
			mNotifyMgr.notify(getId(nLun), x.getNotification());
		}
		LunStatusListener.notifySharingChange();
	}
	
	public static void broadcast(Intent intent) {
		// Other actions are ignored.
		if(NOTIFICATION_DELETED.equals(intent.getAction())){
			synchronized (LunStatusControler.class) {
				initStatusLUN();
				int nLun = intent.getIntExtra("LUN", -1);
				// An intent without the LUN extra reads as -1, is logged and returns without a
				// toast.
				if(nLun<0) {
					SMsg.e(LOG_TAG, "Invalid intent "+intent.toString());
					return;
				}
				cancel[nLun] = true;
			}
			USApp.toastShowInMain(R.string.canceled, Toast.LENGTH_SHORT);
		}
	}

	public static boolean getTriggeredCancel(int nLun) {
		synchronized (LunStatusControler.class) {
			initStatusLUN();
			// Read and clear: one dismissal gives true to exactly one caller.
			boolean x = cancel[nLun];
			cancel[nLun]=false;
			return x;
		}
	}
}
