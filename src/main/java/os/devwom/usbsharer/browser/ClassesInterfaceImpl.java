/*
 * Tells the browser library to open FileBrowserActivity both as its main screen and as its
 * browse-only screen.
 */
package os.devwom.usbsharer.browser;

import os.devwom.smbrowserlibrary.base.StaticInterface;

class ClassesInterfaceImpl implements StaticInterface.ClassesInterface {

	public Class<?> getBrowserMainClass() {
		return FileBrowserActivity.class;
	}

	public Class<?> getOnlyBrowserClass() {
		return FileBrowserActivity.class;
	}

}
