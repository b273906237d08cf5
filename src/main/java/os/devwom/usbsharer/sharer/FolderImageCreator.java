/*
 * Builds a virtual image from a folder on a background thread and hands the outcome to a
 * FolderSharerControler. When FUSE is running, a second thread creates a FIFO, writes the expected
 * size into it and then reads progress lines into the controller. The share thread waits until
 * that reader is blocked opening the FIFO, creates the image file with emulation flag bits and
 * joins the reader. Without FUSE a vvfat daemon builds the image, and in both cases onFinish
 * receives the image path or null.
 */
package os.devwom.usbsharer.sharer;

import android.content.Context;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.usbSharerManager;
import os.devwom.utils.Commands;
import os.devwom.utils.DevelOptions;
import os.devwom.utils.Fileroot;
import os.devwom.smbrowserlibrary.utils.Misc;

class FolderImageCreator {
	private static final String LOG_TAG=FolderImageCreator.class.getName();
	static void createShareFolderImage(final Context ctx,final boolean autoUnshare,final int nLun, final String folder,final boolean ro, final boolean force, final boolean sharePartitioned, final boolean shareAsCD, final long size, final long numFiles, final String configName){
		// The lun is checked again because this method can be reached without going through
		// isUsed.
		if(sysManager.isLunUsed(nLun)){
			Toast.makeText(ctx, R.string.usboccupied, Toast.LENGTH_LONG).show();
			return;
		}
		Thread t;
		t=new Thread("Share Thread"){
			@Override
			public void run() {
				Thread.yield();
				// One controller is shared by both threads: the pipe reader feeds it lines while
				// this thread calls onStart and onFinish.
				FolderSharerControler callable=new FolderSharerControler(numFiles,autoUnshare,nLun,force);
				String imageName=null;
				boolean useFuse=KernelDriver.hasFUSERunning();
				if(useFuse){
					final Thread pipeReader=new Thread("Pipe Reader"){
						@Override
						public void run() {
							DataInputStream in = null;
							FileInputStream fstream=null;
							try {
								String name=KernelDriver.getPipeName(folder);
								// The FIFO is created with mode 0666, and a non-zero result is the
								// errno, which aborts the reader.
								int ret=Commands.createfifo(name, 0666);
								if(ret!=0)
									throw new RuntimeException("UX errno="+ret);
								// Opening a FIFO for writing blocks until some process opens it
								// for reading. The size goes first as 8 big-endian bytes and is -1
								// when unknown.
								FileOutputStream oStream=new FileOutputStream(name);
								byte[] buff=new byte[8];
								Misc.putBigEndianLong(buff,0,size);
								oStream.write(buff);
								try {oStream.close();}catch(IOException e){e.printStackTrace();}
								//Read File Line By Line
								fstream=new FileInputStream(name);
								in = new DataInputStream(fstream);
								String line;
								// readLine returns null once every writer has closed the FIFO, and
								// cancellation is checked before each line is handled.
								while((line=in.readLine())!=null){
									if(callable.isCancelled())
										break;
									callable.onLine(line);
								}
								in.close();
								in=null;
								fstream.close();
							}catch(Exception e){
								e.printStackTrace();
								if(in!=null)
									try {in.close();}catch(IOException e1){e1.printStackTrace();}
								if(fstream!=null)
									try {fstream.close();}catch(IOException e1){e1.printStackTrace();}
								// IOExceptions end the reader quietly, while any other failure is
								// rethrown and ends the reader thread.
								if(!(e instanceof IOException))
									throw new RuntimeException(e);
							}
						}
					};
					pipeReader.start();
					Thread.yield();
					callable.onStart(configName);
					int intentos=0;
					String pipeBlockedLastMsg=null;
					// wait until the pipe reader is blocked opening the pipe
					while(intentos<100&&imageName==null){
						if(pipeReader.isAlive()&&pipeReader.getStackTrace().length>0){
							StackTraceElement m=(pipeReader.getStackTrace())[0];
							if(m!=null){
								pipeBlockedLastMsg=m.toString().toLowerCase();
								if(m!=null&&pipeBlockedLastMsg.contains("native")&&pipeBlockedLastMsg.contains("open")){
									break;
								}else{
								}
							}
						}
						USApp.sleep(100);
						intentos++;
					}
					// If the reader was never seen blocking, the share thread fails and onFinish
					// is never called.
					if(intentos>=100){
						throw new RuntimeException("No listen pipe "+pipeBlockedLastMsg+" ppsize="+pipeReader.getStackTrace().length);
					}
					try{
						Thread.sleep(100);
					}catch(InterruptedException e2){}
					Exception excep=null;
					try {
						File afile=new File(KernelDriver.getVvfatName(folder));
						// The flag word always has 0x0100 set, with 0x0040 added for a partitioned
						// share and 0x0200 for a CD; e.g. a partitioned disk gives 0x0140.
						int emulationValues=0x0100;
						if(sharePartitioned)
							emulationValues|=0x0040;
						if(shareAsCD)
							emulationValues|=0x0200;
						String filename=afile.getAbsolutePath();
						// Any existing file is removed so the image is created fresh.
						Fileroot.run("rm -f "+Fileroot.validNameForShell(filename));
						int ret=Commands.createEmptyFile(filename,emulationValues);
						if(ret!=0)
							throw new IOException("Unable create empty file X"+filename+"X errno="+ret);
						imageName=afile.getAbsolutePath();

					}catch(IOException e2){
						DevelOptions.l(LOG_TAG, os.devwom.smbrowserlibrary.utils.Misc.getExceptionStackTraceToString(e2));
						e2.printStackTrace();
						excep=e2;
						// Nothing else opens the FIFO now: its size is read here and the progress
						// stream ended, so the pipe reader does not wait in open forever.
						try{
							FileInputStream fifo=new FileInputStream(KernelDriver.getPipeName(folder));
							while(fifo.read()>=0){}
							fifo.close();
							new FileOutputStream(KernelDriver.getPipeName(folder)).close();
						}catch(IOException e3){e3.printStackTrace();}
						try{
							Thread.sleep(100);
						}catch(InterruptedException e3){}
					}
					// Joining first means every progress line has reached the controller before
					// onFinish runs.
					try {pipeReader.join();}
					catch (InterruptedException e2) {e2.printStackTrace();}
					// A null image without a cancel is an error. A finished image whose build was
					// cancelled is deleted and passed on as null, so onFinish frees the lun.
					if(imageName==null){
						if(!callable.isCancelled())
							throw new RuntimeException("Image still null",excep);
					}else{
						if(callable.isCancelled()){
							Fileroot.run("rm -f "+Fileroot.validNameForShell(imageName));
							imageName=null;
						}
					}
				}else{
					// A null daemon leaves imageName null, so onFinish reports the failure.
					usbSharerManager.vvfatDaemon daemon=usbSharerManager.vvfatdaemon(ctx, folder, callable);
					if(daemon!=null)
						imageName=daemon.name;
				}
				callable.onFinish(imageName);
			}
		};
		t.start();
	}
}
