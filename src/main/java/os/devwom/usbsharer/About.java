/*
 * Shows a one-button dialog with the app name followed by the versionName that the package manager
 * reports for this package.
 */
package os.devwom.usbsharer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

/** The app's name and version */
public class About {

    public static void show(Activity ac) {
        String version;
        try {
            version = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the message is the app name followed by a single space.
            version = "";
        }
        new AlertDialog.Builder(ac)
                .setTitle(R.string.about)
                .setMessage(ac.getString(R.string.app_name) + " " + version)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
