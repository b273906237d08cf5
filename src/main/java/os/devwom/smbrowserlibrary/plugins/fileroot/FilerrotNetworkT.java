/*
 * Represents one file or directory on a remote machine and turns each file operation into a call
 * on a connection object, keyed by the entry's absolute real path. The path is kept as a base
 * directory plus a name, normalized by computeDirAndName and resolved by undotPath, and
 * getRealPath joins them back together. The path constructor connects, stats the path and then
 * builds the parent entry; the child constructor takes attributes straight from a directory
 * listing instead. Subclasses create new instances and parse attributes through three abstract
 * hooks. Calls that may reach the network from the UI thread are wrapped in
 * NoMainLoopRunTempl.exec().
 */
package os.devwom.smbrowserlibrary.plugins.fileroot;

import android.os.Looper;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.util.Vector;

import os.devwom.smbrowserlibrary.base.ProgressStatus;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootAbst;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.utils.NoMainLoopRunTempl;

/**
 * FILEROOT_CLASS is the concrete subclass type, used only to hand this entry to the connection's
 * getOutputStream; ENTRY_CLASS is the per-entry attribute record that stat and ls return.
 */
public abstract class FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS extends Connection<FILEROOT_CLASS, ENTRY_CLASS>, ENTRY_CLASS> extends SMBFilerootAbst {
    /**
     * Holds the result of clonar() on the connection it was given, not the given object, so each
     * entry calls its own instance.
     */
    protected final CONNECTION_CLASS cInfo;
    private String baseDir;
    private String name;
    /**
     * Cached state, refreshed by loadPath through reload or by setAtributes; protected so subclass
     * attribute parsing can set it.
     */
    protected boolean exists;
    protected boolean isDirectory;
    /**
     * Null for the root, and for an entry whose parent could not be derived.
     */
    private final FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> parent;


    protected FilerrotNetworkT(CONNECTION_CLASS cInfo, String path, FileBrowserExecutor browser) throws ConnectException, SMBFilerootException {
        this.cInfo = (CONNECTION_CLASS) cInfo.clonar();
        // A null or empty path means the root "/".
        if (path != null && path.length() > 0 ) {
            computeDirAndName(path);
        } else {
            computeDirAndName("/");
        }
        // Treated as a directory until the stat in reload says otherwise.
        isDirectory = true;
        // With no browser the clone is used without calling connect.
        if (browser != null) {
            try {
                //Es ahora cuando se asigna el browser
                this.cInfo.connect(browser);
                this.cInfo.checkConnected();
            } catch (SMBFilerootException e) {
                // Any connect or check failure is reported as a ConnectException without the
                // original cause.
                throw new ConnectException("Unable connect");
            }
        }
        reload();
        // Built only after reload, through createParent, which returns null for the root.
        parent = createParent(this);
    }

    /**
     * Child entries skip connect and stat: the path is parent real path plus "/" plus childName,
     * and attributes come from the listing.
     */
    protected FilerrotNetworkT(final FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> parent, String childName, ENTRY_CLASS attribs) throws SMBFilerootException, IOException {
        this.cInfo = (CONNECTION_CLASS)parent.cInfo.clonar();
        this.parent = parent;
        computeDirAndName(parent.getRealPath() + "/" + childName);
        setAtributes(attribs);
    }

    /**
     * Derives the parent path with getParentTest and asks the subclass for an instance at that
     * path; IOException is wrapped in SMBFilerootException.
     */
    protected final FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> createParent(final FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> filerrotNetworkRaw) throws SMBFilerootException {
        String parent = filerrotNetworkRaw.getParentTest();
        if (parent == null) {
            return null;
        }
        try {
            return doNewChildClassInstance(filerrotNetworkRaw.cInfo, parent);
        } catch (IOException e) {
            throw new SMBFilerootException(this, e);
        }
    }

    private FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> newFilerrotNetworkRaw(CONNECTION_CLASS parent_cInfo, String newPath) throws IOException {
        return doNewChildClassInstance(cInfo, newPath);
    }
    private SMBFileroot newFilerrotNetworkRaw(String childName, ENTRY_CLASS attribs) throws SMBFilerootException {
        return doNewChildClassInstance(childName, attribs);
    }
    /**
     * Splits a path into baseDir and name after stripping trailing slashes, a lone "/" excepted.
     * For example "/a/b/" gives baseDir "/a" and name "b"; "/a" has its slash at index 0, so
     * baseDir becomes "/" and name "a".
     */
    final protected synchronized void computeDirAndName(String path) {
        while (path.endsWith("/") && path.length() != 1) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.equals("/")) {
            baseDir = "/";
            name = "/";
        } else {
            int li = path.lastIndexOf('/');
            if (li > 0) {
                baseDir = path.substring(0, li);
            } else {
                baseDir = "/";
            }
            name = path.substring(li + 1);
        }
        if (name == null || name == "" || baseDir == "") {
            throw new RuntimeException("null name");
        }
    }
    /**
     * Returns null for the root and for any path that resolves to "/". For example "/a/b" becomes
     * "/a/b/..", which undotPath turns into "/a"; "/a" becomes "/a/..", which resolves to "/".
     */
    protected final String getParentTest() {
        String parentPath = null;
        if (!name.equals("/")) {
            String path = getRealPath();
            path = undotPath(path);
            if (!path.equals("/")) {
                parentPath = path + "/..";
                parentPath = undotPath(parentPath);
            }
        }
        return parentPath;
    }

    // Resolves "/.." segments and strips a trailing slash
    final protected String undotPath(String path) {
        if (!path.startsWith("/")) {
            throw new RuntimeException("Path must start with /");
        }
        // String.replace handles non-overlapping pairs in one pass, so "///" becomes "//", not
        // "/".
        path = path.replace("//", "/");
        int idx = 0;
        while (true) {
            // Each "/.." segment removes the segment before it. For example "/a/b/.." becomes
            // "/a/", and the trailing slash is stripped at the end, giving "/a"; "/a/..b" stays.
            idx = (path + "/").indexOf("/../");
            if (idx < 0) {
                break;
            }
            // A "/.." at the very start makes the whole result "/", whatever follows it.
            if (idx == 0) {
                path = "/";
                return path;
            }
            // Drops the character before "/.." (the end of the previous segment), then cuts back
            // to its leading slash, so that segment goes away. In "/a/b/.." idx is 4, auxPath is
            // "/a/", and the rest after idx+3 is "".
            String auxPath = path.substring(0, idx - 1);
            auxPath = auxPath.substring(0, auxPath.lastIndexOf('/') + 1);
            path = (auxPath + path.substring(idx + 3)).replace("//", "/");
        }
        if (path.endsWith("/") && !path.equals("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Takes the same instance lock as computeDirAndName and implReload, so attribute updates do
     * not interleave with a reload.
     */
    protected final synchronized void setAtributes(ENTRY_CLASS ret) throws SMBFilerootException, IOException {
        setAtributesUnsyncroniced(ret);
    }

    @Override
    final public SMBFileroot newObject(String fullPath) throws IOException {
        // Only absolute paths are accepted; after the loop below, a path made only of slashes is
        // reduced to "".
        if (!fullPath.startsWith("/")) {
            throw new RuntimeException("Must start /");
        }
        while (fullPath.endsWith("/")) {
            fullPath = fullPath.substring(0, fullPath.length() - 1);
        }
        if (fullPath.endsWith("/")) {
            throw new RuntimeException("Cant end /");
        }
        SMBFileroot tmp = newFilerrotNetworkRaw(cInfo, fullPath);
        return tmp;
    }

    /**
     * Builds the child path by plain concatenation, off the main thread; the child's attributes
     * come from the subclass instance at that path.
     */
    @Override
    final public SMBFileroot newChild(final String child) {
        return new NoMainLoopRunTempl<SMBFileroot, RuntimeException>() {
            @Override
            protected SMBFileroot run() throws RuntimeException {
                return newChildImpl(child);
            }
        }.exec();
    }
    private SMBFileroot newChildImpl(final String child) {
        try {
            return newFilerrotNetworkRaw(cInfo, this.getRealPath()+"/"+child);
        } catch (IOException e) {
            e.printStackTrace();
            // Creation failure surfaces as an unchecked RuntimeException carrying the IOException.
            throw new RuntimeException("Unimplemnted",e);
        }
    }

    /**
     * An entry of another class always compares as -2. Otherwise directories come before files,
     * and entries of the same kind are ordered by real path; a directory "/z" against a file "/a"
     * gives -1.
     */
    final public @Override int compareTo(SMBFileroot another) {
        if (!getClass().isInstance(another)) {
            return -2;
        } else if ((isDirectory() && another.isDirectory())
                || (!isDirectory() && !another.isDirectory())) {
            return getRealPath().compareTo(another.getRealPath());
        } else {
            return isDirectory() ? -1 : 1;
        }
    }

    private String getPath() {
        return (name.equals("/")) ? "/" : (baseDir + "/" + name);
    }

    /**
     * The root skips undotPath; any other path has ".." segments resolved, so a name of ".." is
     * never returned raw.
     */
    final public @Override String getRealPath() {
        return (name.equals("/")) ? "/" : undotPath(getPath());
    }


    final public @Override boolean isDirectory() {
        return isDirectory;
    }

    final public @Override String getName() {
        return name;
    }

    /**
     * A null stat result or an SMBFilerootException marks the entry missing but leaves isDirectory
     * as it was.
     */
    private void loadPath(String path) throws IOException {
        try {
            ENTRY_CLASS ret = cInfo.stat(path);
            if (ret == null) {
                exists=false;
            } else {
                // Unsynchronized variant, because the caller implReload already holds the instance
                // lock.
                setAtributesUnsyncroniced(ret);
            }
        } catch (SMBFilerootException e) {
            exists=false;
            e.printStackTrace();
        }
    }
    
    @Override
    final public synchronized void implReload() {
        try {
            // On a background thread the stat runs directly; on the main thread it goes through
            // NoMainLoopRunTempl. An IOException is only printed, so exists keeps its previous
            // value.
            if ( !Thread.currentThread().equals( Looper.getMainLooper().getThread() ) ) {
                loadPath(this.getRealPath());
            } else {
                new NoMainLoopRunTempl<Void, IOException>() {
                    @Override
                    protected Void run() throws IOException {
                        loadPath(getRealPath());
                        return null;
                    }
                }.exec();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final public @Override boolean exists() {
        return exists;
    }

    /**
     * Deletes depth first: files are removed with rm, subdirectories recurse, and the directory
     * itself is removed last with rmdir. Cancellation is checked before each child, so a cancel
     * leaves the children not yet visited in place.
     */
    private void recursiveDeleteDir() throws SMBFilerootException, IOException {
        if (directoryRecursiveDeletionNeeded()) {
            SMBFileroot[] childs = listFiles(false);
            if (childs == null) {
                throw new IOException("Unable list " + getRealPath());
            }
            for (int i = 0; i < childs.length; i++) {
                if (isCancelledIO()) {
                    throw new IOException("User cancelled");
                }
                if (childs[i].isDirectory()) {
                    ((FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS>) childs[i]).recursiveDeleteDir();
                } else {
                    cInfo.rm(childs[i].getRealPath());
                }
            }
        }
        cInfo.rmdir(this.getRealPath());
    }

    /**
     * When a subclass returns false here, rmdir is called without listing or deleting children
     * first.
     */
    protected boolean directoryRecursiveDeletionNeeded() {
        return true;
    }

    /**
     * Returns true only when no exception was thrown; failures are printed and give false.
     */
    final public @Override boolean deleteReal() {
        boolean retorno = false;
        try {
            if (this.isDirectory()) {
                recursiveDeleteDir();
            } else {
                cInfo.rm(this.getRealPath());
            }
            retorno = true;
        } catch (SMBFilerootException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retorno;
    }


    @Override
    public final boolean chmod(int actualPerms) {
        try {
            cInfo.chmod(actualPerms, this.getRealPath());
            // Refreshes the cached attributes after the permission change.
            reload();
        } catch (SMBFilerootException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    public final @Override
    SMBFileroot[] listFiles(boolean onlyDirs) throws SMBFilerootException {
        SMBFileroot[] files = null;
        String lsPath = this.getRealPath();
        // Directories are listed with a trailing slash appended to the path.
        if (isDirectory) {
            lsPath += "/";
        }
        Vector<Pair<String, ENTRY_CLASS>> ret = cInfo.ls(lsPath);
        if (ret == null) {
            return null;
        } else {
            int i;
            for (i = 0; i < ret.size(); i++) {
                // Removes "." and ".." entries; decrementing i after a removal re-checks the
                // element that shifted into that slot.
                if (ret.get(i).first.equals(".") || ret.get(i).first.equals("..")) {
                    ret.remove(i--);
                }
            }
            files = new SMBFileroot[ret.size()];
            int npadres = 0;
            for (i = 0; i < files.length; i++) {
                // Each child takes its attributes from the listing, so no per-child stat is made.
                files[i] = newFilerrotNetworkRaw(ret.get(i).first, ret.get(i).second);
                if (files[i].isDirectory()) {
                    npadres++;
                }
            }
            // Second pass reuses npadres as the write index into an array sized by the first
            // pass's directory count.
            if (onlyDirs) {
                SMBFileroot[] aux = new SMBFileroot[npadres];
                npadres = 0;
                for (i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        aux[npadres++] = files[i];
                    }
                }
                files = aux;
            }
        }
        return files;
    }


    @Override
    public final SMBFileroot getParentFile() {
        // The root returns itself; a non-root entry with no parent throws.
        FilerrotNetworkT t = this;
        if(parent!=null){
            t = parent;
        }else if(!isRoot()){
            throw new RuntimeException("UX");
        }
        return t;
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        return getOutputStream(getExpectedSize());
    }

    final private OutputStream getOutputStream(final long expectedSize) throws IOException {
        return new NoMainLoopRunTempl<OutputStream, IOException>() {
            @Override
            protected OutputStream run() throws IOException {
                // Passes this entry, cast to FILEROOT_CLASS, so the connection receives the entry
                // it is writing to.
                return cInfo.getOutputStream(getRealPath(), expectedSize, (FILEROOT_CLASS) FilerrotNetworkT.this);
            }
        }.exec();

    }

    @Override
    public final InputStream getInputStream() throws IOException {
        // Opened on the calling thread, not through NoMainLoopRunTempl.
        return cInfo.getInputStream(getRealPath());
    }

    /**
     * Builds a child from a listing entry, used by listFiles.
     */
    protected abstract FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> doNewChildClassInstance(String childName, ENTRY_CLASS attribs) throws SMBFilerootException;

    /**
     * Builds an instance for an absolute path, used by createParent, newObject and newChild.
     */
    protected abstract FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> doNewChildClassInstance(CONNECTION_CLASS parent_cInfo, String path) throws IOException;

    /**
     * Applies a stat or listing record to this entry; called either with the instance lock held or
     * from the child constructor.
     */
    protected abstract void setAtributesUnsyncroniced(ENTRY_CLASS ret) throws SMBFilerootException, IOException;

    @Override
    public final String getEncodedPathImpl() {
        // Yields scheme, "://", the connection info and then the real path; the root therefore
        // ends in a single "/".
        return getScheme() + "://" + cInfo.getConInfo() + this.getRealPath();
    }

    @Override
    public final boolean isRoot() {
        return this.getRealPath().equals("/");
    }

    @Override
    public final void mkdir() throws IOException {
        new NoMainLoopRunTempl<Void, IOException>() {
            @Override
            protected Void run() throws IOException {
                 mkdirImpl();
                return null;
            }
        }.exec();

    }
    /**
     * A failed mkdir becomes an IOException without the original cause; on success reload
     * refreshes exists and the attributes.
     */
    private void mkdirImpl() throws IOException {
        try {
            this.cInfo.mkdir(getRealPath());
        } catch (SMBFilerootException e) {
            throw new IOException("Unable create " + getRealPath());
        }
        reload();

    }

    @Override
    public final void mkdirs() throws IOException {
        throw new RuntimeException("Unimplemented");
    }

    @Override
    public final void createWithTextImpl(final String data) throws IOException {
        new NoMainLoopRunTempl<Void, IOException>() {
            @Override
            protected Void run() throws IOException {

                // The byte length is given as the expected size, so it matches what is written;
                // both getBytes calls use the platform default charset.
                byte[] b = data.getBytes();
                final OutputStream out = getOutputStream(b.length);
                try {
                    out.write(data.getBytes());
                } finally {
                    // Closed in finally so the remote stream is released even when the write
                    // fails.
                    out.close();
                }
                return null;
            }
        }.exec();
    }

    @Override
    final public boolean copyToSameClass(SMBFileroot destr, boolean allowOverwrite, ProgressStatus dialog) throws SMBFilerootException {
        // A destination of another class is a programming error and throws unchecked; a
        // destination on the same connection info is rejected, and any other goes through
        // copyToDifferentClass.
        if (!getClass().isInstance(destr)) {
            throw new RuntimeException("Copying to other class " + destr.getClass());
        }
        FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> dest = (FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS>) destr;
        if (cInfo.getConInfo().equals(dest.cInfo.getConInfo())) {
            throw new SMBFilerootException("Unable copy to same machine");
        }
        return copyToDifferentClass(dest,allowOverwrite,dialog);
    }

    /**
     * Links only within one machine, compared by connection info. Without allowOverwrite the
     * destination is refreshed first and false is returned if it exists.
     */
    final public @Override boolean linkTo(SMBFileroot destr, boolean allowOverwrite) throws SMBFilerootException {
        if (!getClass().isInstance(destr)) {
            throw new SMBFilerootException("Unable cross machines");
        }
        FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> dest = (FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS>) destr;
        if (!cInfo.getConInfo().equals(dest.cInfo.getConInfo())) {
            throw new SMBFilerootException("Unable cross machines");
        }
        if(!allowOverwrite){
            dest.reload();
            if(dest.exists()){
                return false;
            }
        }
        return cInfo.symlink(getRealPath(), dest.getRealPath());
    }

    @Override
    public final boolean renameTo(final SMBFileroot destr) throws SMBFilerootException {
        if (!getClass().isInstance(destr)) {
            throw new SMBFilerootException("Unable cross machines");
        }
        final FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS> dest = (FilerrotNetworkT<FILEROOT_CLASS, CONNECTION_CLASS, ENTRY_CLASS>) destr;
        if (!cInfo.getConInfo().equals(dest.cInfo.getConInfo())) {
            throw new SMBFilerootException("Unable cross machines");
        }
        // The destination is always refreshed and an existing one is never replaced, so the result
        // is false whenever it exists.
        dest.reload();
        if(dest.exists()){
            return false;
        }
        return new NoMainLoopRunTempl<Boolean, SMBFilerootException>() {
            @Override
            protected Boolean run() throws SMBFilerootException {
                String oldpath = getRealPath();
                String newpath = dest.getRealPath();
                boolean rep = cInfo.rename(oldpath,newpath);
                return rep;
            }
        }.exec();
    }

    @Override
    public final String readText() throws IOException {
        int ch;
        // Bytes are decoded together, in the charset createWithTextImpl writes.
        java.io.ByteArrayOutputStream strContent = new java.io.ByteArrayOutputStream();
        InputStream fin = getInputStream();
        try {
            // Reads one byte per call, collecting the whole file in memory before decoding.
            while ((ch = fin.read()) != -1) {
                strContent.write(ch);
            }
        } finally {
            fin.close();
        }
        return strContent.toString();
    }

}
