/*
 * Offers a dialog for fetching, installing, or requesting a build of a kernel module (NBD or FUSE)
 * that matches the running kernel. The public show method builds the entry dialog with the kernel
 * string and a hash of the kernel config. Its buttons open a lookup URL, launch a file picker
 * under a reserved request code, or open a compilation-request dialog. Host activities
 * implementing nbdDialogManagerInterface send results for the two reserved codes to
 * installdownloadednbd. That method starts a chain of state dialogs that test-load, unload, copy
 * and report on the picked module.
 */
package os.devwom.usbsharer.kerneldrivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import os.devwom.smbrowserlibrary.base.FileBrowserFragment;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.kerneldrivers.KernelDriver.Driver;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.utils.AuxClass;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.utils.Fileroot;
import os.devwom.utils.SystemTools;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.utils.bugReport;

public class nbdDownloaderDilalog {
	/**
	 * Contract the host activity must meet: startActivityForResultDirect starts an activity
	 * without the reserved-code check, and onActivityResultFromParent reaches the superclass
	 * result handler.
	 */
	public interface nbdDialogManagerInterface {
		public abstract void startActivityForResultDirect(Intent intent,
				int requestCode);
		public abstract void onActivityResult(int requestCode, int resultCode,
				Intent data);
		public abstract void onActivityResultFromParent(int requestCode, int resultCode,
				Intent data);
		public abstract Activity getActivity();
	}
	/**
	 * Activity base for hosts: its final onActivityResult takes results for the two reserved codes
	 * and passes every other code to onActivityResultFromParent. Subclasses override that method,
	 * not onActivityResult, to handle their own results.
	 */
	public static class nbdDialogManager extends AuxClass.ActivityL implements
	nbdDialogManagerInterface {
		
		public final void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			if (requestCode == RQ_DRIVER_FILE_FUSE
					|| requestCode == RQ_DRIVER_FILE_NBD)
				nbdInstallerDialogClass.installdownloadednbd(
						this, requestCode, resultCode, data);
			else
				onActivityResultFromParent(requestCode, resultCode, data);
		}		
		public void onActivityResultFromParent(int requestCode, int resultCode,
				Intent data){
			super.onActivityResult(requestCode, resultCode, data);
		}
		/**
		 * Throwing on the reserved codes stops any other caller from reusing them, so a result
		 * under those codes always comes from the installer's file picker.
		 */
		public final void startActivityForResult(Intent intent, int requestCode) {
			if (requestCode == RQ_DRIVER_FILE_FUSE
					|| requestCode == RQ_DRIVER_FILE_NBD)
				throw new RuntimeException("Reserved value");
			super.startActivityForResult(intent, requestCode);
		}	
		public final void startActivityForResultDirect(Intent intent, int requestCode) {
			super.startActivityForResult( intent, requestCode);
		}
		public Activity getActivity(){
			return this;
		}
	}
	/**
	 * Same routing as nbdDialogManager, for hosts that must be a PreferenceActivity.
	 */
	public static class nbdDialogManagerPreferences extends PreferenceActivity implements
	nbdDialogManagerInterface {
		
		public final void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			if (requestCode == RQ_DRIVER_FILE_FUSE
					|| requestCode == RQ_DRIVER_FILE_NBD)
				nbdInstallerDialogClass.installdownloadednbd(
						this, requestCode, resultCode, data);
			else
				onActivityResultFromParent(requestCode, resultCode, data);
		}
		public void onActivityResultFromParent(int requestCode, int resultCode,
				Intent data){
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		public final void startActivityForResult(Intent intent, int requestCode) {
			if (requestCode == RQ_DRIVER_FILE_FUSE
					|| requestCode == RQ_DRIVER_FILE_NBD)
				throw new RuntimeException("Reserved value");
			super.startActivityForResult(intent, requestCode);
		}
		
		public final void startActivityForResultDirect(Intent intent, int requestCode) {
			super.startActivityForResult( intent, requestCode);
		}
		public Activity getActivity(){
			return this;
		}
	}
	

	/**
	 * The request code also carries the driver type: installdownloadednbd maps 100 to NBD and 101
	 * to FUSE.
	 */
	private static final int RQ_DRIVER_FILE_NBD = 100;
	private static final int RQ_DRIVER_FILE_FUSE = 101;
	/**
	 * Set by show after create(); the button listener reads it at click time, after it has been
	 * assigned, to dismiss the dialog.
	 */
	Dialog dialog;
	// MD5 over the sorted non-comment lines of the kernel config, or null if unavailable
	private static String getConfigMd5() throws IOException {
		String configMd5=null;
		boolean exitConfig;
		File config;
		// When this file is absent, configMd5 stays null and is returned as null.
		config=new File("/proc/config.gz");
		exitConfig=config.exists();
		if (exitConfig)
		{
			
			InputStream fileIn = new FileInputStream(config.getAbsoluteFile());
			GZIPInputStream gzipIn=new GZIPInputStream(fileIn); 
			InputStreamReader inputReader = new InputStreamReader(gzipIn);
            BufferedReader bufferedReader = new BufferedReader(inputReader);

            // Collect the non-empty, non-comment lines
            String line = "";
            ArrayList<String> lines=new ArrayList<String>();
            try {
            	while (true)
            	{
            		line=bufferedReader.readLine();
            		if (line==null)
            			break;
            		// Dropping comment and blank lines, then sorting, makes the hash independent
            		// of comment text and of line order in the config.
            		if (!line.startsWith("#") && line.length()>0)
            				lines.add(line);
            	}
            	bufferedReader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			Collections.sort(lines);
			MessageDigest md5;
			try {
				md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("No Md5 algorithm");
			}
			md5.reset();
			for (String s:lines)
			{
				// Lines are hashed back to back with no separator, so the lines "A=y" and "B=m"
				// hash the same as a single line "A=yB=m".
				md5.update(s.getBytes(), 0, s.length());
			}
			configMd5=Misc.getHex(md5.digest());

		}
		return configMd5;
	}
	/**
	 * Builds the lookup URL for this kernel, config hash, device and driver type. A null configMd5
	 * is appended as the text "null", and type gives for example "type=NBD".
	 */
	private static String composeUrl(String kernel,String configMd5,KernelDriver.Driver type)
	{		
		// The kernel string is encoded: its '+' would read as a space and its "#1 SMP" would end
		// the query; the other values are appended without escaping.
		return "https://sites.google.com/macros/exec?service=YOUR_SCRIPT_ID&kernel="
				+ Uri.encode(kernel) + "&configmd5=" + configMd5 + "&"
				+ "product=" + Build.PRODUCT + "&"
				+ "model=" + Build.MODEL + "&"
				+ "type=" + type.toString();
	}
    private static class nbdInstallerDialogClass
    {
	/**
	 * Steps of the installer dialog chain. INSTALLEDOK, UNABLEINSTALL, UNABLEUNLOAD and BUILTIN
	 * end the chain with an OK-only dialog.
	 */
	enum dlgState{
		TEST,UNLOAD,UNABLEUNLOAD,INSTALL,INSTALLEDOK,UNABLEINSTALL,UNABLELOAD,BUILTIN
	}
		/**
		 * Picks a title, message and listener for the state, then shows one non-cancelable dialog.
		 * Positive-button listeners call show again with the next state. TEST goes to BUILTIN, or
		 * to UNLOAD when the kernel already supports the driver; otherwise it asks to test-load. A
		 * successful insmod leads to INSTALL, and a successful copy leads to INSTALLEDOK.
		 */
		private static void show(final nbdDialogManagerInterface ac, dlgState state, final String moduleFile, final Driver type){
			final Activity activity=ac.getActivity();	    	
	    	AlertDialog.Builder d = new AlertDialog.Builder(activity);
	    	int title,message;
	    	boolean showCancel=true;
	    	DialogInterface.OnClickListener click;
	    	switch (state){
	    	case UNABLELOAD:
	    		title=R.string.unableloadmoduletitle;
		    	message=R.string.unableloadmodulemessage;
		    	click = new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
		    			switch (which){
		    			// The negative button shares this listener but falls through with no
		    			// action.
		    			case DialogInterface.BUTTON_POSITIVE:
		    				
		    				ArrayList<String> lines = new ArrayList<String>();
		    				String text="Unable load "+moduleFile+"\n";
		    				// The report holds the last five dmesg lines. With 12 lines that is
		    				// indices 7 to 11; with five or fewer, only the count is sent.
		    				Fileroot.run("dmesg", lines);
		    				if (lines.size()<=5)
		    					text+="few dmesg "+lines.size()+"\n";
		    				else
		    				for (int i=lines.size()-5;i<lines.size();i++)
			    				text+=lines.get(i)+"\n";
		    				
		    				text+=type.toString()+" lines\n";
		    				// Scans at most the last 50 dmesg lines and keeps those naming this
		    				// driver's module.
		    				for (int i = Math.max(0, lines.size()-50);i<lines.size();i++)
		    				{
		    					String line = lines.get(i);
		    					if (line.contains(KernelDriver.getModuleDriverName(type)))
		    						text+=line+"\n";
		    				}
		    				new bugReport().send(activity, "Unable load module", text, null);
		    				break;
		    			}		    			
					}
				};
	    		break;
	    	case BUILTIN:
	    		title=R.string.installedmoduleokmessage;
		    	message=R.string.modulebuiltin;
		    	click = null;
				showCancel=false;
		    	break;
	    	case TEST:	    		
	    		// TEST shows no dialog of its own when support already exists; it redirects at
	    		// once, and the return skips the builder code below.
	    		if (KernelDriver.hasKernelSupport(activity,type))
					try {
						if (KernelDriver.isBultinInKernel(activity,type))
						{
							show(ac, dlgState.BUILTIN, moduleFile, type);
							return;
						}
						else
							{
								show(ac, dlgState.UNLOAD, moduleFile, type);
								return;
							}
					} catch (IOException e) {
						e.printStackTrace();
						// A failure while checking for a built-in driver is not handled; it aborts
						// the dialog chain.
						throw new RuntimeException("UNEXPECTED");
					}
	    		title=R.string.testdrivertitle;
		    	message=R.string.testdrivermessage;
		    	click = new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
		    			switch (which){
		    			case DialogInterface.BUTTON_POSITIVE:
		    				// Loads the picked file as a module. Success only proves it loads;
		    				// INSTALL then offers to keep a copy.
		    				if (Fileroot.insmod(moduleFile))
		    					show(ac, dlgState.INSTALL, moduleFile, type);
		    				else
		    				{
		    					show(ac, dlgState.UNABLELOAD, moduleFile, type);
		    				}
		    				break;
		    			}
					}
				};
		    	break;
	    	case UNLOAD:
	    		title=R.string.unloadmoduletitle;
		    	message=R.string.unloadmodulemessage;
		    	click = new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
		    			switch (which){
		    			case DialogInterface.BUTTON_POSITIVE:
		    				// After a successful unload the chain re-enters TEST, which checks
		    				// kernel support again before offering the test load.
		    				if (KernelDriver.rmmod(type))
		    					show(ac, dlgState.TEST, moduleFile, type);
		    				else
		    				{
		    					show(ac, dlgState.UNABLEUNLOAD, moduleFile, type);		    					
		    				}
		    				break;
		    			}
					}
				};
	    		break;
	    	case INSTALL:
	    		title=R.string.installmoduletitle;
		    	message=R.string.installmodulemessage;
		    	click = new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
		    			switch (which){
		    			case DialogInterface.BUTTON_POSITIVE:
		    				Fileroot f= new Fileroot(moduleFile);
		    				if (f.copyToFN(KernelDriver.getLOCAL_MODULE_PATH(activity,type), true))
		    					show(ac, dlgState.INSTALLEDOK, moduleFile, type);
		    				else
		    					show(ac, dlgState.UNABLEINSTALL, moduleFile, type);		    					
		    				break;
		    			}
					}
				};
	    		break;
	    	case INSTALLEDOK:
	    		title=R.string.installedmoduleoktitle;
		    	message=R.string.installedmoduleokmessage;
		    	click = null;
				showCancel=false;

	    		break;
	    	case UNABLEINSTALL:
	    		title=R.string.unableinstallmoduletitle;
		    	message=R.string.unableinstallmodulemessage;
		    	click = null;
				showCancel=false;

	    		break;
	    	case UNABLEUNLOAD:
	    		title=R.string.unableunloadmoduletitle;
		    	message=R.string.unableunloadmodulemessage;
		    	click = null;
				showCancel=false;

	    		break;
	    	default:
	    		throw new RuntimeException("Unexpected state "+state);
	    	}
			
			d.setTitle(activity.getString(title, type.toString()));
	    	d.setCancelable(false);
	    	d.setMessage(activity.getString(message, type.toString()));
			// Both buttons share one listener, and each listener acts only on BUTTON_POSITIVE, so
			// Cancel just closes the dialog. A null listener makes OK only close it.
			d.setPositiveButton(activity.getString(R.string.ok),click);
			if (showCancel)
				d.setNegativeButton(activity.getString(R.string.cancel),click);
			d.show();
	    }
	    private static void installdownloadednbd(nbdDialogManagerInterface nbdDialogManager, int requestCode, int resultCode, Intent data)
	    {
	    	if (resultCode==Activity.RESULT_OK){
	    		if (requestCode!=RQ_DRIVER_FILE_FUSE && requestCode!=RQ_DRIVER_FILE_NBD)
	    			throw new RuntimeException("Unexpected");
	    		KernelDriver.Driver type;
	    		if (requestCode==RQ_DRIVER_FILE_NBD)
	    			type=KernelDriver.Driver.NBD;
	    		else
	    			type=KernelDriver.Driver.FUSE;
				String value=data.getData().getPath();
				if (value==null)
					throw new RuntimeException("Unexpected "+data.getData().toString());
				
				show(nbdDialogManager, dlgState.TEST, value, type);
	    	}
	    }
		/**
		 * Opens the file browser in the public Downloads directory. The chosen file comes back
		 * through the host's onActivityResult under requestCode.
		 */
		private static void installdownloadedDriver(nbdDialogManagerInterface activity, int requestCode) {
    		if (requestCode!=RQ_DRIVER_FILE_FUSE && requestCode!=RQ_DRIVER_FILE_NBD)
    			throw new RuntimeException("Unexpected");
    		
    		String defPath=Environment.getExternalStoragePublicDirectory(
            	    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    		Activity ac= activity.getActivity();
    		Intent intent = FileBrowserFragment
			.getLaunchIntent(
					ac,
					defPath, true,
					true,
					false,
					ac.getString(R.string.selectfile),
					0, false);
    		// The Direct variant is required because the host's startActivityForResult throws for
    		// these two request codes.
    		activity.startActivityForResultDirect(intent, requestCode);
	}

    }
    
    /**
     * Entry dialog for one driver type. It computes the kernel string and config hash once, and
     * the button listener captures both.
     */
    public static void show(final nbdDialogManagerInterface ac, final Driver type)
    {
    	final nbdDownloaderDilalog me= new nbdDownloaderDilalog();
    	
    	final Activity context=ac.getActivity();
    	String Title=context.getString(R.string.driverdownloader, type.toString());
    	String downloadertext=context.getString(R.string.driverdownloadertext, type.toString());
    	TextView message = new TextView(context);
    	message.setPadding(5, 5, 5, 5);
    	final String kernel= SystemTools.getKernelLong();
    	final String configMd5;
		try {
			// When no config is present this is null and is shown and sent as "null".
			configMd5=getConfigMd5();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    	
    	message.setText(downloadertext+"\nKernel: "+kernel+"\n Config Md5: "+ configMd5);
    	
    	// Returning an empty string makes each link target exactly the scheme, whatever text
    	// matched.
    	Linkify.TransformFilter transformFilter= new Linkify.TransformFilter()
    	{
			public String transformUrl(Matcher match,
					String url) {
				return "";
			}    		
    	};
    	// The phrase "Usb Sharer <type>" links to the driver page, and a bare occurrence of the
    	// type name links to its project page.
    	Pattern pattern = Pattern.compile("Usb Sharer "+type.toString());
    	String scheme = "https://driverpages.example/usb-sharer/"+type.toString().toLowerCase()+"-driver";
    	Linkify.addLinks(message, pattern, scheme, null, transformFilter);
    	pattern = Pattern.compile(type.toString());
    	scheme = "http://"+type.toString().toLowerCase()+".sourceforge.net/";
    	Linkify.addLinks(message, pattern, scheme, null, transformFilter);
    	
    	AlertDialog.Builder d = new AlertDialog.Builder(context);
    	d.setTitle(Title);
    	d.setCancelable(true);
    	LinearLayout v= new LinearLayout(context);
    	v.setOrientation(LinearLayout.VERTICAL);
    	Button b1= new Button(context);
    	Button b2= new Button(context);
    	Button b3= new Button(context);
    	b1.setText(context.getString(R.string.downloaddriver,type.toString().toLowerCase()));
    	b2.setText(context.getString(R.string.installdownloadeddriver,type.toString().toLowerCase()));
    	b3.setText(R.string.requestcompilation);
    	// Negative IDs let the single shared listener tell the three buttons apart.
    	b1.setId(-1);
    	b2.setId(-2);
    	b3.setId(-3);
    	View.OnClickListener l= new View.OnClickListener() {			
			public void onClick(View v) {
				switch (v.getId()){
				// Opens the lookup URL in a viewer and leaves this dialog open, so the user can
				// then install the downloaded file.
				case -1://download
	    			Intent goToMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse(nbdDownloaderDilalog.composeUrl(kernel, configMd5,type)));
	    			context.startActivity(goToMarket);
	    			break;
				case -2://install downloaded
					int requestId;
					switch (type)
					{
					case NBD:
						requestId=RQ_DRIVER_FILE_NBD;
						break;
					case FUSE:
						requestId=RQ_DRIVER_FILE_FUSE;
						break;
					default:
						throw new RuntimeException("Unexpected");
					}
					// The picker's result reaches installdownloadednbd later through the host;
					// this dialog is dismissed right after the picker is launched.
					nbdInstallerDialogClass.installdownloadedDriver(ac, requestId);
					me.dialog.dismiss();
					break;
				case -3:
					nbdDownloaderDilalog.requestCompilation(context, kernel, configMd5);
					me.dialog.dismiss();
					break;
				}
			}
		};
    	b1.setOnClickListener(l);
    	b2.setOnClickListener(l);
    	b3.setOnClickListener(l);
    	v.addView(message);
    	v.addView(b1);
    	v.addView(b2);
    	v.addView(b3);
    	d.setNegativeButton(context.getString(R.string.cancel), null);
    	ScrollView scroll = new ScrollView(context);
    	scroll.addView(v);
    	d.setView(scroll);
    	me.dialog=d.create();
    	me.dialog.show();
    }
    /**
     * Shows a dialog that asks for an optional ROM name, then sends a report with the kernel
     * string, config hash, ROM name and processor lines. When the config can be copied and read,
     * that copy is attached.
     */
    private static void requestCompilation(final Context ctx, final String kernel, final String configMd5) {
		String msg;
		final String attachment;
		final EditText romname;
		String outfile="/proc/config.gz";
		Fileroot config= new Fileroot(outfile);
		if (!config.exists())
		{
			msg=ctx.getString(R.string.requestfusecompilationexplain,ctx.getString(R.string.nosendingconfig));
			attachment=null;
		}
		else
		{
			msg=ctx.getString(R.string.requestfusecompilationexplain,ctx.getString(R.string.sendingconfigfuse));
			// The config is copied under the app's base directory so the report can attach it. The
			// attachment is set only if the copy exists and can be read.
			outfile=sysManager.getUnemulatedPath(FileUtils.getBaseDir())+"config.gz";
			config.copyToFN(outfile, true);
			File fic = new File(outfile);
			
				// The copy is removed only when the VM exits, so it stays available while the
				// report is sent.
				fic.deleteOnExit();
				if (fic.exists() && fic.canRead())
					attachment=fic.getAbsolutePath();
				else
					attachment=null;	
		}
		
		
    	AlertDialog.Builder d = new AlertDialog.Builder(ctx);
    	d.setTitle(R.string.requestcompilation);
    	d.setCancelable(true);
    	romname= new EditText(ctx);
    	romname.setHint(R.string.romnameoptional);
    	DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
    			switch (which){
    			case DialogInterface.BUTTON_POSITIVE:
    				String aux="Kernel: "+kernel+"\n";
    				aux+="Config MD5: "+configMd5+"\n";
    				ArrayList<String> lines=new ArrayList<String>();
    				Fileroot.run("cat /proc/cpuinfo", lines);
    				if (romname.getText().toString().length()>0)
    					aux+="ROM: "+romname.getText().toString()+"\n";
    				for (String s:lines) {
						// The match is case-sensitive, so only cpuinfo lines containing
						// "Processor" with a capital P are included.
						if (s.contains("Processor"))
							aux+=s+"\n";
					}		    					
    				new bugReport().send(ctx, kernel +" "+configMd5+" compilation request", aux, attachment);
    				break;
    			}		    			
			}
		};
    	d.setMessage(msg);
    	d.setView(romname);
    	d.setPositiveButton(ctx.getString(R.string.requestcompilation),click);
    	d.show();
		
	}
}
