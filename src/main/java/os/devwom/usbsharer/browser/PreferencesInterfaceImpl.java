/*
 * Gives the browser library fixed settings: toolbar, use bar and close button shown, no
 * thumbnails, and the external storage root as base directory. Only grid mode can change, through
 * toggleGridMode. The toolbar and bookmark setters ignore their argument.
 */
package os.devwom.usbsharer.browser;

import android.os.Environment;

import os.devwom.smbrowserlibrary.base.StaticInterface;

class PreferencesInterfaceImpl implements StaticInterface.PreferencesInterface {

	/**
	 * Static, so every instance shares it. It lasts as long as the process and starts again in
	 * list mode.
	 */
	private static boolean gridMode = false;

	public String getDefaultEditor() {
		return null;
	}

	public int getBrowserZoom() {
		return 0;
	}

	public boolean getShowToolBar() {
		return true;
	}

	public void setShowToolBar(boolean show) {
	}

	public boolean getShowUseBar() {
		return true;
	}

	public boolean getShowClose() {
		return true;
	}

	public boolean getShowthumbnail() {
		return false;
	}

	public boolean getHideLsInfo() {
		return false;
	}

	public boolean getGridMode() {
		return gridMode;
	}

	public void toggleGridMode() {
		gridMode = !gridMode;
	}

	public boolean getCaseSensitiveOrder() {
		return false;
	}

	public String getBaseDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public void setBookmarksOnNewBrowse(boolean newValue) {
	}

	public boolean getBookmarksOnNewBrowse() {
		return false;
	}

	public boolean hideNavigationButtons() {
		return false;
	}

	public boolean getShowSeInfo() {
		return false;
	}

}
