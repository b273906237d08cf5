/*
 * Robolectric tests that share and unshare disk images, folders and folder groups on LUNs 0 and 1,
 * then check each LUN's "file" and "ro" values through Device.lun. Sharing is started from the
 * image list, the editor menu, app broadcasts, cable power events, a scheduled alarm, the
 * notification service and a notification's delete intent. Most tests call skipUmsPrompt so a
 * share goes ahead without the UMS prompt, and the tests that keep the prompt answer it with
 * answerUms. setUp creates disk.img before each test. close() destroys every activity opened
 * through open() and then empties both LUNs, so the next test starts with free LUNs.
 */
package os.devwom.usbsharer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import os.devwom.Device;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImageDB;
import os.devwom.usbsharer.sharer.ConfigImageSharer;
import os.devwom.usbsharer.sharer.LunStatusControler;
import os.devwom.usbsharer.sharer.UMSActivity;

/** Sharing and unsharing, from each of the app's entries to what lands in the LUN's file and ro. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Application context, fetched again in each setUp.
     */
    private Context ctx;
    /**
     * Created by setUp under the base dir's "imgs" folder; most tests store it as a record before
     * sharing it.
     */
    private File image;

    /**
     * Device.use(ctx) runs before anything reads the LUNs or the base dir. newDisk must return
     * true or every test fails in setup, so each test starts with disk.img present.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Device.use(ctx);
        File imgs = new File(FileUtils.getBaseDir(), "imgs");
        imgs.mkdirs();
        image = new File(imgs, "disk.img");
        assertTrue(usbSharerManager.newDisk(4, image.getPath(), 1));
    }

    /**
     * Controllers in the order open() started them; close() walks this list once.
     */
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    /** Started as Android starts it; closed after the test, so that it stops listening to the LUNs */
    private <T extends Activity> T open(ActivityController<T> c) {
        // The controller is recorded before setup() runs, so close() also reaches one whose setup
        // throws.
        opened.add(c);
        return c.setup().get();
    }

    /**
     * Activities are paused, stopped and destroyed before unshareAll runs, so none of them is
     * still listening while the LUNs are emptied.
     */
    @After
    public void close() throws Exception {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        unshareAll();
    }

    /**
     * Covers only LUNs 0 and 1. A LUN with a non-empty file is unshared and must read "" again.
     * Every LUN, shared or not, must also leave ConfigImageSharer's intermediate status, so a
     * share or cancel still running from the test finishes here.
     */
    public void unshareAll() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        for (int n = 0; n < 2; n++) {
            // A fresh final copy for each pass, because the lambdas cannot capture the changing
            // loop variable n.
            final int lun = n;
            if (!Device.lun(n, "file").isEmpty()) {
                ConfigImageSharer.unShare(ctx, n, true);
                assertTrue("unshared after the test", Device.waitFor(() -> lunIs(lun, "")));
            }
            assertTrue("the LUN's unshare ended", Device.waitFor(() -> !ConfigImageSharer.isIntermediateStatus(lun)));
        }
    }

    /**
     * Uses the three-argument form with cdrom set to true. The comparison is exact, and "" means
     * the LUN holds nothing.
     */
    static boolean lunIs(int n, String value) {
        return lunIs(true, n, value);
    }

    /**
     * Any exception from Device.lun is rethrown unchecked, so these checks can run inside waitFor
     * lambdas and a failed read fails the test.
     */
    static boolean lunIs(boolean cdrom, int n, String value) {
        try {
            return Device.lun(cdrom, n, "file").equals(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The UMS prompt that a share opens, answered with its button */
    static void answerUms(int button) throws Exception {
        // Its condition is already true and its result is ignored; the tests make this call before
        // checking what a share or broadcast has or has not started.
        Device.waitFor(() -> true);
        // Takes the next activity started on the application. It must be UMSActivity, so the share
        // must have run without skipUmsPrompt.
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UMSActivity.class.getName(), prompt.getComponent().getClassName());
        // Built from the prompt's own intent, so the prompt sees what the share put in it. After
        // the click, the prompt must be finishing.
        UMSActivity ums = Robolectric.buildActivity(UMSActivity.class, prompt).setup().get();
        ums.findViewById(button).performClick();
        assertTrue(ums.isFinishing());
    }

    /** Answers yes to the app's question */
    static void confirm() {
        // Assumes a dialog has already been shown. Without one, getLatestAlertDialog gives nothing
        // to click and the test fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The image list as the launcher opens it, with the cable in, once it shows its n items */
    private AbsListView imageList(int view, int n) throws Exception {
        // Opened as the launcher opens it, then ACTION_POWER_CONNECTED is sent, which is what
        // "with the cable in" means here.
        usbImages ac = open(Robolectric.buildActivity(usbImages.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        ctx.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        AbsListView list = ac.findViewById(view);
        // The wait needs an adapter and exactly n items, for example 1 for disk.img alone or 2
        // once a folder is also listed.
        assertTrue(Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n));
        return list;
    }

    @Test
    public void iconTapSharesOnTheChosenLunAndAgainUnshares() throws Exception {
        configImage rec = new configImage(image.getPath(), image.getPath() + ".mnt");
        rec.setShareMode(configImage.ShareMode.RO);
        configImageDB.setRecord(ctx, rec);
        // list_mode true selects the expanded list, which is why R.id.images_expanded is looked
        // up.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("list_mode", true).commit();

        AbsListView list = imageList(R.id.images_expanded, 1);
        ((Spinner) ((Activity) list.getContext()).getActionBar().getCustomView()).setSelection(1);
        // Gives the list a 480x800 layout before the adapter is asked to build a row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // A row built with no convertView is always new, so the icon reflects the state at that
        // moment.
        View icon = list.getAdapter().getView(0, null, list).findViewById(R.id.icon);

        icon.performClick();
        // No skipUmsPrompt in this test, so the share waits on the prompt until forceshare is
        // pressed. Spinner selection 1 puts the share on LUN 1 and leaves LUN 0 empty. The RO
        // record makes ro read "1".
        answerUms(R.id.forceshare);
        assertTrue(Device.waitFor(() -> lunIs(1, image.getPath())));
        assertEquals("1", Device.lun(1, "ro"));
        assertEquals("", Device.lun(0, "file"));

        // The row is rebuilt instead of reusing icon, so this tap acts on the row as it is now
        // shown, with the image shared.
        list.getAdapter().getView(0, null, list).findViewById(R.id.icon).performClick();
        // ask_unshare is left at its default here, so the unshare waits on a yes; ro returns to
        // "0" after it.
        confirm();
        assertTrue(Device.waitFor(() -> lunIs(1, "")));
        assertEquals("0", Device.lun(1, "ro"));
    }

    @Test
    public void withQuickShareAGridIconTapSharesAndWithoutAskingAgainUnshares() throws Exception {
        // quick_share shares on a single grid tap, and ask_unshare set to false lets the second
        // tap unshare with no dialog to confirm.
        skipUmsPrompt();
        record(image, configImage.ShareMode.RO);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("quick_share", true)
                .putBoolean("ask_unshare", false).commit();
        AbsListView grid = imageList(R.id.images_compact, 1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon).performClick();
        assertTrue(Device.waitFor(() -> lunIs(0, image.getPath())));
        // The second tap only comes after the share leaves its intermediate status, so it acts on
        // a completed share.
        assertTrue(Device.waitFor(() -> !ConfigImageSharer.isIntermediateStatus(0)));
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon).performClick();
        assertTrue(Device.waitFor(() -> lunIs(0, "")));
    }

    @Test
    public void aFolderAsksTheLunKindFirstWhereTheKernelDoesNotTellIt() throws Exception {
        skipUmsPrompt();
        File photos = Files.createTempDirectory("photos").toFile();
        Files.write(new File(photos, "p.jpg").toPath(), "jpeg".getBytes());
        record(photos, configImage.ShareMode.RO);
        // With useKernel set to false the app has to ask for the LUN kind; the finally block sets
        // it back to true for the tests that follow.
        Device.useKernel(ctx, false);
        try {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("list_mode", true).commit();
            AbsListView list = imageList(R.id.images_expanded, 2);
            // Two items are listed, and the folder's index is found through isDirectory instead of
            // relying on their order.
            int folder = ((configImage) list.getAdapter().getItem(0)).isDirectory() ? 0 : 1;
            list.getAdapter().getView(folder, null, list).findViewById(R.id.icon).performClick();

            AlertDialog kind = ShadowAlertDialog.getLatestAlertDialog();
            // The title names LUN "0", the LUN the folder goes to.
            assertEquals(ctx.getString(R.string.unconfigured_sharing_device_title, "0"), shadowOf(kind).getTitle().toString());
            ((CompoundButton) kind.findViewById(R.id.se_cd)).setChecked(true);
            kind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Checking se_cd still gives a non-CD read (cdrom false) of the folder's built image:
            // /dev/SMdir/fuse, then the folder path, then ".vvfat". The stored emulation type
            // stays 0, so the question comes back on the next share.
            assertTrue(Device.waitFor(() -> lunIs(false, 0, "/dev/SMdir/fuse" + photos.getPath() + ".vvfat")));
            assertEquals("asked again next time", 0, Preferences.getEmulationType(0));
            ConfigImageSharer.unShare(ctx, 0, true);
            assertTrue(Device.waitFor(() -> lunIs(false, 0, "")));
        } finally {
            Device.useKernel(ctx, true);
        }
    }

    /**
     * The mount point is the path plus ".mnt". The record is returned so a test can change it and
     * store it again.
     */
    private configImage record(File path, configImage.ShareMode mode) {
        configImage rec = new configImage(path.getPath(), path.getPath() + ".mnt");
        rec.setShareMode(mode);
        configImageDB.setRecord(ctx, rec);
        return rec;
    }

    /**
     * Calls onReceive directly on a new receiver, in the same thread, instead of going through the
     * system's broadcast delivery.
     */
    private void receive(Intent i) {
        new broadcastReceiver().onReceive(ctx, i);
    }

    /**
     * Setting the UMS ask mode to the forceshare string makes later shares start with no
     * UMSActivity.
     */
    private void skipUmsPrompt() {
        Preferences.setUmsAskMode(ctx.getString(R.string.forceshare));
    }

    @Test
    public void broadcastsShareAndUnshareAFileOnTheGivenDevice() throws Exception {
        skipUmsPrompt();
        record(image, configImage.ShareMode.RW);
        Uri data = Uri.parse("file://" + image.getPath());
        // The "device" extra picks LUN 1, and the RW record makes ro read "0".
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", data).putExtra("device", 1));
        assertTrue(Device.waitFor(() -> lunIs(1, image.getPath())));
        assertEquals("0", Device.lun(1, "ro"));

        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", data).putExtra("device", 1));
        // No wait is needed: the refused share leaves LUN 1 showing the first share's path right
        // away.
        assertEquals("a LUN in use is refused", image.getPath(), Device.lun(1, "file"));

        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_UNSHARE", data).putExtra("device", 1));
        assertTrue(Device.waitFor(() -> lunIs(1, "")));
    }

    @Test
    public void multiFolderIsSharedAsAVirtualFatDiskOfItsLinks() throws Exception {
        skipUmsPrompt();
        File photos = Files.createTempDirectory("photos").toFile();
        Files.write(new File(photos, "p.jpg").toPath(), "jpeg".getBytes());
        configImage group = new configImage("holiday", ctx.getString(R.string.map_none));
        Vector<configImage.MultiDirEntry> dirs = new Vector<>();
        dirs.add(new configImage.MultiDirEntry(photos.getPath(), configImage.MultiDirEntry.Type.CURR));
        group.setMultiDirs(dirs);
        configImageDB.setRecord(ctx, group);

        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("multidir:///holiday")));
        // The group is built as VMFolder0, and the LUN holds the path of its ".vvfat" under
        // /dev/SMdir/fuse.
        assertTrue(Device.waitFor(() -> lunIs(0, "/dev/SMdir/fuse/dev/SMdir/VMFolder0.vvfat")));
        // VMFolder0 holds a symbolic link, named after the linked folder, that points to it, and
        // VMFolder0.name holds the group's name.
        assertEquals(photos.getPath(), Files.readSymbolicLink(new File("/dev/SMdir/VMFolder0/" + photos.getName()).toPath()).toString());
        assertEquals("holiday", new String(Files.readAllBytes(new File("/dev/SMdir/VMFolder0.name").toPath())));
        // mtype from mtools reads p.jpg straight out of the FAT image, and MTOOLS_SKIP_CHECK=1
        // turns off mtools' image checks. The mtype program must be on the PATH.
        ProcessBuilder mtype = new ProcessBuilder("mtype", "-i", "/dev/SMdir/fuse/dev/SMdir/VMFolder0.vvfat",
                "::/" + photos.getName() + "/p.jpg");
        mtype.environment().put("MTOOLS_SKIP_CHECK", "1");
        assertEquals("a file in a linked folder is on the disk", "jpeg",
                new String(mtype.start().getInputStream().readAllBytes()));

        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_UNSHARE", Uri.parse("multidir:///holiday")));
        assertTrue(Device.waitFor(() -> lunIs(0, "")));
    }

    @Test
    public void cableInSharesTheConfiguredImageAndCableOutUnsharesIt() throws Exception {
        skipUmsPrompt();
        configImage rec = record(image, configImage.ShareMode.RO);
        // Makes this record the one shared on LUN 0 when the cable comes in. The wait also needs
        // the shared image count to reach 1, not only the LUN path.
        Preferences.setAutoshareCable(0, rec.getId());
        receive(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(Device.waitFor(() -> lunIs(0, image.getPath()) && Preferences.getNumSharedImages() == 1));

        receive(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertTrue(Device.waitFor(() -> lunIs(0, "")));
    }

    @Test
    public void cableOutWithADelaySchedulesTheUnshareAndTheAlarmUnshares() throws Exception {
        skipUmsPrompt();
        configImage rec = record(image, configImage.ShareMode.RO);
        // A delayed unshare of 10, stored again so that the cable-out handling reads it from the
        // database.
        rec.setDelayedUnshare(10);
        configImageDB.setRecord(ctx, rec);
        Preferences.setAutoshareCable(0, rec.getId());
        receive(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(Device.waitFor(() -> lunIs(0, image.getPath()) && Preferences.getNumSharedImages() == 1));

        receive(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Device.waitFor(() -> true);
        // The LUN still holds the image right after cable out, so the unshare has been put off.
        assertEquals(image.getPath(), Device.lun(0, "file"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm's PendingIntent carries the image path as its data. Delivering that intent
        // directly to the receiver runs the unshare without moving the clock.
        Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(image.getPath(), scheduled.getData().getPath());
        receive(scheduled);
        assertTrue(Device.waitFor(() -> lunIs(0, "")));
    }

    @Test
    public void swipingTheSharedNotificationUnshares() throws Exception {
        skipUmsPrompt();
        record(image, configImage.ShareMode.RO);
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + image.getPath())));
        assertTrue(Device.waitFor(() -> lunIs(0, image.getPath())));

        // Starts the service with ACTION_UNSHARE and the image's "file:" URI, the intent a swiped
        // shared notification sends. Flags are 0 and startId is 1.
        Robolectric.buildService(usbShareService.class, new Intent(usbShareService.ACTION_UNSHARE,
                Uri.parse("file:" + image.getPath()))).create().startCommand(0, 1);
        assertTrue(Device.waitFor(() -> lunIs(0, "")));
    }

    @Test
    public void anImageTooBigForACdLunIsUnshared() throws Exception {
        skipUmsPrompt();
        File big = new File(image.getParentFile(), "big.img");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // 2300 << 20 bytes is 2300 MiB (2,411,724,800 bytes). setLength only sets the size,
            // and the share is aimed at LUN 1.
            f.setLength(2300L << 20);
        }
        record(big, configImage.ShareMode.RO);
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + big.getPath())).putExtra("device", 1));
        // The tobigcdimage toast is shown, and LUN 1 ends up empty again.
        assertTrue(Device.waitFor(() -> ShadowToast.showedToast(ctx.getString(R.string.tobigcdimage))));
        assertTrue(Device.waitFor(() -> lunIs(1, "")));
        big.delete();
    }

    @Test
    public void editorMenuSharesAndUnshares() throws Exception {
        skipUmsPrompt();
        record(image, configImage.ShareMode.RO);
        imgManager ed = open(Robolectric.buildActivity(imgManager.class,
                new Intent().setData(Uri.parse(image.getPath()))));
        Menu menu = new RoboMenu(ed);
        ed.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.unshare);
        // The R.id.unshare item's title reads forceshare while the image is free, so selecting it
        // shares. RO gives ro "1".
        assertTrue(Device.waitFor(() -> item.getTitle().toString().equals(ctx.getString(R.string.forceshare))));
        ed.onOptionsItemSelected(item);
        assertTrue(Device.waitFor(() -> lunIs(0, image.getPath())));
        assertEquals("1", Device.lun(0, "ro"));

        // Once the image is shared the same item reads unshare, and selecting it then waits on a
        // yes.
        assertTrue(Device.waitFor(() -> item.getTitle().toString().equals(ctx.getString(R.string.unshare))));
        ed.onOptionsItemSelected(item);
        confirm();
        assertTrue(Device.waitFor(() -> lunIs(0, "")));
    }

    @Test
    public void umsPromptCancelLeavesTheLunFree() throws Exception {
        record(image, configImage.ShareMode.RO);
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + image.getPath())));
        // Cancel leaves LUN 0 empty. The later share with skipUmsPrompt proves the LUN was not
        // left reserved.
        answerUms(R.id.cancel);
        Device.waitFor(() -> true);
        assertEquals("", Device.lun(0, "file"));
        skipUmsPrompt();
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + image.getPath())));
        assertTrue("the LUN can be shared again", Device.waitFor(() -> lunIs(0, image.getPath())));
    }

    @Test
    public void umsPromptEnableEndsInTheAppsErrorAndLeavesTheLunFree() throws Exception {
        record(image, configImage.ShareMode.RO);
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + image.getPath())));
        answerUms(R.id.enableums);
        // Enabling UMS ends with the app's "Not found" toast for the android_usb enable file. LUN
        // 0 must then leave its intermediate status and read "" before it is shared again.
        assertTrue(Device.waitFor(() -> ShadowToast.showedToast("Not found /sys/class/android_usb/android0/enable")));
        assertTrue(Device.waitFor(() -> !ConfigImageSharer.isIntermediateStatus(0)));
        assertEquals("", Device.lun(0, "file"));
        skipUmsPrompt();
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + image.getPath())));
        assertTrue("the LUN can be shared again", Device.waitFor(() -> lunIs(0, image.getPath())));
    }

    /**
     * A folder of files, whose image takes longer to build the more it holds. Each in a folder of
     * its own: the stand-in builds an image while the kernel holds its parent folder.
     */
    private File folder(String name, int files) throws Exception {
        // Each folder goes in its own fresh temporary parent. It holds files named p0.jpg up to
        // p(files-1).jpg, each containing the 4 bytes "jpeg".
        File dir = Files.createTempDirectory(Files.createTempDirectory("in"), name).toFile();
        for (int n = 0; n < files; n++) {
            Files.write(new File(dir, "p" + n + ".jpg").toPath(), "jpeg".getBytes());
        }
        record(dir, configImage.ShareMode.RO);
        return dir;
    }

    /**
     * What removing LUN n's notification sends. The app posts them through the manager of the
     * first application of the process, which is an earlier test's when tests run together.
     */
    private PendingIntent deleteIntent(int lun) {
        // mNotifyMgr is read with get(null), so it is a static field. LUN n's notification has id
        // n + 10, for example 10 for LUN 0. The result is null while there is no notification.
        try {
            Field manager = LunStatusControler.class.getDeclaredField("mNotifyMgr");
            manager.setAccessible(true);
            Notification n = shadowOf((NotificationManager) manager.get(null)).getNotification(lun + 10);
            return n == null ? null : n.deleteIntent;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void removingTheNotificationCancelsThatLunsFolderBuild() throws Exception {
        skipUmsPrompt();
        // 2000 files give LUN 0 a slow build, and the 5-file docs folder builds quickly on LUN 1.
        File photos = folder("photos", 2000);
        File docs = folder("docs", 5);
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + photos.getPath())));
        // Waits until LUN 0's notification has a delete intent whose action is
        // NOTIFICATION_DELETED, then keeps that PendingIntent.
        assertTrue(Device.poll(() -> deleteIntent(0) != null
                && LunStatusControler.NOTIFICATION_DELETED.equals(shadowOf(deleteIntent(0)).getSavedIntent().getAction())));
        PendingIntent cancel = deleteIntent(0);
        // Another LUN's folder is built meanwhile
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + docs.getPath())).putExtra("device", 1));
        assertTrue(Device.poll(() -> lunIs(1, "/dev/SMdir/fuse" + docs.getPath() + ".vvfat")));
        // Building and sharing docs on LUN 1 leaves LUN 0's delete intent still live.
        assertFalse(shadowOf(cancel).isCanceled());
        // Delivering the delete intent shows the canceled toast and leaves LUN 0 empty once its
        // intermediate status clears.
        receive(shadowOf(cancel).getSavedIntent());
        assertTrue(Device.waitFor(() -> ShadowToast.showedToast(ctx.getString(R.string.canceled))));
        assertTrue(Device.waitFor(() -> !ConfigImageSharer.isIntermediateStatus(0)));
        assertEquals("", Device.lun(0, "file"));
    }

    @Test
    public void aLunEmptiedFromOutsideIsCleanedUp() throws Exception {
        skipUmsPrompt();
        record(image, configImage.ShareMode.RO);
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + image.getPath())));
        assertTrue(Device.waitFor(() -> lunIs(0, image.getPath()) && Preferences.getNumSharedImages() == 1));
        // LunFileListener is started only after the share has finished, so it sees the LUN already
        // holding the image.
        Robolectric.buildService(LunFileListener.class, new Intent(ctx, LunFileListener.class)).create().startCommand(0, 1);

        // A newline written into lun0/file under Device.start() empties the LUN from outside the
        // app. The listener then drops the shared count to 0 and shows imageunshared.
        Files.write(new File(Device.start(), "lun0/file").toPath(), "\n".getBytes());
        assertTrue(Device.waitFor(() -> Preferences.getNumSharedImages() == 0));
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.imageunshared)));
    }

    @Test
    public void mediaEjectUnmountsTheImagesOnThatStorage() throws Exception {
        configImage rec = record(image, configImage.ShareMode.RO);
        // The ".mnt" mount point has to exist before mount(null) can succeed.
        new File(image.getPath() + ".mnt").mkdirs();
        assertTrue(rec.mount(null));
        assertTrue(rec.isMounted());
        // The eject URI is the image's grandparent folder, that is the base dir holding "imgs", so
        // the image counts as being on that storage.
        receive(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file://" + image.getParentFile().getParent())));
        assertFalse(rec.isMounted());
    }

    @Test
    public void theImageListMenuUnsharesTheChosenLun() throws Exception {
        skipUmsPrompt();
        record(image, configImage.ShareMode.RO);
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + image.getPath())));
        assertTrue(Device.waitFor(() -> lunIs(0, image.getPath())));
        usbImages ac = open(Robolectric.buildActivity(usbImages.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        // A bare menu item with R.id.unshare is enough to unshare LUN 0, the only LUN in use.
        ac.onOptionsItemSelected(new RoboMenuItem(R.id.unshare));
        assertTrue(Device.waitFor(() -> lunIs(0, "")));
    }

    @Test
    public void cableOutLeavesAnImageThatDoesNotAutoUnshare() throws Exception {
        skipUmsPrompt();
        configImage rec = record(image, configImage.ShareMode.RO);
        // Auto-unshare off, stored again before the share.
        rec.setAutoUnshare(false);
        configImageDB.setRecord(ctx, rec);
        receive(new Intent("os.devwom.usbsharer.sharer.ACTION_SHARE", Uri.parse("file://" + image.getPath())));
        assertTrue(Device.waitFor(() -> lunIs(0, image.getPath()) && Preferences.getNumSharedImages() == 1));
        receive(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // Cable out shows the skipingunsharefor toast naming the image path, and LUN 0 keeps the
        // image.
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.skipingunsharefor, image.getPath())));
        assertEquals(image.getPath(), Device.lun(0, "file"));
    }
}
