/*
 * Shows a dialog with one row per LUN reported by sysManager, and tapping a row opens a
 * QuickLunKindDialog for that row's index. The EMULATION constants are the emulation kinds that
 * LunsArrayAdapter turns into row icons.
 */
package os.devwom.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.dialogs.QuickLunKindDialog;
import os.devwom.usbsharer.sharer.sysManager;

public class ConfigureSharingDevices {

	public static void showDialogo(final Context ctx){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		String [] devices = new String[sysManager.getLuns().size()];
		// A single LUN gets no number in its label. With more, each label gets a space and its
		// index, such as " 0" and " 1".
		if (devices.length == 1){
			devices[0] = USApp.getContext().getString(R.string.deviceemulation,"");
		}else{
			for (int i = 0; i < devices.length;i++){
				devices[i] = USApp.getContext().getString(R.string.deviceemulation," "+i);
			}
		}
		builder.setTitle(R.string.configure_sharing_devices);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rows are built in LUN order, so which is the LUN index.
				new QuickLunKindDialog(ctx, true, which, null).show();				
			}
		};
		
		builder.setAdapter(new ItemsAdapter(ctx, android.R.layout.simple_list_item_1, android.R.id.text1, devices), l);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}
	public final static int EMULATION_UNKNOWN = 0;
	public final static int EMULATION_CD_2048 = 1;
	public final static int EMULATION_CD_512 = 2;
	public final static int EMULATION_DISK = 3;

}
