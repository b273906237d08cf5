/*
 * Callbacks a USB-event screen implements: USB events, lun changes and sharing changes. It also
 * declares registerReceiver and unregisterReceiver with Context's signatures, so an Activity
 * already satisfies them.
 */
package os.devwom.usbsharer;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import os.devwom.usbsharer.utils.LunStatusListener;

interface usbEventsHandlerBase extends LunStatusListener.LunObserver{

	abstract void onUsbEventEvent(usbEventsListener.Event e);

	abstract void onLunChange(int nLun, String image, String iso);

	abstract Intent registerReceiver(
			BroadcastReceiver receiver, IntentFilter filter);

	abstract void unregisterReceiver(BroadcastReceiver receiver);

	void onSharingChange();
}
