/*
 * Copies a secondary code archive from the app's assets into the cache directory and loads it with
 * a DexClassLoader. ActivityL.onCreate then calls the archive's static check method through
 * reflection. The object returned is kept, and its onDestroy method is invoked reflectively when
 * the activity is destroyed. ec enables a component through a root shell command.
 */
package os.devwom.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;

public class AuxClass  {
	private static final String BASE64_PUBLIC_KEY="YOUR_BASE64_PUBLIC_KEY";	
	private static String LOG_TAG=AuxClass.class.getName();
	/**
	 * Passed to the loaded code as its ordinal, not as the enum value.
	 */
	public static final SystemTools.kindMarket MARKET=SystemTools.kindMarket.GOOGLE;
	
	/**
	 * Resource IDs handed as one array to the loaded check method. Their meaning is positional, so
	 * reordering changes what the loaded code receives.
	 */
	private static final int[] STRINGS_ID=new int[]{ R.string.unlicensed_dialog_title,
		R.string.unlicensed_dialog_retry_body,
		R.string.application_error,
		R.string.unlicensed_dialog_permission,
		R.string.unlicensed_dialog_body,
		R.string.retry,
		R.string.close,
		R.string.report,
		R.string.runasads,
		R.string.buy};	
	
	public static class ActivityL extends Activity {
		private static final int BUF_SIZE=8192;

		private static String SECONDARY_DEX_NAME="classes.jar";
		private  Object mChecker;


		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// check throws RuntimeException on any copy, load or invoke failure, so onCreate fails
			// rather than going on without a checker.
			mChecker=check();

		}
		protected void onDestroy() {
			super.onDestroy();  // Always call the superclass

			// The method is looked up by name on each destroy. If it is missing or fails, the
			// error is printed and ignored.
			if (mChecker!=null){
				try {
					Method method = mChecker.getClass().getMethod("onDestroy");
					method.invoke(mChecker);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
		}

	/**
	 * Returns true only when comp is non-null and the root command "pm enable <comp>" exits with
	 * 0. A null comp returns false without running a shell.
	 */
	public boolean ec(String comp) {
		boolean ok=false;
		if (comp !=null){
			Fileroot.initFilerrot(this);
		    ok= (Fileroot.run("pm enable "+comp)==0);
		}
		return ok;
	}

	@TargetApi(14)
	private Class<?> loadMyClass(DexClassLoader cl,String className) throws ClassNotFoundException{
		return cl.loadClass(className);
	}

	   private Object  check() {
		    Object ret;
		   // The archive is written into the cache under the same name, replacing any earlier
		   // copy.
		   File dexInternalStoragePath = new File(this.getCacheDir(),
		            SECONDARY_DEX_NAME);


  			       BufferedInputStream bis = null;
  			       OutputStream dexWriter = null;

  			       try {
  			           bis = new BufferedInputStream(
  			                   this.getAssets().open(SECONDARY_DEX_NAME));
  			           dexWriter = new BufferedOutputStream(
  			                   new FileOutputStream(dexInternalStoragePath));
  			           byte[] buf = new byte[BUF_SIZE];
  			           int len;
  			           // Copies in 8 KB chunks until read returns 0 or -1.
  			           while((len = bis.read(buf, 0, BUF_SIZE)) > 0) {
  			                dexWriter.write(buf, 0, len);
  			           }
  			           // Streams are closed on the success path; any exception is rethrown wrapped
  			           // in RuntimeException.
  			           dexWriter.close();
  			           bis.close();


  			       } catch(Exception e){
  			    	   throw new RuntimeException(e);
  			       }
   		        
 		        File optimizedDexOutputPath = this.getCacheDir();
 		        // The cache directory also receives the optimized output. The app's own loader is
 		        // the parent, so the loaded classes resolve app classes through it.
 		        DexClassLoader cl = new DexClassLoader(dexInternalStoragePath.getAbsolutePath(),
 		                optimizedDexOutputPath.getAbsolutePath(),
 		                null,
 			                getClassLoader());

 		        try {
 		            Class<?> libProviderClazz =loadMyClass(cl,"os.devwom.DWMClasses");
 		            // The lookup needs this exact parameter list. The int ordinal is autoboxed to
 		            // match Integer, and the null receiver reflects that check is static.
 		            Method method=libProviderClazz.getMethod("check",Activity.class,int[].class,Integer.class,String.class,Class.class,String.class);
 		            ret=method.invoke(null,this,STRINGS_ID,MARKET.ordinal(),BASE64_PUBLIC_KEY,AuxClass.ActivityL.class,USApp.getContext().getString(R.string.app_name));
 		            // Both the copied archive and the optimized classes.dex are deleted on success
 		            // as well as failure.
 		            dexInternalStoragePath.delete();
 		            new File(optimizedDexOutputPath,"classes.dex").delete(); 
 		            return ret;
 		        }catch (Exception e){
 		                dexInternalStoragePath.delete();
						new File(optimizedDexOutputPath,"classes.dex").delete();
 		                throw new RuntimeException(e);
 		        }
 		  }
	   public boolean allowRunAds(){return false;}

  }

}
