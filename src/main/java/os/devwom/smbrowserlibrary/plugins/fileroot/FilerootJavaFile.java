/*
 * Implements the SMBFileroot abstraction over a plain java.io.File in the local filesystem, under
 * the file scheme. Name, path, existence, directory checks, size, listing, creation, streams and
 * rename go straight to the wrapped File. Owner, group, permission, date, link and text-reading
 * queries return fixed defaults such as null, 0 or false. Operations involving a second file
 * accept only another instance of this class and reach its File directly. Listing and parent
 * lookup wrap the File objects they get back through the private constructor.
 */
package os.devwom.smbrowserlibrary.plugins.fileroot;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import os.devwom.smbrowserlibrary.base.MountManager;
import os.devwom.smbrowserlibrary.base.ProgressStatus;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootAbst;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.utils.RootInfo;

public class FilerootJavaFile extends SMBFilerootAbst implements SMBFilerootFile {
    
    /**
     * Queries that touch the filesystem re-read it on each call through this handle, so implReload
     * has nothing to refresh.
     */
    private final File me;

    private FilerootJavaFile(final File theFile) {
        this.me=theFile;
    }

    public FilerootJavaFile(String path) {
        me = new File(path);
    }

    @Override
    public int compareTo(final SMBFileroot another) {
        // Orders directories before files, then by absolute path. For example, a directory /b
        // sorts before a file /a, while files /a/x and /a/y compare in String order and give a
        // negative result.
        if (another instanceof FilerootJavaFile){
            final boolean meD = isDirectory();
            final boolean otD = another.isDirectory();
            if (meD ^ otD)
                return meD ? -1 : 1;
            else {
                return getRealPath().compareTo(another.getRealPath());
            }

        }
        // Any other SMBFileroot kind yields -1, which places this object first.
        return -1;
    }

    @Override
    public Bitmap getRootFolderIcon() {
        return StaticInterface.cmds.gitDirBitmap();
    }

    @Override
    public String getRealPath() {
        return me.getAbsolutePath();
    }

    @Override
    public boolean isDirectory() {
        return me.isDirectory();
    }

    
    @Override
    public SMBFileroot[] listFiles(final boolean onlyDirs) throws SMBFilerootException {
        // listFiles returns null when the path is not a readable directory.
        final File[] files = onlyDirs ? me.listFiles(new FileFilter() {
//@formatter:off            
                @Override
                public boolean accept(final File file) {
                    return file.isDirectory();
                }
//@formatter:on
            }) : me.listFiles();
        // A failed listing becomes an SMBFilerootException rather than an empty array, so callers
        // can tell an empty directory from an error.
        if (files == null) {
            throw new SMBFilerootException("Unable list " + me.getPath());
        }
        
        SMBFileroot[] filesRet = new SMBFileroot[files.length];
        
        for (int i = 0; i < filesRet.length; i++) {
            filesRet[i] = new FilerootJavaFile(files[i]);
        }
        return filesRet;
    }

    @Override
    public boolean isLink() {
        return false;
    }

    @Override
    public String getLink() {
        return null;
    }

    @Override
    public boolean isDeadlink() {
        return false;
    }

    @Override
    public void implReload() {
    }

    @Override
    public boolean exists() {
        return me.exists();
    }

    @Override
    public boolean canOthersR() {
        // Reflects what this process may read; there is no separate check for other users.
        return me.canRead();
    }

    @Override
    public boolean canOthersW() {
        return me.canWrite();
    }

    @Override
    protected boolean deleteReal() {
        return me.delete();
    }

    @Override
    public String getPermisionsStr() {
        return null;
    }

    @Override
    public long getLDate() {
        return 0;
    }

    @Override
    public String getDate() {
        return null;
    }

    @Override
    public String getUid() {
        return null;
    }

    @Override
    public String getGid() {
        return null;
    }

    @Override
    public boolean chmod(int actualPerms) {
     return false;
    }

    @Override
    public int getPermisions() {
        return 0;
    }

    @Override
    public long du() {
        return 0;
    }

    @Override
    public void createWithTextImpl(String data) throws IOException {
        // FileOutputStream truncates an existing file. The bytes use the platform default charset,
        // and finally closes the stream even when write throws.
        final FileOutputStream out=new FileOutputStream(me);
        try {
            out.write(data.getBytes());
        } finally {
            out.close();
        }
    }

    @Override
    public void mkdir() throws IOException {
        // File.mkdir returns false when the directory already exists or its parent is missing, and
        // both cases become an IOException.
        if (!me.mkdir())
            throw new IOException("Unable create "+me.getAbsolutePath());
        
    }

    @Override
    public void mkdirs() throws IOException {
        if (!me.mkdirs())
            throw new IOException("Unable create "+me.getAbsolutePath());
        
    }


    
    
    
    @Override
    public String readText() throws IOException {
        return null;
    }

    @Override
    public String getName() {
        return me.getName();
    }

    @Override
    protected String getEncodedPathImpl() {
        return "file://"+getRealPath();
    }

    @Override
    public String getScheme() {
        return "file";
    }

    @Override
    public PluginInterface getPluginInstance() {
       return null;
    }

    @Override
    public String getResolvedRealpath() {
        return null;
    }

    @Override
    public RootInfo getMountInfo() {
        return MountManager.getMountInfo(getRealPath());
    }

    @Override
    public SMBFileroot newChild(String child) {
        return null;
    }
    @Override
    public SMBFileroot newObject(String child) throws IOException{
        // Joins the child with a slash, so /data and x give /data/x; nothing is created on disk.
        return new FilerootJavaFile(getRealPath() +"/"+ child);
    }

    @Override
    public boolean isRoot() {
        return me.getAbsolutePath().equals("/");
    }

    @Override
    public boolean renameTo(SMBFileroot ficDest) throws SMBFilerootException {
       // Rename works only within this local filesystem. Other SMBFileroot kinds are refused with
       // an exception rather than a false result.
       if (!(ficDest instanceof FilerootJavaFile))
           throw new SMBFilerootException("Unable cross machines");
           
           FilerootJavaFile dest=(FilerootJavaFile) ficDest;
           return me.renameTo(dest.me);
    }

    @Override
    public SMBFileroot getParentFile() {
        return new FilerootJavaFile(me.getParentFile());
    }

    @Override
    public boolean linkTo(SMBFileroot dest, boolean allowOverwrite)
            throws SMBFilerootException {
        return false;
    }

    @Override
    public long getSize() {
        // Directories report 0 instead of the length File gives for them.
        return me.isDirectory()?0:me.length();
    }

    @Override
    public boolean copyToSameClass(SMBFileroot dest,
            boolean putUnder, ProgressStatus dialog) throws SMBFilerootException {
        return false;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(me);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(me);
    }

    @Override
    public boolean forceReplaceToFile(SMBFileroot ficDest) throws SMBFilerootException {
        boolean ret=false;
        
        if (!(ficDest instanceof FilerootJavaFile))
            throw new SMBFilerootException("Unable cross machines");

            FilerootJavaFile dest=(FilerootJavaFile) ficDest;
        
        // The destination is deleted first, and the copy runs only if that delete succeeds;
        // otherwise the method returns false with nothing copied.
        if(ficDest.delete())
        {
            try {
             // Success means copyStreams returned 0. An IOException from opening either stream or
             // from copying is rethrown as SMBFilerootException, keeping only its message.
             ret=StaticInterface.cmds.copyStreams(getInputStream(), dest.getOutputStream(), null)==0;
            } catch (IOException e) {
               throw new SMBFilerootException(e.getMessage());
            }
        }

        return ret;
    }

}
