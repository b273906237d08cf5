/*
 * Backs a multi-choice list where each row is a SizeTextController for one entry. Each entry added
 * gets a controller that starts computing its size. Once updateUiControls has supplied the
 * screen's total controller, each entry is also linked to it as a child, so the total follows adds
 * and removes. Controllers call onUpdatedText, which redraws the list; destroy detaches those
 * callbacks and drops the total.
 */
package os.devwom.usbsharer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Comparator;
import java.util.Vector;

import os.devwom.usbsharer.databases.configImage;
import os.devwom.widget.SizeTextController;

/**
 * Checkable list of files or folders, each with the size its SizeTextController computes. The
 * items are the children of the screen's total size controller.
 */
public class MultiDirAdapter extends ArrayAdapter<SizeTextController> implements SizeTextController.onUpdatedTextListener {

    /**
     * Chooses the row text in getView: the last path segment only, or the full path plus the
     * entry's type label.
     */
    private final boolean namesOnly;
    /**
     * Null until updateUiControls runs; while null, adds and removes change only this adapter's
     * items.
     */
    private SizeTextController parentSize = null;

    /**
     * @param namesOnly rows show the file name; otherwise the folder path and how much of it is shared
     */
    public MultiDirAdapter(Activity ac, boolean namesOnly) {
        super(ac, android.R.layout.simple_list_item_multiple_choice);
        this.namesOnly = namesOnly;
    }

    public void add(configImage.MultiDirEntry entry) {
        // The listener is set before updateSize starts the computation, so no update from it is
        // missed.
        SizeTextController ctrl = new SizeTextController(null);
        ctrl.setOnUpdatedTextListener(this);
        add(ctrl);
        ctrl.updateSize(entry.getDir(), entry.getType());
        if (parentSize != null) {
            ctrl.setParent(parentSize);
        }
    }

    @Override
    public void remove(SizeTextController ctrl) {
        super.remove(ctrl);
        if (parentSize != null) {
            parentSize.removeChild(ctrl);
        }
    }

    /**
     * clear does not go through remove, so the total still holds the old children; setChilds then
     * makes the current items its exact child set.
     */
    public void replace(Vector<configImage.MultiDirEntry> entries) {
        clear();
        for (configImage.MultiDirEntry e : entries) {
            add(e);
        }
        if (parentSize != null) {
            parentSize.setChilds(this);
        }
    }

    public void sort() {
        sort(new Comparator<SizeTextController>() {
            @Override
            public int compare(SizeTextController a, SizeTextController b) {
                return a.compareTo(b);
            }
        });
    }

    /**
     * list is not used. Storing the total first makes later adds link to it, and setChilds adopts
     * every current item.
     */
    public void updateUiControls(ListView list, SizeTextController parentSize) {
        this.parentSize = parentSize;
        parentSize.setChilds(this);
    }

    /**
     * Unhooks each controller so a size that finishes later no longer calls notifyDataSetChanged;
     * the items themselves stay.
     */
    public void destroy() {
        for (int i = 0; i < getCount(); i++) {
            getItem(i).setOnUpdatedTextListener(null);
        }
        parentSize = null;
    }

    @Override
    public void onUpdatedText() {
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) super.getView(position, convertView, parent);
        SizeTextController ctrl = getItem(position);
        String dir = ctrl.getPath();
        // For /sdcard/DCIM/Camera with namesOnly the row reads Camera. Otherwise it shows the full
        // path, plus the type label when the entry has a type.
        String text = namesOnly ? dir.substring(dir.lastIndexOf('/') + 1) : dir;
        configImage.MultiDirEntry.Type type = ctrl.getEntry().getType();
        if (!namesOnly && type != null) {
            int label = type == configImage.MultiDirEntry.Type.ALL ? R.string.mdir_all
                    : type == configImage.MultiDirEntry.Type.ALLDIRS ? R.string.mdir_alldirs : R.string.mdir_curdir;
            text += " (" + getContext().getString(label) + ")";
        }
        SizeTextController.Status st = ctrl.getStatus();
        // Other statuses show no size, so the row is just the name or path.
        if (st == SizeTextController.Status.LOADING || st == SizeTextController.Status.SHOWING) {
            text += "  " + ctrl.getPretySize();
        }
        tv.setText(text);
        return tv;
    }
}
