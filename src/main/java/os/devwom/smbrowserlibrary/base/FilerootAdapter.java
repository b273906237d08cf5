/*
 * Backs a file list with file entries, tracks per-position selection and "contains a selection"
 * flags, draws each row in a normal or compact layout, and fills in mime types and icons off the
 * UI thread. The constructor starts a low-priority thread that queues every item on a synchronized
 * stack and then serves that stack until finalizar sets finalizando; getView queues more items
 * whenever one lacks a mime type or icon. An icon comes first from the optional ExtraIcons
 * callback, otherwise from helper threads capped at CPU count plus one. Finished work posts
 * invalidateViews to the UI thread, and updater keeps the selection arrays aligned with positions
 * when entries are removed or inserted.
 */
package os.devwom.smbrowserlibrary.base;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.smbrowserlibrary.utils.SynchronizedStack;

public class FilerootAdapter extends ArrayAdapter<SMBFileroot> {

	/**
	 * Callbacks tried before the built-in icon threads; updateIconLink is used for links and
	 * updateIcon otherwise, and a null result falls back to MimeType icons on a helper thread.
	 */
	public interface ExtraIcons {
		Bitmap updateIcon(SMBFileroot item);
		Bitmap updateIconLink(SMBFileroot item);
	}
	

	/**
	 * Heap headroom below this makes the constructor run a GC and makes helper threads draw the
	 * quick icon instead of the depth icon.
	 */
	protected static final long MIN_MEMORY_FREE = 10*1024*1024; // 10MiB
	private final static String LOG_TAG = FilerootAdapter.class.getName();
	private volatile boolean finalizando = false;
	/**
	 * Both arrays are indexed by adapter position and must stay as long as the item count, which
	 * is why updater rebuilds them on every insert or removal.
	 */
	private boolean[] selected = null;
	private boolean[] containsSelected = null;
	/**
	 * Static, so the most recently constructed adapter decides the mode for every instance and for
	 * setZoom.
	 */
	private static boolean compact;
	/**
	 * A value of -1 or less means the size is worked out again on the next non-compact getView.
	 */
	private static int iconSizeComputed = -1;
	private static int iconSizeCompact = Bitmaps.getZoomPxSize(Bitmaps.Sizes.DPI32) * 3 / 2;
 	private static int lsTxtSizeSize = Misc.getSpToPixel(StaticInterface.cmds.getContext(), 13);
 	private static int archiveTxtSizeSize = Misc.getSpToPixel(StaticInterface.cmds.getContext(), 18);
	private final ExtraIcons updateIcons;
	private SMFragment mActivity;

	/**
	 * Filled by the constructor thread and by getView, and emptied only by the worker loop; being
	 * a stack, the most recent requests, usually the visible rows, are served first.
	 */
	private SynchronizedStack<SMBFileroot> itemsSolicitados = new SynchronizedStack<SMBFileroot>();
	/**
	 * Cleared by each request and set again when the posted refresh runs, so results arriving
	 * after a refresh post nothing more until a new request comes in.
	 */
	private volatile boolean invalidationsProcesed = true;

	/**
	 * Lock for nTreads and processing; processing holds the names of items whose icon thread is
	 * running, so one name never gets two threads.
	 */
	Object nThreadsWaiter = new Object();
	private volatile int nTreads = 0;
	Vector<String> processing = new Vector<String>();
	/**
	 * Zero means the default text color has not yet been read from an inflated row.
	 */
	private int DEFAULT_COLOR=0;
	/**
	 * Sizes grow with zoom; for zoom 8 the info text becomes 15 sp and the name 20 sp (19 sp in
	 * compact mode). Rows already shown pick this up on their next bind.
	 */
	public static void setZoom(int zoom) {
		iconSizeComputed = -1;
		iconSizeCompact = Bitmaps.getPxSize(Bitmaps.Sizes.DPI32, zoom) * 3 / 2;
		lsTxtSizeSize = Misc.getSpToPixel(StaticInterface.cmds.getContext(), 13 + zoom/4);
		archiveTxtSizeSize = Misc.getSpToPixel(StaticInterface.cmds.getContext(), (compact?17:18) + zoom/3);
	}

	public FilerootAdapter(SMFragment activity, int resource, int textViewResourceId,  List<SMBFileroot> objects,  ExtraIcons updateIcons) {
		super(StaticInterface.cmds.getContext(), resource, textViewResourceId, objects);
		mActivity = activity;
		selected = new boolean[objects.size()];
		containsSelected = new boolean[objects.size()];
		compact = StaticInterface.pref.getGridMode();
		this.updateIcons = updateIcons;
		// Fix memory problems
		if (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) < MIN_MEMORY_FREE) {
			try {
				System.gc();
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		clearSelections();
		// Items are pushed from last to first, so the first item ends on top of the stack and is
		// served first; the thread then stays in atenderPeticionesItem until finalizar.
		t = new Thread("Mimes type server") {
			@Override
			public void run() {
				SMBFileroot item;
				for (int k=objects.size() -1; k>=0; k--) {
					// Holding the adapter lock means finalizar cannot run in the middle of a push,
					// and once finalizando is set the thread exits without serving anything.
					synchronized (FilerootAdapter.this) {
						if (!finalizando) {
							item = objects.get(k);
							requestItemMime(item);
						} else 
							return;
					}
				}
				atenderPeticionesItem();
				synchronized (FilerootAdapter.this) {
					t = null;
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	public void clearSelections() {
		for (int k=0 ; k<selected.length ; k++) {
			containsSelected[k] = selected[k] = false;
		}
	}
	/**
	 * Flips the first equal entry and clears its contains flag, then throws if a second equal
	 * entry follows or if none was found; returns the new selected state.
	 */
	public boolean toggleSelection(SMBFileroot name) {
		SMBFileroot f;
		int i;
		for (i=0 ; i<getCount() ; i++) {
			if ((f = getItem(i)).equals(name)) {
				selected[i] = !selected[i];
				containsSelected[i] = false;
				break;
			}
		}
		for (int j = i + 1 ; j<getCount() ; j++) {
			if (getItem(j).equals(name))
				throw new RuntimeException("Multiple match");
		}
		if (i >= getCount())
			throw new RuntimeException("Not found " + name.getRealPath());
		return selected[i];
	}

	/**
	 * Only sets flags, never clears them; directories that contain the entry are marked as holding
	 * a selection.
	 */
	public void forceSelected(SMBFileroot name) {
		SMBFileroot f;
		for (int i = 0 ; i < getCount() ; i++) {
			if ((f = getItem(i)).equals(name)) {
				selected[i] = true;
			} else  {
				if (f.isDirectory() &&  f.contains(name))
					containsSelected[i] = true;
			}
		}
	}	

	/**
	 * Names are compared first and encoded paths are fetched only on a name match or for
	 * directories, with each path cached. Adding '/' to the prefix test keeps a directory "/a/b"
	 * from matching a selection "/a/bc" while still matching "/a/b/c.txt".
	 */
	public void forceSelected(ArrayList<SMBFileroot> filesToSelect) {
		int countMe = getCount();
		int countSelected = filesToSelect.size();
		String[] selectedPaths = new String[countSelected], selectedNames = new String[countSelected];
		for (int i = 0 ; i < countSelected ; i++ )
			selectedNames[i] = filesToSelect.get(i).getName();
		for (int i = 0 ; i < countMe ; i++) {
			SMBFileroot f = getItem(i);
			String myPath = null, myName = f.getName();
			for (int j = 0 ; j < countSelected ; j++ ) {
				if (myName.equals(selectedNames[j])) {
					if (myPath == null)
						myPath = f.getEncodedPath();
					if (selectedPaths[j] == null)
						selectedPaths[j] = filesToSelect.get(j).getEncodedPath();
					if (myPath.equals(selectedPaths[j]))
						selected[i] = true;
				}
				// Also for a name match: a folder may hold a selected entry of its own name.
				if (!containsSelected[i] && f.isDirectory()) {
					if (myPath == null)
						myPath = f.getEncodedPath();
					if (selectedPaths[j] == null)
						selectedPaths[j] = filesToSelect.get(j).getEncodedPath();
					if (selectedPaths[j].startsWith(myPath + '/'))
						containsSelected[i] = true;
				}
			}
		}
	}
	Thread t;
	/**
	 * Synchronized, so it waits for any push in progress; the interrupt is meant to break the
	 * worker out of a pending pop or wait. The selection arrays keep their old length after clear.
	 */
	synchronized void finalizar() {
		finalizando = true;
		if (t != null) {
			t.interrupt();
			t = null;
		}
		clear();
	}	
	private void atenderPeticionesItem() {
		// With 4 processors N_CPUS is 5, so at most five helper icon threads run at once.
		int n = Runtime.getRuntime().availableProcessors();
		if (n<1)
			n=1;
		final int N_CPUS = n + 1;
		invalidationsProcesed = false;
		
		Runnable run = new Runnable() {
			@Override
			public void run() {
				// The flag is set before refreshing so that results landing during the refresh do
				// not queue another one.
				synchronized(FilerootAdapter.this) {
					invalidationsProcesed = true;
				}
				Thread.yield();
				((FileBrowserActivityInterface) mActivity).invalidateViews();
			}
		};
		SMBFileroot item;
		boolean invalidate, hasIcon, cdir;
		while (!finalizando) {	
			try {
				item = itemsSolicitados.pop();
				invalidate = false;
				Bitmap b;
				synchronized(item) {
					// "UND" marks a mime type not yet resolved; file entries are reloaded first,
					// and the extension lookup runs only if the mime is still "UND" or "UNK"
					// afterwards.
					if (item.getMime().equals("UND")) {
						if (item instanceof SMBFilerootFile)
							item.reload();
						if (item.getMime().equals("UND") || item.getMime().equals("UNK"))
							item.setMime(MimeType.getExtensionMimetype(item));
						invalidate = true;
					}
					cdir = item.isLink();
					b = item.getIcon();
					hasIcon = (b != null);
				}
				if (!hasIcon) {
					if (updateIcons != null) {
						if (cdir) {
							b = updateIcons.updateIconLink(item);
						} else {
							b = updateIcons.updateIcon(item);
						}
					}
					if (b != null) {
						hasIcon = true;
					} else {
						// Blocks while the thread cap is reached; the continue skips the setIcon
						// below because the helper thread sets the icon itself, or another thread
						// already owns that name.
						synchronized(nThreadsWaiter) {
							while (nTreads >= N_CPUS) 
								nThreadsWaiter.wait();
							if (!processing.contains(item.getName())) {
								processing.add(item.getName());
								nTreads++;
								final SMBFileroot fItem = item;
								Thread rIconT = new Thread("Get-depth icon") {
									public void run() {								
										
										// The depth icon is drawn only when more than
										// MIN_MEMORY_FREE of heap is left, otherwise the cheaper
										// quick icon is used.
										long used = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
										boolean freeMemory = (Runtime.getRuntime().maxMemory() - used) > MIN_MEMORY_FREE;
										Bitmap b;
										if (freeMemory) {
											b = MimeType.getDepthIcon(getContext(),fItem);
										} else
											b = MimeType.getQuickIcon(getContext(),fItem);
										synchronized(fItem) {
											fItem.setIcon(b);
											requestInvalidation(run);
											// Releasing the slot and notifying wakes a worker
											// waiting for the thread count to drop.
											synchronized(nThreadsWaiter) {
												nTreads--;
												if (!processing.remove(fItem.getName()))
													throw new RuntimeException("UNEX");
												nThreadsWaiter.notify();
											}
										}
									}
								};
								rIconT.setPriority(Thread.MIN_PRIORITY);
								if (N_CPUS > 1) 
									rIconT.start();
								else
									rIconT.run();
							}
							continue;
						}
					}
					synchronized(item) {
						item.setIcon(b);
						requestInvalidation(run);
					}
				} else {
					if (invalidate)
						requestInvalidation(run);
				}
		
			} catch (InterruptedException e) {
			}
		} 
	}
	protected void finalize()  throws Throwable {
		super.finalize();
		System.gc();
	}
	/**
	 * Posts only when a request has arrived since the last refresh and the adapter is not shutting
	 * down.
	 */
	private void requestInvalidation(Runnable run) {
		synchronized(FilerootAdapter.this) {
			if (!invalidationsProcesed && !finalizando) {
				mActivity.runOnUiThread(run);
			}
		}	
	}
	/**
	 * Clearing the flag under the adapter lock lets the next result post a refresh.
	 */
	private void requestItemMime(SMBFileroot item) {
		if (item == null)
			throw new RuntimeException("NULL Item");
		synchronized (this) {
			invalidationsProcesed = false;
		}		
		itemsSolicitados.push(item);
	}	
	/**
	 * With icons cleared, each row shows a quick icon on its next bind and queues itself for a new
	 * one.
	 */
	public void clearIcons(){
		SMBFileroot item;
		for (int i=0 ; i < getCount(); i++) {
			item = getItem(i);
			synchronized(item) {
				item.setIcon(null);
			}
		}
	}
	private static int getComputedIconSize(TextView... verticalTextViews) {
		if (iconSizeComputed <= 0)
			iconSizeComputed = Misc.computedIconSizeBasedVerticalTV(verticalTextViews);
		return iconSizeComputed;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			//Get view
			LayoutInflater inflater = mActivity.getLayoutInflater(null);
			convertView = inflater.inflate((compact) ?R.layout.browser_list_item_compact:R.layout.browser_list_item, parent, false);

			holder = new ViewHolder();
			holder.archive = (TextView) convertView.findViewById(R.id.archive);
			if (DEFAULT_COLOR==0)
				DEFAULT_COLOR = holder.archive.getTextColors().getDefaultColor();
			if (!compact) {
				holder.lsinfo = (TextView) convertView.findViewById(R.id.lsinfo);
				holder.lsinfo.setVisibility(StaticInterface.pref.getHideLsInfo() ? View.GONE : View.VISIBLE);
			}
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		//Redim
		holder.archive.setTextSize(TypedValue.COMPLEX_UNIT_PX,archiveTxtSizeSize);
		int size;
		if (!compact) {
			holder.lsinfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,lsTxtSizeSize);
			size = getComputedIconSize(holder.lsinfo, holder.archive);
		} else {
			size = iconSizeCompact;
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		holder.icon.setLayoutParams(params);

		SMBFileroot item = getItem(position);				
		holder.file = item;
		
		//Dibuja
		String name;
		boolean solicitaIcono = false;
		int textColor, selectedColor;
		// Read under the item lock so the mime and icon are seen together, not half-way through a
		// worker update; a missing icon shows the quick icon and queues a request.
		synchronized(item) {
			solicitaIcono = item.getMime().equals("UND");
			name = item.getName();
			Bitmap b = item.getIcon();
			if (b == null) {
				solicitaIcono = true;
				b = MimeType.getQuickIcon(mActivity.getBaseContext(), item);
			}
				
			holder.icon.setImageBitmap(b);
			//Decoracion del texto
			textColor = DEFAULT_COLOR;
			Typeface tFace = Typeface.DEFAULT;
			if (item.isLink()) {
				if (!compact)
					name += " -> " + item.getLink();
				holder.archive.setTypeface(tFace, Typeface.ITALIC);
				if (item.isDeadlink())
					textColor = Color.RED;
			}
			else
				holder.archive.setTypeface(tFace, Typeface.NORMAL);

			// Selected rows are green, rows holding a selection are yellow, and dead links are
			// red; green wins over yellow, which wins over the link or default color.
			selectedColor = (containsSelected[position])?Color.YELLOW:textColor;
			holder.archive.setTextColor((selected[position])?Color.GREEN:selectedColor);
			
			holder.archive.setText(name);
			if (!compact) {
				holder.lsinfo.setText(item.getLsInfo());
			}
		}
		//Request mime if is necessary	
		if (solicitaIcono ) {
			requestItemMime(item);
		} 
		return (convertView);
	}		 
	/**
	 * Looks the entry up by name: if present, it is reloaded, removed if it no longer exists
	 * (array entries after it shift down), and its icon is cleared. Otherwise a child is inserted
	 * before the first item that compares greater. For items [a, c] and new b, flags for a copy to
	 * 0, b gets false at 1, and c's flags move to 2.
	 */
	public synchronized boolean updater(SMBFileroot pwd, String path) {
		if (path == null)
			return false;
		SMBFileroot item;
		int i;
		for (i=0 ; i<getCount() ; i++) {
			if ((item = getItem(i)).getName().equals(path)) {
				item.reload();				
				if (!item.exists()) {
					remove(item);					
					boolean[] auxSelected = new boolean[getCount()];
					boolean[] auxContainsSelected = new boolean[getCount()];
					for (int j=0; j< getCount(); j++) {
						if (j< i) {
							auxSelected[j] = selected[j];
							auxContainsSelected[j] = containsSelected[j];
						} else {
							auxSelected[j] = selected[j+1];
							auxContainsSelected[j] = containsSelected[j+1];
						}
					}
					selected = auxSelected;
					containsSelected = auxContainsSelected;
				}
				item.setIcon(null);
				return true;
			}
		}
		SMBFileroot nuevo = pwd.newChild(path);
		boolean inserted = false;
		int c, tam;
		boolean[] auxSelected = new boolean[getCount()+1];
		boolean[] auxContainsSelected = new boolean[getCount()+1];
		tam = getCount();
		for (i=0 ; i<tam; i++) {
			c = nuevo.compareTo(item = getItem(i));
			if (c<0) {
				if (!inserted) {
					auxSelected[i] = auxContainsSelected[i] = false;
					insert(nuevo,i);
					inserted = true;
				}
					
				auxSelected[i+1] = selected[i];
				auxContainsSelected[i+1] = containsSelected[i];
			} else if (c > 0) {
				auxSelected[i] = selected[i];
				auxContainsSelected[i] = containsSelected[i];
			}
			else {
				// An equal entry means the name was already listed; false is returned and the
				// arrays are left as they were.
				if (inserted)
					throw new RuntimeException("Unexpected");
				else
					SMsg.e(LOG_TAG, "Found existing object");
				return false;			
			}
		}
		// Nothing compared greater, so the entry goes last, at index tam.
		if (!inserted) {
			add(nuevo);
			auxSelected[i] = auxContainsSelected[i] = false;
		}
		selected = auxSelected;
		containsSelected = auxContainsSelected;
		return true;
	}
	/**
	 * Compact mode uses the icon size as the grid column width.
	 */
	public static int getCompactColumnWidth() {
		return iconSizeCompact;
	}
}
