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

/**
 * Adapter that prefixes each LUN row with an icon for its emulation type.
 */
class LunsArrayAdapter extends ArrayAdapter<String>{
    
    /**
     * Icons are static and built once, on the first construction; the null check on driveremovable
     * stands for all three.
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
        TextView view = (TextView) super.getView(position, convertView, parent);
        Drawable draw;
        // The codes match ConfigureSharingDevices: 0 unknown shows no icon, 1 CD 2048, 2 CD 512,
        // and 3 or any other value the removable drive.
        switch(Preferences.getEmulationType(position)){
            case 0:
                draw = null;
                break;
            case 1:
                draw = cd;
                break;
            case 2:
                draw = cd512;
                break;
            case 3:
            default:
                draw = driveremovable;
                break;
        }
        view.setCompoundDrawablesWithIntrinsicBounds(draw, null, null, null);
        return view;
    }
}
