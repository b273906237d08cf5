/*
 * Locates an su binary and a shell once, in the static initializer, and runs shell commands
 * through them. The two static exec methods each start a new shell and send it one command line
 * ending in exit. They collect the output and turn a non-zero exit status into an IOException. An
 * instance instead keeps one shell open: write feeds its stdin, readLineOut returns stdout line by
 * line, a thread drains and drops stderr, and close asks the shell to exit.
 */
package os.devwom.utils;

import os.devwom.smbrowserlibrary.utils.SuperUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class androidSH {
	/**
	 * Set by testShells to the first su found, or to /system/bin/su when none is found, so it is
	 * never null once the class has initialised.
	 */
	private static String SU_SHELL=null;
	/**
	 * Full path of the chosen shell; if no shell is found the static initializer throws and the
	 * class fails to initialise.
	 */
	private static String SH_SHELL=null;
	private static String SH_NAME=null;
	
	public static String getShell(boolean asRoot){
		return asRoot ?  SU_SHELL : SH_SHELL;
	}
	
	/**
	 * One flag per testShells directory, in array order, taken from the su scan that ended the
	 * search.
	 */
	static boolean[] suFile;
	static{
		testShells();
	}
	
	/**
	 * Runs from the static block, so the class's first use can wait about ten seconds while su is
	 * absent. Directories are tried in array order, so with su in both /system/xbin/ and /sbin/
	 * the xbin one is chosen.
	 */
	private static void testShells(){
		boolean found =false;
		String[] paths={"/system/bin/","/system/xbin/","/bin/","/sbin/"};
		String[] shellNames={"sh","bash","ash","csh"};
		suFile = new boolean[paths.length];
		
		// Look for su for up to 10 seconds
		for(int j=0;j<10;j++){
			for(int i=0;i<paths.length;i++){
				File f = new File(paths[i]+"su");
				suFile[i]=f.exists() ;
				if(!found)
					found=suFile[i];
			}
			if(found){
				for(int i=0;i<paths.length;i++){
					if(suFile[i]){
						SU_SHELL=paths[i]+"su";
						break;
					}
				}
				break;
			}
			// Reached only when this pass found no su, the tenth pass included, which gives the
			// ten-second bound.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			
		}
		
		// Names form the outer loop, so sh in any directory beats bash anywhere; e.g. only /bin/sh
		// and /system/bin/bash present gives /bin/sh.
		for(int j=0;j<shellNames.length;j++){
			SH_NAME = shellNames[j];
			for(int i=0;i<paths.length;i++){
				File f= new File(paths[i]+SH_NAME);
				if(f.exists()){
					SH_SHELL=paths[i]+SH_NAME;
					break;
				}
			}
			if(SH_SHELL!=null)
				break;
		}
		
		if(SU_SHELL==null){
			//Default su location when none was found
			SU_SHELL="/system/bin/su";
		}
		
		if(SH_SHELL==null){
			// Reset because the search loop left it at the last name tried.
			SH_NAME=null;
			throw new RuntimeException("sh not found");
		}
	}
	
	/**
	 * E.g. su only in /system/xbin/ gives " false true false false".
	 */
	public static String getSuFile(){
		String res="";
		for(int i=0;i<suFile.length;i++){
			res+=" "+suFile[i];
		}
		return res;
	}
	
	public static String getShellName(){
		return SH_NAME;
	}

	/**
	 * Returns each stdout line prefixed "OUT:", then each stderr line prefixed "ERR:", every line
	 * ending in "\n".
	 */
	public static String execCommandReadERROUT(boolean asRoot,String command) throws IOException{
		String res="";
		Process proc = Runtime.getRuntime().exec(new String[] { getShell(asRoot)});
		OutputStream stdin = proc.getOutputStream();
		InputStream stderr = proc.getErrorStream();
		InputStream stdout = proc.getInputStream();
		BufferedReader out= new BufferedReader(new InputStreamReader(stdout), 8192);
		BufferedReader err= new BufferedReader(new InputStreamReader(stderr), 8192);
		// Trailing semicolons are removed so appending ";exit" cannot form ";;", which sh rejects
		// outside a case. For example, " ls /data;; " becomes "ls /data;exit\n". An empty or
		// all-semicolon command makes substring throw StringIndexOutOfBoundsException.
		command=command.trim();
		while(command.substring(command.length() -1).equals(";")){
			command=command.substring(0, command.length()-1);
		}
		command+=";exit";
		command+="\n";
		try {
			stdin.write(command.getBytes());
			stdin.flush();
			String l;
			// stderr is read by its own thread while stdout is read here, so neither pipe fills;
			// its lines follow all of stdout's.
			final StringBuilder errs=new StringBuilder();
			Thread t=new Thread("androidSH stderr"){
				@Override
				public void run(){
					String e;
					try {
						while((e=err.readLine())!=null){errs.append("ERR:"+e+"\n");}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			};
			t.start();
			while((l=out.readLine())!=null){res+="OUT:"+l+"\n";}
			while(t.isAlive()){
				try{t.join();}catch(InterruptedException e){}
			}
			res+=errs;
		} catch (IOException e) {
			e.printStackTrace();
			proc.destroy();
			throw e;
		}	
		// An interrupted waitFor is retried. The exit status is that of the command's last part,
		// since exit passes it on.
		while(true){
			try{
				int ret = proc.waitFor();
				proc.destroy();
				if(ret!=0){
					throw new IOException("Ret Err="+ret);
				}
				break;
			}catch(InterruptedException e){
				
			}
		}		
		return res;
	}
	/**
	 * Returns raw stdout text without prefixes, read in 1024-byte chunks until end of stream.
	 */
	public static String execCommandReadOUT(boolean asRoot,String command) throws IOException{
		String res="";
		Process proc = Runtime.getRuntime().exec(new String[] { getShell(asRoot)});
		OutputStream stdin = proc.getOutputStream();
		InputStream stdout = proc.getInputStream();
		command=command.trim();
		while(command.substring(command.length() -1).equals(";")){
			command=command.substring(0, command.length()-1);
		}
		// stderr is not read here, so the shell sends it to /dev/null and never blocks on it.
		command="exec 2>/dev/null;"+command+";exit";
		command+="\n";
		byte[ ] buffer = new byte[1024];
		try {
			stdin.write(command.getBytes());
			stdin.flush();
			int nBytes;
			while((nBytes=stdout.read(buffer))>0 && nBytes>=0){
				res+=new String(buffer,0,nBytes);
			}		
		} catch (IOException e) {
			e.printStackTrace();
			proc.destroy();
			throw e;
		}	
		while(true){
			try{
				int ret = proc.waitFor();
				proc.destroy();
				if(ret!=0){
					throw new IOException("Ret Err="+ret);
				}
				break;
			}catch(InterruptedException e){
				
			}
		}		
		return res;
	}
	
	Process p;
	OutputStream stdin=null;
	InputStream stdout=null;
	/**
	 * With asRoot, su also gets "--mount-master" when SuperUser.compareTo returns zero or more.
	 * SuperUserNoMatch keeps plain su.
	 */
	public androidSH(boolean asRoot) throws IOException{
		String[] args={getShell(asRoot)};
		if(asRoot)
			try{
				if(SuperUser.compareTo(SuperUser.Types.SuperSU, 1, 93)>=0)
					args=new String[] { getShell(asRoot),"--mount-master"};					
			}catch(SuperUser.SuperUserNoMatch e){			
			}
		p=Runtime.getRuntime().exec(args);
		stdin = p.getOutputStream();
		final InputStream stderr = p.getErrorStream();
		stdout = p.getInputStream();
		// Drain stderr so the shell never blocks on it
		Thread t=new Thread("androidSH stderr"){
			@Override
			public void run(){
				try {
					while (stderr.read() != -1) {}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					stderr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	/**
	 * Text is sent unchanged; the shell runs it only once a "\n" arrives.
	 */
	public void write(String command) throws IOException{
		stdin.write(command.getBytes());
		stdin.flush();
	}
	public void write(int data) throws IOException{
		stdin.write(data);
		stdin.flush();
	}
	/**
	 * Holds stdout text read beyond the last returned line, kept between readLineOut calls.
	 */
	String buff="";
	byte toRead[]=new byte[1024];
	/**
	 * Fills buff until it contains "\n", then returns the text before it and keeps the rest; e.g.
	 * "a\nb" returns "a" and keeps "b". End of stream throws IOException, even with text left in
	 * buff.
	 */
	public String readLineOut() throws IOException{		
		while(buff.indexOf('\n')<0){
			int leidos=stdout.read(toRead);
			if(leidos<=0)
				throw new IOException("EOF SM read="+leidos+" space="+toRead.length);
			buff+=new String(toRead,0, leidos);
		}
		String aux[];
		aux=buff.split("\n", 2);
		if(aux[1]==null)
			buff="";
		else
			buff=aux[1];
		return aux[0];
	}
	@Override
	protected void finalize() throws Throwable {
		close();
		stdout.close();
		super.finalize();
	}
	/**
	 * Asks the shell to exit, then closes and drops stdin so repeated calls are harmless; the
	 * process is not waited for.
	 */
	public void close(){		
		if(stdin!=null){
			try {
				stdin.write("exit\n".getBytes());
				stdin.flush();
				stdin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			stdin=null;
		}
	}
}
