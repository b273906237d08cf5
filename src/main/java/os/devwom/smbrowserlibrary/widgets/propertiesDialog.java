package os.devwom.smbrowserlibrary.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginManager;

/**
 * Properties of a file or location: the view of its plugin, or, where the plugin gives none, its
 * path, size, date, permissions, owner and type.
 */
public class propertiesDialog extends FloatingDialogBuilder {

    public propertiesDialog(Activity ac, SMBFileroot file) {
        super(ac);
        setTitle(file.getName());
        // The plugin for this kind of file may supply its own view. null means it has none, and
        // the plain text below is used instead.
        View v = PluginManager.getPropertiesView(ac, file, null);
        if (v == null) {
            TextView tv = new TextView(ac);
            // The toolbar title height is reused as padding on all four sides.
            int pad = ac.getResources().getDimensionPixelSize(R.dimen.smButtonToolBar_title_height);
            tv.setPadding(pad, pad, pad, pad);
            // There is one property per line, except that permissions, uid and gid share a line,
            // separated by spaces.
            tv.setText(file.getRealPath() + "\n"
                    + file.getFormatedSize() + "\n"
                    + file.getDate() + "\n"
                    + file.getPermisionsStr() + " " + file.getUid() + " " + file.getGid() + "\n"
                    + file.getMime());
            v = tv;
        }
        setView(v);
        setPositiveButton(R.string.ok, null);
    }
}
