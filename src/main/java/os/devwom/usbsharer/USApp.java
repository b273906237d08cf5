/*
 * Application that keeps a static Context and a main-thread Handler, starts the SMB library and
 * the lun file listener service, and offers static toast and sleep helpers.
 */
package os.devwom.usbsharer;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import os.devwom.usbsharer.browser.SMBLibraryInterface;

public class USApp extends Application{
	private static Context ctx;
	private static	Handler mHandler=null;
	@Override
	public void onCreate(){
		super.onCreate();
		ctx=this;
		// Created in onCreate on the main thread, so posted work runs there; post before onCreate
		// would find a null handler.
		mHandler=new Handler();
        SMBLibraryInterface.init();
        LunFileListener.startService(ctx);
	}
	public static Context getContext(){
		return ctx;
	}
	public static void post(Runnable r){
		mHandler.post(r);
	}
	/**
	 * Shows at once on the main thread and posts otherwise, while the String overload always
	 * posts.
	 */
	public static void toastShowInMain(final int resId,final int duration){
		if(Looper.getMainLooper().getThread().equals(Thread.currentThread())){
			Toast.makeText(ctx, resId, duration).show();
		}else{
			mHandler.post(new Runnable(){

				public void run() {
					Toast.makeText(ctx, resId, duration).show();
			}});
		}
	}
	public static void toastShowInMain(final String text,final int duration){
		mHandler.post(new Runnable(){
			public void run() {
				Toast.makeText(ctx, text, duration).show();
		}});
	}
	/**
	 * An interrupt is swallowed, so the sleep may end early.
	 */
	public static void sleep(long millisec){
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException e) {
		}
	}
}
