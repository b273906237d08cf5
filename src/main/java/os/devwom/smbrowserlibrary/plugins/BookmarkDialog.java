/*
 * Builds a floating dialog that lets the user name a bookmark for a given Uri and save it, while
 * subclasses supply the storage through updateConnection and getConectionName. The constructor
 * fills the name field with the stored name, or with one derived from the Uri when none is stored.
 * onClick sends the positive button to addConnection, which adds a trailing slash to the Uri,
 * stores it, notifies the listener and dismisses the dialog.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

public abstract class BookmarkDialog extends FloatingDialogBuilder implements
		View.OnClickListener {
	protected Button run;
	/**
	 * May be null; addConnection checks it before calling.
	 */
	PluginInterface.onCreateConectionListener listener;
	private final Uri receivedUri;
	EditText Name;

	public BookmarkDialog(FileBrowserExecutor browser,
			PluginInterface.onCreateConectionListener listener, Uri uri) {
		super(browser.getActivity());

		this.listener = listener;
		this.receivedUri = uri;
		LayoutInflater li = browser.getActivity().getLayoutInflater();
		View v = li.inflate(R.layout.bookmarkscreator, null);
		setView(v);
		setTitle(R.string.bookmarks);
		setPositiveButtonNoDismiss(R.string.ok, this);
		setNegativeButtonNoDismiss(R.string.cancel, this);
		Name = (EditText) v.findViewById(R.id.name);
		// The Uri must be non-null, because getConectionName and the name derivation below both
		// use it.
		if (receivedUri == null)
			throw new RuntimeException("Unexpected");
		String oName = getConectionName(getContext(), receivedUri);
		if (oName == null || oName.length() <= 0) {
			if ("file".equals(uri.getScheme()))
				oName = receivedUri.getLastPathSegment();
			else {
				oName = uri.toString();
				if (oName.endsWith("//"))
					oName = "/";
				else {
					while (oName.endsWith("/"))
						oName = oName.substring(0, oName.length() - 1);
					int i = oName.lastIndexOf('/');
					if (i >= 0)
						oName = oName.substring(i + 1);
				}
			}
		}
		Name.setText(oName);
	}

	@Override
	public final void onClick(View v) {
		// Both buttons are set with NoDismiss, so an empty name leaves the dialog open. Only the
		// positive button (button1) reaches addConnection, and any other view id dismisses.
		switch (v.getId()) {
		case android.R.id.button1:
			addConnection();
			break;
		default:
			dismiss();
			break;
		}

	}

	private void addConnection() {
		String n = Name.getText().toString();
		if (n.length() <= 0) {
			Toast.makeText(getContext(), R.string.setname, Toast.LENGTH_LONG)
					.show();
		} else {
			String uri = receivedUri.toString();
			Uri sUri;
			if (uri.endsWith("/"))
				sUri = receivedUri;
			else
				sUri = Uri.parse(uri + "/");

			updateConnection(getContext(), sUri, n);
			if (listener != null)
				listener.onCreateConnection(sUri);
			this.dismiss();
		}
	}

	protected abstract void updateConnection(Context ctx, Uri uri, String name);

	protected abstract String getConectionName(Context ctx, Uri uri);
}
