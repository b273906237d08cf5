/*
 * Polls every LUN's shared image on one background thread and fans the changes out to registered
 * observers. The first addObserver starts a ListenerThread, and removing the last observer stops
 * it. Each two-second pass compares current images with a snapshot and queues NewImage events in
 * the shared notifications list. It then drains that list on the poller thread, calling observers
 * under the observers lock. notifySharingChange queues the shared marker object and interrupts the
 * sleep so delivery happens sooner.
 */
package os.devwom.usbsharer.utils;

import java.util.ArrayList;
import java.util.Vector;

import os.devwom.usbsharer.sharer.LunControler;
import os.devwom.usbsharer.sharer.sysManager;

public class LunStatusListener {
	/**
	 * This lock also guards th, so starting and stopping the thread stays consistent with
	 * registration.
	 */
	private static Vector<LunObserver> observers=new Vector<LunObserver>();
	private static ListenerThread th=null;
	private static String LOG_TAG=LunStatusListener.class.getName();
	/**
	 * FIFO of pending events, either NewImage or the single NewSharingChange instance; every
	 * access locks on this list.
	 */
	private static ArrayList<Object> notifications=new ArrayList<Object>();
	private final static NewSharingChange controlObject=new NewSharingChange();
	
	public interface LunObserver{
		public void onLunChangeNotify(int nLun,String image,String prevImage);
		public void onSharingNotify();
	}

	static class ListenerThread extends Thread{
		private volatile boolean started;
		/**
		 * The LUN list and the image snapshot are taken at construction. images[i] is the last
		 * known image of luns.get(i), so only changes made after creation are reported.
		 */
		private ArrayList<LunControler> luns=sysManager.getLuns();
		private String images[]=new String[luns.size()];
		
		public ListenerThread(){
			super(ListenerThread.class.getSimpleName());
			int i=0;
			for (LunControler l: luns){
				images[i++]=l.getSharedImage();
			}
		}
		
		@Override
		public synchronized void start() {
			started=true;
			super.start();
		}
		/**
		 * parar only clears the flag. The thread exits at its next check, after the current sleep
		 * of up to 2 s ends or is interrupted.
		 */
		synchronized void parar(){
			started=false;
		}
		@Override
		public void run() {
			while (true){
				try {
					// An interrupt is how notifySharingChange wakes the thread early, so it is
					// swallowed and the pass goes on.
					Thread.sleep(2000);
				} catch (InterruptedException e) {

				}
				if (!started) return;
				doNotifications();
				int i=0;
				for (LunControler l: luns){
					String image=l.getSharedImage();
					if (image!=null){
						// Covers null-to-value and value-to-other changes. Example: images[0] is
						// null and the LUN now shares "a.img", which queues (0, "a.img", null).
						if (!image.equals(images[i])){
							notifyNewImage(i, image, images[i]);
							images[i] = image;
						}
										
					}else{
						// Value-to-null case. A LUN that stays null reports nothing.
						if ((images[i]!=null)&&(!images[i].equals(image))){
						    notifyNewImage(i,image,images[i]);
						    images[i]=image;
					    }
				    }
					i++;
				}
				doNotifications();
			}
		}
		private static void doNotifications(){
			while (true){
				final Object not;
				synchronized(notifications){
					// remove(0) on an empty list throws, and that is the end-of-queue signal. The
					// notifications lock is released before delivery, so a callback that queues a
					// notification does not wait on it.
					try{not=notifications.remove(0);}catch(IndexOutOfBoundsException e){return;}
				}
				doNotification(not);
			}
		}
	}
	/**
	 * A duplicate observer is ignored. Only the first registration while th is null creates and
	 * starts a thread.
	 */
	public static void addObserver(LunObserver obserever){
		synchronized(observers){
			if (!observers.contains(obserever)){
				observers.add(obserever);
				if (th==null){
						th=new ListenerThread();
						th.start();
				}
			}
		}
	}
	public static void removeObserver(LunObserver observer){
		synchronized (observers){
			observers.remove(observer);
			// With no observers left the thread is told to stop and dropped, so a later
			// addObserver starts a fresh thread with a new snapshot.
			if ((observers.size()<=0)&&(th!=null)){
				th.parar();
				th=null;
			}
		}
	}
	private static void notifyNewImage(int nLun,String image,String prevImage){
		// An empty image string becomes null, so observers see one form for no image; prevImage is
		// passed through unchanged.
		if ((image!=null)&&(image.length()<=0)) image=null;
		synchronized(notifications){
			notifications.add(new NewImage(nLun,image,prevImage));
		}

	}
	private static void doNotification(Object o){
		synchronized (observers){
			// A copy, since an observer may remove itself from its callback.
			for (LunObserver l: new java.util.ArrayList<LunObserver>(observers)){
				if (o instanceof NewImage ){
					NewImage n=(NewImage)o;
				 	l.onLunChangeNotify(n.nLun,n.image,n.prevImage);
				}else if (o instanceof NewSharingChange){
		 			l.onSharingNotify();
			    }else{
		 		  // An unknown event type throws on the poller thread.
		 		  throw new RuntimeException("UX "+o.toString());
				}
		    }
	    }
	}
	
	/**
	 * The same marker instance is queued each time, so two calls before a drain give two
	 * onSharingNotify calls per observer.
	 */
	public synchronized static void notifySharingChange() {


			synchronized(notifications){
				notifications.add(controlObject);
			}
		
			synchronized(observers){
				if(th!=null) th.interrupt();//corta el sleep del hilo para notificar ya
			}


	}
}
