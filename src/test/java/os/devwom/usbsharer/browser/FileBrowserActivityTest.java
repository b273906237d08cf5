/*
 * Tests drive the folder browser through its real views and dialogs on a temporary tree. setUp
 * makes the folders a/b and c and the files zz.txt (1000 bytes) and pic.png (10 bytes). start
 * launches the activity and waits for the file list to get an adapter. The helpers read entry
 * names from that adapter and click entries by name. Because list picks whichever of the compact
 * and expanded views is visible, the helpers that use it follow a grid/list switch. Each test then
 * checks the listing, a dialog, or the result the calling screen would receive.
 */
package os.devwom.usbsharer.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import os.devwom.Device;
import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.FileBrowserFragment;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.widgets.SplittableClickableTextView;
import os.devwom.smbrowserlibrary.widgets.WrapperListAdapter;

/** The file browser as the app's screens start it, on a folder tree the test makes. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    /**
     * Root of the test tree; picksSeveralFolders points it at a folder under external storage
     * instead.
     */
    private File tree;
    /**
     * Activity under test, set by start and reassigned after a recreate so that the helpers read
     * the live instance.
     */
    private FileBrowserActivity ac;

    @Before
    public void setUp() throws Exception {
        tree = Files.createTempDirectory("tree").toFile();
        new File(tree, "a/b").mkdirs();
        new File(tree, "c").mkdirs();
        // The two file sizes differ so that a size sort puts pic.png before zz.txt in ascending
        // order and after it in descending order.
        Files.write(new File(tree, "zz.txt").toPath(), new byte[1000]);
        Files.write(new File(tree, "pic.png").toPath(), new byte[10]);
    }

    /**
     * Sets the target class so callers give only the action, data and extras. It then waits until
     * the list has an adapter, which names() needs before it can read anything.
     */
    private FileBrowserActivity start(Intent i) throws Exception {
        i.setClass(org.robolectric.RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        ac = Robolectric.buildActivity(FileBrowserActivity.class, i).setup().get();
        Device.waitFor(() -> list().getAdapter() != null);
        return ac;
    }

    private Intent pickDirectory() {
        return new Intent("org.openintents.action.PICK_DIRECTORY").setData(Uri.parse("file://" + tree));
    }

    private AbsListView list() {
        View grid = ac.findViewById(R.id.Files_compact);
        // Only one of the two views is expected to be visible; the expanded one is used whenever
        // the compact one is not.
        return (AbsListView) (grid.getVisibility() == View.VISIBLE ? grid : ac.findViewById(R.id.Files_expanded));
    }

    private List<String> names() {
        List<String> res = new ArrayList<>();
        ListAdapter a = list().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Each item is an SMBFileroot, so the names come out in the adapter's order, after
            // sorting and filtering.
            res.add(((SMBFileroot) a.getItem(i)).getName());
        }
        return res;
    }

    private void click(String name) throws Exception {
        // The position is the entry's index in the adapter, looked up by name; the wait afterwards
        // gives the browser time to act on the click.
        list().performItemClick(null, names().indexOf(name), 0);
        Device.waitFor(() -> true);
    }

    private void longClick(String name) {
        int pos = names().indexOf(name);
        // Calls the long-click listener directly, with the list as parent and the entry's
        // position, instead of simulating a long press.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, 0);
    }

    private void menu(int id) throws Exception {
        ((FileBrowserFragment) ac.getSupportFragmentManager().findFragmentById(os.devwom.usbsharer.R.id.addinamicbase))
                .onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(id));
        Device.waitFor(() -> true);
    }

    @Test
    public void browsesIntoSubfoldersUpAndHome() throws Exception {
        start(pickDirectory());
        assertEquals(List.of("a", "c", "pic.png", "zz.txt"), names());
        click("a");
        assertEquals(List.of("b"), names());
        // Going up from a returns to the tree root, and the original four entries come back.
        ac.findViewById(R.id.updir).performClick();
        assertEquals(List.of("a", "c", "pic.png", "zz.txt"), names());

        ac.findViewById(R.id.home).performClick();
        AlertDialog locations = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(locations.isShowing());
        // The test expects this button to open the external storage root, so the listing's size is
        // compared with that folder's entry count.
        locations.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.waitFor(() -> true);
        File home = Environment.getExternalStorageDirectory();
        assertEquals(home.list().length, names().size());
    }

    @Test
    public void aRotationKeepsTheFolder() throws Exception {
        Intent i = pickDirectory().setClass(org.robolectric.RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        ActivityController<FileBrowserActivity> c = Robolectric.buildActivity(FileBrowserActivity.class, i).setup();
        ac = c.get();
        Device.waitFor(() -> list().getAdapter() != null);
        click("a");
        // recreate destroys and rebuilds the activity the way a rotation does. ac must be
        // reassigned because list() reads from it. The assertion fails if b does not come back.
        ac = c.recreate().get();
        assertTrue(Device.waitFor(() -> list().getAdapter() != null && names().equals(List.of("b"))));
    }

    /**
     * Looks for the row by connectionInfo name in the adapter wrapped inside the dialog list's
     * adapter, then builds a fresh row view with getView so the test can click it. Returns null if
     * no row has that name.
     */
    private View locationRow(AlertDialog locations, String name) throws Exception {
        Device.waitFor(() -> true);
        ListView lv = locations.getListView();
        ListAdapter a = ((WrapperListAdapter) lv.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (((PluginManager.connectionInfo) a.getItem(i)).name.equals(name)) {
                return a.getView(i, null, lv);
            }
        }
        return null;
    }

    @Test
    public void locationsListTheSystemFoldersOpenThemAndShowProperties() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The parent of got.zip is the Downloads folder, which is created first so that
        // createNewFile has a folder to write into.
        new File(downloads, "got.zip").getParentFile().mkdirs();
        new File(downloads, "got.zip").createNewFile();
        start(pickDirectory());

        ac.findViewById(R.id.home).performClick();
        AlertDialog locations = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(locationRow(locations, "DATA home"));
        locationRow(locations, Environment.DIRECTORY_DOWNLOADS).performClick();
        Device.waitFor(() -> true);
        assertEquals(List.of("got.zip"), names());

        ac.findViewById(R.id.home).performClick();
        locationRow(ShadowAlertDialog.getLatestAlertDialog(), Environment.DIRECTORY_DOWNLOADS).performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        Device.waitFor(() -> true);
        // Position 3 of the long-press options is taken to open the properties dialog. It is
        // checked below by looking for a text that starts with the folder path followed by a
        // newline.
        options.getListView().performItemClick(null, 3, 0);
        Device.waitFor(() -> true);
        AlertDialog properties = ShadowAlertDialog.getLatestAlertDialog();
        List<TextView> texts = new ArrayList<>();
        collect(properties.getWindow().getDecorView(), texts);
        boolean shown = false;
        for (TextView t : texts) {
            // The |= keeps scanning every text; shown turns true as soon as any text starts with
            // the Downloads path and a newline.
            shown |= t.getText().toString().startsWith(downloads.getPath() + "\n");
        }
        assertTrue(shown);

        // Deleting a system entry does nothing, and the list comes back as this browser opened it
        ac.findViewById(R.id.home).performClick();
        locationRow(ShadowAlertDialog.getLatestAlertDialog(), Environment.DIRECTORY_DOWNLOADS).performLongClick();
        Device.waitFor(() -> true);
        // Position 0 of the options is the delete entry; afterwards the newest dialog must be the
        // locations list, still holding Downloads.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(locationRow(again, Environment.DIRECTORY_DOWNLOADS));
        assertNotEquals("no folder to add", View.VISIBLE, again.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void pathBarShowsEachFolderAndOpensIt() throws Exception {
        start(pickDirectory());
        click("a");
        // The path bar uses the id error. Each folder on the path is a child TextView, gathered
        // below with collect.
        SplittableClickableTextView bar = (SplittableClickableTextView) ac.findViewById(R.id.error);
        List<TextView> segments = new ArrayList<>();
        collect(bar, segments);
        TextView treeSegment = null;
        for (TextView t : segments) {
            // A later match overwrites an earlier one, so the last segment whose text is the tree
            // folder's name is the one clicked.
            if (t.getText().toString().equals(tree.getName())) {
                treeSegment = t;
            }
        }
        assertNotNull(treeSegment);
        treeSegment.performClick();
        Device.waitFor(() -> true);
        assertEquals(List.of("a", "c", "pic.png", "zz.txt"), names());
        // Plain text replaces the segments, and the first child must then not be clickable.
        bar.setText("plain");
        assertFalse("plain text opens nothing", bar.getChildAt(0).isClickable());
    }

    /**
     * Gathers TextViews depth-first without looking inside a TextView; views that are neither a
     * TextView nor a ViewGroup are skipped.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void switchesBetweenListAndGrid() throws Exception {
        start(pickDirectory());
        // The starting mode is read instead of assumed, so the test holds whichever mode the
        // browser opens in.
        boolean grid = ac.findViewById(R.id.Files_compact).getVisibility() == View.VISIBLE;
        menu(R.id.gridlist);
        assertEquals(!grid, ac.findViewById(R.id.Files_compact).getVisibility() == View.VISIBLE);
        assertEquals(4, names().size());
        // A second toggle restores the starting mode.
        menu(R.id.gridlist);
    }

    @Test
    public void volumeKeysZoom() throws Exception {
        start(pickDirectory());
        SplittableClickableTextView bar = (SplittableClickableTextView) ac.findViewById(R.id.error);
        float before = bar.getReferenceTextView().getTextSize();
        // Only key-down events are sent; the bar's reference text view shows the size the zoom
        // changes.
        for (int i = 0; i < 6; i++) {
            ac.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        }
        assertTrue(bar.getReferenceTextView().getTextSize() > before);
    }

    @Test
    public void filtersByName() throws Exception {
        start(pickDirectory());
        ac.findViewById(R.id.filter).performClick();
        ((EditText) ac.findViewById(R.id.filterBox)).setText("z*");
        Device.waitFor(() -> names().size() == 1);
        assertEquals(List.of("zz.txt"), names());
        ac.findViewById(R.id.dontfilterfolder).performClick();
        Device.waitFor(() -> names().size() == 3);
        assertEquals(List.of("a", "c", "zz.txt"), names());
    }

    /**
     * Opens the popup from the sort button and picks an entry by position; the popup must close
     * once a choice is made. sortsBySizeThenDescending picks position 1 twice and expects the
     * second pick to reverse the order.
     */
    private void sortBy(int position) throws Exception {
        ac.findViewById(R.id.sort).performClick();
        ListPopupWindow popup = shadowOf(ac.getApplication()).getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        popup.performItemClick(position);
        Device.waitFor(() -> true);
        assertFalse(popup.isShowing());
    }

    @Test
    public void sortsBySizeThenDescending() throws Exception {
        start(pickDirectory());
        sortBy(1);
        assertEquals(List.of("a", "c", "pic.png", "zz.txt"), names());
        sortBy(1);
        assertEquals(List.of("a", "c", "zz.txt", "pic.png"), names());
    }

    @Test
    public void newFolderIsMadeAndOpened() throws Exception {
        Intent i = pickDirectory().setClass(org.robolectric.RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
        // The first half saves the activity's state while the new-folder dialog is open. It then
        // builds a second activity from that bundle, which must show a new dialog of its own.
        ActivityController<FileBrowserActivity> killed = Robolectric.buildActivity(FileBrowserActivity.class, i).setup();
        killed.get().findViewById(R.id.newdir).performClick();
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        android.os.Bundle saved = new android.os.Bundle();
        killed.saveInstanceState(saved);
        Robolectric.buildActivity(FileBrowserActivity.class, i).setup(saved);
        assertNotSame("the dialog comes back after the process was killed", first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The second half starts a fresh activity on the tree, types made into the dialog and
        // presses OK.
        start(pickDirectory());
        ac.findViewById(R.id.newdir).performClick();
        Device.waitFor(() -> true);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = findEditText(input.getWindow().getDecorView());
        name.setText("made");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> true);
        assertTrue(new File(tree, "made").isDirectory());
        // An empty listing shows the browser has moved into the new folder, which holds nothing.
        assertEquals(List.of(), names());
    }

    /**
     * Returns the first EditText found depth-first, or null if there is none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void picksOneFolderAsImgManagerReadsIt() throws Exception {
        start(pickDirectory());
        click("c");
        // After c is opened, selectthis returns that folder as the path of the result's data.
        ac.findViewById(R.id.selectthis).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
        assertEquals(new File(tree, "c").getPath(), shadowOf(ac).getResultIntent().getData().getPath());
    }

    @Test
    public void picksSeveralFolders() throws Exception {
        File base = Environment.getExternalStorageDirectory();
        // PICK_DIRECTORIES is started without data, and the test expects it to open at external
        // storage, so the tree is placed there and entered by clicking tree.
        tree = new File(base, "tree");
        new File(tree, "a").mkdirs();
        new File(tree, "c").mkdirs();
        start(new Intent("org.openintents.action.PICK_DIRECTORIES"));
        click("tree");
        // Long clicks mark a and c. The result is then expected to be SEND_MULTIPLE with one file:
        // URI per folder, listed as a then c.
        longClick("a");
        longClick("c");
        ac.findViewById(R.id.selectthis).performClick();
        Intent res = shadowOf(ac).getResultIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, res.getAction());
        ArrayList<Uri> all = res.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> paths = new ArrayList<>();
        for (Uri u : all) {
            assertEquals("file", u.getScheme());
            paths.add(u.getPath());
        }
        assertEquals(List.of(tree + "/a", tree + "/c"), paths);
    }

    @Test
    public void picksAFileForTheDriverDialog() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // With these launch arguments one click on a file ends the pick, so the result code and
        // path are read right after the click.
        Intent i = FileBrowserFragment.getLaunchIntent(caller, tree.getPath(), true, true, false, "Select a file", 0, false);
        start(i);
        click("zz.txt");
        assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
        assertEquals(tree + "/zz.txt", shadowOf(ac).getResultIntent().getData().getPath());
    }

    @Test
    public void picksAnImageForGetContent() throws Exception {
        start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setData(Uri.parse("file://" + tree)));
        click("pic.png");
        assertEquals(Activity.RESULT_OK, shadowOf(ac).getResultCode());
        Intent res = shadowOf(ac).getResultIntent();
        assertEquals(tree + "/pic.png", res.getData().getPath());
        assertTrue(res.getType(), res.getType().startsWith("image/"));
    }
}
