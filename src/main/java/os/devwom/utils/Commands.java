/*
 * A bridge to native methods in the usbshrr2 library plus two Java helpers. checkMd5s hashes the
 * installed package's classes.dex with MD5 and passes it, with a hex value from manifest metadata,
 * to CheckLicense.checkSignature. showUnlicensed shows a dialog that cannot be cancelled and whose
 * Close button kills the process.
 */
package os.devwom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.usbsharer.CheckLicense;

public class Commands{
	static{
		// Runs once when the class is first used, before any native method can be called.
		System.loadLibrary("usbshrr2");
	}
	public native static int se_enabled(int init);
	
	
	public native static void initCommands(Context ctx);
	public native static int chmod(String path, int mod);
	public native static int getmod(String path);
	public native static int createEmptyFile(String path, int mod);
	public native static int createfifo(String path, int mod);
	/**
	 * Scans every installed application to find this package. It returns a+1 if the check passes
	 * or either value is missing, and a+13 if checkSignature returns false. Example: a=5 gives 6
	 * on a match and 18 on a mismatch.
	 */
	public static int checkMd5s(int a,Context ctx){
		int ret = a + 1;
		PackageManager pm=ctx.getPackageManager();
		for (ApplicationInfo app : pm.getInstalledApplications(0)){
			if (app.packageName.equals(ctx.getPackageName())) {

				String mymd5sig=null;
				String signature=null;
				try{
					ZipFile z=new ZipFile(app.sourceDir);
					
				 	InputStream io=z.getInputStream(z.getEntry("classes.dex"));
					if (io!=null) {
						mymd5sig=FileUtils.getMd5(io).toLowerCase();
						io.close();
					}
					try {
						ApplicationInfo ai=pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
						// Metadata is read only when the dex entry gave a stream, and the value is
						// lowercased to match the MD5 hex.
						if ((io!=null)&&(ai.metaData!=null)){
							signature=ai.metaData.getString("cipherseed");
						}
						if (signature!=null) signature=signature.toLowerCase();
					} catch (PackageManager.NameNotFoundException e) {

					} 								
				}catch(IOException e){

				}
				// If an IO or lookup failure left either value null, nothing is added to ret.
				if ((mymd5sig!=null)&&(signature!=null)){

					ret +=(CheckLicense.checkSignature
							(ctx,mymd5sig,SystemTools.hexStringToByteArray(signature))?0:12);
				}
			}
		}

		return ret;

	}
	public static void showUnlicensed(Context ctx) {
		showUnlicensed(ctx,null);
	}
	public static void showUnlicensed(Context ctx,String aux) {
		if (ctx !=null){

			// The cast requires ctx to be an Activity; any other Context throws
			// ClassCastException.
			AlertDialog.Builder d=new AlertDialog.Builder((Activity)ctx);
			d.setTitle("Unlicensed"+(aux!=null?" : "+aux:""));
			d.setMessage("UsbSharer can't grant CHECK_LICENSE permission\n\nClosing.......");

			DialogInterface.OnClickListener click=
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					android.os.Process.killProcess(android.os.Process.myPid())   ;

				}
			};
			d.setPositiveButton("Close", click);
			// The dialog cannot be cancelled, so Close, which ends the process, is the only way
			// out.
			d.setCancelable(false);
			d.show();
		}
	}
	
}
