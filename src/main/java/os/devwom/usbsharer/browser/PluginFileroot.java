/*
 * Lets the browser library's plugin system handle "file" URIs by turning their paths into Fileroot
 * objects. It is a single shared instance registered by SMBLibraryInterface. The remaining hooks
 * return null, false or nothing, so this plugin offers no connections, icons, descriptions,
 * property views or long-press options.
 */
package os.devwom.usbsharer.browser;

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
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.usbsharer.USApp;
import os.devwom.utils.Fileroot;

public class PluginFileroot implements PluginInterface {

	private PluginFileroot() {
	}

	/**
	 * Created once, when the class loads. The private constructor keeps getInstance the only way
	 * to obtain it.
	 */
	private static final PluginInterface instance = new PluginFileroot();

	public static PluginInterface getInstance() {
		return instance;
	}

	public View getUriView(Context ctx, Uri uri) {
		return null;
	}

	public SMBFileroot parseIntent(FileBrowserExecutor fileBrowserActivity, Intent intent, OnSubFileroot onSub)
			throws MalformedUri, IOException {
		SMBFileroot file = null;
		if (intent != null) {
			Uri uri = intent.getData();
			String scheme = uri.getScheme();
			if (file == null && scheme.equals("file")) {
				file = new Fileroot(intent.getData().getPath().toString());
			}
		}
		return file;
	}

	public Uri[] getConnections(Context ctx) {
		return null;
	}

	public Uri[] getPreferredConnections(Context ctx) {
		return null;
	}

	public void createConnection(FileBrowserExecutor ctx, onCreateConectionListener onCreate) {
	}

	public void editConnection(FileBrowserExecutor ctx, Uri current, onCreateConectionListener onCreate) {
	}

	public boolean editConnections(Activity ctx) {
		return false;
	}

	public void removeConnection(FileBrowserExecutor ctx, Uri current) {
	}

	public Bitmap getIcon(Context ctx) {
		return null;
	}

	public boolean isUpdated() {
		return true;
	}

	public int getVersion() {
		return 0;
	}

	public String getPackageName() {
		// Reports the app's own package name, taken from the application context.
		return USApp.getContext().getPackageName();
	}

	public boolean parsesUri(Uri uri) {
		// A null URI or a null scheme answers false, since "file".equals handles null.
		return uri != null ? "file".equals(uri.getScheme()) : false;
	}

	public String getDescription(Context ctx) {
		return null;
	}

	public String getSortDescription(Context ctx) {
		return null;
	}

	public String getUriDescription(Context ctx, Uri uri) {
		return null;
	}

	public String getUriDescriptionSort(Context ctx, Uri uri) {
		return null;
	}

	public View getUriDescriptionView(Context ctx, Uri uri) {
		return null;
	}

	public View getPropertiesView(Activity context, SMBFileroot file, Button m_applybtn) {
		return null;
	}

	public CharSequence[] getOnLongPressOptions(Context context, SMBFileroot item) {
		return null;
	}

	public void onSelectedItem(FileBrowserActivityInterface ac, SMBFileroot selected, int item) {
	}

	public Bitmap getFolderIcon(Uri uri) {
		return null;
	}

}
