/*
 * Holds development switches and an in-memory trace log. With DO_TRACE false, l and send do
 * nothing and both trace overloads are empty. When tracing is on, l appends a blank separator and
 * then the tagged line. send joins every line and passes it to bugReport, then starts a fresh log.
 */
package os.devwom.utils;

import java.util.ArrayList;
import java.util.Vector;

import os.devwom.usbsharer.USApp;

public class DevelOptions {
	private static boolean FORCE_REAL=false;
	public final static boolean FORCE_SHOW_LUNS=false;
	public final static boolean ENABLE_DEBUG_ADB=false;
	public final static boolean FORCE_MAX_ONE_SHARING_DEVICE=false;
	/**
	 * True only when an emulator is detected and FORCE_REAL is also set.
	 */
	public final static boolean IS_EMULATOR=myUtils.isEmulator()&&FORCE_REAL;

	private static boolean DO_TRACE=false;
	private static Vector<String> log;
	
	/**
	 * When DO_TRACE is true, this must run before l or send, because log stays null until then.
	 */
	public static void initTRACE(){
		if (DO_TRACE)log=new Vector<String>();
	}
	public static void trace(Class<?> clizz,String...args){
	}
	public static void trace(Object o,String...args){
	}
    public static void l(String LOG_TAG, String msg){
    	if (DO_TRACE){
    		msg=LOG_TAG+": "+msg;
    		log.add("");
    		log.add(msg);
    	}
    }
    public static void send(){
    	if (DO_TRACE){
    		
    		String txt="";
    		for (String s:log){
    			// Each entry, separators included, ends with a newline, so a blank entry gives an
    			// empty line between messages.
    			txt+=s+"\n";
    		}
    		bugReport.send(USApp.getContext(),"trace log",txt,"/sdcard/bbfs.log");
    		initTRACE();
    	}
    }
    public static void l(String LOG_TAG, ArrayList<String> lines){
    	if (DO_TRACE){
    		log.add("");
    		log.addAll(lines);    		
    	}
    }
}
