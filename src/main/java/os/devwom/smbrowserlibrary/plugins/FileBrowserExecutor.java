/*
 * Services that a browser host provides to plugins and dialogs: its Activity, reading and
 * reloading directories, the sort order, the current listing and error state, showing dialogs, and
 * starting activities whose results come back to a listener. BookmarkDialog takes its context and
 * inflater from getActivity, and PluginManager passes the executor on to plugins.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBSorter;
import os.devwom.smbrowserlibrary.base.SMFragment;

public interface FileBrowserExecutor {

	void readDirectory(Uri uri);

	/**
	 * Receives the request code and data of an activity started through startActivityForResult.
	 */
	public static interface onActivityResultListener {
		public void onActivityResult(int requestCode, Intent data);
	}

	void startActivityForResult(Intent intent,
			FileBrowserExecutor.onActivityResultListener listener);

	void showWaiting(SMBFileroot file);

	Activity getActivity();

	void showDialog(SMFragment.FloatingDialogCancelableDismissableBuilder dialogBuilder);

	void bookmarkCurrent();

	Bitmap getRootFolderIcon();

	String getProcesingDir();

	SMBSorter.Sort getShortOrder();

	SMBFileroot getCurrentSMBFileroot();

	SMBFileroot[] getChildren();

	void readDirectory(SMBFileroot selected);

	void setSortOrder(SMBSorter.Sort sort);

	SMBFilerootException getException();

	void close();

	void reload();

}
