/*
 * Starts downloads through the system DownloadManager and reacts to its broadcasts. downloadUri
 * optionally asks for confirmation, then download picks a free file name in the public Downloads
 * folder and enqueues the request. When a download completes, onReceive looks it up by id and
 * posts a notification saying whether it succeeded, which opens the system downloads list when
 * tapped; a click on the DownloadManager's own notification opens that list too.
 */
package os.devwom.smbrowserlibrary.base;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

public class DownloadReceiver extends BroadcastReceiver {
	
	@SuppressLint("NewApi")
	@Override
    public void onReceive(Context ctx, Intent intent) {
    	if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
			ctx.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}else if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
	    	// The id is used to read the finished download's status and title.
	    	long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	    	DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);    	
	    	DownloadManager.Query query = new DownloadManager.Query();
	    	query.setFilterById(downloadId);
		    Cursor cursor = dm.query(query);
		    // If the query returns no row, no notification is posted; the cursor is closed either
		    // way.
		    if(cursor.moveToFirst()) {
		    	
		        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		        String status = ctx.getString((DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) ?
		            R.string.notification_download_complete : R.string.notification_download_failed);
		        
		        int icon = android.R.drawable.stat_sys_download_done;
		        CharSequence tickerText = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
		        long when = System.currentTimeMillis();
		        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		        Notification notification = new Notification(icon, tickerText, when);
		        // Auto-cancel removes the notification once the user taps it.
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;

		        CharSequence contentTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)); 
		        				
		        Intent notificationIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);		
		        notification.setLatestEventInfo(ctx, contentTitle, status, contentIntent);		 
		        // The cast keeps the low 32 bits of the id and the mask clears the sign bit, so
		        // the notification id is never negative; for example, id 5 gives 5.
		        mNotificationManager.notify((int)downloadId & Integer.MAX_VALUE, notification);
		    }
		    cursor.close();
		}	
    }
	
	@SuppressLint("NewApi")
	private static void download(final Context ctx, Uri uri) {
		DownloadManager.Request req = new DownloadManager.Request(uri);
		String name = uri.getLastPathSegment();
		int dot = name.lastIndexOf('.');
		String ext = "";
		if (dot>0 && !name.endsWith(".")) {
			ext = name.substring(dot+1);
			name = name.substring(0, dot);
		}
		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!downloadDir.exists()) {
			if (!downloadDir.mkdirs()) {
				Toast.makeText(ctx, "Unable create downloads dir", Toast.LENGTH_LONG).show();
				return;
			}
		}
		File target = new File(downloadDir, name+"."+ext);
		for (int i=1;i<Integer.MAX_VALUE && target.exists();i++) {
			target = new File(downloadDir, name+"-"+i+"."+ext);
		}
		if (target.exists()) {
			Toast.makeText(ctx, "Unable locate unexistant name", Toast.LENGTH_LONG).show();
			return;
		}
		
		// The destination is a file URI built from the chosen path, and the title DownloadManager
		// shows is that final file name.
		req.setDestinationUri(Uri.parse(target.toURI().toString()));
		req.setTitle(target.getName());		
		DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
	    dm.enqueue(req);
	}
	
	/**Downloads the uri with the DownloadManager, asking for confirmation first if warning is set*/
	public static void downloadUri(final Context ctx, final Uri uri, boolean warning) {
		if (!warning)
			download(ctx, uri);
		else {
			FloatingDialogBuilder d = new FloatingDialogBuilder(ctx);
			d.setTitle(R.string.download);
			d.setMessage(ctx.getString(R.string.reallywantdownload, uri.toString()));
			d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					download(ctx, uri);
				}
			});
			d.setNegativeButton(R.string.cancel, null);
			d.show();
		}
	}
}
