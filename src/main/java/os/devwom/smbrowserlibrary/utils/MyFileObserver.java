/*
 * Lets each listener watch one local directory, sharing one FileObserver per path through a static
 * map keyed by real path. A listener registers only after resumeFileWatcher and only for
 * SMBFilerootFile roots. pauseFileWatcher and stopWatching detach it, and the last detach stops
 * the FileObserver and drops the map entry. Bursts are throttled: an event within 10 s of the last
 * delivered one suspends watching, and after 10 s each listener gets a single onMultiEvent.
 */
package os.devwom.smbrowserlibrary.utils;

import android.os.FileObserver;

import java.util.HashMap;
import java.util.Vector;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;

public abstract class MyFileObserver {
	private boolean observingFiles;
	private static HashMap<String, fileObservers> observerList = new HashMap<String, fileObservers>();
	private String path;
	
	public MyFileObserver() {
		observingFiles = false;
	}
	private static class fileObservers {
		private static final int FO_MONITORFLAGS = FileObserver.ATTRIB | FileObserver.CLOSE_WRITE |
				FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE;
		Vector <MyFileObserver> list;
		FileObserver observer;
		final String path;
		long lastEvent;
		boolean skipingEvents;
		
		public fileObservers(final String pathR) {
			list = new Vector <MyFileObserver> ();
			lastEvent = 0;
			skipingEvents = false;
			path = pathR;
			observer = new FileObserver(path, FO_MONITORFLAGS) {

				@Override
				public void onEvent(int event, String pathEvent) {
					// Runs on the FileObserver thread. Listener callbacks run while this lock is
					// held, so a callback that blocks delays add, remove and later events on this
					// path.
					synchronized (fileObservers.this) {
						if (!skipingEvents) {
							long now = System.currentTimeMillis();
							if (now-lastEvent < 10000) {
								skipingEvents = true;
								observer.stopWatching();
								Thread t = new Thread("fileObservers") {
									@Override
									public void run() {
										try {
											Thread.sleep(10000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										synchronized (fileObservers.this) {
											for (MyFileObserver f : list) {
												f.onMultiEvent(path);
											}
											// If the last listener left during the pause, remove
											// has already nulled the observer, so watching is not
											// restarted.
											if (list.size() > 0) {
												observer.startWatching();
											}
											skipingEvents = false;
										}
									}
								};
								t.start();
							} else {
								// lastEvent updates even for events outside the mask; those events
								// are dropped but still count toward the 10 s window.
								lastEvent = now;
								if ((event & FO_MONITORFLAGS) != 0) {
									for (MyFileObserver f : list) {
										f.onEvent(path, pathEvent);
									}
								}
							}
						}
					}
				}
			};
		}
		
		public synchronized void add(final MyFileObserver o, final String rPath) {
			if (!rPath.equals(path)) {
				throw new RuntimeException("Unexpected");
			}
			// Removing first keeps each listener in the list at most once.
			list.remove(o);
			list.add(o);
			skipingEvents = false;
			observer.startWatching();
		}
		public synchronized void remove(final MyFileObserver o, final String rPath) {
			if (!rPath.equals(path)) {
				throw new RuntimeException("Unexpected");
			}
			list.remove(o);
			if (list.size() <= 0) {
				skipingEvents = true;
				observer.stopWatching();
				observer = null;
				observerList.remove(path);
			}
		}
	}

	public synchronized void stopWatching() {
		fileObservers o = observerList.get(path);
		if (o != null) {
			o.remove(this, path);
		}
	}
	
	public synchronized void startWatching(SMBFileroot dir) {
		// Detaching first keeps an instance registered on at most one path at a time.
		stopWatching();
		if (observingFiles && (dir instanceof SMBFilerootFile)) {
			path = dir.getRealPath();
			fileObservers o = observerList.get(path);
			if (o == null) {
				o = new fileObservers(path);
				observerList.put(path, o);
			}
			o.add(this, path);
			
		}
	}
	public synchronized void resumeFileWatcher(SMBFileroot dir) {
		observingFiles = true;
		startWatching(dir);
	}
	
	public synchronized void pauseFileWatcher() {
		observingFiles = false;
		stopWatching();
	}
	public abstract void onEvent(final String path, final String pathEvent);
	public abstract void onMultiEvent(final String path);
}
