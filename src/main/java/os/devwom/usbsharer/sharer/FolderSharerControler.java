/*
 * Turns progress lines from a folder-image build into status updates for one lun. In the first
 * phase it waits for a "DUNF:\t<count>" line that gives the total; after that each line counts as
 * one processed file, and the percentage is reported only when its whole-number value changes.
 * Lines starting with "ERROR: " are collected and passed with the final status. onFinish either
 * frees the lun or shares the finished image read-only.
 */
package os.devwom.usbsharer.sharer;

import android.widget.Toast;

import java.util.Vector;

import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.kerneldrivers.KernelDriver;

public class FolderSharerControler {
	private Vector<String> errors;
	private String configName;
	/**
	 * Cancellation is honoured only when FUSE is running; otherwise isCancelled always returns
	 * false.
	 */
	private final boolean isCancelable=KernelDriver.hasFUSERunning();
	private long processed=0;
	private boolean computingDu=true;
	private long total=0;
	private int processed100=0;
	private boolean isCanceled=false;
	private final long numFiles;
	private final boolean force;
	private final int nLun;
	private final boolean autoUnshare;
	void onStart(String configName) {
		this.configName=configName;
		LunStatusControler.setLunStatus_COMPUTING_FOLDER_SIZE(nLun,configName);
	}
	FolderSharerControler(final long numFiles,final boolean autoUnshare,final int nLun,final boolean force){
		this.numFiles=numFiles;
		this.force=force;
		this.nLun=nLun;
		this.autoUnshare=autoUnshare;
	}
	public void onLine(String line){
		if(computingDu){
			// When the file count is already known, the first line is replaced by a made-up DUNF
			// line with that count, and that line is counted as processed.
			if(numFiles>=0){
				line="DUNF:"+"\t"+numFiles;
				processed++;
			}
			String s[]=line.split("\t",2);
			if(s[0].equals("DUNF:")){
				total=Long.parseLong(s[1]);
				computingDu=false;
				processed100=0;
				LunStatusControler.setLunStatus_CREATING_FOLDER_IMAGE(nLun,100,0,configName+": "+processed+"/"+total);
			}
		}else{
			processed++;
			if(total>0){
				long cien=processed*100;
				// For example, 37 of 200 files gives 3700/200 = 18, and the status updates only
				// when this value changes.
				int c=(int)(cien/total);
				if(c!=processed100){
					processed100=c;
					LunStatusControler.setLunStatus_CREATING_FOLDER_IMAGE(nLun,100,processed100,configName+": "+processed+"/"+total);
				}
			}
		}
		if(line.startsWith("ERROR: ")){
			String err;
			if(errors==null)
				errors=new Vector<String>();
			try{
				// Each char is narrowed to one byte and the bytes are decoded as UTF-8, which
				// treats the line's chars as raw bytes. Any failure keeps the text as it was.
				char[] tc=line.substring("ERROR: ".length()).toCharArray();
				byte[] utf8=new byte[tc.length];
				for(int i=0;i<utf8.length;i++)
					utf8[i]=(byte) tc[i];
				err=new String(utf8,"utf-8");
			}catch(Exception e){
				err=line.substring("ERROR: ".length());
			}
			errors.add(err);
		}
	}
	void onFinish(String imageFile){
		final boolean wasCancelled=isCancelled();
		if(imageFile==null){
			if(!wasCancelled)
				USApp.toastShowInMain(R.string.unablecreatevirtualimage, Toast.LENGTH_LONG);
			LunStatusControler.setLunStatus_UNUSED(nLun);
		} else {
			LunStatusControler.setLunStatus_CREATED_FOLDER_IMAGE(nLun,errors,configName);
			// The folder image is always shared read-only, whatever mode was asked for.
			SharerFactory.shareImage(autoUnshare,USApp.getContext(),nLun,imageFile,true,force,configName);
		}
	}
	public boolean isCancelled() {
		if(!isCancelable)return false;
		// Once LunStatusControler reports a cancel, the flag stays set and is not polled again.
		if(!isCanceled)
			isCanceled=LunStatusControler.getTriggeredCancel(nLun);
		return isCanceled;
	}
}
