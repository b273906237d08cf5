/*
 * Binds a list of PluginManager.connectionInfo entries to rows showing each entry's name, its URI
 * text and its bitmap. Row clicks and long clicks become calls on two abstract methods that take
 * the bound entry, and subclasses supply those methods. getView keeps a holder in each row's tag,
 * so the listeners can find the entry that row currently shows.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import os.devwom.smbrowserlibrary.R;

public abstract  class UrisAdapter extends ArrayAdapter<PluginManager.connectionInfo> implements View.OnLongClickListener,View.OnClickListener{
    /**
     * Holds the cached row views and the entry last bound to the row; the click handlers read item
     * back from the view tag.
     */
    private class ViewHolder {
        PluginManager.connectionInfo item;
        TextView name;
        TextView conInfo;
        ImageView icon;
    }

    public UrisAdapter(Context context, List<PluginManager.connectionInfo> objects) {
        super(context,R.layout.connection_list_item,R.id.name,objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a freshly inflated row gets a holder and listeners. A recycled row already carries
        // both in its tag, so this setup runs once per row view.
        if(convertView==null)
        {
            holder=new ViewHolder();
            LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflate a layout from XML and return the inflated View.

            convertView = mInflater.inflate(R.layout.connection_list_item, parent, false);
            holder.name=((TextView) convertView.findViewById(R.id.name));
            holder.conInfo = ((TextView) convertView.findViewById(R.id.coninfo));

            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);

            convertView.setOnLongClickListener(this);
            convertView.setOnClickListener(this);

        }
        else
        {
            holder=(ViewHolder) convertView.getTag();
        }
        PluginManager.connectionInfo item = getItem(position);
        // Reassigned on every bind because a recycled row shows a different position each time;
        // without it a click would report the entry the row first displayed.
        holder.item=item;

        holder.name.setText(item.name);
        holder.conInfo.setText(item.uri.toString());

        holder.icon.setImageBitmap(item.bmp);

        return convertView;
    }

    @Override
    public boolean onLongClick(View v) {
        ViewHolder mEditViewHolder = (ViewHolder) v.getTag();
        // Returns the subclass's answer, so true marks the long click as consumed.
        return onLongClick(mEditViewHolder.item);
    }

    @Override
    public void onClick(View v) {
        ViewHolder mEditViewHolder = (ViewHolder) v.getTag();
        onClick(mEditViewHolder.item);
    }

    public abstract void onClick(PluginManager.connectionInfo item);

    public abstract boolean onLongClick(PluginManager.connectionInfo item);
}
