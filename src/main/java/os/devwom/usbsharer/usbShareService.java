package os.devwom.usbsharer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import os.devwom.usbsharer.sharer.ConfigImageSharer;
import os.devwom.usbsharer.sharer.sysManager;

/** Utilizado para proporcionar una entrada al usuario para desagregar recursos del sistema 
 * compartidos sin tener que entrar a la interfaz gráfica*/
public class usbShareService extends Service {
	private static final String LOG_TAG = usbShareService.class.getName();
	public static final String ACTION_UNSHARE = LOG_TAG + ".UNSHARE";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only ACTION_UNSHARE is accepted; anything else throws.
		if (!intent.getAction().equals(ACTION_UNSHARE)) {
			throw new RuntimeException("Unexpected");
		}				
		try {
			if (!sysManager.init(this)) {
				// START_NOT_STICKY on every path means the service is not restarted after being
				// killed.
				return START_NOT_STICKY;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return START_NOT_STICKY;
		}
		final String unsareImage = intent.getData().getPath();
		ConfigImageSharer.unShare(this, unsareImage, true);
		return START_NOT_STICKY;
	}
}
