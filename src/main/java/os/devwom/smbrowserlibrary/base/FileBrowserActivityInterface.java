/*
 * Displays one directory of a FileBrowserExecutor as a list or grid, with a path or error strip
 * above it, a button toolbar, a text filter, zoom and a new-folder dialog, leaving the executor,
 * the selection and the file callbacks to subclasses. onCreateViewSMFragment2 must run first,
 * because it binds Error and filterBox and, through setActions and loadGridMode, picks the
 * AbsListView held in Files. Each refresh goes through fillDirectoryContent: it copies, sorts and
 * optionally filters the executor's children, updates the strip and the up button, then builds a
 * new FilerootAdapter. Zoom and the new-folder dialog text survive a configuration change through
 * fbaiStatus.
 */
package os.devwom.smbrowserlibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.plugins.UrisAdapter;
import os.devwom.smbrowserlibrary.plugins.newUriSelectorDialog;
import os.devwom.smbrowserlibrary.utils.Bitmaps;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.smbrowserlibrary.widgets.InputDialog;
import os.devwom.smbrowserlibrary.widgets.MyToolbarWrapper;
import os.devwom.smbrowserlibrary.widgets.SpinnerButton;
import os.devwom.smbrowserlibrary.widgets.SplittableClickableTextView;

/**
 * Every toolbar button and the error icon share this class as their View.OnClickListener, so all
 * of them go through onIdClicked, and an id it does not handle makes onClick throw. The
 * SplittableClickableTextView listeners receive taps on segments of the path strip.
 */
public abstract class FileBrowserActivityInterface extends ExternalROModifierIface
        implements View.OnClickListener, SplittableClickableTextView.OnLongClickListener,
        SplittableClickableTextView.OnClickListener {

    private static final String LOG_TAG = FileBrowserActivityInterface.class.getName();
    /**
     * Shows either the current directory as clickable segments or, when the executor holds an
     * exception, that exception's message.
     */
    protected SplittableClickableTextView Error = null;
    /**
     * Points at either the compact GridView or the expanded ListView, and loadGridMode reassigns
     * it whenever grid mode is read.
     */
    protected AbsListView Files = null;
    private EditText filterBox = null;
    /**
     * Created in onCreateDialog, and read by fbaiStatus so that text typed in an open dialog
     * survives recreation.
     */
    private InputDialog newFileDir;

    /**
     * When false, tapping a directory calls onSelectedFile instead of opening it (see
     * loadGridMode).
     */
    private boolean browsable = true;

    /**
     * Changes only how later taps behave, and nothing is redrawn.
     */
    public final void setBrowsable(boolean browsable) {
        if (this.browsable != browsable) {
            this.browsable = browsable;
        }
    }

    // size
    private int zoom;
    /**
     * getParsedFiles passes the negation of this flag to listFiles.
     */
    protected boolean showFiles = true;
    /**
     * Replaced on every fillDirectoryContent call. toggleSelection and forceSelected use it
     * without a null check, so they need at least one fill to have run.
     */
    protected FilerootAdapter myArrayAdapter = null;
    /**
     * Toggled by the dontfilterfolder button and passed to SMBSorter.filterFilesroot while the
     * filter bar is shown.
     */
    private boolean filterFolders = true;

    protected final boolean toggleSelection(SMBFileroot name) {
        return myArrayAdapter.toggleSelection(name);
    }

    protected final void forceSelected(SMBFileroot name) {
        myArrayAdapter.forceSelected(name);
    }

    /**
     * Unlike the selection helpers above, this one tolerates the adapter not existing yet.
     */
    protected void clearSelections() {
        if (myArrayAdapter != null)
            myArrayAdapter.clearSelections();
    }

    /**
     * Captures only the zoom and any text typed in an open new-folder dialog.
     */
    @Override
    public Object onRetainNonConfigurationInstanceChild() {
        return new fbaiStatus(this);
    }

    /**
     * The order matters: the layout is inflated before any findViewById, and setActions must run
     * before anything uses Files. Zoom is restored or read from preferences before
     * updateErrorSize, which sizes the strip from it. lastBmp is reset so the error icon is
     * rebuilt for the new views.
     */
    @Override
    public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        lastBmp = null;
        super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.browser);

        Error = (SplittableClickableTextView) findViewById(R.id.error);
        filterBox = (EditText) findViewById(R.id.filterBox);
        findViewById(R.id.toolbar_multiselect).setVisibility(View.GONE);
        findViewById(R.id.selectthis).setVisibility(View.GONE);
        findViewById(R.id.openedpwd_view).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.dontfilterfolder)).setImageResource(R.drawable.file_folder);
        filterFolders = true;

        findViewById(R.id.updir).setOnClickListener(this);
        findViewById(R.id.home).setOnClickListener(this);
        findViewById(R.id.filter).setOnClickListener(this);
        findViewById(R.id.newdir).setOnClickListener(this);
        findViewById(R.id.sort).setOnClickListener(this);
        findViewById(R.id.selectthis).setOnClickListener(this);
        findViewById(R.id.dontfilterfolder).setOnClickListener(this);

        findViewById(R.id.filterLayout).setVisibility(View.GONE);
        MyToolbarWrapper.set2ButtonsSzH(findViewById(R.id.openedpwd_view));
        MyToolbarWrapper.set2ButtonsSzH(findViewById(R.id.filterLayout));
        // The bar's maximum is 1000, so a setProgressValue(500) shows it half full.
        findViewById(R.id.usedspaceprogress).setVisibility(StaticInterface.pref.getShowUseBar() ? View.VISIBLE : View.GONE);
        ((ProgressBar) findViewById(R.id.usedspaceprogress)).setMax(1000);
        ((HorizontalScrollView) findViewById(R.id.ErrorScrollView)).setHorizontalScrollBarEnabled(false);
        setActions();

        // Non-null only when the fragment is being recreated after a configuration change.
        fbaiStatus dat = (fbaiStatus) getLastNonConfigurationInstance();
        setProgressValue(500);
        if (dat != null) {
            dat.restoreConfiguration(this);
        }
        else {
            zoom = StaticInterface.pref.getBrowserZoom();
        }
        updateErrorSize();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Until the commands are initialised, the toolbar keeps its layout default instead of the
        // saved preference.
        if (StaticInterface.cmds.isInited(getActivity())) {
            setToolbarVisibility(StaticInterface.pref.getShowToolBar());
        }
    }

    /**
     * The spacer widths need measured views, so they are set in a one-shot global layout listener,
     * which removes itself first so it does not fire on every later layout. The spacers'
     * visibility, by contrast, is applied right away by updateOverflowSpace.
     */
    @Override
    protected void setToolbarVisibility(boolean visible) {
        super.setToolbarVisibility(visible);

        final View v = getView();
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16. Older devices use the
                // deprecated name.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else {
                    @SuppressWarnings("deprecation")
                    ViewTreeObserver vt = v.getViewTreeObserver();
                    vt.removeGlobalOnLayoutListener(this);
                }

                // current folderview
                ViewGroup.LayoutParams lp = findViewById(R.id.overflowSpace_path).getLayoutParams();
                lp.width = getMenuOverflowWidth();
                findViewById(R.id.overflowSpace_path).setLayoutParams(lp);

                lp = findViewById(R.id.overflowSpace_openedpwd).getLayoutParams();
                lp.width = getMenuOverflowWidth();
                findViewById(R.id.overflowSpace_openedpwd).setLayoutParams(lp);

                // The filter box reserves the same overflow width as a right margin instead of a
                // spacer view.
                lp = findViewById(R.id.filterBox).getLayoutParams();
                ((LinearLayout.LayoutParams) lp).setMargins(0, 0, getMenuOverflowWidth(), 0);
                findViewById(R.id.filterBox).setLayoutParams(lp);
                findViewById(R.id.filterBox).invalidate();
            }
        });

        updateOverflowSpace(visible);
    }

    /**
     * Re-evaluates the spacers because the opened-pwd row takes over the path row's spacer.
     */
    protected final void setOpenedPwdVisible(boolean visible) {
        findViewById(R.id.openedpwd_view).setVisibility(visible ? View.VISIBLE : View.GONE);
        updateOverflowSpace();
    }

    private final void updateOverflowSpace() {
        updateOverflowSpace(getToolbarVisibility());
    }

    /**
     * With the toolbar shown, both spacers are hidden. With it hidden, an open filter bar hides
     * both, and an open opened-pwd row hides only the path spacer. For example, toolbar hidden,
     * filter closed and opened-pwd shown gives an openedpwd spacer VISIBLE and a path spacer GONE.
     */
    private void updateOverflowSpace(boolean toolbarVisible) {
        int visOpenPwd = View.GONE;
        int visPath = View.GONE;
        if (!toolbarVisible) {
            visOpenPwd = View.VISIBLE;
            visPath = View.VISIBLE;
            if (findViewById(R.id.filterLayout).getVisibility() != View.GONE) {
                visOpenPwd = View.GONE;
                visPath = View.GONE;
            }
            if (findViewById(R.id.openedpwd_view).getVisibility() != View.GONE) {
                visPath = View.GONE;
            }
        }
        findViewById(R.id.overflowSpace_openedpwd).setVisibility(visOpenPwd);
        findViewById(R.id.overflowSpace_path).setVisibility(visPath);
    }

    @Override
    public boolean useSmallTitle() {
        return true;
    }

    @Override
    public boolean titleCanBeCollapsed() {
        return true;
    }

    @Override
    protected RelativeLayout getToolbarView() {
        return (RelativeLayout) findViewById(R.id.toolbar);
    }

    /**
     * The text size is zoom / 3 + 20 in sp, using integer division: zoom 30 gives 30 sp, and zoom
     * -20 gives -6 + 20 = 14 sp. The icon is square and never smaller than the buttons bar height,
     * and the scroll view takes the same height so the strip lines up.
     */
    private void updateErrorSize() {
        int errorTxtSizeSize = Misc.getSpToPixel(getBaseContext(), zoom / 3 + 20);
        Error.setTextSize(TypedValue.COMPLEX_UNIT_PX, errorTxtSizeSize);
        int iconSize = Misc.computedIconSizeBasedVerticalTV(Error.getReferenceTextView());
        iconSize = Math.max(iconSize, Misc.getButtonsBarSzH(getBaseContext()));
        ViewGroup.LayoutParams params = findViewById(R.id.erroricon).getLayoutParams();
        params.height = iconSize;
        params.width = iconSize;
        findViewById(R.id.erroricon).setLayoutParams(params);
        findViewById(R.id.erroricon).invalidate();

        params = findViewById(R.id.ErrorScrollView).getLayoutParams();
        params.height = iconSize;
        findViewById(R.id.ErrorScrollView).setLayoutParams(params);
        findViewById(R.id.ErrorScrollView).invalidate();
    }

    /**
     * The last root icon the overlay was built from. setErrorException compares it by reference to
     * decide whether to redraw.
     */
    private Bitmap lastBmp = null;

    /**
     * Draws a disc 1.2 times wider in colorPrimaryDark and then a smaller disc in the text colour
     * over it, so a dark rim shows around each dot.
     */
    private void drawRing(Canvas canvas, float cx, float cy, float radius, Paint paint) {
        paint.setColor(Misc.getFromAttribute_Color(getActivity(), R.attr.colorPrimaryDark));
        canvas.drawCircle(cx, cy, (float) (radius * 1.2), paint);
        paint.setColor(Error.getReferenceTextView().getTextColors().getDefaultColor());
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Switches the strip between navigation mode (no exception, list visible, path segments
     * clickable) and error mode (list invisible, whole strip forwarding taps to the exception's
     * handlers). An http or https root then overrides the icon in either mode.
     */
    private void setErrorException(final FileBrowserExecutor executor) {
        SMBFilerootException e = executor.getException();
        SMBFileroot dir = executor.getCurrentSMBFileroot();
        Bitmap b;

        if (e == null) {
            Bitmap bmOverlay;
            // The icon is rebuilt when the executor's root icon object changes, and at a plain root,
            // which shows it bare. Comparing by reference avoids redrawing the overlay on every
            // directory refresh.
            if (lastBmp != executor.getRootFolderIcon() || (dir != null && dir.isRoot() && !(dir instanceof SMBFilerootPacked))) {
                lastBmp = executor.getRootFolderIcon();
                if (lastBmp == null) {
                    b = null;
                }
                else if ((dir == null || !dir.isRoot()) || dir instanceof SMBFilerootPacked) {
                    bmOverlay = Bitmap.createBitmap(lastBmp.getWidth(), lastBmp.getHeight(), lastBmp.getConfig());
                    Canvas canvas = new Canvas(bmOverlay);
                    canvas.drawBitmap(lastBmp, new Matrix(), null);

                    Paint paint = new Paint();
                    paint.setColor(Error.getReferenceTextView().getTextColors().getDefaultColor());
                    paint.setAntiAlias(true);
                    float radius = (float) (lastBmp.getWidth() * 0.040);
                    float d = radius * 3 / 2.0f;
                    drawRing(canvas, (float) (lastBmp.getWidth() - 2.5 * d), lastBmp.getHeight() - 4 * d, radius, paint);
                    drawRing(canvas, lastBmp.getWidth() - 5 * d, lastBmp.getHeight() - 4 * d, radius, paint);
                    b = bmOverlay;
                }
                else {
                    // A plain root shows the icon bare. Clearing lastBmp makes the next call
                    // differ by reference and rebuild.
                    b = lastBmp;
                    lastBmp = null;
                }
                ((ImageView) findViewById(R.id.erroricon)).setImageBitmap(b);
            }
            // Listeners left over from error mode are cleared so taps reach the path segments and
            // the icon click reaches onIdClicked again.
            findViewById(R.id.Layauterror).setOnLongClickListener(null);
            findViewById(R.id.Layauterror).setOnClickListener(null);
            findViewById(R.id.Layauterror).setOnTouchListener(null);
            Error.setOnTouchListener(null);
            findViewById(R.id.erroricon).setOnTouchListener(null);
            findViewById(R.id.erroricon).setOnClickListener(this);
            Error.setOnLongClickListener(this);
            Error.setOnClickListener((SplittableClickableTextView.OnClickListener) this);

            Files.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the list's space in the layout. The icon falls back
            // to the root icon when the exception carries none.
            lastBmp = null;
            View.OnLongClickListener ll = null;
            View.OnClickListener cl = null;
            Files.setVisibility(View.INVISIBLE);

            b = e.getIcon();
            if (b == null) {
                b = executor.getRootFolderIcon();
            }
            ((ImageView) findViewById(R.id.erroricon)).setImageBitmap(b);

            // The exception's handlers take the executor, so they are wrapped in View listeners
            // that pass it in, and either may be null, leaving that gesture unhandled.
            final SMBFilerootException.onClickListener s = e.getOnClickListener();
            final SMBFilerootException.onLongClickListener l = e.getOnLongClickListener();

            if (l == null) {
                ll = null;
            }
            else {
                ll = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return l.onLongClick(executor);
                    }
                };
            }

            if (s == null) {
                cl = null;
            }
            else {
                cl = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        s.onClick(executor);
                    }
                };
            }

            findViewById(R.id.Layauterror).setOnLongClickListener(ll);
            findViewById(R.id.Layauterror).setOnClickListener(cl);
            Error.setOnLongClickListener((SplittableClickableTextView.OnLongClickListener) null);
            Error.setOnClickListener((SplittableClickableTextView.OnClickListener) null);
            // Touches on the text and on the icon are forwarded to Layauterror, so its click and
            // long-click handlers fire wherever the strip is tapped, while the text's own segment
            // listeners are removed.
            View.OnTouchListener tl = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return findViewById(R.id.Layauterror).onTouchEvent(event);
                }
            };
            Error.setOnTouchListener(tl);
            findViewById(R.id.erroricon).setOnClickListener(null);
            findViewById(R.id.erroricon).setOnTouchListener(tl);

            Error.setText(e.getMessage());
        }

        // Runs after both branches, so for an http or https root it overrides the icon with a save
        // overlay and routes the icon click to onIdClicked, which downloads.
        if (isInetRootFile(executor, dir)) {
            b = executor.getRootFolderIcon();
            if (b == null) {
                ((ImageView) findViewById(R.id.erroricon)).setImageResource(android.R.drawable.ic_menu_save);
            }
            else {
                b = Bitmaps.overlay(b, Bitmaps.getBitmapResource(android.R.drawable.ic_menu_save));
                ((ImageView) findViewById(R.id.erroricon)).setImageBitmap(b);
            }
            findViewById(R.id.erroricon).setOnTouchListener(null);
            findViewById(R.id.erroricon).setOnClickListener(this);
        }

    }

    @Override
    public void onLongClick(SMBFileroot pwd) {
    }

    protected abstract void OnCurrentSelected();

    /**
     * A tapped path segment is opened directly through the executor.
     */
    @Override
    public void onClick(SMBFileroot pwd) {
        getCurrentExecutor().readDirectory(pwd);
    }

    /**
     * loadGridMode runs first because the listeners and the rest of setup use Files. Every
     * keystroke in the filter box refilters through restoreContent.
     */
    private void setActions() {
        loadGridMode();

        findViewById(R.id.dontfilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableFilter(false);
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                restoreContent();
            }

        };
        filterBox.addTextChangedListener(watcher);
    }

    private void selectedLong(SMBFileroot fic) {
        onLongSelected(fic);
    }

    protected abstract void onLongSelected(SMBFileroot name);

    protected abstract ArrayList<SMBFileroot> getSelectedFiles();

    protected void clearIcons() {
        if (myArrayAdapter != null) {
            myArrayAdapter.clearIcons();
        }
    }

    public void invalidateViews() {
        Files.invalidateViews();
    }

    public abstract FileBrowserExecutor getCurrentExecutor();

    /**
     * Rebuilds the whole view from what the current executor reports, and is used after every
     * sort, filter, grid or zoom-related change.
     */
    public final void restoreContent() {
        fillDirectoryContent(getCurrentExecutor());
    }

    /**
     * A null listing becomes an empty array, so callers can iterate without checks.
     */
    public final SMBFileroot[] getParsedFiles(SMBFileroot dir) throws SMBFilerootException {
        SMBFileroot[] childrenR = dir.listFiles(!showFiles);
        if (childrenR == null)
            childrenR = new SMBFileroot[0];
        return childrenR;
    }

    /**
     * Holds the selection across the rebuild: it is read before the adapter is replaced and
     * reapplied afterwards. A null current directory shows the executor's processing path in the
     * strip instead.
     */
    protected final void fillDirectoryContent(FileBrowserExecutor executor) {
        ArrayList<SMBFileroot> selected = getSelectedFiles();
        SMBFileroot dir = executor.getCurrentSMBFileroot();
        SMBFileroot[] childrenR = executor.getChildren();
        if (dir == null)
            Error.setText(executor.getProcesingDir());
        else Error.setText(dir);

        if (childrenR == null)
            throw new RuntimeException("Unexpected");

        // The children are copied before sorting so the executor's own array keeps its order.
        SMBFileroot[] aux = new SMBFileroot[childrenR.length];
        System.arraycopy(childrenR, 0, aux, 0, childrenR.length);
        childrenR = aux;

        SMBSorter.Sort shortOrder = executor.getShortOrder();
        Arrays.sort(childrenR, SMBSorter.getSorter(shortOrder));

        // Filtering applies only while the filter bar is visible, and is skipped for an empty
        // listing.
        if (findViewById(R.id.filterLayout).getVisibility() == View.VISIBLE) {
            if (childrenR.length > 0)
                childrenR = SMBSorter.filterFilesroot(childrenR, ((EditText) findViewById(R.id.filterBox)).getText().toString(), filterFolders, true, true);
        }

        setErrorException(executor);

        updateUpDirButtons();

        // Scrolling to the far right keeps the tail of a long path visible. It is posted so it
        // runs after the new text is laid out.
        if (executor.getException() == null)
            ((HorizontalScrollView) findViewById(R.id.ErrorScrollView)).post(new Runnable() {
                @Override
                public void run() {
                    ((HorizontalScrollView) findViewById(R.id.ErrorScrollView)).fullScroll(View.FOCUS_RIGHT);
                }
            });

        // The old adapter is finalised before it is dropped.
        if (myArrayAdapter != null)
            myArrayAdapter.finalizar();
        ArrayList<SMBFileroot> items = new ArrayList<SMBFileroot>();
        items.addAll(Arrays.asList(childrenR));
        myArrayAdapter = new FilerootAdapter(this, R.layout.browser_list_item, R.id.archive, items, StaticInterface.cmds.getExtraIcons(dir != null ? dir.getRealPath() : null));
        // The zoom is set on the FilerootAdapter class as a whole, not on this instance.
        FilerootAdapter.setZoom(zoom);

        if (Files instanceof ListView)
            ((ListView) Files).setAdapter(myArrayAdapter);
        else ((GridView) Files).setAdapter(myArrayAdapter);

        if (selected != null)
            myArrayAdapter.forceSelected(selected);

        invalidateViews();
    }

    protected abstract void onSelectedFile(SMBFileroot name);

    /**
     * True only for an http or https scheme, taken from a packed root's encoded path or, when
     * there is no current file, from the executor's processing path. Any other state yields no
     * scheme and returns false.
     */
    private static boolean isInetRootFile(FileBrowserExecutor executor, SMBFileroot curFile) {
        String sch = null;
        if (curFile instanceof SMBFilerootPacked && curFile.isRoot())
            sch = Uri.parse(((SMBFilerootPacked) curFile).getRootEncodedPath()).getScheme();
        else if (curFile == null)
            sch = Uri.parse(executor.getProcesingDir()).getScheme();

        return sch != null && (sch.equals("http") || sch.equals("https"));
    }

    /**
     * Up is disabled when the exception forbids it or there is no current file. At a root it stays
     * enabled only for a packed root whose root file is set. An internet root always enables it
     * with a save icon. When curFile is null and isNet is true, upEnabled is already false, so the
     * && short-circuits before curFile.isRoot().
     */
    private void updateUpDirButtons() {
        final FileBrowserExecutor executor = getCurrentExecutor();
        SMBFileroot curFile = executor.getCurrentSMBFileroot();
        boolean upEnabled = true;
        SMBFilerootException exc = executor.getException();
        if ((exc != null && !exc.allowUp()) || curFile == null) {
            upEnabled = false;
        }

        ((ImageView) findViewById(R.id.updir)).setImageResource(android.R.drawable.ic_menu_upload);
        boolean isNet = isInetRootFile(executor, curFile);
        if (upEnabled || isNet) {
            upEnabled = upEnabled
                    && (!curFile.isRoot() || (curFile instanceof SMBFilerootPacked && ((SMBFilerootPacked) curFile)
                            .getRootFile() != null));
            if (isNet) {
                ((ImageView) findViewById(R.id.updir)).setImageResource(android.R.drawable.ic_menu_save);
                upEnabled = true;
            }
        }
        findViewById(R.id.updir).setEnabled(upEnabled);
    }

    /**
     * Values from -20 to 99 are accepted, while others keep the old zoom but still refresh. In
     * grid mode the first visible position is kept: columns are counted by children further right
     * than the first. If the top row is more than a third scrolled away, the index moves one row
     * down, so with 4 columns, index 8, height 90 and top -40, -40 < -30 gives index 12.
     */
    private void setSize(int zoom) {
        if (zoom >= -20 && zoom < 100)
            this.zoom = zoom;

        updateErrorSize();
        FilerootAdapter.setZoom(this.zoom);
        if (StaticInterface.pref.getGridMode()) {

            int index = Files.getFirstVisiblePosition();
            int h = 0;
            View v = Files.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            int l = (v == null) ? -1 : v.getLeft();
            int numCols = 1;

            if (l >= 0) {
                h = (v != null) ? v.getHeight() : 0;
                // count the columns of the first row
                while (true) {
                    v = Files.getChildAt(numCols);
                    if (v != null && v.getLeft() > l)
                        numCols++;
                    else break;
                }
                if (index >= numCols && top < -h / 3)
                    index = index + numCols;
            }
            ((GridView) Files).setColumnWidth(FilerootAdapter.getCompactColumnWidth());
            ((GridView) Files).setSelection(index);
        }
        Files.invalidateViews();
    }

    /**
     * Once initialised, volume down and up change the zoom by one step and consume the key. Other
     * keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (StaticInterface.cmds.isInited(getActivity())) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                setSize(zoom - 1);
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                setSize(zoom + 1);
            else return super.onKeyDown(keyCode, event);

            return true;
        }
        else return super.onKeyDown(keyCode, event);
    }

    /**
     * The file watcher runs only while the fragment is resumed. Icons are also cleared on pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeFileWatcher();
    }

    protected abstract void resumeFileWatcher();

    protected abstract void pauseFileWatcher();

    @Override
    public void onPause() {
        super.onPause();
        pauseFileWatcher();
        clearIcons();
    }

    /**
     * The adapter is finalised before detaching from the activity.
     */
    @Override
    public void onDetach() {
        if (myArrayAdapter != null)
            myArrayAdapter.finalizar();
        super.onDetach();
    }

    /**
     * Closing the filter hides the soft keyboard first. Both paths update the spacers and redraw,
     * so the list changes between filtered and unfiltered.
     */
    private void enableFilter(boolean enabled) {
        if (enabled)
            findViewById(R.id.filterLayout).setVisibility(View.VISIBLE);
        else {
            InputMethodManager inputManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(findViewById(R.id.filterLayout).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            findViewById(R.id.filterLayout).setVisibility(View.GONE);
        }
        updateOverflowSpace();
        restoreContent();
    }

    /**
     * The browser_zoom2, showclose, showusebar and gridlist keys trigger live updates. Other keys
     * are left to the superclass.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (key.equals("browser_zoom2")) {
            setSize(StaticInterface.pref.getBrowserZoom());
        }
        else if (key.equals("showclose")) {
            setShowCloseButton(StaticInterface.pref.getShowClose());
        }
        else if (key.equals("showusebar")) {
            findViewById(R.id.usedspaceprogress).setVisibility(StaticInterface.pref.getShowUseBar() ? View.VISIBLE : View.GONE);
        }
        else if (key.equals("gridlist")) {
            loadGridMode();
            restoreContent();
        }
    }

    /**
     * Holds what must outlive a configuration change. The dialog text is saved only while the
     * dialog is showing, and restoreConfiguration places it in dialogInputText for onPrepareDialog
     * to apply.
     */
    protected static class fbaiStatus {
        private int zoom;
        private String inputBoxText = null;

        public fbaiStatus(FileBrowserActivityInterface parent) {
            zoom = parent.zoom;
            if (parent.newFileDir != null && parent.newFileDir.isShowing()) {
                inputBoxText = parent.newFileDir.getText();
            }
        }

        public void restoreConfiguration(FileBrowserActivityInterface parent) {
            parent.zoom = zoom;
            parent.dialogInputText = inputBoxText;
        }
    }

    @Override
    public boolean showCloseButton() {
        return StaticInterface.pref.getShowClose();
    }

    public void setProgressValue(int value) {
        ((ProgressBar) findViewById(R.id.usedspaceprogress)).setProgress(value);
    }

    /**
     * Returns false for an id it does not handle, which onClick turns into an exception.
     * Subclasses can override it to add ids.
     */
    protected boolean onIdClicked(int id, final View anchorView) {
        boolean handled = true;

        final FileBrowserExecutor executor = getCurrentExecutor();
        SMBFileroot curFile = executor.getCurrentSMBFileroot();
        final String f;
        if (id == R.id.updir || id == R.id.erroricon) {
            if (isInetRootFile(executor, curFile)) {
                // When isInetRootFile is true and curFile is non-null, curFile is a packed root,
                // so the cast holds.
                Uri uri = Uri.parse(curFile != null ? ((SMBFilerootPacked) curFile).getRootEncodedPath() : executor.getProcesingDir());
                // Below API 9, the URI is handed to an ACTION_VIEW chooser instead of
                // DownloadReceiver.
                if (android.os.Build.VERSION.SDK_INT < 9) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(uri);
                    startActivity(Intent.createChooser(i, "Download using"));
                }
                else DownloadReceiver.downloadUri(getBaseContext(), uri, true);
            }
            else {
                SMBFileroot parent;
                // From a packed root whose root file is set, up goes to the folder containing that
                // root file. A plain root only logs and returns.
                if (curFile.isRoot()) {
                    if (curFile instanceof SMBFilerootPacked && (parent = ((SMBFilerootPacked) curFile).getRootFile()) != null) {
                        parent = parent.getParentFile();
                    }
                    else if (!curFile.isRoot())
                        throw new RuntimeException("Unexpected");
                    else {
                        SMsg.e(LOG_TAG, "To Speed press");
                        return handled;
                    }
                }
                else parent = curFile.getParentFile();
                // The current read is stopped before the new one starts.
                stopReadingCurrent();
                getCurrentExecutor().readDirectory(parent);
            }
        }
        else if (id == R.id.sort) {
            f = getString(R.string.date);
            String s = getString(R.string.size);
            String n = getString(R.string.name_asecas);

            CharSequence[] content = new CharSequence[] {
                    f,
                    s,
                    n
            };

            // Picking the field already in ascending order flips it to descending, and any other
            // pick starts ascending. With NAME_ASC current, Name gives NAME_DES and Size gives
            // SIZE_ASC.
            AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SMBSorter.Sort kind;
                    switch (position) {
                    case 0:
                        kind = getCurrentExecutor().getShortOrder() == SMBSorter.Sort.DATE_ASC ? SMBSorter.Sort.DATE_DES : SMBSorter.Sort.DATE_ASC;
                        break;
                    case 1:
                        kind = getCurrentExecutor().getShortOrder() == SMBSorter.Sort.SIZE_ASC ? SMBSorter.Sort.SIZE_DES : SMBSorter.Sort.SIZE_ASC;
                        break;
                    case 2:
                        kind = getCurrentExecutor().getShortOrder() == SMBSorter.Sort.NAME_ASC ? SMBSorter.Sort.NAME_DES : SMBSorter.Sort.NAME_ASC;
                        break;
                    default:
                        throw new RuntimeException("Unexpected");
                    }
                    getCurrentExecutor().setSortOrder(kind);
                    restoreContent();
                }
            };
            new SpinnerButton(anchorView, listener, content);
        }
        else if (id == R.id.home) {
            newpwd();
        }
        else if (id == R.id.filter) {
            enableFilter(!(findViewById(R.id.filterLayout).getVisibility() == View.VISIBLE));
        }
        else if (id == R.id.newdir) {
            // New folders are refused inside a packed root.
            if (curFile instanceof SMBFilerootPacked)
                SMFragment.Toast.makeText(this, R.string.unablnewdirsonfilerootpacked, android.widget.Toast.LENGTH_SHORT).show();
            else {
                // Clearing the retained text makes a newly requested dialog open empty.
                dialogInputText = null;
                showDialog(DLG_NEW_DIR);
            }
        }
        else if (id == R.id.selectthis) {
            onSelectThisPressed();
        }
        else if (id == R.id.dontfilterfolder) {
            // The button icon shows the state: normal when folders are filtered, grayed when they
            // are exempt.
            filterFolders = !filterFolders;
            if (filterFolders)
                ((ImageView) findViewById(R.id.dontfilterfolder)).setImageResource(R.drawable.file_folder);
            else ((ImageView) findViewById(R.id.dontfilterfolder)).setImageBitmap(Bitmaps.getBitmapGrayedResource(R.drawable.file_folder));
            restoreContent();
        }
        else if (id == R.id.swbar) {
            setToolbarVisibility(!(getToolbarVisibility()));
        }
        else if (id == R.id.gridlist) {
            StaticInterface.pref.toggleGridMode();
            loadGridMode();
            restoreContent();
        }
        else if (id == R.id.close) {
            finish();
        }
        else handled = false;
        return handled;
    }

    @Override
    public final void onClick(View v) {
        if (!onIdClicked(v.getId(), v))
            throw new RuntimeException("UNEXPECTED " + v.getId());
    }

    protected void onSelectThisPressed() {
    }

    protected void stopReadingCurrent() {
    };

    /**
     * The selector lists only file-scheme URIs. After a removal, i is decremented so the item that
     * shifted into slot i is not skipped: removing item 2 of 5 rechecks the new item 2.
     */
    protected void newpwd() {
        newUriSelectorDialog d = new newUriSelectorDialog(getCurrentExecutor(), false, false) {
            @Override
            public void onUriSelected(Uri uri, boolean newBrowse) {
                getCurrentExecutor().readDirectory(uri);
            }

            @Override
            protected UrisAdapter filterUris(UrisAdapter adapter) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (!adapter.getItem(i).uri.getScheme().equals("file")) {
                        adapter.remove(adapter.getItem(i));
                        i--;
                    }
                }
                return adapter;
            }
        };
        d.show();
    }

    /**
     * Dialog id used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_NEW_DIR = 500;
    /**
     * Text to put into the new-folder dialog when it is next prepared, or null for an empty box.
     */
    private String dialogInputText = null;

    /**
     * OK creates a directory in the executor's current directory, and the returned boolean comes
     * from executeCreateFileDir.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch (id) {
        case DLG_NEW_DIR:
            newFileDir = new InputDialog(this, R.string.newdir, R.string.directoryname) {
                @Override
                protected boolean OnOKAction(String text) {
                    return executeCreateFileDir(getCurrentExecutor().getCurrentSMBFileroot(), text, true, null);
                }
            };
            d = newFileDir.create();
            break;
        default:
            d = super.onCreateDialog(id);
        }
        return d;
    }

    /**
     * Runs on every show, so the box gets the retained text after recreation and is blank
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DLG_NEW_DIR:
            if (newFileDir != null) {
                if (dialogInputText != null)
                    newFileDir.setText(dialogInputText);
                else newFileDir.setText("");
            }
            else throw new RuntimeException("UX");
            break;
        default:
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Characters that validName rejects, stored as ints because indexOf takes a character code.
     */
    private int[] invalidChars = new int[] {
            '\\',
            '/',
            '*',
            '?'
    };

    /**
     * Joins the characters with spaces and drops the leading space, giving "\ / * ?". It needs the
     * array to be non-empty.
     */
    protected String getInvalidChars() {
        String res = "";
        for (int i = 0; i < invalidChars.length; i++) {
            res += " " + ((char) invalidChars[i]);
        }
        return res.substring(1);
    }

    protected boolean validName(String in) {
        boolean valid = true;
        for (int i = 0; i < invalidChars.length; i++) {
            if (in.indexOf(invalidChars[i]) >= 0) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * Returns null after a toast when the name is null or empty, contains an invalid character, or
     * names an existing child. Otherwise it returns the new child, which is not created yet.
     */
    protected SMBFileroot testValidDest(SMBFileroot dirName, String Basename) {
        SMBFileroot filedir;
        if (Basename != null && Basename.length() > 0) {
            if (!validName(Basename)) {
                SMFragment.Toast.makeText(this, getString(R.string.invalidchars, getInvalidChars()), android.widget.Toast.LENGTH_SHORT).show();
                filedir = null;
            }
            else {
                filedir = dirName.newChild(Basename);
                if (filedir.exists()) {
                    SMFragment.Toast.makeText(this, getString(R.string.palreadyexists, Basename), android.widget.Toast.LENGTH_SHORT).show();
                    filedir = null;
                }
            }
        }
        else {
            SMFragment.Toast.makeText(this, R.string.fillallfields, android.widget.Toast.LENGTH_SHORT).show();
            filedir = null;
        }
        return filedir;
    }

    /**
     * For a directory: creates it, notifies, reloads and opens it. For a file: delegates to
     * createWithData with a null text treated as empty. Exceptions from the directory steps are
     * caught, shown as a toast, and turned into false.
     */
    private boolean finalExecuteCreateFileDir(final String basename, final boolean isDir, SMBFileroot filedir, String fileText) {
        try {
            if (isDir) {
                filedir.mkdir();
                SMFragment.Toast.makeText(this, basename + " created", android.widget.Toast.LENGTH_SHORT).show();
                notifyUpdatedFile(filedir);
                filedir.reload();
                getCurrentExecutor().readDirectory(filedir);
            }
            else createWithData(filedir, basename, fileText == null ? "" : fileText);

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            SMFragment.Toast.makeText(this, getString(isDir ? R.string.unablecreatedir : R.string.unablecreatefile, basename), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * When remounting is needed, an alert is shown and true is returned at once, before anything
     * is created. BRICK remounts, creates, then mounts back, SAFE creates without remounting, and
     * any other response does nothing.
     */
    protected boolean executeCreateFileDir(final SMBFileroot dir, final String ret, final boolean isDir, final String fileText) {
        final SMBFileroot filedir = testValidDest(dir, ret);

        if (filedir == null)
            return false;
        else {
            final AutoRW_RO_Manager remount = new AutoRW_RO_Manager(null, filedir, null);
            if (remount.needsRemounting()) {
                AutoRW_RO_Manager.Alert c;
                c = new AutoRW_RO_Manager.Alert(getBaseContext()) {
                    @Override
                    protected void onClick(AutoRW_RO_Manager.AlertResponse response) {
                        switch (response) {
                        case BRICK:
                            remount.mount(true, getActivity());
                            finalExecuteCreateFileDir(ret, isDir, filedir, fileText);
                            remount.mount(false, getActivity());
                            break;
                        case SAFE:
                            finalExecuteCreateFileDir(ret, isDir, filedir, fileText);
                            break;
                        default:
                            break;
                        }
                    }
                };
                c.show();
                return true;
            }
            else return finalExecuteCreateFileDir(ret, isDir, filedir, fileText);
        }
    }

    /**
     * The listing is reread from the parent, then the new file is opened as text/plain. Any
     * exception gives a toast and false.
     */
    private boolean createWithData(SMBFileroot file, String basename, String data) {
        try {
            notifyUpdatedFile(file);

            file.createWithText(data);
            getCurrentExecutor().readDirectory(file.getParentFile());
            launchExternalActivity(file, "text/plain");
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            SMFragment.Toast.makeText(this, getString(R.string.unablecreatefile, basename), android.widget.Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Hook called before a file or folder is created. Empty here.
     */
    public void notifyUpdatedFile(SMBFileroot dir) {
    }

    /**
     * Once initialised, a fling both changes the toolbar and saves the choice. The up button is
     * refreshed either way.
     */
    @Override
    public void onFlingToolbarVisivilityChange(boolean visible) {
        super.onFlingToolbarVisivilityChange(visible);
        if (StaticInterface.cmds.isInited(getActivity())) {
            setToolbarVisibility(visible);
            StaticInterface.pref.setShowToolBar(visible);
        }
        updateUpDirButtons();
    }

    /**
     * The inactive view is hidden and its adapter detached, so only one view holds an adapter.
     * Listeners are reattached to the active view on every call.
     */
    private void loadGridMode() {
        if (StaticInterface.pref.getGridMode()) {
            ((ListView) findViewById(R.id.Files_expanded)).setVisibility(View.GONE);
            ((ListView) findViewById(R.id.Files_expanded)).setAdapter(null);
            Files = (AbsListView) findViewById(R.id.Files_compact);
            Files.setVisibility(View.VISIBLE);
            ((GridView) Files).setColumnWidth(FilerootAdapter.getCompactColumnWidth());
        }
        else {
            ((GridView) findViewById(R.id.Files_compact)).setVisibility(View.GONE);
            ((GridView) findViewById(R.id.Files_compact)).setAdapter(null);

            Files = (AbsListView) findViewById(R.id.Files_expanded);
            Files.setVisibility(View.VISIBLE);
        }

        Files.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes the adapter set by fillDirectoryContent.
                @SuppressWarnings("unchecked")
                ArrayAdapter<SMBFileroot> files = (ArrayAdapter<SMBFileroot>) parent.getAdapter();
                selectedLong(files.getItem(position));
                return true;
            }
        });

        Files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SMBFileroot fic = (SMBFileroot) parent.getAdapter().getItem(position);
                // The filter bar is closed before opening a folder, so the old filter text does
                // not apply to the new folder.
                if (fic.isDirectory() && browsable) {
                    if (findViewById(R.id.filterLayout).getVisibility() != View.GONE)
                        enableFilter(false);
                    getCurrentExecutor().readDirectory(fic);
                }
                else {
                    onSelectedFile(fic);
                }
            }
        });
    }

    @Override
    public boolean useFloatingMenuOverflowOnHide() {
        return true;
    }

}
