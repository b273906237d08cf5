/*
 * Lets the user pick one stored image from a list or grid and hands back a launcher shortcut for
 * it as the activity result. onCreate checks for expiry and initialises sysManager, then builds a
 * ListView or GridView depending on a preference. It fills an adapter with configImageDB records
 * and sets the result to cancelled. A tap flows from the anonymous adapter into OnClick, which
 * packs the shortcut intent, a 128x128 icon and the image name into the result and finishes.
 */
package os.devwom.usbsharer.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImageDB;
import os.devwom.usbsharer.imagesAdapter;
import os.devwom.usbsharer.imgManager;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.usbsharer.usbShare;
import os.devwom.utils.SystemTools;

public class ShortcutsActivity extends Activity {

    private AbsListView Images;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);  

    	// When compruebaVencido returns true, onCreate returns at once, before any view or result
    	// is set here.
    	if (usbShare.compruebaVencido(ShortcutsActivity.this)) {
			return;
		}
		try{
		    // A false init finishes the activity at once; an exception goes to askReportAndClose
		    // instead.
		    if(!sysManager.init(ShortcutsActivity.this)){
			   finish();
			   return;
		    }
		}catch(Exception e){
			e.printStackTrace();
			sysManager.askReportAndClose(ShortcutsActivity.this, e);
			return;
		}

		
		// List mode gives one row per image. Otherwise a GridView with AUTO_FIT columns of the
		// compact width lets the column count follow the screen width.
		if (Preferences.getListMode(this)) {
			Images=new ListView(this);
			Images.setVisibility(View.VISIBLE);

		}else{
		 	Images=new GridView(this); 
		 	((GridView)Images).setNumColumns(GridView.AUTO_FIT);
			((GridView)Images).setColumnWidth(imagesAdapter.getCompactColumnWidth(this));

		}		
       	configImage[] images=configImageDB.getRecords(this);

	    List<imagesAdapter.ConfigImagenItem> arr=new ArrayList<imagesAdapter.ConfigImagenItem>();
	
	    for (int i=0;i<images.length;i++){
	    	arr.add(new imagesAdapter.ConfigImagenItem(images[i]));
	    }
	    
	    // The anonymous subclass forwards the adapter's selection callback to this activity's
	    // private OnClick.
	    imagesAdapter myArrayAdapter =new imagesAdapter(ShortcutsActivity.this,arr) {

			@Override
			public void OnClick(configImage selected) {
				ShortcutsActivity.this.OnClick(selected);
			}
	    	
	    };

	    myArrayAdapter.setZoom(Preferences.getImagesListZoom(this));
	    if (Images instanceof ListView){
	    		((ListView)Images).setAdapter(myArrayAdapter);
	    }else if (Images instanceof GridView ){
	    		 ((GridView)Images).setAdapter(myArrayAdapter);
	    }else{
		   throw new RuntimeException("Unexpected");
	    }
   		addContentView(Images,  new ViewGroup.LayoutParams(
			                       ViewGroup.LayoutParams.MATCH_PARENT,
			                       ViewGroup.LayoutParams.MATCH_PARENT));

	    
		// This is the default result, so leaving without choosing reports cancellation to the
		// caller.
		setResult(Activity.RESULT_CANCELED);
		
	}
    
	private void OnClick(configImage imageShare) {
		Intent shortcutIntent = new Intent(ShortcutsActivity.this, imgManager.class);
		// The image's emulated path travels as the intent data to imgManager. SINGLE_TOP reuses an
		// imgManager instance already on top instead of stacking another.
		shortcutIntent.setData(Uri.parse(imageShare.getEmulatedPath()));
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Intent intent = new Intent();
		// The UNUSED-status icon is made square by composeSquared and then scaled with filtering
		// to a fixed 128 by 128.
		Bitmap image = SystemTools.composeSquared(
                ((BitmapDrawable)imageShare.getIcon(this, configImage.Status.UNUSED, false)).getBitmap());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        image = Bitmap.createScaledBitmap(image, 128, 128, true);

	    
	    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, image);
	    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, imageShare.getName());
	    // RESULT_OK carries the icon, target intent and name extras that a shortcut request
	    // expects. finish returns them to the caller.
	    setResult(Activity.RESULT_OK, intent);
	    finish();
		
	}


}
