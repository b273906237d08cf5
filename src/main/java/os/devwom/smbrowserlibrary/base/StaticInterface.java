/*
 * A global holder for three implementations the host app supplies through setInterfaces:
 * preferences, class lookups and commands. Library code reads them from the static fields, which
 * stay null until setInterfaces runs. The string constants in PreferencesInterface are preference
 * keys; SMFragment compares changed keys against MOD_HIDENAVIGATIONBUTTONS.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class StaticInterface {
    public static CommandsInterface cmds;
    public static PreferencesInterface pref;
    /**
     * Package-private, unlike the other two fields.
     */
    static ClassesInterface clss;

    /**
     * Replaces all three at once, with no null checks.
     */
    public static void setInterfaces(PreferencesInterface pre, ClassesInterface cl, CommandsInterface co){
        pref = pre;
        clss = cl;
        cmds = co;
    }

    public interface PreferencesInterface {
        String SMB_GRIDLIST = "gridlist";
        String SMB_BROWSER_ZOOM = "browser_zoom2";
        /**
         * An int constant among the string keys.
         */
        int SMB_MIN_BROWSER_SIZE = -20;
        String MOD_HIDENAVIGATIONBUTTONS="hidenavigationbuttons";
        String SMB_SHOWUSEBAR = "showusebar";
        String SMB_SHOWCLOSE = "showclose";

        boolean getBookmarksOnNewBrowse();

        boolean getHideLsInfo();

        boolean getCaseSensitiveOrder();

        boolean getShowClose();

        boolean getShowUseBar();

        void toggleGridMode();

        void setShowToolBar(boolean b);

        boolean getShowthumbnail();

        String getDefaultEditor();

        boolean getGridMode();

        boolean getShowSeInfo();

        int getBrowserZoom();

        void setBookmarksOnNewBrowse(boolean b);

        boolean getShowToolBar();

        String getBaseDir();

        boolean hideNavigationButtons();
    }

    public interface ClassesInterface {
        public Class<?> getOnlyBrowserClass();
        public Class<?> getBrowserMainClass();
    }

    public interface CommandsInterface {
        Context getContext();

        ArrayList<String> getDFInfoKb();

        FilerootAdapter.ExtraIcons getExtraIcons(String ls);

        ArrayList<String> getDFInfoKb(String s);

        ArrayList<String> getMylsof(String mountPoint);

        boolean remount(String mountPoint, String dev, boolean rw);

        String getExternalStorageDirectory();

        String convertExternalStorageToShell(String direc);

        int copyStreams(InputStream in, OutputStream out, Object monitor) throws IOException;

        boolean isInited(Activity act);

        Bitmap gitDirBitmap();

        boolean initFilerrot(Context c);

        boolean getRootMode();

        boolean getDebug();

        int killpid(String... pid);

        boolean allowHideBrowserStBar();

        void askReportNoFullCompatible(Activity act);
    }
}
