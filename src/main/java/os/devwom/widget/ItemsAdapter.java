package os.devwom.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

/** The list of sharing devices to configure */
class ItemsAdapter extends ArrayAdapter<String> {

    /**
     * Each row uses the given layout, and the text goes into textViewId.
     */
    public ItemsAdapter(Context ctx, int resource, int textViewId, String[] items) {
        super(ctx, resource, textViewId, items);
    }
}
