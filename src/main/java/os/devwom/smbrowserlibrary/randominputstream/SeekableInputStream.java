/*
 * Declares an InputStream that can be moved to an absolute offset.
 */
package os.devwom.smbrowserlibrary.randominputstream;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {
	public abstract void seek(long start) throws IOException;
}
