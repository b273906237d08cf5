package os.devwom.smbrowserlibrary.utils;

import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

/**
 * Guarda la posicion de scroll de los directorios visitados. Las claves
 * son las rutas de los directorios.
 */

public class ViewedDirs {
	private static String LOG_TAG = ViewedDirs.class.getName();
	/**
	 * Key is the encoded path; value is {first visible position, top offset in px}, with
	 * Integer.MIN_VALUE as top meaning no offset is known.
	 */
	private final HashMap<String, int[]> list;

	private int cacheSize;
	private final static int DEFAULT_SIZE = 40;

	public ViewedDirs() {
		this(DEFAULT_SIZE);
	}

	public ViewedDirs(int cacheSize) {
		this.cacheSize = cacheSize;
		list = new HashMap<String, int[]>();
	}

	public void addDir(SMBFileroot fic, int position) {
		// MIN_VALUE marks a position-only entry; restoreDir then uses the list's top padding
		// instead of an offset.
		int[] state = { position, Integer.MIN_VALUE };
		list.put(new String(fic.getEncodedPath()), state);
	}

	public void addDir(SMBFileroot fic, AbsListView files) {
		if (fic != null) {
			// Eviction only happens when a new key would be added. It removes arbitrary entries in
			// HashMap order, not the oldest, until size is at most cacheSize, so the map can hold
			// cacheSize + 1 entries.
			if (!list.containsKey(fic.getEncodedPath())) {
				while (list.size() > cacheSize) {
					list.remove(((Map.Entry) list.entrySet().iterator().next()).getKey());
				}
			}

			int index = files.getFirstVisiblePosition();
			View v = files.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			if (files instanceof GridView) {
				// A negative left edge on the first child skips the column adjustment.
				int l = (v == null) ? -1 : v.getLeft();
				if (l >= 0) {
					int h = (v == null) ? 0 : v.getHeight();
					// Cuento las columnas: hijos con left creciente en la primera fila
					int numCols = 1;
					// Columns are counted by walking children until one's left edge is not to the
					// right of the first; for example, lefts 0, 100, 200, 0 give numCols = 3.
					while (true) {
						View va = files.getChildAt(numCols);
						if (va == null || va.getLeft() <= l) {
							// Si se ha consumido mucho de la primera fila, paso a la siguiente
							if (index >= numCols && top < -h / 3)
								index += numCols;
							break;
						}
						numCols++;
					}
				}
			}

			// Save state
			int[] state = { index, top };

			// Nothing is stored when the list has no children, so an empty view keeps any earlier
			// saved state.
			if (v != null)
				list.put(new String(fic.getEncodedPath()), state);
		}
	}

	/**
	 * Lists get position plus pixel offset; any other AbsListView is assumed to be a GridView and
	 * only gets the position.
	 */
	public void restoreDir(SMBFileroot fic, AbsListView files) {
		// Restore the saved position of the directory to visualize it

		if (list.containsKey(fic.getEncodedPath())) {
			int[] state = list.get(fic.getEncodedPath());
			if (state != null) {
				// Restore state
				if (files instanceof ListView) {
					((ListView) files).setSelectionFromTop(state[0], state[1] == Integer.MIN_VALUE ? files.getPaddingTop()
							: state[1] - files.getPaddingTop());
				} else {
					((GridView) files).setSelection(state[0]);
				}
			}
		}

	}
}
