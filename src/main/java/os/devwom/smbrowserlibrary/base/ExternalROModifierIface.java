package os.devwom.smbrowserlibrary.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Link between SMFragment and the browser: it hands picked files to the caller in a form it can
 * read, opens a file in an external app, and bridges the view creation and retained state of the
 * subclasses to SMFragment.
 */
public abstract class ExternalROModifierIface extends SMFragment {

    public interface onReadableFile {
        /** files has one entry per asked file, or is null when they could not be made readable */
        void onReadableFileDone(ArrayList<SMBFileroot> files);
    }

    /**
     * Subclasses build their view here, because onCreateViewSMFragment is final and only forwards
     * to this hook.
     */
    public abstract void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public final void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onCreateViewSMFragment2(inflater, container, savedInstanceState);
    }

    /**
     * This is the object kept across a configuration change, and null keeps nothing. Subclasses
     * override this because onRetainNonConfigurationInstance is final.
     */
    public Object onRetainNonConfigurationInstanceChild() {
        return null;
    }

    @Override
    protected final Object onRetainNonConfigurationInstance() {
        return onRetainNonConfigurationInstanceChild();
    }

    /**
     * The app reads the picked paths through its own root shell, so the files are handed on as
     * they are.
     */
    protected void getReadableFile(SMBFileroot file, onReadableFile cb) {
        // The file is wrapped in a one-entry list, so the callback gets a list holding just this
        // file.
        ArrayList<SMBFileroot> files = new ArrayList<SMBFileroot>();
        files.add(file);
        getReadableFiles(files, cb);
    }

    protected void getReadableFiles(ArrayList<SMBFileroot> files, onReadableFile cb) {
        // The callback runs at once, on the caller's thread, with the same list it was given.
        cb.onReadableFileDone(files);
    }

    protected void launchExternalActivity(SMBFileroot file, String mime) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(file.getEncodedPath()), mime);
        // A chooser is always shown, titled with the file name, even when only one app handles the
        // type.
        startActivity(Intent.createChooser(i, file.getName()));
    }
}
