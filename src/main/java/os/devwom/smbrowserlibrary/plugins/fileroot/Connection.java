/*
 * Puts a connection backend behind a fixed set of file operations. Each public operation forwards
 * its arguments to the BaseConnection returned by the subclass's getBaseCon, and passes back that
 * call's result or exception unchanged. Subclasses provide that backend and clonar. Every
 * forwarding method is final except connect, so only connection setup can be overridden.
 * Constructing the first instance loads two localized messages into static fields that all
 * connections share, read through the two static getters.
 */
package os.devwom.smbrowserlibrary.plugins.fileroot;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFilerootException;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

public abstract class Connection<FILEROOT_CLASS, ENTRY_CLASS> {
    /**
     * Both messages stay null until some Connection is constructed, so the static getters return
     * null before that.
     */
    private static String disconnectedException = null;
    private static String connectingException = null;

    protected Connection() {
        // Locking on the class makes concurrent first constructions load the strings only once.
        // The null check on disconnectedException alone covers both fields because they are always
        // set together.
        synchronized (Connection.class) {
            if (disconnectedException == null) {
                disconnectedException = StaticInterface.cmds.getContext().getString(R.string.disconected);
                connectingException = StaticInterface.cmds.getContext().getString(R.string.connecting);
            }
        }

    }

    /**
     * Operations a backend must implement. FILEROOT_CLASS is the type passed as the copy source to
     * getOutputStream, and ENTRY_CLASS is the type returned by stat and inside ls results.
     */
    public static interface BaseConnection<FILEROOT_CLASS, ENTRY_CLASS> {

        void connect(final FileBrowserExecutor context);

        ENTRY_CLASS stat(String path) throws SMBFilerootException;

        Vector<Pair<String, ENTRY_CLASS>> ls(String lsPath) throws SMBFilerootException;

        void rm(String file) throws SMBFilerootException;

        void rmdir(String file) throws SMBFilerootException;

        void chmod(int perms, String path) throws SMBFilerootException;

        void mkdir(String path) throws SMBFilerootException;

        String getConInfo();

        boolean rename(String oldpath, String newpath);

        boolean symlink(String oldpath, String newpath);

        InputStream getInputStream(String path) throws IOException;

        OutputStream getOutputStream(String path, long fsize,
                FILEROOT_CLASS src) throws IOException;

        void disconnect() throws SMBFilerootException;

        void checkConnected() throws SMBFilerootException;

        String readLink(String file);
    }

    /**
     * Not final, unlike the other forwarders, so a subclass may wrap or replace connection setup.
     */
    public void connect(final FileBrowserExecutor context) {
        getBaseCon().connect(context);
    }

    public final ENTRY_CLASS stat(String path) throws SMBFilerootException {
        return getBaseCon().stat(path);
    }

    public final Vector<Pair<String, ENTRY_CLASS>> ls(String lsPath)
            throws SMBFilerootException {
        return getBaseCon().ls(lsPath);
    }

    public final void rm(String file) throws SMBFilerootException {
        getBaseCon().rm(file);

    }

    public final void rmdir(String file) throws SMBFilerootException {
        getBaseCon().rmdir(file);
    }

    public final void chmod(int perms, String path) throws SMBFilerootException {
        getBaseCon().chmod(perms, path);
    }

    public final void mkdir(String path) throws SMBFilerootException {
        getBaseCon().mkdir(path);

    }

    public final String getConInfo() {
        return getBaseCon().getConInfo();
    }

    public abstract Connection<FILEROOT_CLASS, ENTRY_CLASS> clonar();

    public final boolean rename(String oldpath, String newpath) {
        return getBaseCon().rename(oldpath, newpath);
    }

    public final boolean symlink(String oldpath, String newpath) {
        return getBaseCon().symlink(oldpath, newpath);
    }

    /**
     * Called anew by every forwarding method, so a subclass may hand back a different backend over
     * time. It must not return null, or every operation throws NullPointerException.
     */
    protected abstract BaseConnection<FILEROOT_CLASS, ENTRY_CLASS> getBaseCon();

    public final InputStream getInputStream(String path) throws IOException {
        return getBaseCon().getInputStream(path);
    }

    public final OutputStream getOutputStream(String path, long fsize,
            FILEROOT_CLASS src) throws IOException {
        return getBaseCon().getOutputStream(path, fsize, src);
    }

    public final void disconnect() throws SMBFilerootException {
        getBaseCon().disconnect();
    }

    public static String getDisconnectedException() {
        return disconnectedException;
    }

    public static String getConnectingException() {
        return connectingException;
    }

    public final void checkConnected() throws SMBFilerootException {
        getBaseCon().checkConnected();
    }

    public final String readLink(String file) {
        return getBaseCon().readLink(file);
    }

}
