/*
 * Declares the contract for a browsable file object, covering type and permission metadata,
 * navigation to parents and children, stream access to contents, and file operations such as copy,
 * rename, link, delete and chmod. The octal constants are POSIX stat mode bits, which permission
 * values such as the argument to chmod are tested against. Implementations are comparable, so
 * arrays such as those from listFiles can be sorted. The shown abstract base class implements the
 * copy overloads by dispatching to copyToSameClass or copyToDifferentClass, depending on whether
 * the destination has the same runtime class as the source.
 */
package os.devwom.smbrowserlibrary.base;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.randominputstream.SMBFilerootRandomInputStream;
import os.devwom.smbrowserlibrary.utils.RootInfo;

public interface SMBFileroot extends Comparable<SMBFileroot> {

	/**
	 * The file-type values share bits, so a type test must mask with S_IFMT first: S_IFSOCK
	 * (0140000) contains the S_IFDIR bit 0040000, and S_IFLNK (0120000) contains the S_IFREG bit
	 * 0100000, so a plain bit test would misreport sockets as directories and links as regular
	 * files.
	 */
	public static final int S_IFREG = 0100000;
	public static final int S_IFCHR = 0020000;
	public static final int S_IFBLK = 0060000;
	public static final int S_IFDIR = 0040000;
	public static final int S_IFIFO = 0010000;
	public static final int S_IFMT = 0170000;
	public static final int S_IFSOCK = 0140000;
	public static final int S_IFLNK = 0120000;
	/**
	 * Set-user-id, set-group-id and sticky bits follow, then read, write and execute bits for
	 * owner, group and others, three bits per class; for example 0755 is rwx for the owner and r-x
	 * for the group and others.
	 */
	public static final int S_ISUID = 0004000;
	public static final int S_ISGID = 0002000;
	public static final int S_ISVTX = 0001000;
	public static final int S_IRUSR = 0000400;
	public static final int S_IWUSR = 0000200;
	public static final int S_IXUSR = 0000100;
	public static final int S_IRGRP = 0000040;
	public static final int S_IWGRP = 0000020;
	public static final int S_IXGRP = 0000010;
	public static final int S_IROTH = 0000004;
	public static final int S_IWOTH = 0000002;
	public static final int S_IXOTH = 0000001;
	
	public abstract MimeType.TiposMime getTipoMime();
	public abstract String getMime();

	public abstract String getPermisionsStr();
	public abstract int getPermisions();
	
	public abstract boolean canOthersR();
	public abstract boolean canOthersW();
	

	public abstract boolean isDirectory();
	public abstract boolean exists();
	public abstract SMBFileroot getParentFile();
	public abstract String getDirName();
	
	public abstract long getSize();
	public abstract String getFormatedSize();
	public abstract Bitmap getIcon();
	
	public abstract String getName();
	public abstract String getRealPath();
	public abstract String getEncodedPath();

	public abstract long getLDate();
	public abstract String getDate();
	public abstract void mkdir() throws IOException;
	
	public abstract boolean delete();
	public abstract void createWithText(String data) throws IOException;
	public abstract String getExtension();
	
	/**
	 * Listing fails with SMBFilerootException rather than IOException, so directory errors reach
	 * callers through a separate exception type.
	 */
	public abstract SMBFileroot[] listFiles(boolean forceupdate) throws SMBFilerootException;
	public abstract String readText() throws IOException;
	
	public abstract boolean isLink();
	public abstract boolean isDeadlink();
	public abstract String getLink();
	
	public abstract String getLsInfo();
	public abstract String getSID();

	public abstract boolean isRoot();
	public abstract boolean isParent(SMBFileroot posibleParent);
	public abstract boolean copyTo(SMBFileroot dest) throws SMBFilerootException;
	public abstract boolean renameTo(SMBFileroot dest) throws SMBFilerootException;
	public abstract boolean contains(SMBFileroot position);
	public abstract boolean isCopiable(SMBFileroot orig, FileBrowserExecutor browser);
	
	public abstract void cancelIOEvents();
	/**
	 * The dialog receives progress and may be null. allowOverwrite decides whether an existing
	 * destination may be replaced.
	 */
	public abstract boolean copyTo(SMBFileroot dest, boolean allowOverwrite, ProgressStatus dialog) throws SMBFilerootException;
	
	public abstract void mkdirs() throws IOException;
	public abstract long du();
	public abstract SMBFileroot newChild(String nChild);

	void setIcon(Bitmap icon);
	
	public abstract InputStream getInputStream() throws IOException;
	/**
	 * In the shown base class this defaults to getInputStream, so it is a separate stream only
	 * where a subclass overrides it.
	 */
	public abstract InputStream getIndependentInputStream() throws IOException;
	public abstract OutputStream getOutputStream() throws IOException;
	public abstract SMBFilerootRandomInputStream getRandomInputStream() throws IOException;

	public abstract SMBFileroot newObject(String path) throws IOException;
	public abstract void setMime(String mimetype);
	public abstract void reload();

	public abstract String getUid();
	public abstract String getGid();
	public abstract String getScheme();

	public abstract boolean isNetworkFile();
	public abstract boolean linkTo(SMBFileroot dest, boolean allowOverwrite) throws SMBFilerootException;

	public abstract RootInfo getMountInfo();

	public abstract boolean isDeleted();

	/**
	 * In the shown base class this becomes true only after close has run its cleanup hook without
	 * throwing.
	 */
	public abstract boolean isClosed();

	public abstract void close() throws IOException;

	public abstract boolean chmod(int permissions);

	public abstract boolean forceReplaceToFile(SMBFileroot srcFile) throws SMBFilerootException;

	public Bitmap getRootFolderIcon();

	/**
	 * These two are the targets of the copyTo dispatch. Callers normally go through copyTo, which
	 * also resets the shared cancel state before dispatching.
	 */
	public abstract boolean copyToSameClass(SMBFileroot dest, boolean allowOverwrite, ProgressStatus dialog) throws SMBFilerootException;

	public abstract boolean copyToDifferentClass(SMBFileroot dest, boolean allowOverwrite, ProgressStatus dialog) throws SMBFilerootException;

	public PluginInterface getPluginInstance();
}
