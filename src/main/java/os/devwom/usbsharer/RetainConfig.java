/*
 * Action manager that also holds a list adapter and a progress dialog field.
 */
package os.devwom.usbsharer;

import os.devwom.usbsharer.kerneldrivers.nbdDownloaderDilalog;
import os.devwom.utils.myProgressDialog;

class RetainConfig extends actionManager{


	myProgressDialog img;
	MultiDirAdapter myArrayAdapter;
	public RetainConfig(nbdDownloaderDilalog.nbdDialogManager ac,MultiDirAdapter myArrayAdapter){
		super(ac);
		this.myArrayAdapter=myArrayAdapter;
	}
}
