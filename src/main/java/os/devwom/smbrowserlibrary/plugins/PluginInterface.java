/*
 * Contract that every connection plugin implements, local or loaded from another package. It
 * covers listing and editing stored connections, turning an Intent into an SMBFileroot, and
 * describing Uris with text, views, icons and long-press actions. PluginManager calls parseIntent
 * by reflection and passes MalformedUri and IOException out unwrapped. A loaded plugin whose
 * getVersion is below 3 is not registered, and isUpdated false makes the UI offer installation.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;

public interface PluginInterface {
	/**
	 * Checked exception that PluginManager.parseIntent rethrows unchanged when a plugin throws it.
	 */
	public static class MalformedUri extends Exception {

		private static final long serialVersionUID = 1L;

		public MalformedUri() {
			super();
		}

		public MalformedUri(String detailMessage) {
			super(detailMessage);
		}
	}

	String getPackageName();

	void createConnection(FileBrowserExecutor browser,
			onCreateConectionListener listener);

	public Uri[] getConnections(Context ctx);

	public Uri[] getPreferredConnections(Context ctx);

	public boolean editConnections(Activity ctx);

	public SMBFileroot parseIntent(FileBrowserExecutor browser, Intent intent,
			OnSubFileroot onSubFile) throws MalformedUri, IOException;

	public boolean parsesUri(Uri uri);

	void removeConnection(FileBrowserExecutor browser, Uri connection);

	void editConnection(FileBrowserExecutor browser, Uri connection,
			onCreateConectionListener listener);

	public String getDescription(Context ctx);

	public String getSortDescription(Context ctx);

	public int getVersion();

	public String getUriDescription(Context ctx, Uri uri);

	public String getUriDescriptionSort(Context ctx, Uri uri);

	public View getUriView(Context ctx, Uri uri);

	public View getUriDescriptionView(Context ctx, Uri uri);

	/**
	 * PluginManager.parseIntent calls this with the root a plugin produced, just before returning
	 * that root.
	 */
	static interface OnSubFileroot {
		public void run(SMBFileroot root);
	}

	/**
	 * Receives the Uri of a connection that was created or edited; BookmarkDialog passes the
	 * slash-terminated form.
	 */
	static interface onCreateConectionListener {
		public void onCreateConnection(Uri uri);
	}

	View getPropertiesView(Activity context, SMBFileroot file, Button apply);

	public CharSequence[] getOnLongPressOptions(Context context,
			SMBFileroot file);

	public void onSelectedItem(FileBrowserActivityInterface ac,
			SMBFileroot selected, int which);

	public Bitmap getFolderIcon(Uri uri);

	public Bitmap getIcon(Context ctx);

	public boolean isUpdated();

}
