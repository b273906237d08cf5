package os.devwom.smbrowserlibrary.utils;

import android.util.Log;

import os.devwom.smbrowserlibrary.base.StaticInterface;

/**
 * Thin wrappers over android.util.Log, so every call is logged regardless of the debug flag
 * checked by Trace.
 */
public class SMsg {
	public static void d(String tag, String message){
		Log.d(tag, message);
	}
	public static void e(String tag, String message){
		Log.e(tag, message);
	}
	public static void w(String tag, String message){
		Log.w(tag, message);
	}
	public static void e(String tag, String message, Throwable er){
		Log.e(tag, message, er);
	}
	
	//Clase para traces
	public static class Trace{
		/**
		 * STACK_DEPT indexes getStackTrace() so that slot 3 is the caller of the trace method: 0
		 * is getStackTrace itself, 1 getThreadStackTrace, 2 trace, 3 its caller, at least on the
		 * usual Android VM layout.
		 */
		private static int STACK_DEPT=3, STACK_SKIP=3;
		private static final String CN=Trace.class.getName();
		/**
		 * Captured once at class load, so the times logged by bt() and printTrace are milliseconds
		 * since Trace was first touched.
		 */
		private static long startMs=System.currentTimeMillis();
		/**
		 * Trace: Call: trace(this, datos) 
		 * Imprime: clase: metodo: linea: objeto parametros
		 * @param o
		 * @param args
		 */
		public static void trace(Object o, String... args) {
	        // Every tracing entry point is a no-op unless the debug flag is on, so nothing, not
	        // even stack walking, is paid for in normal runs.
	        if (StaticInterface.cmds.getDebug()) {
	        	String params="";
	        	if (args!=null)
		        	for (int i=0;i<args.length;i++) params+=" P"+i+": "+args[i];
	        	// Fixed depth: the result is only right when this method is called directly by the
	        	// code being traced, never through another helper.
	        	StackTraceElement stackItem=Thread.currentThread().getStackTrace()[STACK_DEPT];
	            printTrace(stackItem, ": "+o.toString()+params);
	        }
	    }
		
		public static void bt() {
	        if (StaticInterface.cmds.getDebug()) {
		        // Get an array of trace elements from the current thread.
		        StackTraceElement[] ste = Thread.currentThread().getStackTrace ();

		        Log.i ("BT_SM_TRACE ("+(System.currentTimeMillis()-startMs)+")["+Thread.currentThread().getId()+"]", "");
		        // The depth printed excludes the STACK_SKIP frames that belong to the tracing
		        // machinery.
		        Log.i ("BT_SM_TRACE"+" ("+(System.currentTimeMillis()-startMs)+")["+Thread.currentThread().getId()+"]", "-------------------- depth="+(ste.length-STACK_SKIP)+" --------------------");
		        for (int i = STACK_SKIP; i < ste.length; i++) {
		            printTrace ("BT_", ste [i], null);
		        }
		        Log.i ("BT_SM_TRACE"+" ("+(System.currentTimeMillis()-startMs)+")["+Thread.currentThread().getId()+"]", "**************************************************************************");
	        }
	    }
		
		/**
		 * Trace: Call: trace(Class<?> clazz, datos) 
		 * Imprime: clase: linea parametros
		 * @param clazz
		 * @param args
		 */
		public static void trace(Class<?> clazz, String... args) {
	        if (StaticInterface.cmds.getDebug()) {
	        	String params="";
	        	if (args!=null)
		        	for (int i=0;i<args.length;i++) params+=" P"+i+": "+args[i];
	        	// Unlike the other variants this logs absolute wall-clock time rather than time
	        	// since startMs.
	        	Log.i("SM_TRACE ("+System.currentTimeMillis()+")", clazz.getCanonicalName()+": "+Thread.currentThread().getStackTrace()[STACK_DEPT].getLineNumber()+params);
	        }
	    }
		
		private static void printTrace(StackTraceElement ste, String end) {
	        printTrace(null, ste, end);
	    }
		private static void printTrace(String start, StackTraceElement ste, String end) {
	        if (end==null)end="";
			if (start==null)
				start="";
	        Log.i(start+"SM_TRACE"+" ("+(System.currentTimeMillis()-startMs)+")["+Thread.currentThread().getId()+"]", ste.getClassName()+": "+ste.getMethodName()+": "+ste.getLineNumber()+end);
	    }


		/**
		 * Trace: Call: trace(datos) 
		 * Imprime: clase: metodo: linea parametros
		 * @param args
		 */
		public static void trace(String... args) {
			if (StaticInterface.cmds.getDebug()) {
				String params = "";
				if (args != null)
					for (int i = 0; i < args.length; i++)
						params += " P" + i + ": " + args[i];

				// Get an array of trace elements from the current thread.
				StackTraceElement[] ste = Thread.currentThread().getStackTrace();
				// The frame is found by searching for Trace's own class, not by a fixed depth, so
				// it also works when the stack layout differs.
				int i = 0;
				for (i = 0; i < ste.length; i++)
					if (CN != null && CN.equals(ste[i].getClassName()))
						break;

				// If Trace is not found, fall back to the fixed depth; after the increment below
				// this gives STACK_DEPT.
				if (i >= ste.length)
					i = STACK_DEPT - 1;
				// The first Trace frame is this method; the next one is the caller to report.
				i++; // Salto a el siguiente
				printTrace(ste[i], params);
			}
		}
		public static void trace() {
	        if (StaticInterface.cmds.getDebug()) {
		        // Get an array of trace elements from the current thread.
		        StackTraceElement[] ste = Thread.currentThread().getStackTrace ();
		        int i=0;
		        for (i=0;i<ste.length;i++)
		        	if (CN!=null && CN.equals(ste[i].getClassName()))
		        		break;
		        // Same search-then-fallback as trace(String...), without parameters.
		        if (i>=ste.length)i=STACK_DEPT-1;
		        i++; //Salto a el siguiente
		        printTrace(ste[i], null);
	        }
	    }

	}
}
