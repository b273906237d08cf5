/*
 * Presents an HTTP URL as a RandomInputStream. A single HttpRandomInputStreamImpl holds the
 * connection and also acts as the inner stream. Every reset hands back that same object, which
 * reconnects with a Range request at the wanted offset.
 */
package os.devwom.smbrowserlibrary.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.StaticInterface;

public class HttpRandomInputStream extends RandomInputStream {
	/**
	 * One shared instance: the impl returns exactly this object to signal a rejected range reply,
	 * and its skip compares against it to decide between trying another request kind and throwing.
	 */
	public static final IOException HTTPUnseekableException = new IOException(StaticInterface.cmds.getContext().getString(R.string.errno_sm_httpnotseekable));
	
	private final HttpRandomInputStreamImpl httpStream;
	
	public HttpRandomInputStream(String request) throws IOException {
		super(null);
		httpStream = new HttpRandomInputStreamImpl(request);
		resetStream(0);
	}

	@Override
	public long length() {
		return httpStream.length();
	}

	@Override
	protected InputStream getSeekedStream(InputStream oldStream, long toPos) throws IOException {
		return httpStream.getNewInputStream(toPos);
	}

	@Override
	public RandomInputStream clonar() throws IOException {
		return new HttpRandomInputStream(httpStream.request);
	}

	@Override
	public String getEncodedPath() {
		return httpStream.request;
	}

	@Override
	public SMBFileroot getRootFileroot() {
		return null;
	}

	@Override
	public String getName() {
		// The slash is kept, so a request ending in "/dir/a.mp3" gives "/a.mp3".
		return httpStream.request.substring(httpStream.request.lastIndexOf('/'));
	}

	@Override
	public boolean isNetworkStream() {
		return true;
	}

	@Override
	protected boolean isClosed() {
		return httpStream.isClosed();
	}	
}
