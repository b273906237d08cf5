/*
 * Reads an HTTP resource and lets callers jump to an offset by reconnecting with a Range header.
 * The constructor fetches the resource once and records its length, Last-Modified and ETag. The
 * read methods advance pos by the bytes returned, and skip closes the connection and asks for
 * bytes from pos plus n onward, then checks the Content-Range reply. There are three range request
 * kinds: plain, If-Range with the date, and If-Range with the tag. The kind that last passed is
 * tried first next time.
 */
package os.devwom.smbrowserlibrary.randominputstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpRandomInputStreamImpl extends InputStream {
	final String request;
	enum RequestTypes {
		SIMPLE, IFRANGE_DATE, IFRANGE_TAG
	}
	HttpURLConnection connection;
	final String eTag;
	
	/**
	 * This is set only after a reply passes the Content-Range check in skip(long, RequestTypes).
	 */
	RequestTypes preferedRequest = RequestTypes.SIMPLE;	
	
	private InputStream stream;
	private final long length;
	private final String lastModif;
	
	private long pos;

	private boolean closed = false;
	
	HttpRandomInputStreamImpl(String request) throws IOException {
		this.request = request;
		this.connection = getNewConnection();
		connection.connect();
		// The header is read as a long, since getContentLength gives -1 past 2 GB; without it
		// the length is -1, unknown, and skip does not check it.
		String len = connection.getHeaderField("Content-Length");
		length = len == null ? -1 : Long.parseLong(len.trim());
		lastModif = connection.getHeaderField("Last-Modified");
		eTag = connection.getHeaderField("ETag");	
		stream = connection.getInputStream();
		pos = 0;		
	}
	
	public long length() {
		return length;
	}
	
	/**
	 * Zeroing pos makes skip request the absolute offset toPos, because skip asks for pos + n.
	 * Returning the impl itself keeps the caller's inner stream the same object across resets.
	 */
	public InputStream getNewInputStream(long toPos) throws IOException {
		if (pos != toPos) {
			pos = 0;
			skip(toPos);    						
		} 
		return this;
	}
	
	@Override
	public int read() throws IOException {
		int ret = stream.read(); 
		if (ret >= 0) pos++;
		return ret;
	}
	
	@Override
	public int read (byte[] b, int offset, int length) throws IOException {
		int r;
		try {
			r = stream.read(b, offset, length);
		} catch(IOException e) {
			e.printStackTrace();
			throw e;
		}
		if (r > 0) pos += r;		
		return r;
	}

	private HttpURLConnection getNewConnection() throws IOException {
		URL url = new URL(request);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		return connection;
	}

	/**
	 * The failure is returned rather than thrown so the caller can try another kind. For
	 * expectedPos 100 and length 1000, the reply "bytes 100-999/1000" passes: the start must equal
	 * expectedPos, and when the length is known the end must equal length - 1. Any other shape
	 * yields the shared unseekable exception, and pos changes only on success.
	 */
	private IOException skip(long n, RequestTypes kind) {
		try {
			stream.close();
			connection.disconnect();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			connection = getNewConnection();
			long expectedPos = pos + n;
			connection.setRequestProperty("Range","bytes="+(expectedPos)+"-");
			switch (kind) {
				case IFRANGE_DATE:
					connection.setRequestProperty("If-Range", this.lastModif);
					break;
				case IFRANGE_TAG:
					connection.setRequestProperty("If-Range", this.eTag);
					break;
				default:
			}
			stream = connection.getInputStream();	    				
			
			String content_range = connection.getHeaderField("Content-Range"); 
			if (content_range == null || ! content_range.startsWith("bytes ")) {
				return HttpRandomInputStream.HTTPUnseekableException;
			}
			content_range = content_range.substring("bytes ".length());
			if ((content_range.split("/")).length != 2) {
				return HttpRandomInputStream.HTTPUnseekableException; 
			}
			content_range = content_range.split("/")[0];
			String[] content_range_parts = content_range.split("-");
			if (! (""+expectedPos).equals(content_range_parts[0])) {
				return HttpRandomInputStream.HTTPUnseekableException;
			}
			if (length >= 0 && ! (""+(length - 1)).equals(content_range_parts[1])) {
				return HttpRandomInputStream.HTTPUnseekableException;
			}
		    pos = expectedPos;		    
			preferedRequest = kind;
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			return ex;
		}			
	}	

	@Override
	public long skip(long n) throws IOException {
		// When the length is known, a skip past it is refused before any new connection is opened.
		if (this.length >= 0 && this.length < this.pos + n) throw new IOException("File overflow");
		IOException ret = skip(n, preferedRequest);
		if (ret != null) {
			// Only the shared unseekable instance triggers the fallback, and network errors are
			// thrown at once. The other kinds are tried in enum order, and the last failure is the
			// one thrown.
			if (! HttpRandomInputStream.HTTPUnseekableException.equals(ret)) throw ret;
			RequestTypes[] r = RequestTypes.values();
			for (int i = 0; i < r.length; i++) {				
				if (r[i] != preferedRequest) {					
					ret = skip(n, r[i]);
					if (ret == null) break;
				}
			}
		}
		if (ret != null) throw ret;
		return n;
	}
	
	@Override
	public synchronized void close() throws IOException {
		closed = true;
		stream.close();
		connection.disconnect();
		super.close();
	}
	
	boolean isClosed() {
		return closed;
	}
}
