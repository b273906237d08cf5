package os.devwom.usbsharer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import os.devwom.usbsharer.utils.LunStatusListener;

/** Recibe eventos de alto nivel relacionados con el usb y otros eventos */
public final class usbEventsListener {
	private static final String LOG_TAG = usbEventsListener.class.getName();
	public enum Event {
		MEDIA_MOUNTED, MEDIA_SHARED, US_IMAGE_SHARED, US_IMAGE_UNSHARED, CABLE_CONNECTED, CABLE_DISCONNECTED
	};
	
	public static final String EVENT_IMAGE_UNSHARED = LOG_TAG+".UNSHARED";
	public static final String EVENT_IMAGE_SHARED = LOG_TAG+".SHARED";
	private static boolean connected = false;
	private static final Object sync = new Object();
	private static boolean initialiced = false;
	
	BroadcastReceiver receiver;
	usbEventsHandlerBase parent;
	
	public usbEventsListener(final usbEventsHandlerBase parent){
		this.parent = parent;
		
		// Only the first listener in the process registers the one-shot battery receiver. Once
		// initialiced is true, later instances rely on the power receiver alone.
		synchronized (sync) {
			if (!initialiced) {
				// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current plug state
				// at once. That gives an initial cable state before any connect or disconnect
				// happens.
				mBatInfoReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context arg0, Intent intent) {
						synchronized (sync) {
							// Detects an USB cable plugged, not whether sharing is the cause
							connected = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) 
									== BatteryManager.BATTERY_PLUGGED_USB;
							try {
								// The receiver unregisters itself after one reading.
								// IllegalArgumentException is caught because it may already be
								// unregistered, for example after a second delivery.
								parent.unregisterReceiver(mBatInfoReceiver);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							parent.onUsbEventEvent(connected?
									Event.CABLE_CONNECTED:
									Event.CABLE_DISCONNECTED);
							initialiced = true;
						}
					}
				};
				parent.registerReceiver(mBatInfoReceiver, 
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			}
		}
		
		mPowerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				synchronized (sync) {
					// Any action other than ACTION_POWER_CONNECTED counts as disconnected. The
					// filter below only lets the two power actions through.
					connected = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
					parent.onUsbEventEvent(connected?
							Event.CABLE_CONNECTED:
							Event.CABLE_DISCONNECTED);
				}
			}
		};
		IntentFilter i = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		i.addAction(Intent.ACTION_POWER_DISCONNECTED);
		parent.registerReceiver(mPowerReceiver, i);
		
		receiver = new BroadcastReceiver(){

			@Override
			public void onReceive(Context arg0, Intent intent) {
				final String action = intent.getAction();
				final Event ev;
				// Any action not listed throws and crashes the receiver. Each action added to the
				// two filters below needs a branch here.
				synchronized (sync) {
					if (action.equals(EVENT_IMAGE_SHARED)) {
						ev = Event.US_IMAGE_SHARED;
					} else if (action.equals(EVENT_IMAGE_UNSHARED)) {
						ev = Event.US_IMAGE_UNSHARED;
					} else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
						ev = Event.MEDIA_SHARED;
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						ev = Event.MEDIA_MOUNTED;
					} else {
						throw new RuntimeException("Unexpected action "+action);
					}
				}
				// The parent is called outside the lock, so its handler can run long work without
				// holding sync.
				parent.onUsbEventEvent(ev);
			}
			
		};
		IntentFilter intentFilter = new IntentFilter(EVENT_IMAGE_UNSHARED);
		intentFilter.addAction(EVENT_IMAGE_SHARED);
		parent.registerReceiver(receiver, intentFilter);
		final IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter1.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: URI. A filter without this scheme would not match them,
		// so this needs its own filter separate from the app's own actions.
		intentFilter1.addDataScheme("file");
		
		parent.registerReceiver(receiver, intentFilter1);
		
		LunStatusListener.addObserver(parent);
	}
	
	private BroadcastReceiver mBatInfoReceiver = null;
	private BroadcastReceiver mPowerReceiver = null;
	
	/** Informa de si el cable USB está conectado. Si no se ha recibido todavía ningún evento con
	 *  el estado del cable se devuelve un estado por defecto = false.
	 * @return
	 */
	public static boolean isConnected(){
		// This read is not synchronized, so callers may see a slightly stale value.
		return connected;
	}
	
	/**
	 * mBatInfoReceiver is not unregistered here; it removes itself after its first delivery.
	 */
	public void unregister(){
		parent.unregisterReceiver(receiver);
		parent.unregisterReceiver(mPowerReceiver);
		LunStatusListener.removeObserver(parent);
	}
	
	/** Para indicar que conocemos el estado del cable en el momento en el que se debe lanzar el primer
	 *  evento sobre el estado del cable. Dicho primer evento tiene sólo fin informativo, pues cuando
	 *  se esté en condiciones de saber el estado del cable, la actividad llama a este método para indicar
	 *  qué estado del cable se debe considerar como inicial. A partir de ese momento ya se generarán
	 *  los eventos de interés sobre los cambios en el estado del cable.
	 * @param connected
	 */
	public static void setConnected(boolean connected){
		synchronized (sync) {
			if(!initialiced) {
				initialiced = true;
			}
			usbEventsListener.connected = connected;
		}
	}
}
