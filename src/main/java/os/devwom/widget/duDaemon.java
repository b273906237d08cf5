/*
 * Computes disk usage for queued paths on one background thread that drives one root shell.
 * Callers queue a path with addFileDir and then call start; the thread sets PATH, takes entries
 * off the shared toProcess list under the class lock, runs du on each path (or on each child
 * directory, summed, when onlySubDirs is set) and hands the file count and size pair to the
 * entry's callback. Failures come back as negative pairs. The thread stops once the queue is
 * empty, so entries added later need another start.
 */
package os.devwom.widget;

import android.renderscript.Long2;

import java.io.IOException;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.utils.Fileroot;
import os.devwom.utils.Triplet;
import os.devwom.utils.androidSH;

class duDaemon {

	/**
	 * Pending requests as (path, only-subdirectories flag, callback), shared with the daemon
	 * thread and guarded by the duDaemon.class lock.
	 */
	private static ArrayList<Triplet<String, Boolean, onComputed>>			toProcess = null;
	/**
	 * True while a daemon thread is alive; start returns early when set, and the thread clears it
	 * when it ends.
	 */
	private static boolean													running = false;

	private static String	LOG_TAG = duDaemon.class.getName();

	
	
	static synchronized void	addFileDir (String fileDir, boolean onlySubDirs, onComputed event) {
		
		if (event == null)
			throw new IllegalArgumentException("event can't be null");
		
		synchronized (duDaemon.class) {
			if (toProcess == null)
				toProcess = new ArrayList<>();
			
			toProcess.add(Triplet.create(fileDir, onlySubDirs, event));
		}
	}
	
	
	
	static void start () {
		synchronized (duDaemon.class) {
			if (running)
				return;
			
			running = true;
			
			
			new Thread("Du daemon") {
				public void run () {
					androidSH sh = null;
					try {
						sh = new androidSH(true);
						String DATA_FILE_PATH = USApp.getContext().getFilesDir().getParent();
						duDaemon.run(sh, "export PATH=" + DATA_FILE_PATH + "/bin:$PATH:/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin", null, null);
					} catch (IOException e) {
						// No shell: this thread ends and the next start() tries again.
						e.printStackTrace();
						synchronized (duDaemon.class) {
							running = false;
						}
						return;
					}
					
					Triplet<String, Boolean, onComputed>	toCompute;
					ArrayList<String>						errors;
					Long2									sz;
					
					while (running) {
						
						synchronized (duDaemon.class) { //prendi il prossimo da analizzare
							// Clearing running under the same lock that addFileDir holds means an
							// entry added after this check is not picked up until start is called
							// again.
							if (toProcess.size() <= 0) {
								running = false;
								break;
							}
							toCompute = toProcess.remove(0);
						}
						errors = new ArrayList<>();
						
						
						if (toCompute.second) {
							Fileroot f = new Fileroot(toCompute.first);
							
							// Both values -2 mark a path that does not exist.
							if (!f.exists())
								sz = new Long2(-2, -2);
							
							else {
								long totNf = 0;
								long totSz = 0;
								SMBFileroot[] d = f.listFiles(true);
								
								if (d != null) {
									for (int i=0; i<d.length; i++) {
										Long2 sz1 = execDu(sh, d[i].getRealPath(), errors);
										// Negative child results are error codes, so they are
										// skipped instead of added; e.g. children giving (3,100)
										// and (-3,-3) total (3,100).
										if (sz1.x >= 0)
											totNf += sz1.x;
										if (sz1.y >= 0)
											totSz += sz1.y;
									}
								}
								sz = new Long2(totNf, totSz);
							}
						}
						else 
							sz = execDu(sh, toCompute.first, errors);
						
						toCompute.third.onCompute(toCompute.first, sz, errors);
					}
					
					// The shell is closed only after the queue has drained.
					duDaemon.run(sh, "exit", null, null);
				}
			}.start();
		}
	}
	
	
	private static Long2	execDu (androidSH sh, String path, ArrayList<String> errors) {
		OnLinea onLine = new OnLinea(errors);
		
		int ret = run(sh, "usbsharer du -aLfRn '" + Fileroot.validNameForShell(sysManager.getUnemulatedPath(path)) + "'", null, onLine);
		
		// A non-zero exit status from du gives -3 for both values.
		if (ret != 0)
			return new Long2(-3, -3);
		
		else
			return onLine.getResult();
	}
	
	
	
	/**
	 * Collects one du run's output: the tab-separated second field of the DUNF line is the file
	 * count, that of the SUM line is the size, ERROR lines go to the error list and unknown lines
	 * are kept with a "****: " prefix.
	 */
	private static class OnLinea implements Fileroot.CallableString {
		private final ArrayList<String>	errors;
		
		private long 					nf;
		private long					sz;
		private int						errorType;
		private boolean 				hasSZ;
		private boolean					hasNF;

		private OnLinea (ArrayList<String> errors) {
			this.errors = errors;
			errorType = 0;
			hasSZ = false;
			hasNF = false;
		}
		
		
		public void call(String linea) {
			if (linea.startsWith("VA:")) {			//ignorata
			}
			
			else if (linea.startsWith("ERROR: ")) {
				String err;
				
				try {
					// Each char is narrowed to a byte and the bytes decoded as UTF-8, so text
					// whose UTF-8 bytes arrived one char per byte is rebuilt.
					char[] tc = linea.substring("ERROR: ".length()).toCharArray();
					byte u[] = new byte[tc.length];
					for (int i=0; i<u.length; i++)
						u[i] = (byte) tc[i];
					err = new String(u, "utf-8");
					
				} catch (Exception e) {
					err = linea.substring("ERROR: ".length());
				}
				errors.add(err);
			}
			else if (linea.startsWith("DUNF:")) { 
				// A repeated DUNF line sets -4 and an unparsable count -5; for SUM the codes are
				// -6 and -7.
				if (hasNF)
					errorType = -4;
				else {
					hasNF = true;
					String[] l = linea.split("\t");
					try {
						nf = Long.parseLong(l[1]);
					} catch (NumberFormatException e) {
						errorType = -5;
					}
				}
			}
			else if (linea.startsWith("SUM:")) {
				if (hasSZ)
					errorType = -6;
				else {
					hasSZ = true;
					String[] l = linea.split("\t");
					
					try {
						sz = Long.parseLong(l[1]);
					} catch (NumberFormatException e) {
						errorType = -7;
					}
				}
			}
			else 
				errors.add("****: " + linea);
		}
		
		public Long2 getResult() {
			// A missing DUNF or SUM line sets -9; any error code replaces both values, and a later
			// code overwrites an earlier one.
			if (!hasNF || !hasSZ) //dovrebbe avere sempre entrambi, se manca qualcosa quindi qualche errore, so che non dovrebbe succedere
				errorType = -9;

			if (errorType != 0)
				return new Long2(errorType, errorType);
			
			else
				return new Long2(nf, sz);
		}
	}
	
	
	
	
	interface	onComputed {
		
		void	onCompute (String fileDir, Long2 result, ArrayList<String> errors);
		
	}
	
	
	
	//esegue il comando nella shell e ritorna il suo exit code, letto dalla riga "*<codice>"
	private static int	run (androidSH shell, String command, ArrayList<String> lines, Fileroot.CallableString onLine) {
		// Holding the shell lock keeps one command's write and the reading of its output together.
		synchronized (shell) {
			// The command is followed by echoing the exit status behind a "*", so the first output
			// line of "*" and digits alone marks the end of this command's output and carries its code,
			// e.g. "*0" gives 0.
			String comando = command + ";" + "echo '*'$?";
			try {
				// A failed write or read returns -1, which callers treat like any non-zero status.
				shell.write(comando + "\n");
			} catch (IOException e1) {
				e1.printStackTrace();
				return -1;
			}
			
			if (lines != null)
				lines.clear();
			
			while (true) {
				String res;
				try {
					res = shell.readLineOut();
				} catch (IOException e) {
					e.printStackTrace();
					return -1;
				}

				// Null reads are skipped and reading continues until the status line arrives.
				if (res != null) {
					if (res.matches("\\*\\d+")) {
						return Integer.parseInt(res.substring(1)); 
					}
					
					if (lines != null)
						lines.add(res);
					
					if (onLine != null)
						onLine.call(res);
				}

			}
		}
	}
	
}
