/*
 * Shows a floating dialog listing the saved connection URIs, sorted, followed by local storage
 * folders found on the device. It reports the entry the user picks through the abstract
 * onUriSelected, together with a checkbox state passed as newBrowser. A click picks an entry and
 * closes the dialog. A long click opens a menu to delete, edit, open or inspect an entry; a delete
 * or a finished edit rebuilds the dialog through relaunch so the list is reloaded. Buttons add a
 * connection, bookmark the current folder, or open the base directory, and subclasses can narrow
 * the list through filterUris.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.devwom.smbrowserlibrary.widgets.ViewsFactory;
import os.devwom.smbrowserlibrary.widgets.propertiesDialog;

public abstract class newUriSelectorDialog extends FloatingDialogBuilder {

    final boolean allowAdd;
    final boolean allowNewBrowse;
    private final FileBrowserExecutor mBrowser;
    CheckBox newBrowse;
    private boolean containsUri(Uri uri,ArrayList<PluginManager.connectionInfo> arr )
    {
        for( PluginManager.connectionInfo c:arr)
        {
            if(c.uri.toString().equals(uri.toString()))
                return true;
        }
        return false;
    }

    @TargetApi(8)
    private void addSystemDirs(ArrayList<PluginManager.connectionInfo> vals)
    {
        if (System.getenv("SECONDARY_STORAGE")!=null)
        {
            Uri uri = Uri.parse("file://"+System.getenv("SECONDARY_STORAGE"));
            if(!uri.toString().endsWith("/"))
                uri=Uri.parse(uri.toString()+"/");
            if(!containsUri(uri, vals))
                vals.add(new PluginManager.connectionInfo("Sec. Storage", uri, StaticInterface.cmds.gitDirBitmap()));
        }
        // extraDirs and extraNames are paired by index, so any new folder needs an entry in both.
        // The check after the loop throws when their lengths differ.
        String extraDirs[]={StaticInterface.cmds.getContext().getFilesDir().getParent()};
        String extraNames[]={"DATA home"};
        int i;
        for(i=0;i<extraDirs.length;i++)
        {
            File f= new File(extraDirs[i]);
            if(f.exists())
            {
                // The URI is built from the path returned by convertExternalStorageToShell, not
                // from f directly.
                Uri uri = Uri.fromFile(new File(StaticInterface.cmds.convertExternalStorageToShell(f.getAbsolutePath())));
                if(!uri.toString().endsWith("/"))
                    uri=Uri.parse(uri.toString()+"/");
                if(!containsUri(uri, vals))
                    vals.add(new PluginManager.connectionInfo(extraNames[i], uri, StaticInterface.cmds.gitDirBitmap()));
            }
        }
        if(extraDirs.length!=extraNames.length)
            throw new RuntimeException("Bad implementation");
        // The DIRECTORY_ constants and getExternalStoragePublicDirectory need API level 8, hence
        // this check and TargetApi(8). Older devices list only the folders added above.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
            {

                String Dirs[] = {
                    Environment.DIRECTORY_ALARMS,
                    Environment.DIRECTORY_DCIM,
                    Environment.DIRECTORY_DOWNLOADS,
                    Environment.DIRECTORY_MOVIES,
                    Environment.DIRECTORY_MUSIC,
                    Environment.DIRECTORY_NOTIFICATIONS,
                    Environment.DIRECTORY_PICTURES,
                    Environment.DIRECTORY_PODCASTS,
                    Environment.DIRECTORY_RINGTONES

                };
                for(i=0;i<Dirs.length;i++)
            {
                File f= Environment.getExternalStoragePublicDirectory(Dirs[i]);
                if(f.exists())
                {
                    Uri uri = Uri.fromFile(new File(StaticInterface.cmds.convertExternalStorageToShell(f.getAbsolutePath())));
                    if(!uri.toString().endsWith("/"))
                        uri=Uri.parse(uri.toString()+"/");
                    if(!containsUri(uri, vals))
                    vals.add(new PluginManager.connectionInfo(Dirs[i], uri, StaticInterface.cmds.gitDirBitmap()));
                }
            }

            }

    }
    public newUriSelectorDialog(FileBrowserExecutor p)
    {
        this(p,true,true);
    }
    public newUriSelectorDialog(final FileBrowserExecutor browser,boolean allowAdd,boolean allowNewBrowse)
    {
        super(browser.getActivity());
        mBrowser = browser;
        Activity ac = mBrowser.getActivity();
        ArrayList<PluginManager.connectionInfo> vals = PluginManager.getUris(ac);
        // Only the saved URIs are sorted; system folders are appended after them, in the order
        // addSystemDirs finds them.
        Collections.sort(vals);
        addSystemDirs(vals);

        {
            // The checkbox is created even when it is not shown, because every selection path
            // reads its state. When hidden it stays unchecked, so selections then report false.
            newBrowse = ViewsFactory.createCheckBox(ac);
            newBrowse.setText(R.string.openinnewtab);
            newBrowse.measure(0,0);
            if(allowNewBrowse)
                setView(newBrowse);
            newBrowse.setChecked(allowNewBrowse&&StaticInterface.pref.getBookmarksOnNewBrowse());
            this.allowAdd=allowAdd;
            this.allowNewBrowse=allowNewBrowse;
            // Changing the box saves the choice as the default for later dialogs.
            newBrowse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    StaticInterface.pref.setBookmarksOnNewBrowse(isChecked);
                }
            });
        }
        UrisAdapter adapter = new UrisAdapter(ac,vals) {

            @Override
            public void onClick(PluginManager.connectionInfo item) {
                newUriSelectorDialog.this.onUriSelected(item.uri, newBrowse.isChecked());
                newUriSelectorDialog.this.dismiss();
            }

            @Override
            public boolean onLongClick(PluginManager.connectionInfo item) {
                return newUriSelectorDialog.this.longClickItem(item);
            }

        };
        // A subclass's filterUris may replace or shrink the adapter; when no entries are left, no
        // list is set.
        adapter = filterUris(adapter);
        if(adapter.getCount()>0) {
            setAdapter(adapter, null);
        }

        DialogInterface.OnClickListener buttonCLicker = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        addConnection();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        newUriSelectorDialog.this.onUriSelected(Uri.parse("file://"+StaticInterface.pref.getBaseDir()),newBrowse.isChecked());
                        break;
                    // Bookmarks the current folder, then falls through to default, which only
                    // breaks.
                    case DialogInterface.BUTTON_NEUTRAL:
                        browser.bookmarkCurrent();
                    default:
                        break;
                }
            }
        };

        // The add-connection and bookmark buttons appear only when allowAdd is true, while the
        // HOME button is always set.
        if(allowAdd)
        {
            setPositiveButton(R.string.addconnection, buttonCLicker);
            setNeutralButton(R.string.addthisfolder, buttonCLicker);
        }
        setNegativeButton("HOME", buttonCLicker);

    }

    protected  UrisAdapter filterUris(UrisAdapter adapter)
    {
        return adapter;
    }
    private void relaunch()
    {
        // The replacement dialog forwards its selections and its filter to this instance. The
        // caller's onUriSelected therefore still gets the result after this dialog is dismissed.
        final newUriSelectorDialog previous = this;
        // Keeps the caller's choices: adding, new tabs and the filter of the entries.
        newUriSelectorDialog d = new newUriSelectorDialog(this.mBrowser, allowAdd, allowNewBrowse) {
            @Override
            public void onUriSelected(Uri uri, boolean newBrowse) {
                // Uses the relaunched dialog's own checkbox state
                previous.onUriSelected(uri, this.newBrowse.isChecked());
            }

            @Override
            protected UrisAdapter filterUris(UrisAdapter adapter) {
                return previous.filterUris(adapter);
            }

        };
        // This dialog is dismissed before the fresh one, built from a reloaded URI list, is shown.
        dismiss();
        d.show();
    }
    protected  boolean longClickItem(final PluginManager.connectionInfo item)
    {
        final Context ac = mBrowser.getActivity();

        final String options[] = new String[] {
                ac.getString(R.string.delete),
                ac.getString(R.string.edit),
                ac.getString(R.string.open),
                ac.getString(R.string.properties)
        };
        FloatingDialogBuilder viewDialog = new FloatingDialogBuilder(ac);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,final int pos) {
                // Indexes match the options array: 0 deletes, 1 edits, 2 opens, and anything else
                // shows properties.
                if(pos==0)
                {
                    PluginManager.removeConfig(mBrowser, item.uri);
                    relaunch();
                }else
                if(pos==1)
                {
                    PluginManager.editConfig(mBrowser, item.uri,
                            new PluginInterface.onCreateConectionListener() {

                                @Override
                                public void onCreateConnection(Uri actualUri) {
                                    // Called back when editing produces a connection; it reopens
                                    // the dialog with the updated list.
                                    relaunch();
                                }
                            });
                }else
                    if(pos==2)
                {
                    onUriSelected(item.uri, newBrowse.isChecked());
                    dismiss();

                }
                    else {
                        try {
                            propertiesDialog f;
                            // parseUri resolves the entry's URI to a file object for the
                            // properties dialog. Failures are only printed, and no dialog appears.
                            f = new propertiesDialog(mBrowser.getActivity(),
                                    PluginManager.parseUri(mBrowser, item.uri, null));
                            f.show();
                        } catch (PluginInterface.MalformedUri e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Closes this dialog after every choice, including edit, whose callback later
                    // opens a fresh dialog through relaunch.
                    dismiss();
            }
        };

        viewDialog.setItems(options, l);
        viewDialog.show();
        // Returns true so the long click is consumed and does not also run as a click.
        return true;
    }
    public abstract void onUriSelected(Uri chooosedUri,boolean newBrowser);
    private void addConnection() {
        PluginManager.newConnectionDialog d = new
                PluginManager.newConnectionDialog( mBrowser) {

                    @Override
                    public void onCreateConnection(Uri newConnection) {
                        // A newly created connection goes straight to onUriSelected with the
                        // checkbox state, as if the user had picked it from the list.
                        newUriSelectorDialog.this.onUriSelected(newConnection,newBrowse.isChecked());
                    }
                };
        d.show();
    }





}
