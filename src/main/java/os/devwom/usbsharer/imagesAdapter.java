/*
 * Shows disk images as compact grid cells or extended list rows, chosen by the list-mode
 * preference. Each row needs file checks for its status icon, text colour, size and mount point.
 * Until those checks are done, the row shows a placeholder icon in light grey and queues a job. A
 * single background thread drains the job queue, stores the results in the item's cache fields and
 * then refreshes the list on the UI thread. Click handlers mount, share or unshare the image, or
 * open its config screen. They clear the cached icon so that the row is computed again.
 */
package os.devwom.usbsharer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import os.devwom.usbsharer.databases.configImage;
import os.devwom.utils.Fileroot;
import os.devwom.widget.ConfigureSharingDevices;
import os.devwom.smbrowserlibrary.utils.Misc;

public class imagesAdapter extends ArrayAdapter<imagesAdapter.ConfigImagenItem> {

	private static final String LOG_TAG = imagesAdapter.class.getName();

	/**
	 * Icon sizes in dp before zoom is added; compact grid icons are larger than extended list
	 * icons.
	 */
	private static int COMPACT_ICON_SIZE = 64;
	private static int EXTENDED_ICON_SIZE = 32;

	private Activity mActivity;
	/**
	 * Added in dp to both icon sizes; for example, zoom 16 gives compact icons of 80 dp and
	 * extended icons of 48 dp.
	 */
	private int zoom = 0;
	/**
	 * Pending icon jobs, guarded by the list's own monitor; a non-empty list means a worker thread
	 * is already draining it.
	 */
	private ArrayList<Runnable> itemsToUpdate = new ArrayList<Runnable>();
	private final View.OnLongClickListener iconLongClickListener;
	private final View.OnClickListener ClickListener;

	/**
	 * Hook for subclasses, called with the clicked item after a click is handled.
	 */
	public void OnClick(configImage selected){}

	public imagesAdapter(Activity activity, List<ConfigImagenItem> objects) {
		super(activity, R.layout.only_linear_layout, objects);
		this.mActivity = activity;			
		// Sharing actions need the usbImages activity and its retained config; any other host gets
		// no long-click handler and only the OnClick callback.
		if (activity instanceof usbImages){
			final usbImages auxActivity = (usbImages) activity;

			iconLongClickListener = new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {						
					ViewHolder vh = (ViewHolder)arg0.getTag();
					ConfigImagenItem item = vh.item;

					if (Preferences.getListMode(auxActivity)) {
						// In list mode a long press mounts an idle image; mounted or shared items
						// ignore it but still consume the event.
						if (item.isMounted() || item.isShared()) return true;
						
						auxActivity.retainConfig.doMountAction(auxActivity, item, true);
						
						// Clearing the cached icon makes the next getView queue a new computation,
						// so the changed status appears after the refresh.
						synchronized(item) {
							item.icon = null;
						}

						notifyDataSetChanged();
					} else {
						openConfig(item);
					}
					return true;
				}
			};

			ClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewHolder vh = (ViewHolder)v.getTag();
					ConfigImagenItem item = vh.item;

					switch (v.getId()){
					case R.id.icon:
						// The icon toggles state: a mounted image is unmounted, an image shared on
						// a lun is unshared from it, and any other image is shared on the
						// activity's current lun. Without list mode or quick-share the case falls
						// through and opens the config screen instead.
						if (Preferences.getListMode(auxActivity) || Preferences.getQuickShare(auxActivity)) {
							if (item.isMounted()) {
								auxActivity.retainConfig.doMountAction(auxActivity, item, false);
							} else {
								int nLun = item.getSharerImage();
								if (nLun >= 0){
									auxActivity.retainConfig.doShareAction(auxActivity, item, actionManager.ShareAction.UNSHARE, nLun, -1L, -1L);
								} else {									
									auxActivity.retainConfig.doShareAction(auxActivity, item, actionManager.ShareAction.SHARE, auxActivity.getUsingLun(), -1L, -1L);
								}
							}

							synchronized(item) {
								item.icon = null;
							}

							notifyDataSetChanged();
							break;
						}

					case R.id.imagedesc:
						openConfig(item);
						break;
					default:
						throw new RuntimeException("Unexpected " + v.getId());
					}

					OnClick(item);
				}
			};
		} else {
			iconLongClickListener = null;

			ClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {					
					ViewHolder vh = (ViewHolder)v.getTag();
					ConfigImagenItem item = vh.item;

					OnClick(item);

				}
			};
		}
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {        
		// The preference is read on every call, so switching mode takes effect on the next redraw.
		return Preferences.getListMode(mActivity) ? getExtendedView(position, convertView, parent) : getCompactView(position, convertView, parent);
	}

	private View getCompactView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = mActivity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.image_list_item_compact, (LinearLayout)convertView, false);

            holder = new ViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);            
            holder.path = (TextView)convertView.findViewById(R.id.name);
            
            holder.icon.setTag(holder);
            convertView.setTag(holder);

        } else {
            // recycle the already inflated view 
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.icon.setOnClickListener(ClickListener);
    	// Long press on compact icons is active only in quick-share mode.
    	holder.icon.setOnLongClickListener(Preferences.getQuickShare(mActivity) ? iconLongClickListener : null);
        
        int iconSize = Misc.getDipToPixel(mActivity, COMPACT_ICON_SIZE + zoom);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        holder.icon.setLayoutParams(params);
        
        holder.item = getItem(position);

        setCompactIcon(holder);
        
        return convertView;		
	}
	
	// Queues an icon update; a single worker thread drains the queue and then refreshes the list
	private void addItemToUpdate(final Runnable r){
		synchronized(itemsToUpdate){
			// A non-empty queue means a worker is already running and will pick up this job.
			if (itemsToUpdate.size() > 0) {itemsToUpdate.add(r); return;}
			itemsToUpdate.add(r);
			
			new Thread("Items Updater") {
				@Override
				public void run() {
					// The 100 ms pause lets a burst of getView calls gather jobs before the first
					// pass.
					USApp.sleep(100);
					while (true) {
						final Runnable updater;
						synchronized(itemsToUpdate){
							if (itemsToUpdate.size() > 0) {
								updater = itemsToUpdate.remove(0);
							} else {
								// The thread exits while still holding the lock once the queue is
								// empty, so a later add always sees size 0 and starts a new
								// worker.
								mActivity.runOnUiThread(new Runnable() {										
									@Override
									public void run() {
										notifyDataSetChanged();
									}
								});

								return;
							}
						}
						
						// Jobs run outside the lock, so slow file checks don't block getView from
						// queueing more work.
						updater.run();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Mounted takes priority over shared; a shared item whose lun emulates a CD, at either sector
	 * size, gets the cdrom variant of the shared icon.
	 */
	private static Drawable getIcon(Activity ac, ConfigImagenItem item){
		Drawable icon;

		if (item.isMounted()){
			icon = item.getIcon(ac, configImage.Status.MOUNTED, false);
		} else {
			int sharer = item.getSharerImage();
			if (sharer >= 0){
				sharer = Preferences.getEmulationType(sharer);
				boolean isCdrom = sharer == ConfigureSharingDevices.EMULATION_CD_2048 || sharer == ConfigureSharingDevices.EMULATION_CD_512;
				icon = item.getIcon(ac, configImage.Status.SHARED, isCdrom);
			} else {
				icon = item.getIcon(ac, configImage.Status.UNUSED, false);
			}
		}

		return icon;
	}
	
	private void setCompactIcon(final ViewHolder holder){
		final ConfigImagenItem item = holder.item;
		Drawable icon;
		int color;

		// Cached fields are read under the item lock because the worker thread writes them.
		synchronized(item){
			if (item.icon != null){
				icon = item.icon;
				color = item.color;
			} else {
				icon = item.getIcon(mActivity, configImage.Status.UNUSED, false);
				color = Color.LTGRAY;
				addItemToUpdate(new Runnable() {					
					@Override
					public void run() {						
						Drawable icon = getIcon(mActivity, item);
						Fileroot f = new Fileroot(item.getUnEmulatedPath());
						// Red marks an image whose backing path is missing; multi-dir items stay
						// grey regardless.
						int color = f.exists() ? Color.LTGRAY : Color.RED;
						if (item.isMultiDir()) color = Color.LTGRAY;

						synchronized(item){
							item.icon = icon;
							item.color = color;
						}
					}
				});
			}
		}

		holder.icon.setImageDrawable(icon);
		holder.path.setText(item.getName());
		holder.path.setTextColor(color);
	}
	
	private View getExtendedView(int position, View convertView, ViewGroup parent) {        
        ViewHolder holder;
        if (convertView == null) {
            // inflate the layout
            convertView = mActivity.getLayoutInflater().inflate(R.layout.image_list_item, parent, false);

            holder = new ViewHolder();
            // Tapping the description area and the icon both go through the same listener, which
            // tells them apart by view id.
            convertView.findViewById(R.id.imagedesc).setOnClickListener(ClickListener);
            holder.path = (TextView)convertView.findViewById(R.id.name);
            holder.mpoint = (TextView)convertView.findViewById(R.id.mountpoint);
            holder.size = (TextView)convertView.findViewById(R.id.size);
            holder.icon = (ImageView)convertView.findViewById(R.id.icon);            
            holder.icon.setOnClickListener(ClickListener);

            convertView.findViewById(R.id.imagedesc).setTag(holder);
            holder.icon.setTag(holder);
            convertView.setTag(holder);       
        } else {
            // recycle the already inflated view 
            holder = (ViewHolder) convertView.getTag();
        }
        
        int iconSize = Misc.getDipToPixel(mActivity, EXTENDED_ICON_SIZE + zoom);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
        holder.icon.setLayoutParams(params);
        
        holder.item = getItem(position);

        setExtendedIcon(holder);
        
        return convertView;		
	}
	
	private void setExtendedIcon(final ViewHolder holder){
		final ConfigImagenItem item = holder.item;
		Drawable icon;
		int color;
		String size;
		String mountpoint;
		View.OnLongClickListener lc = null;

		synchronized(item){
			if (item.icon != null){
				icon = item.icon;
				color = item.color;
				// Long-press mounting is offered only for plain images, never for directories or
				// multi-dir items, and only once the cache is filled.
				if (!item.isDirectory() && !item.isMultiDir()) lc = iconLongClickListener;
				size = item.size;
				mountpoint = item.mountpoint;
			} else {
				icon = item.getIcon(mActivity, configImage.Status.UNUSED, false);
				color = Color.LTGRAY;
				size = "";
				mountpoint = "";
				addItemToUpdate(new Runnable() {
					@Override
					public void run() {					
						Fileroot f = new Fileroot(item.getUnEmulatedPath());

						Drawable icon = getIcon(mActivity, item);
						int color = f.exists() ? Color.LTGRAY : Color.RED;
						String size;
						String mountpoint;
						// Directories show their directory name in place of a mount point,
						// multi-dir items show neither field and stay grey, and files show their
						// formatted size and emulated mount point.
						if (f.isDirectory()) {
							size = "";
							mountpoint = item.getDirName();
						} else if (item.isMultiDir()) {
							size = "";
							mountpoint = "";
							color = Color.LTGRAY;
						} else {
							size = f.getFormatedSize();		
							mountpoint = item.getEmulatedMountPoint();				
						}

						synchronized(item){
							item.icon = icon;
							item.color = color;
							item.size = size;
							item.mountpoint = mountpoint;
						}
					}
				});
			}
		}

		holder.icon.setImageDrawable(icon);
		holder.icon.setOnLongClickListener(lc);
		holder.path.setText(item.getName());
		holder.path.setTextColor(color);
		holder.size.setText(size);
		holder.mpoint.setText(mountpoint);
	}
	
	private void openConfig(configImage image){
		Intent i = new Intent(mActivity, imgManager.class);
		// The config screen receives the image as intent data holding its emulated path.
		i.setData(Uri.parse(image.getEmulatedPath()));

		mActivity.startActivity(i);
	}
	
	private class ViewHolder{
		ConfigImagenItem item;

		TextView path;
		TextView size;
		ImageView icon;
		TextView mpoint;
	}
	
	/**
	 * Width of a compact grid column: icon size plus the saved zoom plus 5 dp of padding,
	 * converted to pixels; for example, zoom 0 gives 69 dp.
	 */
	public static int getCompactColumnWidth(Context ctx){
		return Misc.getDipToPixel(ctx, COMPACT_ICON_SIZE + Preferences.getImagesListZoom(ctx) + 5);
	}
	
	/**
	 * Adds the per-row cache filled by the worker: icon, text colour, size text and mount point. A
	 * null icon means the values are not yet computed.
	 */
	public static class ConfigImagenItem extends configImage {
		private String mountpoint;

		private String size;
		private Drawable icon;
		private int color;

		public ConfigImagenItem(configImage copia) {
			super(copia);
		}
		
	}
	
	/**
	 * The list is re-sorted by the items' natural order after every add, so insertion order never
	 * shows.
	 */
	@Override
	public void add(ConfigImagenItem object) {		
		super.add(object);
		
		sort(new Comparator<ConfigImagenItem>() {
		    @Override
		    public int compare(final ConfigImagenItem f1, final ConfigImagenItem f2) {
		    	return f1.compareTo(f2);
		    }	   
		    
		});
	}
}
