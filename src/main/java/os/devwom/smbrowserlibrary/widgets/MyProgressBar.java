/*
 * Shows a progress bar while a directory loads. When that directory is a packed file, each redraw
 * reports the file's per-thousand read progress to the activity. start and stop are synchronized
 * with onDraw, so the activity and file fields change together.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootPacked;

public class MyProgressBar extends ProgressBar {
	private FileBrowserActivityInterface ac;
	private SMBFilerootPacked packedFile=null;
	public MyProgressBar ( Context context ) {
		super(context);

	}

	public MyProgressBar ( Context context, AttributeSet attrs ) {
		this ( context, attrs, 0 );
	}

	public MyProgressBar ( Context context, AttributeSet attrs, int defStyle ) {
		super ( context, attrs, defStyle );

	}

	@Override
	protected synchronized void onDraw ( Canvas canvas ) {
		super.onDraw(canvas);
		if (packedFile!=null) {
			ac.setProgressValue(packedFile.getMaxReadedPerThousand());
		}
	}



	public synchronized void start( FileBrowserActivityInterface ac, SMBFileroot newDir) {
		this.ac =ac;
		packedFile =null;
		// A null activity leaves packedFile null, so onDraw only calls ac when ac has been set.
		if ( ac!=null && newDir instanceof SMBFilerootPacked) {
			packedFile = (SMBFilerootPacked) newDir;
		}
		setVisibility ( VISIBLE );
	}

	public synchronized void stop() {
		packedFile=null;
		ac=null;
		setVisibility ( GONE );
	}
}
