/*
 * Stand-in for the licence checker that the app loads from assets/classes.jar, and for the licence
 * server behind it. It holds no key and always refuses: it shows the unlicensed dialog from the
 * string ids it is given; Buy opens the app's page in the store and Close ends the activity.
 * The build compiles it into assets/classes.jar, apart from the app's own classes.
 */
package os.devwom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class DWMClasses {

    // The order of the ids the app passes
    private static final int TITLE = 0, BODY = 4, CLOSE = 6, BUY = 9;

    private final AlertDialog dialog;

    private DWMClasses(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public static Object check(final Activity ac, int[] ids, Integer market, String publicKey, Class<?> activityClass, String appName) {
        AlertDialog d = new AlertDialog.Builder(ac)
                .setTitle(ids[TITLE])
                .setMessage(ids[BODY])
                .setCancelable(false)
                .setPositiveButton(ids[BUY], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ac.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ac.getPackageName())));
                        ac.finish();
                    }
                })
                .setNegativeButton(ids[CLOSE], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ac.finish();
                    }
                })
                .show();
        return new DWMClasses(d);
    }

    public void onDestroy() {
        dialog.dismiss();
    }
}
