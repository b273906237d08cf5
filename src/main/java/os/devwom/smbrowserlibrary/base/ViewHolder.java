/*
 * Package-private fields for one row's text views and icon, plus the file shown in that row.
 */
package os.devwom.smbrowserlibrary.base;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    TextView lsinfo;
    TextView archive;
    ImageView icon;
    SMBFileroot file;
}
