/*
 * Tests start usbShare with sent files and share them from the unshare menu item, whose title
 * switches between forceshare and unshare. setUp sets the ask mode to forceshare and creates
 * disk.img with newDisk plus two small text files in a temporary folder. send builds SEND for one
 * name or SEND_MULTIPLE for several, starts the activity and fills a fake menu. After each test
 * SharingTest unshares everything. Each test presses the menu item and waits until LUN 0 holds the
 * expected backing path.
 */
package os.devwom.usbsharer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowStatFs;

import os.devwom.Device;

/** Files sent to the app (SEND and SEND_MULTIPLE), shared from usbShare's menu. */
@RunWith(RobolectricTestRunner.class)
public class usbShareTest {

    private Context ctx;
    private File dir;
    private usbShare ac;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Device.use(ctx);
        Preferences.setUmsAskMode(ctx.getString(R.string.forceshare));
        dir = Files.createTempDirectory("sent").toFile();
        assertTrue(usbSharerManager.newDisk(4, dir + "/disk.img", 1));
        Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "b".getBytes());
    }

    @After
    public void unshare() throws Exception {
        new SharingTest().unshareAll();
    }

    private usbShare send(String... names) throws Exception {
        Intent i;
        if (names.length == 1) {
            i = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dir + "/" + names[0]));
        } else {
            ArrayList<Uri> all = new ArrayList<>();
            for (String n : names) {
                all.add(Uri.parse("file://" + dir + "/" + n));
            }
            i = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, all);
        }
        ac = Robolectric.buildActivity(usbShare.class, i.setType("*/*")).setup().get();
        // The menu is built by hand with RoboMenu and onCreateOptionsMenu, because menu() and
        // waitForTitle read the item from this field.
        menu = new RoboMenu(ac);
        ac.onCreateOptionsMenu(menu);
        return ac;
    }

    /**
     * Options menu of the latest activity, replaced on each send or direct start.
     */
    private Menu menu;

    private MenuItem menu() {
        return menu.findItem(R.id.unshare);
    }

    /** Until the menu item shows that title and can be tapped */
    private void waitForTitle(int title) throws Exception {
        assertTrue(Device.waitFor(() -> menu().getTitle().toString().equals(ctx.getString(title)) && menu().isEnabled()));
    }

    @Test
    public void sharesOneFileDirectlyAndTheMenuTitleFollowsTheState() throws Exception {
        send("disk.img");
        // A single sent file starts with sharedirectly checked.
        assertTrue(((CompoundButton) ac.findViewById(R.id.sharedirectly)).isChecked());
        waitForTitle(R.string.forceshare);
        ac.onOptionsItemSelected(menu());
        // The canonical path is used because LUN 0 is compared with the file's resolved path.
        String real = new File(dir, "disk.img").getCanonicalPath();
        assertTrue(Device.waitFor(() -> SharingTest.lunIs(0, real)));
        assertEquals("1", Device.lun(0, "ro"));
        waitForTitle(R.string.unshare);

        // Pressing the same item again must empty LUN 0 and bring the forceshare title back.
        ac.onOptionsItemSelected(menu());
        assertTrue(Device.waitFor(() -> SharingTest.lunIs(0, "")));
        waitForTitle(R.string.forceshare);
    }

    /** A gallery's provider, which gives the file behind its content: Uri in the DATA column */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {uri.getPath()});
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void sharesAFileSentAsAContentUri() throws Exception {
        // Registers Gallery under the authority gallery. Because dir is absolute, the path in the
        // URI built below begins right after the authority.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Intent i = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery" + dir + "/disk.img"));
        ac = Robolectric.buildActivity(usbShare.class, i.setType("*/*")).setup().get();
        menu = new RoboMenu(ac);
        ac.onCreateOptionsMenu(menu);
        waitForTitle(R.string.forceshare);
        ac.onOptionsItemSelected(menu());
        String real = new File(dir, "disk.img").getCanonicalPath();
        assertTrue(Device.waitFor(() -> SharingTest.lunIs(0, real)));
    }

    @Test
    public void sharesTheCheckedFilesAsAFolder() throws Exception {
        send("a.txt", "b.txt");
        ((CompoundButton) ac.findViewById(R.id.usefolder)).setChecked(true);
        waitForTitle(R.string.forceshare);
        ac.onOptionsItemSelected(menu());
        assertTrue(Device.waitFor(() -> SharingTest.lunIs(0, "/dev/SMdir/fuse/dev/SMdir/VFolder0.vvfat")));
        assertEquals(new File(dir, "a.txt").getCanonicalPath(),
                Files.readSymbolicLink(new File("/dev/SMdir/VFolder0/a.txt").toPath()).toString());
        assertTrue(new File("/dev/SMdir/VFolder0/b.txt").exists());
    }

    @Test
    public void sharesTheCheckedFilesAsAMemoryImage() throws Exception {
        // /dev/ is reported with 100000 blocks free. Without usefolder the two files are expected
        // to go into img0 under /dev/SMdir/imgs, with ro at 1.
        ShadowStatFs.registerStats("/dev/", 100000, 100000, 100000);
        send("a.txt", "b.txt");
        waitForTitle(R.string.forceshare);
        ac.onOptionsItemSelected(menu());
        assertTrue(Device.waitFor(() -> SharingTest.lunIs(0, "/dev/SMdir/imgs/img0")));
        assertEquals("1", Device.lun(0, "ro"));
    }

    @Test
    public void aBlockDeviceGoesToTheEditor() throws Exception {
        Intent i = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///dev/loop0"));
        // Only create is run: the test expects imgManager to be started with /dev/loop0 as data
        // and usbShare to be finishing by then.
        ac = Robolectric.buildActivity(usbShare.class, i).create().get();
        Intent next = shadowOf(ac).getNextStartedActivity();
        assertEquals(imgManager.class.getName(), next.getComponent().getClassName());
        assertEquals("/dev/loop0", next.getData().getPath());
        assertTrue(ac.isFinishing());
    }
}
