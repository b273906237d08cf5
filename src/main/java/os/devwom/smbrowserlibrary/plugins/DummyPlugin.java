/*
 * Placeholder plugin that PluginManager registers for a network package it could not load. It
 * holds only a package name and a short description, and every other method returns null, false or
 * 0, or does nothing. PluginManager skips it by instanceof when removing, editing or matching
 * Uris. Because isUpdated returns false, the new-connection dialog opens the market page for
 * getPackageName instead of creating a connection.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;

public class DummyPlugin implements PluginInterface {

	private String sortDescription;
	private String packageName;

	/**
	 * Package-private, so only classes in this package can create it.
	 */
	DummyPlugin(String packageName, String sortDescription) {
		this.sortDescription = sortDescription;
		this.packageName = packageName;
	}

	@Override
	public String getPackageName() {
		// Used by the new-connection dialog as the market listing to open.
		return packageName;
	}

	@Override
	public Uri[] getConnections(Context ctx) {
		return null;
	}

	@Override
	public Uri[] getPreferredConnections(Context ctx) {
		return null;
	}

	@Override
	public boolean editConnections(Activity ctx) {
		return false;
	}

	@Override
	public boolean parsesUri(Uri uri) {
		// Never claims a Uri, so no routing by parsesUri reaches this plugin.
		return false;
	}

	@Override
	public String getDescription(Context ctx) {
		return null;
	}

	@Override
	public String getSortDescription(Context ctx) {
		// Returns the install prompt text passed in by PluginManager, which the new-connection
		// dialog shows as this entry's label.
		return sortDescription;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public String getUriDescription(Context ctx, Uri uri) {
		return null;
	}

	@Override
	public String getUriDescriptionSort(Context ctx, Uri uri) {
		return null;
	}

	@Override
	public View getUriView(Context ctx, Uri uri) {
		return null;
	}

	@Override
	public View getUriDescriptionView(Context ctx, Uri uri) {
		return null;
	}

	@Override
	public void createConnection(FileBrowserExecutor browser,
			onCreateConectionListener listener) {
	}

	@Override
	public SMBFileroot parseIntent(FileBrowserExecutor browser, Intent intent,
			PluginInterface.OnSubFileroot onSubFile) throws MalformedUri {
		// Returning null lets PluginManager.parseIntent move on to the next plugin.
		return null;
	}

	@Override
	public void removeConnection(FileBrowserExecutor browser, Uri connection) {

	}

	@Override
	public void editConnection(FileBrowserExecutor browser, Uri connection,
			onCreateConectionListener listener) {
	}

	@Override
	public View getPropertiesView(Activity context, SMBFileroot file, Button apply) {
		return null;
	}

	@Override
	public CharSequence[] getOnLongPressOptions(Context context,
			SMBFileroot file) {
		return null;
	}

	@Override
	public void onSelectedItem(FileBrowserActivityInterface ac,
			SMBFileroot selected, int which) {
		
	}

	@Override
	public Bitmap getFolderIcon(Uri uri) {
		return null;
	}

	@Override
	public Bitmap getIcon(Context ctx) {
		return null;
	}

	@Override
	public boolean isUpdated() {
		// false makes the new-connection dialog offer installation instead of calling
		// createConnection.
		return false;
	}

}
