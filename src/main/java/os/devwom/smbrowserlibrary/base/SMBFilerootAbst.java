/*
 * Provides the shared behaviour for file objects: bit tests and ls-style rendering of permission
 * modes, lazily cached mime data, path helpers, and the copy engine that recursively copies
 * directories and streams file contents. Copy and delete share one static cancel flag across every
 * instance. Public copyTo and delete clear it before working, cancelIOEvents on any instance sets
 * it, and recursive copies check it before each entry. Subclasses supply storage-specific work
 * through hooks such as implReload, deleteReal, createWithTextImpl, getEncodedPathImpl, closeImpl
 * and copyToSameClass. getLsInfo returns null until updateLsInfo has been called.
 */
package os.devwom.smbrowserlibrary.base;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import os.devwom.smbrowserlibrary.base.MimeType.TiposMime;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.randominputstream.SMBFilerootRandomInputStream;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.smbrowserlibrary.utils.NoMainLoopRunTempl;
import os.devwom.smbrowserlibrary.utils.SMsg;

public abstract class SMBFilerootAbst implements SMBFileroot {
	private static final String LOG_TAG = SMBFilerootAbst.class.getName();

	protected static DateFormat date_format = new SimpleDateFormat (
	"yyyy-MM-dd HH:mm", Locale.US);

	public static final String USER_CANCELLED = "User cancelled";
	/**
	 * Shared by all instances and initially true, so an internal copy attempt fails until a public
	 * copyTo or delete resets it to false. Setting it from any object stops every copy checking
	 * it.
	 */
	private static boolean CancelledIO = true;
	/**
	 * Read from preferences when the class loads. showSeInfo(boolean) changes it for all
	 * instances, but it affects only later updateLsInfo calls.
	 */
	private static boolean showSeInfo = StaticInterface.pref.getShowSeInfo();
	
	/**
	 * "UND" together with T_UNDEFINED marks the mime data as not yet resolved. clearMime restores
	 * both.
	 */
	private String mime = "UND";
	private MimeType.TiposMime tipoMime = TiposMime.T_UNDEFINED;
	
	private Bitmap icon = null;
	private String lsInfo;

	/**
	 * Volatile so a close done on another thread, such as the finalizer, is seen by isClosed.
	 */
	private volatile boolean isClosed = false;
	
	/**
	 * Each helper tests one mode bit. For example, isS_IRUSR(0644) is true because 0644 & 0400 is
	 * nonzero, while isS_IWGRP(0644) is false because 0644 & 0020 is zero.
	 */
	public static boolean isS_ISUID(int perms) {
		return (perms & SMBFileroot.S_ISUID) != 0;
	}

	public static boolean isS_ISGID(int perms) {
		return (perms & SMBFileroot.S_ISGID) != 0;
	}

	public static boolean isS_ISVTX(int perms) {
		return (perms & SMBFileroot.S_ISVTX) != 0;
	}

	/* ----------- */
	
	public static boolean isS_IRUSR(int perms) {
		return (perms & SMBFileroot.S_IRUSR) != 0;
	}

	public static boolean isS_IWUSR(int perms) {
		return (perms & SMBFileroot.S_IWUSR) != 0;
	}

	public static boolean isS_IXUSR(int perms) {
		return (perms & SMBFileroot.S_IXUSR) != 0;
	}

	/* ----------- */
	
	public static boolean isS_IRGRP(int perms) {
		return (perms & SMBFileroot.S_IRGRP) != 0;
	}

	public static boolean isS_IWGRP(int perms) {
		return (perms & SMBFileroot.S_IWGRP) != 0;
	}

	public static boolean isS_IXGRP(int perms) {
		return (perms & SMBFileroot.S_IXGRP) != 0;
	}
	
	/* ----------- */
	
	public static boolean isS_IROTH(int perms) {
		return (perms & SMBFileroot.S_IROTH) != 0;
	}

	public static boolean isS_IWOTH(int perms) {
		return (perms & SMBFileroot.S_IWOTH) != 0;
	}

	public static boolean isS_IXOTH(int perms) {
		return (perms & SMBFileroot.S_IXOTH) != 0;
	}
	
	
	/**
	 * Runs closeImpl at collection time if the object is still reachable only by the finalizer.
	 */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * Resolved lazily on first request and cached until setMime or clearMime resets it to
	 * T_UNDEFINED.
	 */
	public synchronized MimeType.TiposMime getTipoMime() {
		if (tipoMime==TiposMime.T_UNDEFINED) {
			tipoMime = MimeType.getType(this);
		}
		
		return tipoMime;
	}
	
	public synchronized String getMime() {
		return mime;
	}

	/**
	 * Renames the zip type to application/apk when the name ends in ".apk" in any letter case.
	 * Runs under setMime's lock.
	 */
	private void checkMime() {
		//check apk
		if (mime.equals("application/zip")) {
			if (getName().toLowerCase().endsWith(".apk")) {
				mime = "application/apk";
			}
		}
	}
	
	public synchronized void setMime(String pMime) {
		// Drops parameters after ';', so "text/plain; charset=UTF-8" becomes "text/plain". The
		// type is reset so getTipoMime recomputes it from the new mime.
		mime = pMime.split(";")[0];
		tipoMime = TiposMime.T_UNDEFINED;
		checkMime();
	}

	/**
	 * Final so every reload takes this object's lock before the subclass's implReload runs.
	 */
	public final synchronized void reload() {
			implReload();
	}
	
	protected synchronized void clearMime() {
		mime = "UND";
		tipoMime = TiposMime.T_UNDEFINED;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public synchronized void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public abstract void implReload();
	protected abstract boolean deleteReal();
	public abstract void createWithTextImpl(String data) throws IOException;
	protected abstract String getEncodedPathImpl();
	
	
	/**
	 * Builds the permissions, the size right-aligned to 7 columns and the date, with an optional
	 * second line holding the SE info right-aligned to 32 columns. Only "." and ".." get an empty
	 * string.
	 */
	public final void updateLsInfo()  {
		if (getName().startsWith(".") && 
				(getName().length()==1 || getName().equals(".."))) {
			lsInfo = "";
		} else {
			final StringBuilder ret = new StringBuilder();
			final char spaces[] = "                                                 ".toCharArray();
			final String SEInfo = getSID();
	
			final String SPermissions = getPermisionsStr();
			final String FSize = getFormatedSize();
			final String df = getDate();
		
	
			int len;
	
			ret.append(SPermissions);
	
			// Pads the size so it ends at column 7: "12 KB" (5 chars) gets 2 spaces. A size of 6
			// or more chars still gets one separating space.
			len = (FSize.length()>=6)?1:(7 - FSize.length());
			ret.append(spaces,0,len);

			ret.append(FSize);
			ret.append(' ');
	
			ret.append(df);
			
			if ((len = SEInfo.length())>0) {		
				// The SE line is added only when the preference is on. A 20-char SID gets 12
				// spaces of padding; 32 chars or more get none.
				if (showSeInfo) {
					ret.append('\n');
					if (len<32) 
						ret.append(spaces,0,32 - len); 
					ret.append(SEInfo);
				}
			}
			
			lsInfo = ret.toString();
		}
	}

	public final String getLsInfo() {
			return lsInfo;
	}

	
	public final boolean delete() {
		// Clears the shared cancel flag first, so a cancel issued earlier does not apply to this
		// delete.
		setCancelIOEvents(false);
		final boolean r = deleteReal();
		
		return r;
	}
	
	public final String getFormatedSize() {
		return FileUtils.byteCountToDisplaySize(getSize());
	}

	/**
	 * For use as 'SE info'
	 * 
	 */
	public String getSID() {
		return "";
	}

	public final void createWithText(String data) throws IOException {
		createWithTextImpl(data);
		// Reloads after writing so cached metadata reflects the new content.
		reload();
	}
	
	public final String getDirName() {
		// Keeps everything up to and including the last '/': "/a/b.txt" gives "/a/", "/" stays
		// "/", and a path with no '/' gives "".
		final String name = getRealPath();
		if (!name.equals("/")) {
			return name.substring(0, name.lastIndexOf('/') + 1);
		}
		return name;
	}
	
	public final String getEncodedPath() {
		String r = getEncodedPathImpl();
		// Non-root paths must not end in '/'. equals, contains and isParent rely on this form, so
		// a violation throws.
		if (!isRoot()) {
			if (r.endsWith("/")) {
				throw new RuntimeException("Cant end in / " + this);
			}
		}
		
		return r;
	}

	public boolean isCopiable(SMBFileroot orig, FileBrowserExecutor browser) {
		return true;
	}


	public boolean contains(SMBFileroot posibleChild) {
		if (isDirectory()) {
			if (posibleChild.getClass().equals(this.getClass())) {
				// The extra '/' stops "/a/bc" counting as inside "/a/b"; a path that already ends
				// in '/', such as the root, gets none. Files of another class are never contained.
				String path = getEncodedPath();
				return posibleChild.getEncodedPath().startsWith(path.endsWith("/") ? path : path + "/");
			}
		} 
		
		return false;
	}
	
	public final boolean equals(Object arg) {
		boolean result = false;
		// Any two objects deriving from this class are equal when name and encoded path match,
		// even if they are of different subclasses.
		if (arg instanceof SMBFilerootAbst) {
			SMBFilerootAbst otherF = (SMBFilerootAbst) arg;
			if (getName().equals(otherF.getName())) {
				result = getEncodedPath().equals(otherF.getEncodedPath());
			}
		}
		return result;
	}
	
	public final boolean copyTo(SMBFileroot dest) throws SMBFilerootException {
		return copyTo(dest, false);
	}
	
	public final boolean copyTo(SMBFileroot dest, boolean allowOverwrite)
			throws SMBFilerootException {
		return copyTo(dest, allowOverwrite, (ProgressStatus) null);
	}
	
	/**
	 * Resets the shared cancel flag so this copy can start even after an earlier cancel, then lets
	 * copyToReal choose the same-class or cross-class path.
	 */
	public final boolean copyTo(SMBFileroot dest, boolean allowOverwrite, ProgressStatus dialog)
			throws SMBFilerootException {
		setCancelIOEvents(false);
		boolean r = copyToReal(this, dest, allowOverwrite, dialog);
		
		return r;
	}

	/**
	 * Set on the destination by the stream copy before the destination's getOutputStream is
	 * called, so the output side can read the source size through getExpectedSize.
	 */
	private long expectedSize;
	public long getExpectedSize() {
		return expectedSize;
	}
	
	/**
	 * Opens the source stream, records its size on the destination, then opens the destination
	 * stream. If opening fails, the source is closed and an exception carrying the message is
	 * thrown, or false is returned when there is no message. A copy failure, including
	 * cancellation, or a failure closing the output makes the result false and deletes the partly
	 * written destination.
	 */
	private final boolean copyUsingStreamsprivate(SMBFileroot dest,
			final ProgressStatus dialog) throws SMBFilerootException {
		boolean ret = true;
		InputStream is = null;
		OutputStream os = null;
		try {
			is = getInputStream();
			if (dest instanceof SMBFilerootAbst) {
				((SMBFilerootAbst)dest).expectedSize = getSize();
			}
			os = dest.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			if (is!=null) {
				try {
					is.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (e.getMessage() != null) {
				throw new SMBFilerootException(e.getMessage());
			}
			
			return false;
		}

		try {
			copy(is, os, dialog);
		} catch (IOException e) {
			ret = false;
			// Cancellation arrives as an IOException with USER_CANCELLED and is not printed.
			if (e.getMessage() == null || !e.getMessage().equals(USER_CANCELLED)) {
				e.printStackTrace();
			}
		} finally {
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				os.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				ret = false;
			}
		}
		
		if (ret==false) {
			dest.delete();
		}
		
		return ret;
	}


	public final boolean copyToDifferentClass(SMBFileroot dest, boolean allowOverwrite, ProgressStatus dialog) throws SMBFilerootException {
		boolean result=false;
		// Reloads the destination so exists and isDirectory reflect its current state. With
		// overwrite a directory destination is refused; without it any existing destination is
		// refused.
		dest.reload();
		if (allowOverwrite==true) {
			if (dest.isDirectory()) {
				SMsg.e(LOG_TAG, "Unable overwrite directories");
				return result;
			}
		} else {
			if (dest.exists()) {
				return result;
			}
		}

		if (isDirectory()) {
			if (dialog!=null) dialog.setProcessingFile(getRealPath());
			result=copyDirectory(dest, dialog);
		} else {
			if (dialog!=null) dialog.setProcessingFile(getRealPath(), getSize());
			result=copyUsingStreamsprivate(dest, dialog);
		}
		return result;
	}
	
	
	private static final boolean copyToReal(SMBFileroot srcFile, SMBFileroot dstFile,
			boolean allowOverwrite, ProgressStatus dialog) throws SMBFilerootException {
		boolean result=false;
		if (isCancelledIO()) {
			return false;
		}
		
		// Compares runtime classes by their string form. Equal classes use the subclass's
		// copyToSameClass; otherwise contents are copied generically.
		if (dstFile.getClass().toString().equals(srcFile.getClass().toString())) {
			result = srcFile.copyToSameClass(dstFile, allowOverwrite, dialog);
		} else {
			result = srcFile.copyToDifferentClass(dstFile, allowOverwrite, dialog);
		}
		
		return result;
	}
	
	/**
	 * Creates the destination directory, lists children without forcing an update and copies each
	 * into dest.newChild(name) without overwrite, stopping at the first failure. An empty
	 * directory yields true once mkdir succeeds. If the cancel flag is already set, nothing
	 * happens and false is returned.
	 */
	private boolean copyDirectory(SMBFileroot dest, ProgressStatus dialog) throws SMBFilerootException {
		boolean result = false;
		if (!isCancelledIO()) {
			SMBFileroot[] childs;
			try {
				dest.mkdir();
			} catch (IOException e1) {
				e1.printStackTrace();
				return result;
			}
			try {
				childs = listFiles(false);
			} catch (SMBFilerootException e) {
				e.printStackTrace();
				return result;
			}
			
			result = true;
			for (int i = 0; i < childs.length; i++) {
				SMBFileroot child = childs[i];
				String path = child.getName();
				SMBFileroot dstChild = dest.newChild(path);
				
				if (copyToReal(child, dstChild, false, dialog) == false) {
					result  = false;
					break;
				}
			}	
		}
		
		return result;
	}
	
	
	
	private static final void copy(InputStream in, OutputStream out, ProgressStatus dialog) throws IOException {
		// A return value of 1 from copyStreams means cancellation. It is turned into an
		// IOException carrying USER_CANCELLED so the caller can tell it apart from other errors.
		if (StaticInterface.cmds.copyStreams(in, out, dialog) == 1) {
			throw new IOException(USER_CANCELLED);
		}
	}
	
	
	public synchronized void cancelIOEvents() {
		// The flag is static, so this cancels IO running on every instance, not just this one.
		setCancelIOEvents(true);
	}
	
	protected static synchronized boolean isCancelledIO() {
		return CancelledIO;
	}

	private final static synchronized void setCancelIOEvents(boolean value) {
		CancelledIO = value;
	}
	
	
	public String toStringMio() {
		// Always yields Object's class@hash form, even when a subclass overrides toString.
		return super.toString();
	}
	 
	public InputStream getIndependentInputStream() throws IOException {
		return getInputStream();
	}
	
	/**
	 * True only for direct children. With this at "/a", child "/a/b" reduces to "/a/", which
	 * matches "/a" plus '/'. "/a/b/c" reduces to "/a/b/", which does not match. The root path
	 * already ends in '/', so it gets no extra slash.
	 */
	public final boolean isParent(SMBFileroot pChild) {
		boolean result = false;
		if (isDirectory()) {
			String yo = getEncodedPath();
			String otro = pChild.getEncodedPath();
			if (!isRoot()) {
				yo = yo + "/";
			}
			otro = otro.substring(0, otro.lastIndexOf('/') + 1);
			
			result = yo.equals(otro);
		}
		return result;
	}

	final public String getExtension() {
		return getNameExtension(getName());
	}
	
	final private static String getNameExtension(String name) {
		// Text after the last dot: "x.tar.gz" gives "gz", ".bashrc" gives "bashrc", and a name
		// with no dot or a null name gives "".
		int index = (name == null) ? -1 : name.lastIndexOf('.');
		return (index < 0) ? "" : name.substring(index + 1);
	}
	
	public static final String getExtension(String path) {
		// Strips directories first so a dot in a directory name is ignored: "/a.b/file" gives "".
		int index = path.lastIndexOf('/');
		String fileName = (index < 0) ? path : path.substring(index);
		return getNameExtension(fileName);
	}
	
	public boolean isNetworkFile() {
		return true;
	}
	
	public final SMBFilerootRandomInputStream getRandomInputStream() throws IOException {
		// Files reporting isNetworkFile false construct the stream directly. Other files,
		// including all that keep the default of true, construct it through
		// NoMainLoopRunTempl.exec.
		if (!isNetworkFile()) {
			return new SMBFilerootRandomInputStream(this);
		} else {
			NoMainLoopRunTempl<SMBFilerootRandomInputStream, IOException> noloop = new NoMainLoopRunTempl<SMBFilerootRandomInputStream, IOException>() {
				@Override protected SMBFilerootRandomInputStream run() throws IOException {
					return new SMBFilerootRandomInputStream(SMBFilerootAbst.this);
				};
			};
			return noloop.exec();
		}
	}

	private static final char mode2kind(int mode) {
		char kind;
		
		// Masks with S_IFMT before matching, because the type values share bits. Any unlisted type
		// gives '?'.
		switch (mode  &  S_IFMT) {
		case S_IFREG:  // regular file
			kind = '-';
			break;
		case S_IFCHR:  // character device
			kind = 'c';
			break;
		case S_IFBLK:  // block device
			kind = 'b';
			break;
		case S_IFDIR:  // directory
			kind = 'd';
			break;
		case S_IFIFO:  // FIFO
			kind = 'p';
			break;
		case S_IFSOCK:  // socket
			kind = 's';
			break;
		case S_IFLNK:  // symbolic link
			kind = 'l';
			break;
		default:
			kind = '?';
			break;
		}
		return kind;
		}
	
	/**
	 * Writes ten ls-style characters into res, which must hold at least ten. For example, 0104755
	 * gives "-rwsr-xr-x". A set special bit shows as s or t over an execute bit, and as S or T
	 * when the execute bit is absent.
	 */
	protected final static void mode2str(int mode, char[] res) {
		int p = 0;
		res[p++] = mode2kind(mode);
		res[p++] = (mode & S_IRUSR) != 0 ? 'r' : '-';
		res[p++] = (mode & S_IWUSR) != 0 ? 'w' : '-';
		if ((mode & S_ISUID) != 0) {
			 res[p++] = (mode & S_IXUSR) != 0 ? 's' : 'S';
		} else {
			res[p++] = (mode & S_IXUSR) != 0 ? 'x' : '-';
		}
		res[p++] = (mode & S_IRGRP) != 0 ? 'r' : '-';
		res[p++] = (mode & S_IWGRP) != 0 ? 'w' : '-';
		if ((mode & S_ISGID) != 0) {
			 res[p++] = (mode & S_IXGRP) != 0 ? 's' : 'S';
		} else {
			res[p++] = (mode & S_IXGRP) != 0 ? 'x' : '-';
		}
		res[p++] = (mode & S_IROTH) != 0 ? 'r' : '-';
		res[p++] = (mode & S_IWOTH) != 0 ? 'w' : '-';
		if ((mode & S_ISVTX) != 0) {
			 res[p++] = (mode & S_IXOTH) != 0 ? 't' : 'T';
		} else {
			res[p++] = (mode & S_IXOTH) != 0 ? 'x' : '-';
		}
	}

	public final boolean isClosed() {
		return isClosed;
	}

	public final void close() throws IOException {
		// isClosed is set only if closeImpl returns without throwing.
		closeImpl();
		isClosed = true;
	}

	protected void closeImpl() throws IOException {
		// Hook for subclasses; nothing to release by default.
	}

	/**
	 * Collapses "//", strips trailing slashes and cuts at the last '/': "/a/b/" gives "/a", "/a"
	 * gives "/", and "/" stays "/".
	 */
	protected static String getParentDir(String mPath) {
		String nPath = mPath.replaceAll("//", "/");
		if (!nPath.equals("/")) {
			while (nPath.endsWith("/")){
				nPath = nPath.substring(0, nPath.length() -1);
			}
			int idx = nPath.lastIndexOf('/');
			if (idx == 0)
				nPath="/";
			else {
				nPath = nPath.substring(0,idx);
			}
		}
		return nPath;
	}

	/**
	 * Fastcheck for glob
	 * 
	 * @return true if an unescaped '*' or '?' is found somewhere
	 */
	public static boolean isGlob(String glob) {
		byte chars[] = glob.getBytes();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '*' || chars[i] == '?') {
				// Counts the backslashes directly before the wildcard. An even count means they
				// escape each other, so the wildcard is live: for input a\* it is escaped, for
				// a\\* it is a glob.
				int nSlashConseq = 0;
				for (int j = i-1;j >= 0 && chars[j] == '\\';j--) {
					nSlashConseq++;
				}
				if ((nSlashConseq & 1) == 0) {
					return true;	
				}
			}
		}
		return false;
	}
	
	public boolean isDeleted() {
		return false;
	}

	public static void showSeInfo(boolean newValue) {
		showSeInfo = newValue;
	}
	
}
