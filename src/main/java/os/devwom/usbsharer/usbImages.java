/*
 * Shows the disk images that can be used for the selected LUN and handles user actions, USB events
 * and LUN events. onCreate runs the system checks and sets compatibleDevice, which gates the rest
 * of the activity, picks the list or grid view, and restores the retained LUN. onResume registers
 * a usbEventsListener, builds a fresh adapter and starts a background thread that merges database
 * records with files in the images directory. onPause unregisters that listener. Callbacks refresh
 * the status bar, and reload the images when a change could alter which images exist.
 */
package os.devwom.usbsharer;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImageDB;
import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.kerneldrivers.nbdDownloaderDilalog;
import os.devwom.usbsharer.sharer.AdvancedOptions;
import os.devwom.usbsharer.sharer.ConfigImageSharer;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.smbrowserlibrary.utils.SuperUser;
import os.devwom.widget.LunsWidget;

/** Visualización de las imagenes disponibles para los LUNs disponibles e interacción del usuario */
public class usbImages extends usbEventsHandler implements actionManager.ActionDoneListener,
	SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemSelectedListener {
	private static final String LOG_TAG = usbImages.class.getName();
	/**
	 * Loader threads from overlapping loadImages calls run one after another, so each one reads
	 * the records the previous one saved and a new file gets only one record.
	 */
	private static final Object SYNC_O1 = new Object(); // asegurarse que no se pierden mapeos por hilos
	
	private imagesAdapter myArrayAdapter;
	private AbsListView Images;
	private MenuItem menuUnshareItem;
	RetainConfig retainConfig;
	private usbEventsListener usbeventslistener;
	/**
	 * Stays false unless every check in onCreate passes; onResume and the menu do nothing while it
	 * is false.
	 */
	private boolean compatibleDevice;
	
	
	@Override
    public void onCreate(Bundle b) {
    	super.onCreate(b);
    	compatibleDevice = false;
    	// When this check returns true, no layout or listener is set up and compatibleDevice stays
    	// false.
    	if (!usbShare.compruebaVencido(this)) {
    		compatibleDevice = true;
    		try {
    			// A false result returns before any layout is set. An exception instead continues
    			// with compatibleDevice false, so the layout is shown but the action bar and LUN
    			// are not configured.
    			if (!sysManager.init(this)) {
    				compatibleDevice = false;
    				return;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			compatibleDevice = false;
    			sysManager.askReportAndClose(this, e);
    		}
    		SuperUser.checkCompatible(this);
    		// Android accepts window features only before setContentView.
    		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	    setContentView(R.layout.usbimages);
    	    setProgressBarIndeterminateVisibility(false);    	   
    	    usbShare.setPurchasing(this);
    	    // Needs the layout just set, since it looks up both image views.
    	    setImagesVariable();
    	    if (compatibleDevice) {
        	    configureActionBar();
    	    	// Reuses the actionManager and LUN kept across a configuration change. Otherwise it
    	    	// starts with LUN 0.
    	    	retainConfig =  (RetainConfig) getLastNonConfigurationInstance();
    			if (retainConfig==null) retainConfig =new RetainConfig(this, 0);
    			setLunToUse(retainConfig.nLun);
    	    }
    	    Preferences.addPreferencesChangeListener(this, this);
    	}
    }	
	
    private void configureActionBar() {
    	final ActionBar actionBar = getActionBar();
    	LunsWidget.configureActionBarSpinner(actionBar, this);
    }

	private void setImagesVariable() {
		// Both views are in the layout; the one not chosen is hidden so only one shows.
		if (Preferences.getListMode(this)) {
    	    Images = (AbsListView) findViewById(R.id.images_expanded);
    	    findViewById(R.id.images_compact).setVisibility(View.GONE);
    	    Images.setVisibility(View.VISIBLE);
    	} else {
    	    Images = (AbsListView) findViewById(R.id.images_compact);
    	    findViewById(R.id.images_expanded).setVisibility(View.GONE);
    	    Images.setVisibility(View.VISIBLE);
    	    ((GridView) Images).setColumnWidth(imagesAdapter.getCompactColumnWidth(this));
    	}
	}
	
    private void updateShareAndStatus() {
    	final int nLun = getUsingLun();
		final TextView message = (TextView) findViewById(R.id.status_bar);
		usbShare.updateShareAndStatus(this, nLun, menuUnshareItem, message, true, false, null);
	}
    
	@Override
	public void updateContent() {
    	updateShareAndStatus();
    	Images.invalidateViews();
	}
    
    /** Monta lista de imagenes disponibles en un hilo de fondo, en función de las que aparecen en el directorio.
     * Genera la lista a mostrar y cargar como imagenes disponibles, mapeando de forma persistente
     * las que todavía no lo estaban. */
    private static void bgImagesLoader(final usbImages ac, final imagesAdapter arrayAdapter) {
        // Runs off the UI thread because it reads the database and the file system; UI changes are
        // posted back with runOnUiThread.
        new Thread("Images loader") {	            	
        	@Override
        	public void run() {
    	    	synchronized (SYNC_O1) {        		
		            configImage[] images = configImageDB.getRecords(ac);
		    		File imgsDir = new File(imgManager.getImgsDir());
		    		String mntsDir = imgManager.getMntsDir();
		    		File[] files = imgsDir.listFiles();
		    		// listFiles returns null when the directory cannot be read; in that case, or
		    		// when it is empty, only database records are shown.
		    		if (files != null && files.length > 0) {
		    			int totalImages = images.length;
		    			// Sized for the worst case where every file is new, then trimmed. For
		    			// example, 3 records and 2 files with one unknown gives aux of length 5,
		    			// totalImages 4, and a final array of 4.
		    			configImage[] aux = new configImage[files.length+images.length];
		    			System.arraycopy(images, 0, aux, 0, images.length);
		    			for (int i=0; i<files.length; i++) {
		    				int j;
		    				for (j=0; j<images.length && !images[j].getEmulatedPath()
		    						.equals(files[i].getAbsolutePath());j++) {}
		    				if (j>=images.length) {
		    					aux[totalImages] = new configImage(files[i].getAbsolutePath(),
		    							mntsDir+files[i].getName());
		    					// Directories get read-only sharing.
		    					if (files[i].isDirectory()) {
		    						aux[totalImages].setShareMode(configImage.ShareMode.RO);
		    					}
		    					configImageDB.setRecord(ac, aux[totalImages]);
		    					totalImages++;
		    				}
		    			}
		    			images = new configImage[totalImages];
		    			System.arraycopy(aux, 0, images, 0, totalImages);
		    		}
		    		// The initial view appears only when there is no image at all.
		    		final int vis = images.length > 0 ? View.GONE: View.VISIBLE;
		    		ac.runOnUiThread(new Runnable() {
		    			public void run() {
		    				ac.findViewById(R.id.initial).setVisibility(vis);
		    			}
		    		});	    		        		
		    		// Each item is posted separately and the thread sleeps 1 ms between posts, so
		    		// the adapter is changed only on the UI thread and items show up gradually.
		    		for (int i=0; i<images.length; i++) {
			            final configImage imf = images[i];
			            ac.runOnUiThread (new Runnable() {
			              public void run() {
			            	  arrayAdapter.add(new imagesAdapter.ConfigImagenItem(imf));
				          }
				        });
		    			USApp.sleep(1L);
		    		}
		        }
        	}
      	}.start();
    }

    private void loadImages() {
    	// A new empty adapter replaces the old one on every load, so earlier items are not
    	// duplicated.
    	myArrayAdapter = new imagesAdapter(this, new ArrayList<imagesAdapter.ConfigImagenItem>());
    	myArrayAdapter.setZoom(Preferences.getImagesListZoom(this));
    	if (Images instanceof ListView) {
    		((ListView) Images).setAdapter(myArrayAdapter);
    	} else if (Images instanceof GridView) {
    		((GridView) Images).setAdapter(myArrayAdapter);
    	} else {
    		throw new RuntimeException("Unexpected");
    	}
    	bgImagesLoader(this, myArrayAdapter);
    }
    
    @Override
    protected void onResume() {
    	// On an incompatible device no listener is created, so onPause sees null.
    	if (compatibleDevice) {
	    	updateContent();
	        // Registers broadcast receivers and a LUN observer for this activity; they stay
	        // registered until onPause calls unregister.
	        usbeventslistener = new usbEventsListener(this);
	        loadImages();
	        Images.invalidateViews();
    	}
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if (usbeventslistener != null) {
    		usbeventslistener.unregister();
    	}
    	usbeventslistener = null;
    }

	@Override
	public void onUsbEventEvent(usbEventsListener.Event event) {		
		updateContent();
		// These events can make an image newly available, so the list is rebuilt. Cable events
		// only refresh the status.
		if (event == usbEventsListener.Event.MEDIA_MOUNTED
				|| event == usbEventsListener.Event.MEDIA_SHARED
				|| event == usbEventsListener.Event.US_IMAGE_UNSHARED) {
			// el cambio de estado podría ser de alguna imagen antes no disponible y ahora sí
			loadImages();
			Images.invalidateViews();
		}
	}

	@Override
	public void onLunChange(int nLun, String image, String prevImage) {
		updateContent();
		loadImages();
    	Images.invalidateViews();		
	}

	@Override
	public void onSharingChange() {
    	updateShareAndStatus();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	if (!usbShare.compruebaVencido(this) && compatibleDevice) {
	    	MenuInflater inflater = getMenuInflater();
	    	inflater.inflate(R.menu.menumain, menu);
	    	// Until the menu is created, updateShareAndStatus is passed a null menu item.
	    	menuUnshareItem = menu.findItem(R.id.unshare);
	    	updateContent();
    	}
       return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Returns false for the items handled here; only the default branch returns the superclass
    	// result.
    	boolean ok = false;
    	switch (item.getItemId()) {
    	case R.id.unshare:
			ConfigImageSharer.unShare(this, getUsingLun(), true);
			break;
    	case R.id.help:
			help.show(this);
    		break;
    	case R.id.add_share:
    		addShare();
    		break;
    	case R.id.advanced: {
    		new AdvancedOptions(this, getUsingLun()).show();
    		break;
    	}
    	case R.id.config: {
    		Intent i = new Intent(this, Preferences.class);
    		startActivity(i);
			break;
    	}
		case R.id.nowork: {
			sysManager.nowork(this, null);
			break;
		}
		case R.id.about: {
			About.show(this);
			break;
		}
    	default:
    		ok = super.onOptionsItemSelected(item);
    	}
    	return ok;
    }
    
    private void addShare () {
		// Without this driver the menu item does nothing.
		if (KernelDriver.hasVFolderDriver(this)) {			
			final Intent i = new Intent(this, AddShareActivity.class);
			startActivity(i);
		}
	}
    
    /**Este método es el punto de entrada único para seleccionar el LUN al usar */
    private void setLunToUse(int nLun) {
    	LunsWidget.setLunToUse(getActionBar(), nLun);
    }
    
	protected int getUsingLun() {
		return LunsWidget.getUsingLun(getActionBar());
	}

	class RetainConfig extends actionManager {
		int nLun;		
		public RetainConfig(nbdDownloaderDilalog.nbdDialogManager ac, int nLun) {
			super(ac);
			this.nLun = nLun;
		}		
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The LUN in use is kept for the next instance.
		if (retainConfig != null) retainConfig.nLun = getUsingLun();
		return retainConfig;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Switches which view is shown, but the newly shown view gets an adapter only at the next
		// loadImages.
		if (key.equals("list_mode")) {
			setImagesVariable();
		}
		if (key.equals("images_list_zoom")) {
			// Column width depends on the zoom, so the grid is resized along with the adapter.
			myArrayAdapter.setZoom(Preferences.getImagesListZoom(this));
			if (Images instanceof GridView) {
	    		((GridView) Images).setColumnWidth(imagesAdapter.getCompactColumnWidth(this));
			}
			Images.invalidateViews();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		updateContent();		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		updateContent();		
	}
}
