/*
 * Shows a horizontal ProgressDialog whose progress a background thread polls from a Callable every
 * half second. The thread swaps in the last title once the value reaches max. Callers construct
 * it, may call addCancelButton, then startDialog, and end with doEnd. A null dialog or a true done
 * flag stops the poller.
 */
package os.devwom.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.concurrent.Callable;

import os.devwom.usbsharer.R;

public class myProgressDialog implements DialogInterface.OnClickListener{	
	ProgressDialog dialog;
	Callable<Integer> updateDialog;
	Activity padre;
	int max;
	/**
	 * Set by doEnd; once true, startDialog builds no dialog.
	 */
	boolean done=false;
	int startTitle;
	int lastTitle;
	boolean showCancel;
	boolean canceled;
	
	public myProgressDialog(int max,Callable<Integer> updateDialog,int startTitle,int lastTitle){
		this.max=max;
		this.updateDialog=updateDialog;
		this.lastTitle=lastTitle;
		this.startTitle=startTitle;
		showCancel=false;
		canceled=false;
	}
	
	public void startDialog(Activity padre){
		synchronized (this) {
			this.padre=padre;
			if(!done)
				createDialog();			
		}
	}
	
	private void createDialog(){
		synchronized (this) {
			dialog = new ProgressDialog(padre);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(max);
			dialog.setCancelable(false);		
			Thread t=new Thread("Dialog updater"){
				@Override
				public void run(){
					int size = 0;
					// max is re-read on each pass, so updateDialog can extend a run; raising max
					// from 100 to 200 means a size of 100 no longer stops the loop.
					while(dialog!=null && !done && size<max){
						try {
							size=updateDialog.call();
						} catch (Exception e) {
							// A failed read skips this update; the last size is shown again.
							e.printStackTrace();
						}
						synchronized (myProgressDialog.this) {							
							if(dialog!=null)
								dialog.setProgress(size);
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}						
					}
					synchronized (this) {
						if(dialog!=null)
							padre.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									synchronized (myProgressDialog.this) {							
										if(dialog!=null)
											dialog.setTitle(lastTitle);
									}										
								}						
							});
					}
				}
			};
			dialog.setTitle(startTitle);
			try {
				updateDialog.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(showCancel)
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, dialog.getContext().getString(R.string.cancel),this);
			dialog.show();
			t.start();
		}
	}
	/**
	 * Leaves done false, so a later startDialog builds a new dialog; a second call, with no dialog
	 * left, throws NullPointerException.
	 */
	public void stopUpdater() {
		synchronized (this) {
			dialog.dismiss();		
			dialog=null;
		}
	}

	public void doEnd() {
		synchronized (this) {
			if(dialog!=null){
				dialog.dismiss();
				dialog=null;
			}
			done=true;
		}
	}

	/**
	 * The new title and max also apply to any dialog built later.
	 */
	public void updateDialog(final int newTitle,final int new_max){
		synchronized (this) {
			startTitle=newTitle;
			max=new_max;
			if(dialog!=null){
				synchronized(dialog){
					final ProgressDialog d = dialog;
					padre.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							d.setTitle(newTitle);
							d.setMax(new_max);
						}						
					});
				}
			}
		}
	}

	public Object getParent() {
		return padre;
	}

	/**
	 * Must come before startDialog, because the button is added only while the dialog is being
	 * built.
	 */
	public void addCancelButton() {
		if(dialog!=null)
			throw new RuntimeException("If dialog is created it will not be shown");		
		showCancel=true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(which==DialogInterface.BUTTON_NEGATIVE){
			canceled=true;
		}		
	}

	public boolean isCanceled() {
		return canceled;
	}
}
