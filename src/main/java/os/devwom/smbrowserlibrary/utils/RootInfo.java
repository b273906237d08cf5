/*
 * Read-only view of a storage root's size, free and used space.
 */
package os.devwom.smbrowserlibrary.utils;

public interface RootInfo {
	long getSize();
	long getAvailable();
	long getUsed();
	int getUsedPerThousand();
	
	String getInfo();
}
