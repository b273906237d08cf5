/*
 * Hosts the library's file browser fragment in a bare layout built in code, with no title bar. Key
 * presses are offered to that fragment before the activity's default handling.
 */
package os.devwom.usbsharer.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;

import os.devwom.smbrowserlibrary.base.FileBrowserFragment;
import os.devwom.smbrowserlibrary.base.SMFragment;
import os.devwom.usbsharer.R;

public class FileBrowserActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, hence before
		// setContentView below.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LinearLayout base = new LinearLayout(this);
		base.setId(R.id.addinamicbase);
		// On recreation, the fragment manager restores the fragment into the same container id, so
		// adding another one here would duplicate it.
		if (savedInstanceState == null) {
			Fragment browser = new FileBrowserFragment();
			// The launching intent's extras become the fragment's arguments.
			browser.setArguments(getIntent().getExtras());
			getSupportFragmentManager() //
					.beginTransaction() //
					.add(R.id.addinamicbase, browser) //
					.commit();
		}
		setContentView(base);
	}

	/** The browser handles keys first: volume keys zoom, MENU opens its menu. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		SMFragment browser = (SMFragment) getSupportFragmentManager().findFragmentById(R.id.addinamicbase);
		return (browser != null && browser.dispatchKeyEvent(event)) || super.dispatchKeyEvent(event);
	}
}
