/*
 * Runs a file and directory picker that another screen starts for a result. The static launch
 * helpers build an Intent whose extras (DIR, SHOWFILES, FILESSELECTABLE, DIRECTORIESSELECTABLE,
 * TITLE, optional TITLECOLOR) onCreateViewSMFragment2 reads back; the intent action can then
 * override them, and it chooses the starting directory. readDirectory fills the shared children
 * and exception fields, moves pwd and re-aims the file observer, whose events patch or reload the
 * listing on the UI thread. A pick either returns one Uri at once or, in multi-select mode,
 * toggles entries in multiselectFiles until the select button returns them all.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.utils.MyFileObserver;
import os.devwom.smbrowserlibrary.utils.ViewedDirs;
import os.devwom.smbrowserlibrary.widgets.MyProgressBar;

public class FileBrowserFragment extends FileBrowserActivityInterface implements View.OnClickListener, FileBrowserExecutor, Toolbar.OnMenuItemClickListener {
    /**
     * Current directory. It is null until onCreateViewSMFragment2 resolves it, falling back to
     * "/"; readDirectory dereferences it, so it must be set before the first read.
     */
    private SMBFileroot pwd = null;
    /**
     * Created in onCreateViewSMFragment2 before the first readDirectory; the pause and resume
     * helpers and readDirectory dereference it without a null check.
     */
    private MyFileObserver fileObserverr = null;
    /**
     * readDirectory calls addDir with the directory being left and restoreDir with the one just
     * filled, each paired with the Files list.
     */
    private ViewedDirs lastDirs = new ViewedDirs();
    /**
     * Kept across reloads of the same path; readDirectory resets it to NAME_ASC whenever it moves
     * to a different encoded path.
     */
    private SMBSorter.Sort sortMode= SMBSorter.Sort.NAME_ASC;
    /**
     * Checked by onLongSelected: a file is rejected unless filesSelectable is set, and a directory
     * unless directoriesSelectable is set.
     */
    private boolean filesSelectable;
    private boolean directoriesSelectable;
    private String title;
    /**
     * Null means single-pick mode, where a pick returns at once; a list means multi-pick mode, set
     * up by the PICK_DIRECTORIES, PICK_FILES and PICK_ALL actions.
     */
    private ArrayList<SMBFileroot> multiselectFiles;

    public static final String ACTION_OI_PICK_DIRECTORY = "org.openintents.action.PICK_DIRECTORY";
    public static final String ACTION_OI_PICK_DIRECTORIES = "org.openintents.action.PICK_DIRECTORIES";
    public static final String ACTION_SM_PICK_DIRECTORY = "os.devwom.smanager.PICK_DIRECTORY";
    /**
     * Same key as the literal that onCreateViewSMFragment2 reads for the title under the directory
     * and multi-pick actions.
     */
    public static final String EXTRA_TITLE = "org.openintents.extra.TITLE";

    public static final String ACTION_SM_PICK_FILES = "os.devwom.smanager.PICK_FILES";
    public static final String ACTION_SM_PICK_ALL = "os.devwom.smanager.PICK_ALL";

    /**
     * Set together with children by readDirectory: null after a successful parse, the caught
     * SMBFilerootException otherwise.
     */
    private SMBFilerootException exception = null;
    /**
     * Holds the parsed entries of pwd, or an empty array when parsing failed; exposed through
     * getChildren for fillDirectoryContent.
     */
    private SMBFileroot[] children=null;

    /**
     * Passes useTitleColor false, so no TITLECOLOR extra is stored and onViewCreated falls back to
     * -1.
     */
    public static void launch(SMFragment parent, int requestCode, String defaultDir, boolean showfiles, boolean filesSelectable, boolean directoriesSelectable, String title) {
        launch(parent, requestCode, defaultDir, showfiles, filesSelectable, directoriesSelectable, title, 0, false);
    }

    /**
     * Activity overload; it always stores the title color.
     */
    public static void launch(Activity activity, int requestCode, String defaultDir, boolean showfiles, boolean filesSelectable, boolean directoriesSelectable, String title, int titleColor) {
        Intent intent = getLaunchIntent(activity, defaultDir, showfiles, filesSelectable, directoriesSelectable, title, titleColor, true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launch(SMFragment parent, int requestCode, String defaultDir, boolean showfiles, boolean filesSelectable, boolean directoriesSelectable, String title, int titleColor) {
        launch(parent, requestCode, defaultDir, showfiles, filesSelectable, directoriesSelectable, title, titleColor, true);
    }

    //private helper
    private static void launch(SMFragment parent, int requestCode, String defaultDir, boolean showfiles, boolean filesSelectable, boolean directoriesSelectable, String title, int titleColor, boolean useTitleColor) {
        Intent intent = getLaunchIntent(parent.getBaseContext(), defaultDir, showfiles, filesSelectable, directoriesSelectable, title, titleColor, useTitleColor);
        parent.startActivityForResult(intent, requestCode);
    }

    /**
     * A null directory or title is left out of the bundle, so the reader gets null and uses its
     * own defaults. The target class comes from StaticInterface.clss.getOnlyBrowserClass().
     */
    public static Intent getLaunchIntent(Context ctx, String defaultDir, boolean showfiles, boolean filesSelectable, boolean directoriesSelectable, String title, int titleColor, boolean useTitleColor) {
        Intent intent = new Intent(ctx, StaticInterface.clss.getOnlyBrowserClass());
        Bundle b = new Bundle();
        if (defaultDir != null)
            b.putString("DIR", defaultDir);
        b.putBoolean("SHOWFILES", showfiles);
        b.putBoolean("FILESSELECTABLE", filesSelectable);
        b.putBoolean("DIRECTORIESSELECTABLE", directoriesSelectable);
        if (title != null)
            b.putString("TITLE", title);
        if (useTitleColor) {
            b.putInt("TITLECOLOR", titleColor);
        }
        intent.putExtras(b);
        return intent;
    }

    /**
     * Carries pwd across a configuration change; onCreateViewSMFragment2 reads it back and prefers
     * it over the intent's directory.
     */
    public Object onRetainNonConfigurationInstanceChild() {
        smaStatus status = new smaStatus(this);
        status.pwd = this.pwd;
        return status;
    }

    /**
     * Resolves the start directory for the action-driven modes: from a file-scheme data Uri,
     * converted with convertExternalStorageToShell, or else from the base directory preference.
     * Returns null when neither gives a path.
     */
    private SMBFilerootFile getPWDFromIntent() {
        SMBFilerootFile ret = null;
        String auxPwd;
        if (getIntent().getData() != null) {
            // Only the file scheme is accepted; any other scheme aborts with a RuntimeException.
            if (!getIntent().getData().getScheme().equals("file")) {
                throw new RuntimeException("Unexpected scheme " + getIntent().getData().getScheme());
            }
            auxPwd = StaticInterface.cmds.convertExternalStorageToShell(getIntent().getData().getPath());
        } else {
            auxPwd = StaticInterface.pref.getBaseDir();
        }
        if (auxPwd != null) {

            // Trailing slashes are stripped one at a time, e.g. "/sdcard/Download//" becomes
            // "/sdcard/Download".
            while (auxPwd.endsWith("/"))
                auxPwd = auxPwd.substring(0, auxPwd.length() - 1);

            ret = PluginManager.getNewSMBFilerootFile(auxPwd);

        }

        return ret;
    }

    /**
     * Ignores its argument and always reports success.
     */
    public boolean parseIntent(Intent intent){
        return true;
    }

    @Override
    public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String btnText = getString(R.string.selectdir);
        final String Directory = getIntent().getStringExtra("DIR");
        StaticInterface.cmds.initFilerrot(getActivity());
        AutoRW_RO_Manager.checkUncompleteRemount(getActivity());
        showFiles = getIntent().getBooleanExtra("SHOWFILES", true);
        filesSelectable = getIntent().getBooleanExtra("FILESSELECTABLE", false);
        directoriesSelectable = getIntent().getBooleanExtra("DIRECTORIESSELECTABLE", false);
        title = getIntent().getStringExtra("TITLE");
        // Defaults the result to canceled, so leaving without a pick reports RESULT_CANCELED.
        getActivity().setResult(Activity.RESULT_CANCELED);

        // An empty DIR extra is treated like a missing one.
        if (Directory != null && Directory.length() > 0) {
            pwd = PluginManager.getNewSMBFilerootFile(Directory);
        } else
            pwd = null;
        final String intentAction = getIntent().getAction();

        multiselectFiles = null;
        // Each recognised action discards DIR and uses getPWDFromIntent instead. GET_CONTENT picks
        // one file and PICK_DIRECTORY one directory; PICK_DIRECTORIES, PICK_FILES and PICK_ALL
        // switch on multi-select for directories, files or both. Every branch sets showFiles true.
        if (intentAction != null) {
            if (intentAction.equals(Intent.ACTION_GET_CONTENT)) {
                showFiles = true;
                filesSelectable = true;
                directoriesSelectable = false;
                pwd = getPWDFromIntent();
            } else if (intentAction.equals(ACTION_OI_PICK_DIRECTORY) || intentAction.equals(ACTION_SM_PICK_DIRECTORY)) {
                pwd = getPWDFromIntent();
                showFiles = true;
                directoriesSelectable = true;
                filesSelectable = false;
                // Replaces the TITLE extra; if the extra is absent, title becomes null and the
                // default below applies.
                title = getIntent().getStringExtra("org.openintents.extra.TITLE");
                String btnTxt = getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
                if (btnTxt != null) {
                    btnText = btnTxt;
                }
            } else if (intentAction.equals(ACTION_OI_PICK_DIRECTORIES)) {
                multiselectFiles = new ArrayList<>();
                pwd = getPWDFromIntent();
                showFiles = true;
                directoriesSelectable = true;
                filesSelectable = false;
                title = getIntent().getStringExtra("org.openintents.extra.TITLE");
                final String btnTxt = getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
                if (btnTxt != null) {
                    btnText = btnTxt;
                } else
                    btnText = getBaseContext().getString(R.string.done);
            } else if (intentAction.equals(ACTION_SM_PICK_FILES)) {
                multiselectFiles = new ArrayList<>();
                pwd = getPWDFromIntent();
                directoriesSelectable = false;
                showFiles = true;
                filesSelectable = true;
                title = getIntent().getStringExtra("org.openintents.extra.TITLE");
                final String btnTxt = getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
                if (btnTxt != null) {
                    btnText = btnTxt;
                } else
                    btnText = getBaseContext().getString(R.string.done);
            } else if (intentAction.equals(ACTION_SM_PICK_ALL)) {
                multiselectFiles = new ArrayList<>();
                pwd = getPWDFromIntent();
                directoriesSelectable = true;
                showFiles = true;
                filesSelectable = true;
                title = getIntent().getStringExtra("org.openintents.extra.TITLE");
                final String btnTxt = getIntent().getStringExtra("org.openintents.extra.BUTTON_TEXT");
                if (btnTxt != null) {
                    btnText = btnTxt;
                } else
                    btnText = getBaseContext().getString(R.string.done);
            }
        }

        // Example: showFiles false gives "Browse directories". The action branches always set
        // showFiles true, so this needs a plain launch with SHOWFILES false.
        if (title == null)
            title = "Browse " + ((showFiles) ? "files" : "directories");
        // Runs after the flags and title are settled and before the view lookups below.
        super.onCreateViewSMFragment2(inflater, container, savedInstanceState);

        // Retained state wins over the intent; ACTION_VIEW is handled only on a fresh start.
        if (this.getLastNonConfigurationInstance() != null) {
            final smaStatus status = (smaStatus) getLastNonConfigurationInstance();
            this.pwd = status.pwd;
        } else {
            if (intentAction != null && intentAction.equals(Intent.ACTION_VIEW)) {
                // This class's catchActionView returns false, so setup continues; an override
                // returning true would skip the button, observer and first read.
                if (catchActionView()) {
                    return;
                }
            }
        }


        // The button is shown whenever pwd itself can be picked or a multi-pick list must be
        // confirmed.
        if (directoriesSelectable || multiselectFiles != null) {
            findViewById(R.id.selectthis).setVisibility(View.VISIBLE);
            findViewById(R.id.selectthis).setOnClickListener(this);
            ((Button) findViewById(R.id.selectthis)).setText(btnText);
            if (directoriesSelectable)
                SMFragment.Toast.makeText(this, "Long press to select directory", Toast.LENGTH_LONG).show();
        }


        // Events arrive off the UI thread, so each handler posts its work through runOnUiThread
        // before it touches the adapter or the views.
        fileObserverr = new MyFileObserver() {

            public void onEvent(final String obsPath, final String path) {
                // A file or directory was opened, closed, deleted, created, moved, etc.
                runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                // Acts only while pwd is a plain SMBFilerootFile whose real path
                                // equals the observed path, so events from a directory already
                                // left are ignored. If updater reports it could not patch the
                                // entry in place, the whole directory is reread.
                                if (pwd instanceof SMBFilerootFile) {
                                    if (obsPath.equals(pwd.getRealPath())) {
                                        if (!myArrayAdapter.updater((SMBFilerootFile) pwd, path)) {
                                            readDirectory(pwd);
                                        } else {
                                            Files.invalidateViews();
                                        }
                                    }
                                }
                            }

                        }
                );
            }

            // Reloads the current pwd without comparing paths.
            public void onMultiEvent(final String obsPath) {
                // Several changes at once: reload the whole directory
                runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                readDirectory(pwd);
                            }

                        }
                );
            }
        };


        // Used when no directory came from the extras, the intent or retained state, including a
        // Uri that catchActionView could not parse.
        if (pwd == null) {
            pwd = PluginManager.getNewSMBFilerootFile("/");
        }

        // The progress bar is stopped only after the first read, which runs synchronously here.
        readDirectory(pwd);
        ((MyProgressBar) findViewById(R.id.loading)).stop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int defTitleColor = -1;
        // -1 is the fallback when the launcher omitted TITLECOLOR.
        int titleColor = getIntent().getIntExtra("TITLECOLOR", defTitleColor);
        setTitleColor(titleColor);
        setTitle(title);
        updateToolBarMenu();
    }


    @Override
    protected void setToolbarVisibility(boolean v){
        super.setToolbarVisibility(v);
        updateToolBarMenu();
    }

    /**
     * Inflates the browse-only menu with this as listener; while the toolbar is visible, the home,
     * filter, newdir and sort entries are hidden.
     */
    private void updateToolBarMenu(){
        inflateToolbar(R.menu.menu_only_browse,this);
        if(getToolbarVisibility()) {
            setMenuItemVisibility(R.id.home, false);
            setMenuItemVisibility(R.id.filter, false);
            setMenuItemVisibility(R.id.newdir, false);
            setMenuItemVisibility(R.id.sort, false);
        }
    }

    /**
     * Parses the VIEW data Uri through PluginManager. A malformed Uri or an IOException shows a
     * toast and leaves pwd null, to be replaced by "/" later; a file resolves to its parent
     * directory.
     */
    protected boolean catchActionView() {
        if (getIntent().getData() != null) {
            try {
                pwd = PluginManager.parseIntent(this, getIntent(), null);
            } catch (PluginInterface.MalformedUri eee) {
                SMFragment.Toast.makeText(getBaseContext(), "Malformed Uri", Toast.LENGTH_SHORT).show();
                pwd = null;
            } catch (IOException e) {
                SMFragment.Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                pwd = null;
            }
            if (pwd != null && pwd.isDirectory() == false) {
                pwd = pwd.getParentFile();
            }
        }
        return false;
    }

    /**
     * Same parsing as catchActionView, but a Uri that cannot be resolved keeps the current listing
     * instead of changing pwd.
     */
    public void readDirectory(Uri uri) {
        SMBFileroot startDir = null;
        try {
            startDir = PluginManager.parseIntent(this, new Intent().setData(uri), null);
        } catch (PluginInterface.MalformedUri eee) {
            SMFragment.Toast.makeText(getBaseContext(), "Malformed Uri", Toast.LENGTH_SHORT).show();
            startDir = null;
        } catch (IOException e) {
            SMFragment.Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            startDir = null;
        }
        if (startDir != null && startDir.isDirectory() == false) {
            startDir = startDir.getParentFile();
        }
        // A Uri that could not be read leaves only its toast.
        if (startDir != null) {
            readDirectory(startDir);
        }
    }

    /**
     * A tap goes through the same checks and result path as a long press.
     */
    protected void onSelectedFile(SMBFileroot selected) {
        onLongSelected(selected);
    }

    /**
     * In single-pick mode, a GET_CONTENT request first passes the file through getReadableFile;
     * any other action hands the callback a one-element list directly. In multi-pick mode, the
     * entry is toggled instead of returned.
     */
    protected void onLongSelected(SMBFileroot fic) {
        if (!fic.isDirectory() && !filesSelectable) {
            SMFragment.Toast.makeText(FileBrowserFragment.this, R.string.filesarenotselectable, Toast.LENGTH_SHORT).show();
        } else if (fic.isDirectory() && !directoriesSelectable) {
            SMFragment.Toast.makeText(FileBrowserFragment.this, R.string.directoriesarenotselectable, Toast.LENGTH_SHORT).show();
        } else {
            final Intent intent = getIntent();
            if (multiselectFiles == null) {
                final ExternalROModifierIface.onReadableFile callback = new ExternalROModifierIface.onReadableFile() {
                    public void onReadableFileDone(ArrayList<SMBFileroot> fics) {
                        // A null list means the file could not be made readable; the browser stays
                        // open after the toast.
                        if (fics == null) {
                            SMFragment.Toast.makeText(getActivity(), "No file access, are you root?", Toast.LENGTH_SHORT).show();
                        } else if (fics.size() != 1)
                            throw new RuntimeException("Unexpected");
                        else {
                            SMBFileroot fic = fics.get(0);
                            String mime = fic.getMime();
                            // The launching intent is reused as the result, so its action and
                            // extras go back along with the data and MIME type.
                            intent.setDataAndType(Uri.parse(fic.getEncodedPath()), mime);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                };
                ArrayList<SMBFileroot> files = new ArrayList<>();
                files.add(fic);
                if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_GET_CONTENT)) {
                    getReadableFile(fic, callback);
                } else {
                    callback.onReadableFileDone(files);
                }
            } else {
                switchFile(fic);
            }
        }
    }

    /**
     * Keeps at most one entry per encoded path in multiselectFiles. When the clicked entry is pwd
     * itself, its presence in the list decides the toggle; for a child, toggleSelection's returned
     * state decides it.
     */
    private void switchFile(SMBFileroot fic) {
        if (fic.getEncodedPath().equals(pwd.getEncodedPath())) {
            //Click en padre
            boolean wasSelected = false;

            // After removing an entry, i is decremented so the element that shifted into that slot
            // is checked too; this clears duplicates.
            for (int i = 0; i < multiselectFiles.size(); i++) {
                if (multiselectFiles.get(i).getEncodedPath().equals(fic.getEncodedPath())) {
                    wasSelected = true;
                    multiselectFiles.remove(i);
                    i--;
                }
            }
            if (!wasSelected)
                multiselectFiles.add(fic);

        } else {
            //Click en hijo
            boolean isSelected = toggleSelection(fic);
            // All matches are removed first and re-added only if selected; e.g. selecting a child
            // that is already listed still leaves one copy.
            for (int i = 0; i < multiselectFiles.size(); i++) {
                if (multiselectFiles.get(i).getEncodedPath().equals(fic.getEncodedPath())) {
                    multiselectFiles.remove(i);
                    i--;
                }
            }
            if (isSelected)
                multiselectFiles.add(fic);
        }
        invalidateViews();
    }

    //Select pwd (IMPLEMENTS FilebrowserActivityInterface)
    protected void OnCurrentSelected() {
        // Treats the current directory as the picked item, with the same type checks as a long
        // press.
        onLongSelected(pwd);
    }

    /**
     * Synchronized so the observer reloads and user navigation do not interleave. For a
     * non-directory, it retries once on the external storage directory, or reports an error if
     * that is the path that failed. For a directory, it saves the old list state, parses the
     * children, switches pwd, fills the list, restores the state and re-aims the watcher, in that
     * order.
     */
    public synchronized void readDirectory(SMBFileroot dir) {
        if(!pwd.getEncodedPath().equals(dir.getEncodedPath()))
            sortMode=SMBSorter.Sort.NAME_ASC;
        Error.setText("");
        if (dir.isDirectory() == false) {
            String esd = StaticInterface.cmds.getExternalStorageDirectory();
            if (dir.getRealPath().equals(esd.toString())) {
                Error.setText("Unable read " + dir.getRealPath());
            } else {
                readDirectory(PluginManager.getNewSMBFilerootFile(esd));
            }
        } else {
            // Must run before pwd is reassigned, so the state is stored under the directory being
            // left.
            lastDirs.addDir(pwd, Files);
            Error.setText(dir.getRealPath());
            try {
                // children and exception are both set before fillDirectoryContent runs, which
                // reads them through getChildren and getException.
                children=getParsedFiles(dir);
                exception=null;
            }catch (SMBFilerootException e){
                exception=e;
                children=new SMBFileroot[0];
            }
            pwd = dir;
            fillDirectoryContent(this);
            lastDirs.restoreDir(pwd, Files);
            // Started after pwd changes, so onEvent compares event paths against the new
            // directory.
            fileObserverr.startWatching(pwd);
        }
    }

    //Helper
    protected void pauseFileWatcher() {
        fileObserverr.pauseFileWatcher();
    }

    //Helper
    protected void resumeFileWatcher() {
        // Resumes watching whatever pwd is at that moment.
        fileObserverr.resumeFileWatcher(pwd);
    }

    //Implements fbai
    @Override
    protected ArrayList<SMBFileroot> getSelectedFiles() {
        // Null in single-pick mode.
        return multiselectFiles;
    }

    /**
     * In single-pick mode the button picks pwd; in multi-pick mode it returns the collected list.
     */
    @Override
    protected void onSelectThisPressed() {
        //Select this pressed
        if (multiselectFiles == null) {
            OnCurrentSelected();
        } else {
            returnFiles();
        }
    }

    /**
     * An empty list finishes with RESULT_CANCELED. Otherwise the files go through
     * getReadableFiles, and the callback returns an ACTION_SEND_MULTIPLE intent whose EXTRA_STREAM
     * holds each file's encoded path as a Uri.
     */
    private void returnFiles() {
        final int numfiles = multiselectFiles.size();
        if (numfiles <= 0) {
            getActivity().setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            ArrayList<SMBFileroot> multiselectFiles = this.multiselectFiles;

            ExternalROModifierIface.onReadableFile onReadableFile = new ExternalROModifierIface.onReadableFile() {
                public void onReadableFileDone(ArrayList<SMBFileroot> files) {
                    // The callback expects exactly as many files back as were sent and throws
                    // otherwise.
                    if (files.size() != numfiles) {
                        throw new RuntimeException("Unexpected");
                    }
                    Intent retIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    ArrayList<Uri> myList = new ArrayList<Uri>();

                    for (SMBFileroot s : files) {
                        myList.add(Uri.parse(s.getEncodedPath()));
                    }
                    retIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, myList);

                    getActivity().setResult(Activity.RESULT_OK, retIntent);

                    finish();
                }
            };
            getReadableFiles(multiselectFiles, onReadableFile);
        }
    }

    public SMBFileroot getCurrentSMBFileroot() {
        // The directory the listing and any executor action refer to.
        return pwd;
    }

    public FileBrowserExecutor getCurrentExecutor() {
        // This fragment serves as its own executor.
        return this;
    }

    @Override
    public SMBFilerootException getException() {
        return exception;
    }


    @Override
    public SMBFileroot[] getChildren() {
        return children;
    }

    public void reload() {
        // Rereads pwd in place; the sort mode survives because the path is unchanged.
        readDirectory(pwd);
    }


    /////////**FILE EXECUTOR**/////////////
    //Not used
    public void showDialog(SMFragment.FloatingDialogCancelableDismissableBuilder dialogBuilder) {
        throw new RuntimeException("Unimplemented");
    }

    //Not used
    public void startActivityForResult(Intent intent, onActivityResultListener onActivityResult) {
        throw new RuntimeException("Unimplemented");
    }

    public void showWaiting(SMBFileroot dir) {
        throw new RuntimeException("Unnedeed");
    }

    public Bitmap getRootFolderIcon() {
        // Delegates to the current directory.
        return pwd.getRootFolderIcon();
    }

    public String getProcesingDir() {
        // Packed entries report their encoded path; all others report their real path.
        return pwd instanceof SMBFilerootPacked ? pwd.getEncodedPath() : pwd.getRealPath();
    }

    @Override
    public void setSortOrder(SMBSorter.Sort kind) {
        // Kept only until readDirectory moves to another path.
        sortMode=kind;
    }

    @Override
    public SMBSorter.Sort getShortOrder() {
        return sortMode;
    }

    @Override
    public void close() {
throw new RuntimeException("Unimplemented");
    }

    @Override
    public void bookmarkCurrent() {
        throw new RuntimeException("Unexpected");
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Delegates to the shared handler, with the sort view as anchor; an id that handler
        // rejects throws.
        if(!onIdClicked(item.getItemId(),findViewById(R.id.sort))){
            throw new RuntimeException("UNEXPECTED "+item.getItemId());
        }
        return true;
    }

    //Implementation with local variables
    private class smaStatus extends FileBrowserActivityInterface.fbaiStatus {
        private SMBFileroot pwd;


        public smaStatus(FileBrowserActivityInterface parent) {
            super(parent);
        }
    }

}
