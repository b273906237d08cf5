package os.devwom.usbsharer.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.FilerootAdapter;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.utils.Fileroot;

class CommandsInterfaceImpl implements StaticInterface.CommandsInterface {

	/**
	 * Adapter that hands the browser library this app's context and storage helpers; most optional
	 * features report none.
	 */
	public Context getContext() {
		return USApp.getContext();
	}

	public boolean isInited(Activity ctx) {
		// Always reports ready, so the library never waits for initialisation.
		return true;
	}

	public int copyStreams(InputStream in, OutputStream out, Object dialog) throws IOException {
		throw new RuntimeException("UNIMPLEMENTED");
	}

	public String convertExternalStorageToShell(String path) {
		return sysManager.convertExternalStorageToShell(path);
	}

	public boolean getDebug() {
		return false;
	}

	public int killpid(String... strings) {
		return -1;
	}

	public boolean getRootMode() {
		// Root mode is always on, matching the root shell used for every usbsharer command.
		return true;
	}

	public boolean initFilerrot(Context context) {
		return Fileroot.initFilerrot(context);
	}

	public Bitmap gitDirBitmap() {
		return Fileroot.getRootFolderIconStatic();
	}

	public ArrayList<String> getDFInfoKb() {
		// null means no disk usage data is offered.
		return null;
	}

	public ArrayList<String> getDFInfoKb(String mPoint) {
		return null;
	}

	public String getExternalStorageDirectory() {
		return sysManager.getExternalStorageDirectory();
	}

	public ArrayList<String> getMylsof(String mPoint) {
		return null;
	}

	public boolean remount(String device, String mountPoint, boolean writeable) {
		return false;
	}

	public boolean allowHideBrowserStBar() {
		return false;
	}

	public FilerootAdapter.ExtraIcons getExtraIcons(String folder) {
		return null;
	}

	public void askReportNoFullCompatible(Activity act) {
		sysManager.askReportNoFullCompatible(act);
	}

}
