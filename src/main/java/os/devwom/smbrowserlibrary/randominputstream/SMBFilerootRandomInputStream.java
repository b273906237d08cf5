/*
 * Serves an SMBFileroot's content through RandomInputStream, taking its streams from the file
 * root. The constructor passes no stream to the superclass and then calls resetStream(0). That way
 * the first stream is opened by getSeekedStream after the file field is set.
 */
package os.devwom.smbrowserlibrary.randominputstream;

import java.io.IOException;
import java.io.InputStream;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

public class SMBFilerootRandomInputStream extends RandomInputStream {
	private final SMBFileroot file;
	
	public SMBFilerootRandomInputStream(SMBFileroot fileroot) throws IOException {
		super(null);
		file = fileroot;
		resetStream(0);		
	}

	@Override
	final protected InputStream getSeekedStream(InputStream oldStream, long toPos) throws IOException {
		// A SeekableInputStream is moved in place and reused. Any other stream is replaced by a
		// fresh one skipped forward to toPos, and the old one is closed only after that succeeds,
		// with close errors just printed.
		if(oldStream instanceof SeekableInputStream) {
			((SeekableInputStream)oldStream).seek(toPos);
		} else {
			InputStream ret = file.getIndependentInputStream();					
			try {
				if (toPos > 0) forceStreamSkip(ret, toPos);
			} catch (IOException e) {
				ret.close();
				throw e;
			}
			if (oldStream != null) try {oldStream.close();} catch (IOException e) {e.printStackTrace();} 
			oldStream = ret;
		}
		return oldStream;		
	}

	@Override
	public RandomInputStream clonar() throws IOException {
		return new SMBFilerootRandomInputStream(file);
	}

	@Override
	final public long length() {
		if (file.isDirectory()) throw new RuntimeException("unexpected");
		return file.getSize();
	}

	@Override
	public String getEncodedPath() {
		return file.getEncodedPath();
	}

	@Override
	public SMBFileroot getRootFileroot() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean isNetworkStream() {
		return file.isNetworkFile();
	}

	@Override
	protected boolean isClosed() {
		return file.isClosed();
	}
}
