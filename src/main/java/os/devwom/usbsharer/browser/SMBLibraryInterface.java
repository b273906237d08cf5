/*
 * Connects this app to the browser library. It first installs the preference, class and command
 * implementations, then registers the file-URI plugin with the application context.
 */
package os.devwom.usbsharer.browser;

import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.usbsharer.USApp;

public class SMBLibraryInterface {

	public static void init() {
		StaticInterface.setInterfaces(new PreferencesInterfaceImpl(), new ClassesInterfaceImpl(),
		new CommandsInterfaceImpl());
		PluginManager.registerAddOns(USApp.getContext(),false, PluginFileroot.getInstance());
	}

}
