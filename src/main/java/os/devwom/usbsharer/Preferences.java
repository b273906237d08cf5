/*
 * Reads and writes the app's settings in the default SharedPreferences, and runs the settings
 * screen that edits them. Static getters and setters wrap that shared store, so any part of the
 * app can read a setting. The ones that take no Context use USApp.getContext(), which is only set
 * once the application has been created. Integer UI settings are stored as strings and parsed with
 * a fallback. Per-lun values are ints kept under a key prefix plus the lun number. The screen
 * loads its entries from XML, sends clicks on three of them to dialogs, and drops the mount hack
 * entry when it cannot apply.
 */
package os.devwom.usbsharer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Map;

import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.kerneldrivers.nbdDownloaderDilalog;
import os.devwom.usbsharer.kerneldrivers.nbdManagerDialog;
import os.devwom.usbsharer.sharer.LunControler;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.smbrowserlibrary.utils.SuperUser;
import os.devwom.utils.bugReport;
import os.devwom.widget.ConfigureSharingDevices;

public class Preferences extends nbdDownloaderDilalog.nbdDialogManagerPreferences  implements
Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener{
	final static String IMAGES_LIST_ZOOM="images_list_zoom";
	/**
	 * Keys in the default preferences. CABLE_AUTOSHARE_LUN and EMULATION_TYPE_LUN are prefixes:
	 * lun 2's emulation type lives under "emulationtypelun2".
	 */
	private final static String
		LUNS_BASE_DIR="luns_base_dir",
		MANAGE_NBD="manage_nbd",
		CONFIGURE_SHARING_DEVICES="configure_sharing_devices",
		ASK_UNSHARE="ask_unshare",
		DISABLE_FUSE="disable_fuse",
		CABLE_AUTOSHARE_LUN="cableautosharelun",
		NUM_SHARED_IMAGES="numsharedimages",QUICK_SHARE="quick_share",UMS_ASK_MODE="umsaskmode",
		EMULATION_TYPE_LUN="emulationtypelun",MOUNT_HACK="mounthack";
	final static String LIST_MODE="list_mode";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The XML must be loaded before findPreference; otherwise the lookups below return null
		// and the listener calls throw.
		addPreferencesFromResource (R.xml.preferences);
		Preference customPref = findPreference(MANAGE_NBD);
		customPref.setOnPreferenceClickListener(this);
		customPref = findPreference(CONFIGURE_SHARING_DEVICES);
		customPref.setOnPreferenceClickListener(this);
		customPref = findPreference(DISABLE_FUSE);
		customPref.setOnPreferenceClickListener(this);
		// getDisableFuse always returns false, so the manager entry is titled for the FUSE driver.
		setManagerTitle(getDisableFuse(this));
		// The mount hack entry is kept only when storage is emulated and su is not compatible, the
		// same test getEnableMountHack applies.
		if(!sysManager.isStorageEmulated() || SuperUser.compatibleSu()) {
			PreferenceCategory mygroup = (PreferenceCategory)findPreference("preferencescategory");
			mygroup.removePreference(findPreference(MOUNT_HACK));
		}
	}
	static private boolean getConfig(Context ctx,String value,boolean defecto){
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
		return customSharedPreference.getBoolean(value, defecto);
	}
	/**
	 * The value is stored as a string; text that does not parse falls back to the default, so a
	 * stored "abc" with default 0 yields 0.
	 */
	static private int getConfig(Context ctx,String value,int defecto){
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
		String rec=customSharedPreference.getString(value, Integer.toString(defecto));
		try{
			defecto=Integer.parseInt(rec);
		}catch(NumberFormatException e){
		}
		return defecto; 
	}
	/**
	 * A missing key and an empty string both come back as null, so callers test one "not set"
	 * value.
	 */
	static private String getConfig(Context ctx,String value){
		String ret=PreferenceManager.getDefaultSharedPreferences(ctx).getString(value, "");
		if(ret!=null && ret.length()>0)
			return ret;
		else
			return null;
	}
	/**
	 * A null key or value throws instead of being stored; commit writes synchronously before
	 * returning.
	 */
	static private void setConfig(Context ctx,String key,String valor){
		if(valor==null||key==null)
			throw new RuntimeException("Null pointer "+key+" "+valor);
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
		final SharedPreferences.Editor editor=customSharedPreference.edit();
		editor.putString(key, valor);
		editor.commit();
	}
	static public void setLunsBaseDir(Context ctx,String value){
		setConfig(ctx, LUNS_BASE_DIR, value);
	}
	static public String getLunsBaseDir(Context ctx){
		return getConfig(ctx, LUNS_BASE_DIR);
	}
	static public boolean getAskUnshare(Context ctx){
		return getConfig(ctx, ASK_UNSHARE, true);

	}
	@Deprecated
	static public boolean getDisableFuse(Context ctx){
		return false;
	}
	static public boolean getQuickShare(Context ctx){
		// Quick share reads as off whenever list mode is on, whatever its own stored value.
		return !getListMode(ctx)&&getConfig(ctx, QUICK_SHARE,false);
	}

	/**
	 * True only when su is not compatible, storage is emulated, and the stored flag (default true)
	 * is set. Uses the application context, so no Context argument is needed.
	 */
	static public boolean getEnableMountHack(){
		boolean enabled=false;
		if(!SuperUser.compatibleSu()){
			Context ctx=USApp.getContext();
			enabled=sysManager.isStorageEmulated()&&getConfig(ctx, MOUNT_HACK, true);
		}
		return enabled;
	}
	
	
	/**
	 * Values outside 0..99 become 0: a stored "150" or "-3" returns 0.
	 */
	static public int getImagesListZoom(Context ctx){
		int ret=getConfig(ctx, IMAGES_LIST_ZOOM, 0);
		if(ret<0 || ret>99)
			ret=0; 
		return ret;
	}
	/**
	 * The same listener object must later be passed to removePreferencesChangeListener to stop
	 * callbacks.
	 */
	static public void addPreferencesChangeListener(Context ctx,SharedPreferences.OnSharedPreferenceChangeListener cosa){
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
		customSharedPreference.registerOnSharedPreferenceChangeListener(cosa);
	}
	static public void removePreferencesChangeListener(Context ctx,SharedPreferences.OnSharedPreferenceChangeListener cosa){
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
		customSharedPreference.unregisterOnSharedPreferenceChangeListener(cosa);
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dispatches on the entry key; returning false for other keys leaves their click to
		// default handling. The manager dialog gets FUSE because getDisableFuse is false.
		if(preference.getKey().equals(MANAGE_NBD))
			nbdManagerDialog.show(Preferences.this,getDisableFuse(Preferences.this)?KernelDriver.Driver.NBD:KernelDriver.Driver.FUSE);
		else if(preference.getKey().equals(CONFIGURE_SHARING_DEVICES))
			ConfigureSharingDevices.showDialogo(Preferences.this);
		else if(preference.getKey().equals(DISABLE_FUSE)){
			AlertDialog.Builder d=new AlertDialog.Builder(Preferences.this);
			d.setTitle(getString(R.string.disable_fuse)+" Deprecated");
			d.setMessage("Unable disable fuse driver in order to use NBD driver\nIf you still need NBD driver please send mail requesting reason");
			d.setCancelable(false);
			// Only the negative "Mail" button has this listener and sends a prefilled bug report;
			// the positive button only dismisses.
			DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					bugReport.send(Preferences.this,"NBD driver needed","I need NBD driver because [type reason]\n------------",null,true);

				}
			};
			d.setNegativeButton("Mail",listener);
			d.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener)null);
			d.show();
		}
		else
			return false;
		return true;
	}
	static public boolean getListMode(Context ctx){
		return getConfig(ctx, LIST_MODE, false);
	}
	/**
	 * Returning false makes the framework discard the new value for any entry this listener is
	 * attached to.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}
	
	/**
	 * A true argument picks NBD, false picks FUSE; the driver name fills both the title and
	 * summary format strings.
	 */
	private void setManagerTitle(boolean fuse){

		Preference customPref = findPreference(Preferences.MANAGE_NBD);
		KernelDriver.Driver driver=fuse?KernelDriver.Driver.NBD:KernelDriver.Driver.FUSE;
		customPref.setTitle(getString(R.string.managedriver,driver.toString()));
		customPref.setSummary(getString(R.string.managedriversummary,driver.toString()));
	}
    
	/**
	 * Stored as an int under the prefix plus lun number; commit is synchronous.
	 */
	static public void setAutoshareCable(int nLun,int imageId){
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(USApp.getContext());
		final SharedPreferences.Editor editor=customSharedPreference.edit();
		editor.putInt(CABLE_AUTOSHARE_LUN+nLun, imageId);
		editor.commit();
	}
	/**
	 * -1 means no image is set to autoshare on this lun.
	 */
	static public int getAutoshareCable(int nLun){
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(USApp.getContext());
		return customSharedPreference.getInt(CABLE_AUTOSHARE_LUN+nLun, -1);
	}
	/**
	 * Scans all keys for the autoshare prefix; only a positive image id counts, so stored 0 or -1
	 * mean none. Each matching value is cast to Integer, as setAutoshareCable stores it.
	 */
	static public boolean hasAutoShares(){
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(USApp.getContext());
		Map<String,?> keys = customSharedPreference.getAll();
		ret:{
			for(Map.Entry<String, ?> entry : keys.entrySet()){
				if(entry.getKey().startsWith(CABLE_AUTOSHARE_LUN)&&((Integer)entry.getValue())>0)
					return true;
			}
			break ret;
		}
		return false;
	}
	static public int getEmulationType(int nLun){
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(USApp.getContext());
		int type=customSharedPreference.getInt(EMULATION_TYPE_LUN+nLun, ConfigureSharingDevices.EMULATION_UNKNOWN);
		// If the lun lookup throws NoCdromException the unknown kind is returned and nothing is
		// saved, so the next call tries again.
		if(type==ConfigureSharingDevices.EMULATION_UNKNOWN){
			try {
				// nLun must be a valid index into the lun list.
				LunControler lun=sysManager.getLuns().get(nLun);
				// Not set yet: a CD for a cdrom lun, a disk otherwise, and remember it
				type=lun.isCdrom()?ConfigureSharingDevices.EMULATION_CD_2048:ConfigureSharingDevices.EMULATION_DISK;
				setEmulationType(nLun, type);
			} catch (sysManager.NoCdromException e) {
			}
		}
		return type;
	}
	static public void setEmulationType(int nLun,int emulationType){
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(USApp.getContext());
		final SharedPreferences.Editor editor=customSharedPreference.edit();
		editor.putInt(EMULATION_TYPE_LUN+nLun, emulationType);
		editor.commit();
	}
	/**
	 * Null when the mode was never set or is empty.
	 */
	static public String getUmsAskMode(){
		return getConfig(USApp.getContext(),UMS_ASK_MODE);
	}
	/**
	 * A null mode throws rather than being stored.
	 */
	static public void setUmsAskMode(String mode){
		setConfig(USApp.getContext(), UMS_ASK_MODE, mode);
	}
	
	/**
	 * Static synchronized, like updateNumSharedImages, so a read waits for a recount in progress.
	 */
	static public synchronized int getNumSharedImages(){
		return PreferenceManager.getDefaultSharedPreferences(USApp.getContext()).getInt(NUM_SHARED_IMAGES, 0);
	}
	/**
	 * Any init failure, or init returning false, becomes an unchecked exception.
	 */
	static public synchronized void updateNumSharedImages(){
		try {
			if(!sysManager.init(USApp.getContext()))
				throw new RuntimeException("Unexpected");
		} catch (Exception ea) {
			throw new RuntimeException("Unexpected",ea);

		}
		// Counts luns that currently share an image: three luns with two shared images store 2.
		int numSharedImages=0;
		ArrayList<LunControler> luns=sysManager.getLuns();
		for(LunControler lun:luns)
			if(lun.getSharedImage()!=null)
				++numSharedImages;
		SharedPreferences customSharedPreference = PreferenceManager.getDefaultSharedPreferences(USApp.getContext());
		final SharedPreferences.Editor editor=customSharedPreference.edit();
		editor.putInt(NUM_SHARED_IMAGES, numSharedImages);
		editor.commit();
	}
}
