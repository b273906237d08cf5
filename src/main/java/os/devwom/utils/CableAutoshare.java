/*
 * A dialog builder that edits which stored image each LUN shares automatically, plus a static
 * launcher that applies those settings. The constructor reads per-LUN image ids from Preferences
 * into iniConfig and into the working copy currentConfig. The LUN spinner chooses which slot the
 * image spinner edits, and Save writes every slot back. launchAutoShare shares each configured
 * image on any LUN that is sharing nothing.
 */
package os.devwom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImageDB;
import os.devwom.usbsharer.sharer.ConfigImageSharer;
import os.devwom.usbsharer.sharer.LunControler;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.widget.LunsWidget;

public class CableAutoshare extends AlertDialog.Builder
  implements DialogInterface.OnClickListener ,AdapterView.OnItemSelectedListener
{
	private static String LOG_TAG=CableAutoshare.class.getName();
	private Spinner lun;
	private Button positiveButton=null;
	private View content;
	/**
	 * Per-LUN image ids indexed by LUN position, with -1 meaning none. iniConfig keeps the saved
	 * state so edits in currentConfig can be compared with it.
	 */
	private final int[] iniConfig;
	private final int[] currentConfig ;
	private final configImage[] images;
	private final String[] imagesName;
	public CableAutoshare(Activity ac){
		super(ac);
	   setTitle(R.string.configcableautoshare);
	   content=ac.getLayoutInflater().inflate(R.layout.cableautoshare,null);
	   iniConfig=new int[sysManager.getLuns().size()];
	   currentConfig=new int[iniConfig.length];
	   for (int i=0;i<iniConfig.length;i++){
		   iniConfig[i]=Preferences.getAutoshareCable(i);
	   }
	   System.arraycopy(iniConfig,0,currentConfig,0,iniConfig.length);
	   images=configImageDB.getRecords(getContext());
	   // Names are offset by one: slot 0 is the "none" entry and slot i+1 is images[i], so spinner
	   // position p maps to images[p-1].
	   imagesName=new String[images.length+1];
	   for (int i=0;i<images.length;i++){
		   imagesName[i+1]=images[i].getName();
	   }
	   imagesName[0]=ac.getString(R.string.none);

	   
	   // The builder has no lifecycle callback, so the view is wired here at construction.
	   onCreate(null);
	}
	private  void onCreate(Bundle savedInstanceState) {
		setView(content);
		lun= (Spinner)content.findViewById(R.id.lun);
		LunsWidget.configureSpinner(lun,
				new AdapterView.OnItemSelectedListener(){

					@Override
					public void onItemSelected(
							AdapterView<?> parent, View view,
							int position, long id) {				
						updateLunPosition(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						lun.setSelection(0);
						updateLunPosition(0);
					}
			
			
		});
		((Spinner)content.findViewById(R.id.image))
	            .setAdapter(myUtils.getSpinnerAdapter(getContext(),imagesName));
		setNegativeButton(R.string.cancel,null);
		setPositiveButton(R.string.save,CableAutoshare.this);
	    ((Spinner)content.findViewById(R.id.image)).setOnItemSelectedListener(this);
	    lun.setSelection(0);
		updateLunPosition(0);
			
	}
	/**
	 * The position argument is not used; the LUN comes from the spinner. A stored id of -1 or one
	 * not in images gives position 0. Example: currentConfig[1] is 7 and images[2] has id 7, which
	 * gives position 3.
	 */
	private void updateLunPosition(int position) {
		
		int nLun=lun.getSelectedItemPosition();
		int selectedPosition=0;
		if (currentConfig[nLun]>-1){
			for (int i=0;i<images.length;i++){
				if (images[i].getId()==currentConfig[nLun]) selectedPosition=i+1;
			}
		
		}
		((Spinner)content.findViewById(R.id.image)).setSelection(selectedPosition);
		// Applied directly so the icon and slot are set now, not only when the image spinner's
		// listener fires.
		updateImagePosition(selectedPosition);
		

		
	}
	 public AlertDialog show(){

	      AlertDialog me=super.show();

	      // The button exists only after show, so updateImagePosition skips enabling while
	      // positiveButton is still null.
	      positiveButton=me.getButton(DialogInterface.BUTTON_POSITIVE);

		 return me;


	 }
	 
	/**
	 * Position 0 clears the icon and stores -1; any other position shows the icon and stores the
	 * image's id. Save is enabled only when some slot differs from iniConfig. For example,
	 * iniConfig {-1,4} against currentConfig {-1,5} enables it.
	 */
	private void updateImagePosition(int position){
		if (position<=0){
			((ImageView)content.findViewById(R.id.icon)).setImageDrawable(null);
			currentConfig[lun.getSelectedItemPosition()]=-1;
		}else{
			configImage image= images[position-1];
			if (image.isLuks()){
				// Warns that a LUKS image will be shared still encrypted; the choice is kept.
				Toast.makeText(getContext(),R.string.encryptedimageswillbesharedencrypted,Toast.LENGTH_LONG).show();
			}			
			((ImageView)content.findViewById(R.id.icon))
					.setImageDrawable(image.getIcon(getContext(), configImage.Status.UNUSED, false));
			currentConfig[lun.getSelectedItemPosition()]=image.getId();
		}
		boolean value=false;
		for (int i=0;i<currentConfig.length;i++){
			if (currentConfig[i]!=iniConfig[i]) value=true; 
		}
		if (positiveButton!=null) positiveButton.setEnabled(value);
	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which){
		case DialogInterface.BUTTON_NEGATIVE:
		break;
		case DialogInterface.BUTTON_NEUTRAL:
		break;
		case DialogInterface.BUTTON_POSITIVE:
			// Every slot is written, unchanged ones included.
			for (int i=0;i<currentConfig.length;i++){
				Preferences.setAutoshareCable(i, currentConfig[i]);
			}
		break;
		}
		
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		updateImagePosition(position);
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		parent.setSelection(0);
		updateImagePosition(0);	
	}
	/**
	 * Does nothing unless hasAutoShares is true and sysManager.init succeeds; an init exception is
	 * printed and swallowed. Records are loaded once, and only if some LUN has an id above -1. A
	 * LUN already sharing is skipped, and an id with no matching record is ignored. Sharing is
	 * read-only unless the share mode is RW.
	 */
	public static void launchAutoShare(Context ctx){
		if (Preferences.hasAutoShares()){
			try{
				if (!sysManager.init(ctx)) return;
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
			ArrayList<LunControler> luns=sysManager.getLuns();
			configImage[] images=null;
			for (int i =0;i<luns.size();i++){
				int imageId=Preferences.getAutoshareCable(i);
				 if (imageId>-1){
					if (images==null) images=configImageDB.getRecords(USApp.getContext());
					for (int j=0;j<images.length;j++){
							if (imageId==images[j].getId()){
								if (luns.get(i).getSharedImage()==null){
									USApp.toastShowInMain(ctx.getString(R.string.autosharing,images[j].getName()),
											Toast.LENGTH_SHORT);
									boolean readOnly=(images[j].getShareMode()!=configImage.ShareMode.RW);
									ConfigImageSharer.shareConfigImage(ctx, null, images[j], i, true, readOnly, -1, -1, null);
									// Stops searching after the first matching record.
									break;
								}
							}
					}
				}
			}
		}
	}

}
