/*
 * Lets any ListAdapter be used where the platform expects a WrapperListAdapter. Every method
 * returns the inner adapter's answer unchanged, and getWrappedAdapter gives callers the inner
 * adapter itself.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter that hands every call on to the adapter it wraps, keeping its rows and positions.
 */
public class WrapperListAdapter implements android.widget.WrapperListAdapter {

    /**
     * Set once in the constructor and read by every method, so a null adapter makes each call
     * throw a NullPointerException.
     */
    private final ListAdapter adapter;

    public WrapperListAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers are registered on the inner adapter, so its notifyDataSetChanged reaches any
        // list view that holds this wrapper.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed through as given, which matches the recycler because
        // getItemViewType and getViewTypeCount also come from the inner adapter.
        return adapter.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }
}
