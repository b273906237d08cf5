/*
 * An Android activity for creating or editing one sharing configuration: a disk image, an
 * encrypted image, a folder, or a set of folders. onCreate picks the entry from the intent's data
 * path through configImageDB, or starts a new one whose kind comes from the intent action.
 * updateContent redraws the widgets from Image and the live share state, and testConfig compares
 * the screen with the stored record to decide whether the save button shows. updateNewVirtual
 * checks the form, then either builds a new image on a background thread through createImage or
 * writes the screen values with saveWithScreenValues. A RetainConfig object carries Image,
 * imageType, the progress dialog and the folder list across configuration changes.
 */
package os.devwom.usbsharer;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharer.browser.FileBrowserActivity;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImageDB;
import os.devwom.usbsharer.kerneldrivers.nbdDownloaderDilalog;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.utils.Fileroot;
import os.devwom.utils.ImageFilePath;
import os.devwom.utils.SystemTools;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.utils.myProgressDialog;
import os.devwom.utils.myUtils;
import os.devwom.widget.LunsWidget;
import os.devwom.widget.SizeTextController;
import os.devwom.widget.SizeTextView;

/**
 * Activity for one configImage; it is the listener for its own buttons, text field, spinners,
 * checkbox, action bar tabs and share actions, and each of those callbacks ends in testConfig or
 * updateContent.
 */
public class imgManager extends usbEventsHandler implements View.OnClickListener, TextWatcher, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, actionManager.ActionDoneListener, AdapterView.OnItemSelectedListener, ActionBar.TabListener {
    /**
     * Intent action for a new multi-folder entry; onCreate checks it only when the intent carries
     * no data URI.
     */
    protected static final String ACTION_MULTIFOLDER = "ACTION_MULTIFOLDER";
    /**
     * Intent action for a new encrypted image; any other action without data gives a plain IMAGE.
     */
    protected static final String ACTION_VIRTUAL_IMAGE_ENCRYPTED = "ACTION_VIRTUAL_IMAGE_ENCRYPTED";
    /**
     * Request codes for startActivityForResult; onActivityResultFromParent routes each result by
     * these values.
     */
    private static final int RQ_DIRNAME = 1;
    private static final int RQ_MOUNTPOINT = 2;
    private static final int RQ_PICK_IMAGE = 3;
    private static final int RQ_MULTI_FOLDER = 4;

    /**
     * The ordinals are used directly as positions in the sharemode spinner (setSelection(ordinal)
     * and values()[position]), so reordering the constants changes which entry each mode maps to.
     */
    private enum SHARES_MODE {
        ASK, RO, RW
    }

    private static final String LOG_TAG = imgManager.class.getName();
    /**
     * Null while a new entry is being created, and set once an entry is loaded, saved or built;
     * updateContent and updateIcon branch on this.
     */
    private configImage Image;
    private View menuDeleteItem;
    private Button menuMountItem;
    private View menuBrowseItem;
    /**
     * Its title is set by usbShare.updateShareAndStatus, and onOptionsItemSelected reads the title
     * back to pick between share, force share and unshare.
     */
    private MenuItem menuUnshareItem;
    private ListView selecteddirs;
    private MultiDirAdapter selectedlistAdapter;
    private usbEventsListener usblistener;
    /**
     * Holds the size field: the typed size for a new image, the measured size for existing
     * entries, and the summed size for multi-folder lists.
     */
    private SizeTextController size;
    /**
     * Path of a custom icon; it is compared with the stored icon in isConfigEqual and written by
     * saveWithScreenValues.
     */
    private String iconPath;

    /**
     * Must be null on entry to onCreate; it is then either taken from the previous instance or
     * built new, and it outlives rotations.
     */
    RetainConfig retainConfig = null;
    /**
     * Stays NONE only until onCreate resolves the kind; onCreate throws if it is still NONE after
     * that.
     */
    private configImage.KindOfImage imageType = configImage.KindOfImage.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When usbShare.compruebaVencido returns true, the activity stops setting itself up here
        // and no layout is installed.
        if(usbShare.compruebaVencido(this)) {
            return;
        }

        // The window feature has to be requested before setContentView, which is why these two
        // calls come in this order.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.imgcreator);
        setProgressBarIndeterminateVisibility(false);

        // A false result from sysManager.init closes the screen quietly, while an exception goes
        // to the report-and-close path.
        try {
            if (!sysManager.init(this)) {
                finish();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            sysManager.askReportAndClose(this, e);
            return;
        }

        // Guards the rule that a fresh instance starts with no retained state of its own.
        if(retainConfig != null) {
            throw new RuntimeException("Unexpected");
        }
        // Returns the object from the previous instance's onRetainNonConfigurationInstance, or
        // null on a first launch.
        retainConfig = (RetainConfig) getLastNonConfigurationInstance();

        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.addmultidirs).setOnClickListener(this);
        findViewById(R.id.rmselected).setOnClickListener(this);
        findViewById(R.id.shareselected).setOnClickListener(this);
        findViewById(R.id.shareitsdirs).setOnClickListener(this);
        findViewById(R.id.shareall).setOnClickListener(this);
        findViewById(R.id.legend).setOnClickListener(this);
        findViewById(R.id.selectdirname).setOnClickListener(this);
        findViewById(R.id.selectmountpoint).setOnClickListener(this);
        findViewById(R.id.icon).setOnClickListener(this);

        menuDeleteItem = findViewById(R.id.delete_conf);
        menuDeleteItem.setOnClickListener(this);
        menuBrowseItem = findViewById(R.id.browse);
        menuBrowseItem.setOnClickListener(this);
        menuMountItem = (Button) findViewById(R.id.mount);
        menuMountItem.setOnClickListener(this);
        ((EditText) findViewById(R.id.mountpoint)).addTextChangedListener(this);
        ((Spinner) findViewById(R.id.sharemode)).setOnItemSelectedListener(this);
        ((Spinner) findViewById(R.id.sharemode)).setAdapter(myUtils.getSpinnerAdapter(this, R.array.share_modes));
        ((Spinner) findViewById(R.id.image_type)).setAdapter(myUtils.getSpinnerAdapter(this, R.array.image_type));
        ((Spinner) findViewById(R.id.autounsharemode)).setOnItemSelectedListener(this);
        ((Spinner) findViewById(R.id.autounsharemode)).setAdapter(myUtils.getSpinnerAdapter(this,
                new String[]{getString(R.string.autounshare), getString(R.string.delayunshare), getString(R.string.dontautounshare)}));
        ((CompoundButton) findViewById(R.id.shareencrypted_partitioned)).setOnCheckedChangeListener(this);

        Spinner mapWheel = (Spinner) findViewById(R.id.mapw);
        mapWheel.setAdapter(myUtils.getSpinnerAdapter(this, R.array.map_values));
        mapWheel.setOnItemSelectedListener(this);

        Uri data = getIntent().getData();
        MultiDirAdapter prevAdapter;
        // A first launch builds a new RetainConfig, where Image is still null and imageType still
        // NONE. A restored one hands back the folder adapter that the old instance created.
        if (retainConfig == null) {
            retainConfig = new RetainConfig(Image, imageType, this);
            prevAdapter = null;
        } else {
            prevAdapter = retainConfig.selectedlistAdapter;
        }
        // img is non-null only while createImage's progress dialog is running; otherwise the entry
        // is resolved again from the intent, even after a rotation.
        if (retainConfig.img == null) {
            this.Image = null;

            if (data != null) {
                configImage im1 = null;
                String fichero = data.getPath();
                Fileroot rec = new Fileroot(fichero);
                if (rec.isLink()) {
                    Toast.makeText(this, R.string.solvinglink, Toast.LENGTH_LONG).show();
                    try {
                        fichero = usbSharerManager.realpath(sysManager.getUnemulatedPath(fichero));
                    } catch (FileNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    // The lookup is tried first with the path as given, then with its resolved
                    // real path. Entries that are not multi-folder always end up keyed by the real
                    // path. Any exception here is printed and the path keeps its last value.
                    try {
                        im1 = configImageDB.getRecord(this, fichero);
                        if (im1 == null) {
                            fichero = usbSharerManager.realpath(sysManager.getUnemulatedPath(fichero));
                            im1 = configImageDB.getRecord(this, fichero);
                        }
                        if (!im1.isMultiDir()) {
                            fichero = usbSharerManager.realpath(sysManager.getUnemulatedPath(fichero));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The final lookup uses whichever path the steps above settled on.
                this.Image = configImageDB.getRecord(this, fichero);

                // A record found only under the earlier path is moved: the old record is deleted
                // and a copy keyed by the new path is stored. With no record at all, a new entry
                // gets a mount point under getMntsDir(). For example, /x/disk.img gets
                // <baseDir>mnts/disk.img.
                if (this.Image == null) {
                    if (im1 != null) {
                        configImageDB.deleteRecord(this, im1);
                        this.Image = new configImage(im1, fichero);
                        configImageDB.setRecord(this, this.Image);
                    } else {
                        this.Image = new configImage(fichero, new File(getMntsDir(), new File(fichero).getName()).toString());
                    }
                }

                // Entries that cannot be shared read-write are forced to RO, and that change is
                // saved right away.
                if (!this.Image.canShareRW() && this.Image.getShareMode() != configImage.ShareMode.RO) {
                    this.Image.setShareMode(configImage.ShareMode.RO);
                    configImageDB.setRecord(this, this.Image);
                }

                imageType = this.Image.getImageType();
            } else {
                if (ACTION_MULTIFOLDER.equals(getIntent().getAction())) {
                    imageType = configImage.KindOfImage.MULTI_FOLDER;
                } else if (ACTION_VIRTUAL_IMAGE_ENCRYPTED.equals(getIntent().getAction())) {
                    imageType = configImage.KindOfImage.IMAGE_ENCRYPTED;
                } else {
                    imageType = configImage.KindOfImage.IMAGE;
                }

                // Multi-folder entries are read-only, so the share mode spinner starts on RO for
                // them.
                if (imageType == configImage.KindOfImage.MULTI_FOLDER) {
                    ((Spinner) findViewById(R.id.sharemode)).setSelection(SHARES_MODE.RO.ordinal());
                }
            }
        } else {
            // Rebinds the running progress dialog to this new instance, and restores the entry and
            // kind that onRetainNonConfigurationInstance stored.
            retainConfig.img.startDialog(this); //Force restore listener
            this.Image = retainConfig.Image;
            imageType = retainConfig.imageType;
        }

        if (imageType == configImage.KindOfImage.NONE) {
            throw new RuntimeException("Unexpected image type");
        }

        size = new SizeTextController((SizeTextView) findViewById(R.id.size), this);
        size.setEditableSizeinMb(5);

        // A retained adapter is passed on so that the folder list and its checks survive a
        // rotation.
        if (imageType == configImage.KindOfImage.MULTI_FOLDER) {
            onCreateMultidirs(prevAdapter);
        } else {
            // The add-folders button only applies to multi-folder entries.
            findViewById(R.id.addmultidirs).setVisibility(View.GONE);
        }

        configureActionBar();

        if (this.Image != null) {
            // The stored folders fill the list. The mapping spinner is moved to the entry whose
            // text equals the stored mount point; if none matches, it keeps its default position.
            if (imageType == configImage.KindOfImage.MULTI_FOLDER && this.Image.getEmulatedMultiDirs() != null) {
                selectedlistAdapter.replace(this.Image.getEmulatedMultiDirs());

                String map = this.Image.getEmulatedMountPoint();
                Spinner mapping = (Spinner) findViewById(R.id.mapw);
                if (map != null) {
                    String[] v = getResources().getStringArray(R.array.map_values);
                    for (int i = 0; i < v.length; i++) {
                        if (map.equals(v[i])) {
                            mapping.setSelection(i, false);
                            break;
                        }
                    }
                }
            }
            // Only image kinds have an editable mount point; folders and multi-folder sets have
            // none to show.
            if (imageType == configImage.KindOfImage.IMAGE || imageType == configImage.KindOfImage.IMAGE_ENCRYPTED) {
                ((EditText) findViewById(R.id.mountpoint)).setText(this.Image.getEmulatedMountPoint());
            }
            iconPath = this.Image.getIconPath();
        }
        // menuUnshareItem is still null here, so this call returns without doing anything; the
        // screen is first filled once onCreateOptionsMenu runs.
        updateContent();
    }

    /**
     * Sets up the multi-select folder list. A reused adapter is rebound to the new ListView and
     * size controller through updateUiControls, because the old views died with the previous
     * instance.
     */
    private void onCreateMultidirs(MultiDirAdapter prevAdapter) {
        // The size field starts uninitialised; the adapter fills it from the selected folders once
        // updateUiControls binds it below.
        size.setUninit();
        selecteddirs = (ListView) findViewById(R.id.selectedlist);
        selecteddirs.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        selecteddirs.setFocusableInTouchMode(true);
        selecteddirs.setItemsCanFocus(false);
        if(prevAdapter == null) {
            selectedlistAdapter = new MultiDirAdapter(this, false);
            // The new adapter is stored in retainConfig so that the next instance after a rotation
            // can reuse it.
            retainConfig.selectedlistAdapter = selectedlistAdapter;
        } else {
            selectedlistAdapter = prevAdapter;
        }
        selectedlistAdapter.updateUiControls(selecteddirs, size);
        selecteddirs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap toggles the item's checked state, so the bulk buttons are enabled again
                // and the rows are redrawn.
                enableMultiDirsActions();
                selectedlistAdapter.notifyDataSetChanged();
            }
        });
        selecteddirs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
                // A long press shows the entry's size and database path, and returns true so the
                // press is not also handled as a click.
                SizeTextController ctrl = ((MultiDirAdapter) adapter.getAdapter()).getItem(position);
                String txt = ctrl.getPretySize() + " " + ctrl.getEntry().getDBPath();
                Toast.makeText(getBaseContext(), txt, Toast.LENGTH_LONG).show();
                return true;
            }
        });
        selecteddirs.setAdapter(selectedlistAdapter);
    }

    @Override
    protected void onDestroy() {
        // selectedlistAdapter exists only for multi-folder entries, hence the null check.
        if(selectedlistAdapter != null)
            selectedlistAdapter.destroy();
        super.onDestroy();
    }

    /**
     * Sets up the action bar: a LUN spinner whose changes redraw the screen, two tabs that
     * onTabSelected turns into panel switches, and the default icon for the entry's kind.
     */
    private void configureActionBar() {
        final ActionBar actionBar = getActionBar();
        LunsWidget.configureActionBarSpinner(actionBar, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateContent();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateContent();
            }
        });

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.addTab(
                actionBar.newTab()
                        .setText(R.string.tab_img_manager_main)
                        .setTabListener(this));
        actionBar.addTab(
                actionBar.newTab()
                        .setText(R.string.tab_img_manager_share_options)
                        .setTabListener(this));

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // getDefaultIcon needs imageType to be resolved already; it throws for NONE.
        actionBar.setIcon(getDefaultIcon());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // USB events are listened for only while the activity is in the foreground; the callbacks
        // at the end of the class all lead to updateContent.
        usblistener = new usbEventsListener(this);
        updateContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is unregistered and dropped, so a later onResume starts with a new one.
        if (usblistener != null) {
            usblistener.unregister();
        }
        usblistener = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Mirrors the check in onCreate; when it returns true, no menu is inflated and
        // menuUnshareItem stays null, so updateContent keeps doing nothing.
        if(usbShare.compruebaVencido(this)) {
            return true;
        }

        getMenuInflater().inflate(R.menu.menuimgmanager, menu);
        // This is the last field that updateContent needs, so the call below is the first one that
        // actually fills the screen.
        menuUnshareItem = menu.findItem(R.id.unshare);
        updateContent();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = false;
                break;
            case R.id.unshare:
                // Saves any edits before sharing. If validation fails, only a toast is shown, and
                // the share action below still runs with the current Image.
                updateNewVirtual(false);

                actionManager.ShareAction sa;
                // The action is chosen from the menu item's current title. A title other than
                // these three throws, so the titles set by updateShareAndStatus must stay in step
                // with this check.
                if (menuUnshareItem.getTitle().toString().equals(getString(R.string.share))) {
                    sa = actionManager.ShareAction.SHARE;
                } else if (menuUnshareItem.getTitle().toString().equals(getString(R.string.forceshare))) {
                    sa = actionManager.ShareAction.FORCE_SHARE;
                } else if (menuUnshareItem.getTitle().toString().equals(getString(R.string.unshare))) {
                    sa = actionManager.ShareAction.UNSHARE;
                } else {
                    throw new RuntimeException("UX");
                }

                // The LUN comes from the action bar spinner, and the size in bytes and file count
                // come from the size controller.
                retainConfig.doShareAction(this, Image, sa, getUsingLun(), size.getSizeInBytes(), size.getNumFiles());
                result = false;
                break;
            case R.id.help:
                help.show(this);
                result = false;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Redraws the controls for image entries. setLun runs first so that getUsingLun reports the
     * image's own LUN while it is shared. A mounted image can be unmounted and browsed, but not
     * shared or deleted. An unmounted but shared image can be neither mounted nor deleted.
     */
    private void updateContentImage() {
        TextView message = (TextView) findViewById(R.id.status_bar);

        menuDeleteItem.setVisibility(View.VISIBLE);

        setLun();
        boolean isShared = sysManager.isShared(Image.getUnEmulatedPath());
        usbShare.updateShareAndStatus(this, getUsingLun(), menuUnshareItem, message, false, isShared, size);
        menuMountItem.setVisibility(View.VISIBLE);
        boolean mounted = Image.isMounted();

        // For plain images, the checkbox means encrypted sharing and is shown only for LUKS
        // images. For folders, it means partitioned sharing.
        if (!Image.isDirectory() && !Image.isMultiDir()) {
            ((CompoundButton) findViewById(R.id.shareencrypted_partitioned)).setText(R.string.shareencrypted);
            boolean showStatus = Image.isLuks();
            findViewById(R.id.shareencrypted_partitioned).setVisibility(showStatus ? View.VISIBLE : View.INVISIBLE);
        } else {
            ((CompoundButton) findViewById(R.id.shareencrypted_partitioned)).setText(R.string.partitioned);
        }

        if (mounted) {
            menuMountItem.setText(R.string.umount);
            menuUnshareItem.setVisible(false);
            menuDeleteItem.setVisibility(View.GONE);
            menuBrowseItem.setVisibility(View.VISIBLE);
        } else {
            menuMountItem.setText(R.string.mount);
            if (isShared) {
                menuMountItem.setVisibility(View.GONE);
                menuDeleteItem.setVisibility(View.GONE);
            }
        }
        // This repeats the browse visibility already set in the mounted branch, and also covers
        // the unmounted case.
        menuBrowseItem.setVisibility(mounted ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after the ListView has restored its checked items, so the bulk buttons match
        // the restored checks.
        enableMultiDirsActions();
    }

    /**
     * Redraws the controls for single-folder entries. A folder can be deleted only while it is not
     * shared.
     */
    private void updateContentFolder() {
        findViewById(R.id.imageoptions).setVisibility(View.GONE);
        ((CompoundButton) findViewById(R.id.shareencrypted_partitioned)).setText(R.string.partitioned);
        TextView message = (TextView) findViewById(R.id.status_bar);
        boolean isShared = sysManager.isShared(Image.getUnEmulatedPath());
        menuDeleteItem.setVisibility(isShared ? View.GONE : View.VISIBLE);

        setLun();
        usbShare.updateShareAndStatus(this, getUsingLun(), menuUnshareItem, message, false, isShared, size);

        Fileroot f = new Fileroot(Image.getUnEmulatedPath());
        // For a missing folder, the status shows red text. The share item stays enabled only when
        // its title is unshare, so a vanished folder can still be unshared but not shared.
        if (!f.exists()) {
            message.setTextColor(Color.RED);
            message.setText(R.string.imagenotexist);
            menuUnshareItem.setEnabled(menuUnshareItem.getTitle().equals(getString(R.string.unshare)));
        }
    }

    /**
     * Redraws the controls for multi-folder entries: the folder list is shown, and the
     * single-directory chooser is hidden.
     */
    private void updateMultifolder() {
        findViewById(R.id.nomultifolders).setVisibility(View.GONE);
        ((CompoundButton) findViewById(R.id.shareencrypted_partitioned)).setText(R.string.partitioned);
        findViewById(R.id.selectdirname).setVisibility(View.GONE);
        findViewById(R.id.multifolders).setVisibility(View.VISIBLE);
        TextView message = (TextView) findViewById(R.id.status_bar);
        boolean isShared = sysManager.isShared(Image.getUnEmulatedPath());
        menuDeleteItem.setVisibility(isShared ? View.GONE : View.VISIBLE);

        setLun();
        usbShare.updateShareAndStatus(this, getUsingLun(), menuUnshareItem, message, false, isShared, size);
    }

    @Override
    public void updateContent() {
        // Both fields are set only after onCreate and onCreateOptionsMenu have run; an earlier
        // call, or one after an expired check, does nothing.
        if (menuDeleteItem == null || menuUnshareItem == null) {
            return;
        }
        // Every action button starts hidden, and the per-kind methods below show the ones that
        // apply.
        menuBrowseItem.setVisibility(View.GONE);
        menuDeleteItem.setVisibility(View.GONE);
        menuMountItem.setVisibility(View.GONE);

        if (Image != null) {
            // Setting the selection fires onItemSelected, which in turn runs testConfig.
            switch (Image.getShareMode()) {
                case RO:
                    ((Spinner) findViewById(R.id.sharemode)).setSelection(SHARES_MODE.RO.ordinal());
                    break;
                case RW:
                    ((Spinner) findViewById(R.id.sharemode)).setSelection(SHARES_MODE.RW.ordinal());
                    break;
                case Ask:
                    ((Spinner) findViewById(R.id.sharemode)).setSelection(SHARES_MODE.ASK.ordinal());
                    break;
                default:
                    throw new RuntimeException("Unexpected");
            }

            ((Button) findViewById(R.id.save)).setText(R.string.save);
            ((Button) findViewById(R.id.save)).setEnabled(false);
            ((Button) findViewById(R.id.save)).setVisibility(View.GONE);
            findViewById(R.id.image_type_layout).setVisibility(View.GONE);
            TextView aux = (TextView) findViewById(R.id.name);
            // The hidden EditText still receives the name, because updateNewVirtual reads the name
            // from it when saving an existing entry.
            aux.setText(Image.getName());
            aux.setVisibility(View.GONE);
            aux = (TextView) findViewById(R.id.name_txt);
            aux.setText(Image.getName());
            aux.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.dirname)).setText(Image.getDirName());
            findViewById(R.id.selectdirname).setVisibility(View.GONE);
            // Spinner positions are 0 for immediate auto-unshare, 1 for delayed and 2 for none.
            // For example, autoUnshare true with a delay of 10 gives position 1, the same mapping
            // used by saveWithScreenValues and isConfigEqual.
            int autounshareMode = 0;
            if (!Image.getAutoUnshare()) {
                autounshareMode = 2;
            } else if (Image.getDelayedUnshare() != 0) {
                autounshareMode = 1;
            }
            ((Spinner) findViewById(R.id.autounsharemode)).setSelection(autounshareMode);
            ((CompoundButton) findViewById(R.id.shareencrypted_partitioned)).setChecked(Image.getEncryptedPartitionedShare());

            switch (imageType) {
                case FOLDER:
                    updateContentFolder();
                    break;
                case MULTI_FOLDER:
                    updateMultifolder();
                    break;
                case IMAGE_ENCRYPTED:
                case IMAGE:
                    updateContentImage();
                    break;
                default:
                    throw new RuntimeException("Unexpected type");
            }
            // Multi-folder sizes come from the adapter, so only the other kinds measure the entry
            // here. A FileNotFoundException marks the entry as missing and disables mount, leaving
            // only unshare possible.
            if (imageType != configImage.KindOfImage.MULTI_FOLDER) {
                try {
                    size.updateSize(Image);
                } catch (FileNotFoundException e) {
                    ((TextView) findViewById(R.id.status_bar)).setTextColor(Color.RED);
                    ((TextView) findViewById(R.id.status_bar)).setText(R.string.imagenotexist);
                    menuMountItem.setEnabled(false);
                    menuUnshareItem.setEnabled(menuUnshareItem.getTitle().equals(getString(R.string.unshare)));
                }
            }
        } else { //New image
            // For a new entry, the share item is hidden and the save button becomes create, which
            // is the label that onClick and testConfig check for.
            TextView aux = (TextView) findViewById(R.id.name_txt);
            aux.setVisibility(View.GONE);
            ((Button) findViewById(R.id.save)).setText(R.string.create);
            menuUnshareItem.setVisible(false);

            if (imageType == configImage.KindOfImage.MULTI_FOLDER) {
                findViewById(R.id.nomultifolders).setVisibility(View.GONE);
                findViewById(R.id.image_type_layout).setVisibility(View.GONE);
                ((CompoundButton) findViewById(R.id.shareencrypted_partitioned)).setText(R.string.partitioned);
                findViewById(R.id.selectdirname).setVisibility(View.GONE);
                findViewById(R.id.multifolders).setVisibility(View.VISIBLE);
            } else {
                ((CompoundButton) findViewById(R.id.shareencrypted_partitioned)).setText(R.string.shareencrypted);
                String storeFolder = ((TextView) findViewById(R.id.dirname)).getText().toString();
                // Without an absolute folder already entered, the image folder defaults to
                // getImgsDir().
                if (storeFolder == null || !storeFolder.startsWith("/")) {
                    ((TextView) findViewById(R.id.dirname)).setText(getImgsDir());
                }
            }
        }
        updateIcon();
        testConfig();
    }

    /**
     * Maps the entry kind to its drawable; NONE, or any other kind, throws.
     */
    private int getDefaultIcon() {
        int iconId;
        switch (imageType) {
            case FOLDER:
                iconId = R.drawable.file_folder;
                break;
            case MULTI_FOLDER:
                iconId = R.drawable.multi_folder;
                break;
            case IMAGE:
                iconId = R.drawable.mediaflash;
                break;
            case IMAGE_ENCRYPTED:
                iconId = R.drawable.lmediaflash;
                break;
            default:
                throw new RuntimeException("Unexpected type");
        }
        return iconId;
    }

    private void updateIcon() {
        ImageView icon = (ImageView) findViewById(R.id.icon);
        // A custom icon is decoded only for a saved entry that has an icon path. A bitmap that
        // fails to decode falls back to the kind's default icon.
        if (iconPath == null || Image == null) {
            icon.setImageResource(getDefaultIcon());
        } else {
            // The bitmap is decoded square and downsampled to the widget size in pixels, which
            // limits the memory it uses.
            int sz = (int) getResources().getDimension(R.dimen.widgetsize);
            Bitmap bmp = Bitmaps.decodeSquaredSampledBitmap(iconPath, sz);
            if (bmp != null) {
                icon.setImageBitmap(bmp);
            } else {
                icon.setImageResource(getDefaultIcon());
            }
        }
    }

    /**
     * While the entry is shared, the LUN spinner is set to the entry's LUN and locked; otherwise
     * the user may pick any LUN.
     */
    private void setLun() {
        boolean isShared = Image.isShared();
        if (isShared) {
            LunsWidget.setToImage(getActionBar(), Image);
        }
        LunsWidget.setEnabled(getActionBar(), !isShared);
    }

    /**
     * Sets the given share type on each checked folder, then clears the checks. For example, with
     * rows 0 and 2 checked and ALL, those two entries are re-measured as ALL, and row 1 is left
     * alone.
     */
    private void addMultiDirsEnd(configImage.MultiDirEntry.Type type) {
        SparseBooleanArray checkedItemPositions = selecteddirs.getCheckedItemPositions();
        int itemCount = selecteddirs.getCount();
        for (int i = 0; i < itemCount; ++i) {
            if (checkedItemPositions.get(i)) {
                SizeTextController item = selectedlistAdapter.getItem(i);
                item.updateSize(item.getPath(), type);
            }
        }
        selectedlistAdapter.notifyDataSetChanged();
        unselectMultiDirs();
        testConfig();
    }

    /**
     * Clearing every check also disables the bulk buttons through enableMultiDirsActions.
     */
    private void unselectMultiDirs() {
        for(int i = 0; i < selectedlistAdapter.getCount(); i++) {
            selecteddirs.setItemChecked(i, false);
        }
        selectedlistAdapter.notifyDataSetChanged();
        enableMultiDirsActions();
    }

    private ArrayList<Intent> createBrowseIntents(String folder) {
        String s;
        if (folder.endsWith("/")) {
            s = "";
        } else {
            s = "/";
        }

        ArrayList<Intent> ret = new ArrayList<Intent>();

        ret.add(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + folder + s), "resource/folder"));
        ret.add(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("file://" + folder + s)));
        ret.add(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("file://" + folder)));
        ret.add(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + folder), "*/*"));

        return ret;
    }

    /**
     * Starts the first intent that some activity can resolve. If none can be started, installing a
     * file manager is proposed.
     */
    private void browseFolder(String folder) {
        for (Intent intent : createBrowseIntents(folder)) {
            if (intent.resolveActivity(getPackageManager()) == null)
                continue;

            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                SystemTools.proposeInstallSManager(this);
                continue;
            }
        }
        SystemTools.proposeInstallSManager(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.icon:
                Intent sintent = new Intent();
                sintent.setType("image/*");
                sintent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(sintent, getString(R.string.completeactionusing)),
                        RQ_PICK_IMAGE);
                break;
            case R.id.selectdirname:
                selectDirectory(RQ_DIRNAME);
                break;
            case R.id.selectmountpoint:
                selectDirectory(RQ_MOUNTPOINT);
                break;
            case R.id.mount:
                // Saves the screen first, then mounts when the button reads mount and unmounts
                // otherwise.
                updateNewVirtual(false);
                retainConfig.doMountAction(this, Image, menuMountItem.getText().equals(getString(R.string.mount)));
                break;
            case R.id.browse:
                browseFolder(Image.getEmulatedMountPoint().toString());
                break;
            case R.id.save:
                // The button's label decides between creating a new entry and saving an existing
                // one.
                updateNewVirtual(((Button) view).getText().equals(getString(R.string.create)));
                break;
            case R.id.addmultidirs:
                selectDirectories(RQ_MULTI_FOLDER);
                break;
            case R.id.delete_conf:
                doDelete();
                break;
            case R.id.legend:
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                String[] legend = new String[]{
                        getString(R.string.mdir_curdir) + ": " + getString(R.string.mdir_curdir_legend),
                        getString(R.string.mdir_alldirs) + ": " + getString(R.string.mdir_alldirs_legend),
                        getString(R.string.mdir_all) + ": " + getString(R.string.mdir_all_legend),
                        getString(R.string.delete) + ": " + getString(R.string.mdir_delete_legend)
                };
                b.setItems(legend, null);
                b.setPositiveButton(android.R.string.ok, null);
                b.show();
                break;
            case R.id.rmselected:
                SparseBooleanArray checkedItemPositions = selecteddirs.getCheckedItemPositions();
                int itemCount = selecteddirs.getCount();
                // Items are removed from the end backwards, so a removal does not shift the
                // positions of checked rows that have not been visited yet.
                for (int i = itemCount - 1; i >= 0; --i) {
                    if (checkedItemPositions.get(i)) {
                        selectedlistAdapter.remove(selectedlistAdapter.getItem(i));
                    }
                }
                unselectMultiDirs();
                testConfig();
                break;
            case R.id.shareselected:
                addMultiDirsEnd(configImage.MultiDirEntry.Type.CURR);
                break;
            case R.id.shareitsdirs:
                addMultiDirsEnd(configImage.MultiDirEntry.Type.ALLDIRS);
                break;
            case R.id.shareall:
                addMultiDirsEnd(configImage.MultiDirEntry.Type.ALL);
                break;
            default:
                // Every view that is given this listener in onCreate must have a case here; any
                // other id throws.
                throw new RuntimeException("Unexpected " + id);
        }
    }

    /**
     * A file URI gives its path directly, while other schemes are resolved through ImageFilePath.
     * testConfig runs because the new icon path can make the save button appear.
     */
    private void changeIcon(Intent data) {
        if (data != null) {
            Uri selectedImageUri = data.getData();
            if (selectedImageUri.getScheme().equals("file")) {
                iconPath = selectedImageUri.getPath();
            } else {
                iconPath = ImageFilePath.getPath(getApplicationContext(), selectedImageUri);
            }
            testConfig();
            updateIcon();
        }
    }

    /**
     * Returns the MediaStore DATA column of the first row returned for the URI.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Opens the newLuksImage dialog with the target file, size in MiB, mount point and image type
     * position.
     */
    private void doCreateEncryptImage(Fileroot f, final int tam, final String mountpoint, final int imageType) {
        newLuksImage dlg = new newLuksImage(this, f, tam, mountpoint, imageType);
        dlg.show();
    }

    /**
     * Asks before deleting the entry. Plain images get two checkboxes, one to remove the mount
     * directory (checked by default) and one to remove the image file. Folders and multi-folder
     * sets get no checkboxes.
     */
    private void doDelete() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.delete);
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        final CheckBox deleteMnt = new CheckBox(this);
        final CheckBox deleteImg = new CheckBox(this);
        deleteMnt.setText(R.string.deletemnt);
        deleteImg.setText(R.string.deleteimg);
        message.setText(R.string.suredeleteconfig);
        deleteImg.setChecked(false);
        v.addView(message);
        if (Image.isDirectory()) {
            deleteMnt.setChecked(false);
        } else if (!Image.isMultiDir()) {
            deleteMnt.setChecked(true);
            v.addView(deleteMnt);
            v.addView(deleteImg);
        }
        dlg.setView(v);
        DialogInterface.OnClickListener accion = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The database record is deleted before any files are touched.
                        configImageDB.deleteRecord(imgManager.this, Image);
                        if (deleteMnt.isChecked()) {
                            // The mount directory is removed only if it exists, is a directory and
                            // is empty; each other case shows a toast instead.
                            Fileroot f = new Fileroot(Image.getUnEmulatedMountPoint());
                            if (f.exists()) {
                                if (!f.isDirectory()) {
                                    Toast.makeText(imgManager.this, R.string.unabledeletedir, Toast.LENGTH_SHORT).show();
                                } else if (f.listFiles(false).length == 0) {
                                    if (!f.rmDir(false)) {
                                        Toast.makeText(imgManager.this, R.string.unabledeletedir, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(imgManager.this, R.string.reqemptydir, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        // Deleting the image file asks for a second confirmation, and finish is
                        // called from there; otherwise the screen closes right away.
                        if (deleteImg.isChecked()) {
                            removeImage();
                        } else {
                            finish();
                        }
                        break;
                }
            }
        };
        dlg.setPositiveButton(android.R.string.yes, accion);
        dlg.setNegativeButton(android.R.string.no, null);
        dlg.show();
    }

    private void removeImage() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.delete);
        final String file = Image.getUnEmulatedPath();
        dlg.setMessage(getString(R.string.sureremoveimage, file));
        DialogInterface.OnClickListener accion = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Fileroot f = new Fileroot(file);
                        // Only a file is removed; a directory at that path is left in place, with
                        // a toast.
                        if (!f.isDirectory()) {
                            f.rm();
                        } else {
                            Toast.makeText(imgManager.this, R.string.unabledeletedir, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                finish();
            }
        };
        dlg.setPositiveButton(android.R.string.yes, accion);
        dlg.setNegativeButton(android.R.string.no, null);
        dlg.show();
    }

    /**
     * Checks the form, then acts on it. When creating an image, the work is handed to createImage
     * or the encryption dialog and this method returns early. In every other case, Image is
     * rebuilt from the screen, saved and redrawn.
     */
    private void updateNewVirtual(boolean create) {
        String name = ((EditText) findViewById(R.id.name)).getText().toString();

        // Makes sure the images and mounts base folders exist; if they cannot be created, this
        // throws instead of showing a toast.
        if (!existDirs()) {
            throw new RuntimeException("Unable create dirs");
        }

        if (name == null || name.length() <= 0) {
            Toast.makeText(this, getString(R.string.emptyfield), Toast.LENGTH_SHORT).show();
            return;
        }

        if (name.startsWith(" ") || name.endsWith(" ")) {
            Toast.makeText(this, getString(R.string.namecantstartendspaces), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!FileUtils.validName(name)) {
            Toast.makeText(this, getString(R.string.charsnotallowed, FileUtils.getInvalidChars()), Toast.LENGTH_SHORT).show();
            return;
        }

        if (imageType == configImage.KindOfImage.MULTI_FOLDER) {
            // A multi-folder entry is keyed by its name, so a duplicate name is refused only when
            // creating. Its mount point is the selected mapping value.
            if (create && configImageDB.getRecord(this, name) != null) {
                Toast.makeText(this, getString(R.string.fileexists, name), Toast.LENGTH_SHORT).show();
                return;
            }
            Spinner mapping = (Spinner) findViewById(R.id.mapw);
            Image = new configImage(name, getResources().getStringArray(R.array.map_values)[mapping.getSelectedItemPosition()]);
        } else {
            // The image path is the chosen folder plus the name; an existing file is refused only
            // when creating.
            Fileroot f = new Fileroot(((TextView) findViewById(R.id.dirname)).getText().toString() + "/" + name);
            if (f.exists() && create) {
                Toast.makeText(this, getString(R.string.fileexists, name), Toast.LENGTH_SHORT).show();
                return;
            }
            final int tam;
            try {
                // Converts bytes to MiB by shifting right 20 bits. For example, 536870912 bytes
                // becomes 512.
                tam = (int) (size.getSizeInBytes() >> 20);
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.invalidsize, Toast.LENGTH_SHORT).show();
                return;
            }
            String mountpoint = ((EditText) findViewById(R.id.mountpoint)).getText().toString();
            if (mountpoint == null || mountpoint.length() <= 0) {
                // getMntsDir() ends with a slash, so an empty mount point becomes, for example,
                // <baseDir>mnts/disk.img, which is also written back into the field.
                mountpoint = getMntsDir() + name;
                ((EditText) findViewById(R.id.mountpoint)).setText(mountpoint);
            }

            if (create) {
                // Only one creation may run at a time; img is non-null while one is in progress.
                if (retainConfig.img != null) {
                    throw new RuntimeException("Unexpected");
                }
                // The spinner position itself is passed as the image type number.
                int disk_imageType = ((Spinner) findViewById(R.id.image_type)).getSelectedItemPosition();
                if (imageType == configImage.KindOfImage.IMAGE_ENCRYPTED) {
                    doCreateEncryptImage(f, tam, mountpoint, disk_imageType);
                } else {
                    // A null cipher and a keysize of -1 make createImage build a plain disk
                    // instead of a LUKS one.
                    createImage(f, tam, mountpoint, null, null, -1, disk_imageType);
                }
                return;
            } else {
                // An existing image is keyed by the real path of its file.
                Image = new configImage(f.getRealPath(), mountpoint);
            }
        }
        saveWithScreenValues(this, Image);
        updateContent();
    }

    /**
     * Copies every share option on the screen into Image and writes it to configImageDB. It is
     * static and takes the activity explicitly, so createImage's thread can apply it to whichever
     * instance is current.
     */
    private static void saveWithScreenValues(imgManager me, configImage Image) {
        configImage.ShareMode sm;
        switch (SHARES_MODE.values()[((Spinner) me.findViewById(R.id.sharemode)).getSelectedItemPosition()]) {
            case RW:
                sm = configImage.ShareMode.RW;
                break;
            case RO:
                sm = configImage.ShareMode.RO;
                break;
            case ASK:
                sm = configImage.ShareMode.Ask;
                break;
            default:
                throw new RuntimeException("Unexpected");
        }

        Image.setShareMode(sm);
        // Position 1 stores a delay of 10. Position 2 turns auto-unshare off and leaves the stored
        // delay unchanged.
        switch (((Spinner) me.findViewById(R.id.autounsharemode)).getSelectedItemPosition()) {
            case 0:
                Image.setDelayedUnshare(0);
                Image.setAutoUnshare(true);
                break;
            case 1:
                Image.setDelayedUnshare(10);
                Image.setAutoUnshare(true);
                break;
            case 2:
                Image.setAutoUnshare(false);
                break;
        }
        Image.setEncryptedPartitionedShare(((CompoundButton) me.findViewById(R.id.shareencrypted_partitioned)).isChecked());
        Image.setIcon(me, me.iconPath);
        // The folder list is stored as null when there is no adapter or it is empty, and otherwise
        // as the entries in display order.
        Vector<configImage.MultiDirEntry> md = null;
        if (me.selectedlistAdapter != null && me.selectedlistAdapter.getCount() > 0) {
            md = new Vector<configImage.MultiDirEntry>();
            for (int i = 0; i < me.selectedlistAdapter.getCount(); ++i) {
                md.add(me.selectedlistAdapter.getItem(i).getEntry());
            }
        }
        Image.setMultiDirs(md);
        configImageDB.setRecord(me, Image);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // This lock is shared with createImage's thread, so the dialog cannot be finished and
        // cleared while it is being handed over.
        synchronized (retainConfig) {
            if (retainConfig.img != null) {
                // The dialog's updater is stopped here, and the next instance restarts it through
                // startDialog in onCreate.
                retainConfig.img.stopUpdater();
            }
            retainConfig.Image = Image;
            retainConfig.imageType = imageType;
            return retainConfig;
        }
    }

    /**
     * State that must survive a configuration change. Being an inner class, it keeps a reference
     * to the activity that created it, and it passes that activity to actionManager.
     */
    class RetainConfig extends actionManager {
        configImage Image;
        configImage.KindOfImage imageType;
        myProgressDialog img;
        MultiDirAdapter selectedlistAdapter;

        public RetainConfig(configImage Image, configImage.KindOfImage imageType, nbdDownloaderDilalog.nbdDialogManager ac) {
            super(ac);
            this.Image = Image;
            this.imageType = imageType;
        }
    }

    /**
     * Creates a disk image on a background thread while a progress dialog tracks the file's
     * growth. The dialog is started and stored in retainConfig.img before the thread starts,
     * because the thread reads it when it finishes.
     */
    public void createImage(Fileroot f, final int tam, final String mountpoint, final String pass, final String cipher,
                            final int keysize, final int imageType) {
        if (retainConfig.img != null) {
            throw new RuntimeException("Unexpected");
        }
        final imgManager manager = this;
        Thread t = new Thread() {
            @Override
            public void run() {
                final boolean ret;
                // A non-empty cipher selects a LUKS image with the given password and key size;
                // otherwise a plain disk is made.
                if (cipher != null && cipher.length() > 0) {
                    ret = usbSharerManager.newDiskLuks(tam, f.getRealPath(), cipher, pass, keysize, imageType);
                } else {
                    ret = usbSharerManager.newDisk(tam, f.getRealPath(), imageType);
                }
                Fileroot f2 = new Fileroot(f.getRealPath());
                // When the file exists, the intent is given its path, so a later onCreate loads it
                // as an existing entry.
                if (f2.exists()) {
                    setIntent(new Intent().setData(Uri.parse(f.getRealPath())));
                }

                imgManager finallMe;
                // The dialog's parent is cast to imgManager and used as the instance to update,
                // which may be a newer one after a rotation. Clearing img under the lock marks
                // that creation as finished.
                synchronized (manager.retainConfig) {
                    manager.retainConfig.img.doEnd();
                    finallMe = (imgManager) manager.retainConfig.img.getParent();
                    finallMe.retainConfig.img = null;
                }

                finallMe.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!ret) {
                            Toast.makeText(finallMe, R.string.unablecreate, Toast.LENGTH_SHORT).show();
                        } else {
                            ((TextView) finallMe.findViewById(R.id.dirname)).setText(f.getParentTest());
                            // On success, the new entry is built, saved with the screen values and
                            // redrawn; on failure, only a toast is shown.
                            finallMe.Image = new configImage(f.getRealPath(), mountpoint);
                            finallMe.iconPath = finallMe.Image.getIconPath();

                            saveWithScreenValues(finallMe, finallMe.Image);
                            finallMe.updateContent();
                        }
                    }
                });
            }
        };

        final File fFile = new File(f.getRealPath());
        // Reports progress as the file's current size in MiB against tam. For example, 300 MiB
        // written out of 1024 gives 300, or 0 before the file appears.
        Callable<Integer> updateDialog = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer res;
                if (fFile.exists()) {
                    res = (int) (fFile.length() >> 20);
                } else {
                    res = 0;
                }
                return res;
            }
        };

        myProgressDialog img = new myProgressDialog(tam, updateDialog, R.string.creatingimage, R.string.formatingimage);
        img.startDialog(this);
        retainConfig.img = img;
        t.start();
    }

    /**
     * Both folder helpers end in a slash, so callers can append a name directly.
     */
    protected static String getImgsDir() {
        return FileUtils.getBaseDir() + "imgs/";
    }

    public static String getMntsDir() {
        return FileUtils.getBaseDir() + "mnts/";
    }

    /**
     * Creates the images and mounts folders when they are missing, and returns false, with a log
     * entry, on the first one that fails.
     */
    private boolean existDirs() {
        File f = new File(getImgsDir());
        if (!f.isDirectory() && !f.mkdirs()) {
            SMsg.e(LOG_TAG, "Unable create " + f.getAbsolutePath());
            return false;
        }

        f = new File(getMntsDir());
        if (!f.isDirectory() && !f.mkdirs()) {
            SMsg.e(LOG_TAG, "Unable create " + f.getAbsolutePath());
            return false;
        }
        return true;
    }

    /**
     * USB, LUN and sharing events all simply redraw the screen from the current state.
     */
    @Override
    public void onUsbEventEvent(usbEventsListener.Event event) {
        updateContent();
    }

    @Override
    public void onLunChange(int nLun, String image, String prevImage) {
        updateContent();
    }

    @Override
    public void onSharingChange() {
        updateContent();
    }

    /**
     * Returns true when the screen matches the stored record. Folders and multi-folder sets skip
     * the mount point comparison, while for images a different mount point returns false. It then
     * compares the share mode, auto-unshare mode, checkbox, icon, folder list and mapping.
     */
    private boolean isConfigEqual() {
        if ((Image.isDirectory() || Image.isMultiDir() || Image.getEmulatedMountPoint().equals(((EditText) findViewById(R.id.mountpoint)).getText().toString()))) {
            switch (Image.getShareMode()) {
                case RW:
                    if (((Spinner) findViewById(R.id.sharemode)).getSelectedItemPosition() != SHARES_MODE.RW.ordinal()) {
                        return false;
                    }
                    break;
                case RO:
                    if (((Spinner) findViewById(R.id.sharemode)).getSelectedItemPosition() != SHARES_MODE.RO.ordinal()) {
                        return false;
                    }
                    break;
                case Ask:
                    if (((Spinner) findViewById(R.id.sharemode)).getSelectedItemPosition() != SHARES_MODE.ASK.ordinal()) {
                        return false;
                    }
                    break;
            }
            if (Image.getAutoUnshare()) {
                if (Image.getDelayedUnshare() > 0) {
                    if (((Spinner) findViewById(R.id.autounsharemode)).getSelectedItemPosition() != 1) {
                        return false;
                    }
                } else {
                    if (((Spinner) findViewById(R.id.autounsharemode)).getSelectedItemPosition() != 0) {
                        return false;
                    }
                }
            } else {
                if (((Spinner) findViewById(R.id.autounsharemode)).getSelectedItemPosition() != 2) {
                    return false;
                }
            }
            if (Image.getEncryptedPartitionedShare() != ((CompoundButton) findViewById(R.id.shareencrypted_partitioned)).isChecked()) {
                return false;
            }
            // A null iconPath never counts as a change.
            if (iconPath != null && !iconPath.equals(Image.getIconPath())) {
                return false;
            }
            // The folder list is compared only when either side has folders. It must match in
            // count and in order, and a non-empty screen list against no stored folders counts as
            // changed.
            if (selectedlistAdapter != null && (Image.getEmulatedMultiDirs() != null || selectedlistAdapter.getCount() > 0)) {
                Vector<configImage.MultiDirEntry> dirs = Image.getUnEmulatedMultiDirs();
                if (dirs != null) {
                    if (selectedlistAdapter.getCount() != dirs.size()) {
                        return false;
                    }
                    for (int i = 0; i < dirs.size(); i++) {
                        if (!selectedlistAdapter.getItem(i).equals(dirs.get(i))) {
                            return false;
                        }
                    }
                } else if (selectedlistAdapter.getCount() > 0) {
                    return false;
                }
                Spinner mapping = (Spinner) findViewById(R.id.mapw);
                // The selected mapping text must equal the stored mount point.
                if (!getResources().getStringArray(R.array.map_values)[mapping.getSelectedItemPosition()].equals(Image.getEmulatedMountPoint())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Multi-folder entries, and entries that cannot be shared read-write, are pushed back to RO
     * with a toast. The save button is then shown only when editing an existing entry whose screen
     * differs from the record.
     */
    private void testConfig() {
        if (imageType == configImage.KindOfImage.MULTI_FOLDER || (Image != null && !Image.canShareRW())) {
            if (((Spinner) findViewById(R.id.sharemode)).getSelectedItemPosition() != SHARES_MODE.RO.ordinal()) {
                Toast.makeText(this, R.string.sharefolderonlyallowsro, Toast.LENGTH_SHORT).show();
                ((Spinner) findViewById(R.id.sharemode)).setSelection(SHARES_MODE.RO.ordinal());
            }
        }
        if (Image != null) {
            Button save = ((Button) findViewById(R.id.save));
            if (save.getText().equals(getString(R.string.save))) {
                boolean ne = !isConfigEqual();

                save.setVisibility(ne ? View.VISIBLE : View.GONE);
                save.setEnabled(ne);
            }
        }
    }

    /**
     * Only the mount point field has this watcher, so editing it re-runs testConfig.
     */
    @Override
    public void afterTextChanged(Editable s) {
        testConfig();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        testConfig();
    }

    /**
     * Opens the folder picker on the images folder for the image folder, on the mounts folder for
     * the mount point, and on the base folder otherwise.
     */
    private void selectDirectory(int requestCode) {
        Intent intent = new Intent(getActivity(), FileBrowserActivity.class);
        intent.setAction("org.openintents.action.PICK_DIRECTORY");
        if (requestCode == RQ_DIRNAME) {
            intent.setData(Uri.parse("file://" + getImgsDir()));
        } else if (requestCode == RQ_MOUNTPOINT) {
            intent.setData(Uri.parse("file://" + getMntsDir()));
        } else {
            intent.setData(Uri.parse("file://" + FileUtils.getBaseDir()));
        }
        intent.putExtra("org.openintents.extra.TITLE", "Please select a folder");
        intent.putExtra("org.openintents.extra.BUTTON_TEXT", "Use this folder");
        startActivityForResult(intent, requestCode);
    }

    /**
     * The picker may return several folders, as a STREAM list, or one, as the data URI; addDirs
     * handles both.
     */
    private void selectDirectories(int requestCode) {
        Intent intent = new Intent(getActivity(), FileBrowserActivity.class);
        intent.setAction("org.openintents.action.PICK_DIRECTORIES");
        intent.putExtra("org.openintents.extra.TITLE", "Please select folder/s");
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResultFromParent(int requestCode, int resultCode, Intent data) {
        // Results are applied only on RESULT_OK; unknown request codes go to the parent class.
        switch (requestCode) {
            case RQ_DIRNAME:
                if (resultCode == RESULT_OK) {
                    String selected = data.getData().getPath();
                    ((TextView) findViewById(R.id.dirname)).setText(selected);
                }
                break;
            case RQ_MOUNTPOINT:
                if (resultCode == RESULT_OK) {
                    String path = data.getData().getPath();
                    ((EditText) findViewById(R.id.mountpoint)).setText(path);
                }
                break;
            case RQ_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    changeIcon(data);
                }
                break;
            case RQ_MULTI_FOLDER:
                if (resultCode == RESULT_OK) {
                    addDirs(data);
                }
                break;
            default:
                super.onActivityResultFromParent(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Each picked file URI becomes a CURR entry, and other schemes are logged and skipped. The
     * list is then sorted and re-checked, so the save button can appear.
     */
    private void addDirs(Intent rIntent) {
        ArrayList<Uri> all = rIntent.getParcelableArrayListExtra("android.intent.extra.STREAM");
        if(all != null) {
            for(Uri rec : all) {
                if (rec.getScheme().equals("file")) {
                    selectedlistAdapter.add(new configImage.MultiDirEntry(rec.getPath(), configImage.MultiDirEntry.Type.CURR));
                } else {
                    SMsg.e(LOG_TAG, "Unrecognized scheme " + rec.getScheme());
                }
            }
        } else {
            if (rIntent.getData().getScheme().equals("file")) {
                selectedlistAdapter.add(new configImage.MultiDirEntry(rIntent.getData().getPath(), configImage.MultiDirEntry.Type.CURR));
            }
        }
        selectedlistAdapter.sort();
        testConfig();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        testConfig();
    }

    private int getUsingLun() {
        return LunsWidget.getUsingLun(getActionBar());
    }

    /**
     * Enables the four bulk buttons when at least one folder is checked, stopping at the first
     * checked row. It does nothing for other kinds, where selecteddirs is null.
     */
    private void enableMultiDirsActions() {
        if (imageType != configImage.KindOfImage.MULTI_FOLDER) {
            return;
        }

        boolean enabled = false;
        SparseBooleanArray checkedItemPositions = selecteddirs.getCheckedItemPositions();
        for (int i = 0; i < selecteddirs.getCount() && !enabled; ++i) {
            if (checkedItemPositions.get(i)) {
                enabled = true;
            }
        }

        findViewById(R.id.rmselected).setEnabled(enabled);
        findViewById(R.id.shareselected).setEnabled(enabled);
        findViewById(R.id.shareitsdirs).setEnabled(enabled);
        findViewById(R.id.shareall).setEnabled(enabled);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        testConfig();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        testConfig();
    }

    /**
     * Panels are switched by comparing the tab text with the string resources; a tab with any
     * other text throws.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        CharSequence tabText = tab.getText();
        if (getString(R.string.tab_img_manager_main).equals(tabText)) {
            findViewById(R.id.tab_main).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_share_options).setVisibility(View.GONE);
        } else if (getString(R.string.tab_img_manager_share_options).equals(tabText)) {
            findViewById(R.id.tab_main).setVisibility(View.GONE);
            findViewById(R.id.tab_share_options).setVisibility(View.VISIBLE);
        } else {
            throw new RuntimeException("Unexpected tab name");
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
}
