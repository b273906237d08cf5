/*
 * Adapts LUN labels into rows whose left icon shows how the LUN at that row position is emulated,
 * read from Preferences on each getView call. The three icons are scaled to the status bar icon
 * size once and kept in static fields shared by every instance.
 */
package os.devwom.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import os.devwom.usbsharer.Preferences;
import os.devwom.usbsharer.R;
import os.devwom.usbsharer.USApp;
import os.devwom.utils.myUtils;

class LunsArrayAdapter extends ArrayAdapter<String>{
    
    /**
     * All three are set together on first construction, so checking driveremovable for null is
     * enough to know they are loaded.
     */
    private static Drawable driveremovable = null, cd = null, cd512 = null;
    public LunsArrayAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        if (driveremovable == null){
            cd = myUtils.getScaledDrawable(R.drawable.driveoptical, (int) USApp.getContext().getResources().getDimension(R.dimen.status_bar_iconSize));
            cd512 = myUtils.getScaledDrawable(R.drawable.driveoptical_512, (int) USApp.getContext().getResources().getDimension(R.dimen.status_bar_iconSize));
            driveremovable = myUtils.getScaledDrawable(R.drawable.driveremovable, (int) USApp.getContext().getResources().getDimension(R.dimen.status_bar_iconSize));
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the row layout's root is a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        Drawable draw;
        // An unknown kind shows no icon; any value past the CDs shows the removable drive.
        switch(Preferences.getEmulationType(position)){
            case ConfigureSharingDevices.EMULATION_UNKNOWN:
                draw = null;
                break;
            case ConfigureSharingDevices.EMULATION_CD_2048:
                draw = cd;
                break;
            case ConfigureSharingDevices.EMULATION_CD_512:
                draw = cd512;
                break;
            case ConfigureSharingDevices.EMULATION_DISK:
            default:
                draw = driveremovable;
                break;
        }
        // Passing null for an unknown kind clears any icon left on a recycled view.
        view.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
        return view;
    }
}
