/*
 * Builds the per-lun "advanced options" menu: the lun's read-only or read-write mode, the cable
 * autoshare settings and, on API 14 and later, the default USB function. The constructor fixes the
 * item labels, and onClick dispatches on the tapped index, opening a secondary dialog or showing a
 * toast.
 */
package os.devwom.usbsharer.sharer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import os.devwom.usbsharer.R;
import os.devwom.utils.CableAutoshare;

public class AdvancedOptions extends AlertDialog.Builder implements DialogInterface.OnClickListener{
	private static String LOG_TAG=AdvancedOptions.class.getName();
	private static int COMMON_OPTIONS=2;
	private final Activity ac;
	private final int usingLun;
	private final String[] items;
	public AdvancedOptions(Activity ac,int usingLun) {
		super(ac);
		this.ac=ac;
		this.usingLun=usingLun;
		int i=0;
		// The third entry exists only on API 14 and later, so the array holds two or three labels
		// and index 2 can only be tapped there.
		items=new String[COMMON_OPTIONS+(android.os.Build.VERSION.SDK_INT<14?0:1)];
		items[i++]=ac.getString(R.string.setlunshare,usingLun);
		items[i++]=ac.getString(R.string.configcableautoshare,usingLun);
		if(android.os.Build.VERSION.SDK_INT>=14){
			items[i++]=ac.getString(R.string.switchdefaultums);
		}
		boolean[] enabled=new boolean[items.length];
		for(int j=1;j<enabled.length;j++)
			enabled[j]=true;
		enabled[0]=sysManager.isLunUsed(usingLun)?false:true;
		this.setItems(items, this);

	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The value of which is the position in items, so the case numbers must follow the order
		// the constructor fills the array.
		switch(which){
		case 0://set lun kind
			AlertDialog.Builder arroHeader = new AlertDialog.Builder(ac);
			String title = ac.getString(R.string.selectsystemsareforlun, usingLun);
			// The title shows the lun's current mode so the user can see what the choice will
			// change.
			title+="\nCurr: "+(sysManager.isLunRO(usingLun)?"RO":"RW");
			arroHeader.setTitle(title);
			String[] modes=new String[]{"RO: "+ac.getString(R.string.readonly),"RW: "+ac.getString(R.string.write)};
			arroHeader.setNegativeButton(android.R.string.cancel, null);
			arroHeader.setItems(modes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Item 0 is the "RO" row and item 1 the "RW" row, so item!=1 yields true
					// (read-only) for the first row.
					sysManager.setLunRO(ac,usingLun,item!=1);
				}
			});
			arroHeader.show();
			break;
		case 1:
			new CableAutoshare(ac).show();
			break;
		case 2:
			// The default USB function cannot be switched while an image is shared on this lun;
			// the user gets a toast and no dialog.
			if(sysManager.isLunUsed(usingLun)){
				Toast.makeText(ac, R.string.unshareimagefirst, Toast.LENGTH_LONG).show();
				return;
			}
			AlertDialog.Builder builder=new AlertDialog.Builder(ac);
			LinearLayout layout=(LinearLayout)ac.getLayoutInflater().inflate(R.layout.umsmtpdialog, null);
			builder.setView(layout);
			builder.setTitle(items[which]);
			final LinearLayout thisLayout=layout;
			android.content.DialogInterface.OnClickListener lis=new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cancel button has no listener.
					if(which==DialogInterface.BUTTON_POSITIVE){
						// Only the two radio buttons of the umsmtpdialog layout are checked; if
						// neither is selected, OK does nothing.
						RadioButton rbD=(RadioButton)thisLayout.findViewById(R.id.defecto);
						if(rbD.isChecked()){
							UMSStatusControler.setFunctionsDefault();
							return;
						}
						RadioButton rbUM=(RadioButton)thisLayout.findViewById(R.id.ums);
						if(rbUM.isChecked()){
							UMSStatusControler.setFunctionsMassStorage(false);
							return;
						}
					}
				}
			};
			builder.setPositiveButton(R.string.ok, lis);
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
			break;
		// At most three items are built, so any other index means the item array and this switch
		// no longer match.
		default: throw new RuntimeException("Unexpected");
		}
	}


}
