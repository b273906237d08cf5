/*
 * Shows a management dialog for an NBD or FUSE module. When the driver is built into the kernel,
 * only a message and OK appear. Otherwise three buttons unload the loaded module, delete the
 * locally installed module file, or reopen the downloader dialog for a reinstall. After unloading
 * or deleting, each button re-reads the state to set its own enabled flag.
 */
package os.devwom.usbsharer.kerneldrivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;

import os.devwom.usbsharer.R;
import os.devwom.usbsharer.kerneldrivers.KernelDriver.Driver;
import os.devwom.usbsharer.kerneldrivers.nbdDownloaderDilalog.nbdDialogManagerInterface;
import os.devwom.utils.Fileroot;

public class nbdManagerDialog {

	/**
	 * Assigned after create(); the reinstall click uses it to close this dialog.
	 */
	private Dialog dialog;
	public static void show(final nbdDialogManagerInterface activityIface, final Driver type)
	{
	    final Activity ac=activityIface.getActivity();
	    final nbdManagerDialog me= new nbdManagerDialog();
    	String Title=ac.getString(R.string.managedriver,type.toString());
    	AlertDialog.Builder d = new AlertDialog.Builder(ac);
    	d.setTitle(Title);
    	d.setCancelable(false);
		boolean isDriverBuiltin=false;
		try {
		    		isDriverBuiltin = KernelDriver.hasKernelSupport(
							ac, type)
							&& KernelDriver.isBultinInKernel(
							ac, type);
			} catch (IOException e) {
				// Any I/O failure is treated as not built in, so the management buttons are shown.
				isDriverBuiltin=false;
			}
    	if (isDriverBuiltin)
    	{
    		d.setMessage(ac.getString(R.string.modulebuiltin, type.toString()));
    		d.setNegativeButton(R.string.ok, null);
    	}
    	else
    	{
    		LinearLayout v= new LinearLayout(ac);
    		v.setOrientation(LinearLayout.VERTICAL);
    		LinearLayout botones= new LinearLayout(ac);
    		botones.setOrientation(LinearLayout.HORIZONTAL);
    		final Button b1= new Button(ac);
    		final Button b2= new Button(ac);
    		Button b3= new Button(ac);
    		b1.setText(ac.getString(R.string.rmmoddriver,type.toString()));
    		b2.setText(ac.getString(R.string.uninstalldriver,type.toString()));
    		b3.setText(ac.getString(R.string.reinstalldriver,type.toString()));
    		
    		b1.setId(-1);
    		b2.setId(-2);
    		b3.setId(-3);
    		final Fileroot module= new Fileroot(KernelDriver.getLOCAL_MODULE_PATH(ac,type));
    		// Each button starts enabled only if its action can apply: unload needs a loaded
    		// module, and delete needs the local module file.
    		b1.setEnabled(KernelDriver.hasModuleLoaded(ac, type));
    		b2.setEnabled(module.exists());
    		// This branch runs only when isDriverBuiltin is false, so reinstall is always enabled
    		// here.
    		b3.setEnabled(!isDriverBuiltin);
    		View.OnClickListener l= new View.OnClickListener() {			
    			public void onClick(View v) {
    				switch (v.getId()){
    				case -1:
    					if (KernelDriver.rmmod(type))
    	    				Toast.makeText(ac,R.string.ok, Toast.LENGTH_SHORT).show();
    	    			else
    	    				Toast.makeText(ac,ac.getString(R.string.unableunloadmoduletitle, type.toString()), Toast.LENGTH_SHORT).show();

    					b1.setEnabled(KernelDriver.hasModuleLoaded(ac, type));
    					break;
    				case -2:
    					if (!module.rm())
    	    				Toast.makeText(ac,ac.getString(R.string.unableuninstallmodule, type.toString()), Toast.LENGTH_SHORT).show();
    					else
    						Toast.makeText(ac,R.string.ok, Toast.LENGTH_SHORT).show();
    					// The module state is reloaded before exists() is read again, so the
    					// delete button's state follows the result of rm().
    					module.reload();
    					b2.setEnabled(module.exists());
    					break;
    				case -3:
    					// Opens the downloader dialog for the same host and type, then closes this
    					// one.
    					nbdDownloaderDilalog.show(activityIface, type);
    					me.dialog.dismiss();
    					break;
    				}
    			}
    		};
    		b1.setOnClickListener(l);
    		b2.setOnClickListener(l);
    		b3.setOnClickListener(l);
    		// Equal weights split the row between unload and delete; reinstall gets a fresh
    		// full-width layout below the row.
    		LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		lp.weight=1;
    		botones.addView(b1,lp);
    		botones.addView(b2,lp);
    		lp =new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		v.addView(botones,lp);
    		v.addView(b3,lp);
        	d.setNegativeButton(ac.getString(R.string.cancel), null);
        	d.setView(v);
    	}
        	me.dialog=d.create();
        	me.dialog.show();
	}
	
}
