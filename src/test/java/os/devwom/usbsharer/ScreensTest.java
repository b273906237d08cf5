/*
 * Robolectric tests that drive the app's screens from their launching intents to the records,
 * files, dialogs and intents they leave behind. Before each test, setUp points the app at the USB
 * gadget through Device.use and makes the imgs folder under the base dir, where most images are
 * created. Work the app does on background threads is awaited with Device.waitFor, which idles the
 * main looper between checks and gives up after 60 s. Its result is asserted where the outcome
 * matters, and ignored where the call only drains queued tasks. Private helpers build editors,
 * find views in dialog trees and pick the newest matching dialog.
 */
package os.devwom.usbsharer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import os.devwom.Device;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.browser.FileBrowserActivity;
import os.devwom.usbsharer.databases.configImageDB;
import os.devwom.usbsharer.kerneldrivers.KernelDriver;
import os.devwom.usbsharer.kerneldrivers.nbdDownloaderDilalog;
import os.devwom.usbsharer.sharer.sysManager;
import os.devwom.usbsharer.shortcuts.ShortcutsActivity;
import os.devwom.utils.SystemTools;
import os.devwom.widget.DialogActivity;

/** The editor and the other screens, each from its own start to its result. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application, set again before each test; preferences and the record database
     * are read and written through it.
     */
    private Context ctx;
    /**
     * Folder under the base dir where the tests put disk images; setUp creates it, so tests write
     * into it without making it first.
     */
    private File imgs;

    /**
     * Device.use must run before any screen is built, because it sets the LUN base dir preference
     * and links bin/ to the helpers; mkdirs leaves an existing folder as it is.
     */
    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Device.use(ctx);
        imgs = new File(FileUtils.getBaseDir(), "imgs");
        imgs.mkdirs();
    }

    /**
     * An image editor started with no data and no action, which is its create mode: the first test
     * checks that its save button reads the create string.
     */
    private imgManager newImageEditor() {
        return Robolectric.buildActivity(imgManager.class, new Intent(ctx, imgManager.class)).setup().get();
    }

    /**
     * Fills in the name and the size in megabytes, then presses save; the caller checks the
     * outcome, which is a new file, a toast, or a LUKS dialog in encrypted mode.
     */
    private void create(imgManager ed, String name, String megs) {
        ((EditText) ed.findViewById(R.id.name)).setText(name);
        ((TextView) ed.findViewById(R.id.stv_size_edit)).setText(megs);
        ed.findViewById(R.id.save).performClick();
    }

    @Test
    public void editorCreatesADiskImageAndSavesItsRecord() throws Exception {
        imgManager ed = newImageEditor();
        assertEquals(ctx.getString(R.string.create), ((TextView) ed.findViewById(R.id.save)).getText().toString());
        create(ed, "made.img", "6");
        File made = new File(imgs, "made.img");
        // The record is stored from a background thread, so the test waits for it before checking
        // the file.
        assertTrue(Device.waitFor(() -> configImageDB.getRecord(ctx, made.getPath()) != null));
        // 6 << 20 is 6 × 1,048,576 = 6,291,456 bytes, the 6 typed as megabytes.
        assertEquals(6 << 20, made.length());
        assertEquals(configImage.KindOfImage.IMAGE, configImageDB.getRecord(ctx, made.getPath()).getImageType());
    }

    @Test
    public void editorRefusesABadNameAnEmptyOneAndAnExistingFile() throws Exception {
        imgManager ed = newImageEditor();
        create(ed, "bad'name.img", "6");
        // Each refusal is read from the latest toast, and the editor stays open between attempts:
        // first a name with a quote, then an empty name, a leading space and an existing file.
        assertEquals(ctx.getString(R.string.charsnotallowed, FileUtils.getInvalidChars()), ShadowToast.getTextOfLatestToast());
        create(ed, "", "6");
        assertEquals(ctx.getString(R.string.emptyfield), ShadowToast.getTextOfLatestToast());
        create(ed, " lead.img", "6");
        assertEquals(ctx.getString(R.string.namecantstartendspaces), ShadowToast.getTextOfLatestToast());
        // An empty file is enough for the editor to treat the name as taken.
        new File(imgs, "there.img").createNewFile();
        create(ed, "there.img", "6");
        assertEquals(ctx.getString(R.string.fileexists, "there.img"), ShadowToast.getTextOfLatestToast());
        // The refused name left no file behind.
        assertFalse(new File(imgs, "bad'name.img").exists());
    }

    /** The editor of a stored disk image of that type */
    private imgManager editor(File img, int type) {
        // Makes the disk with size argument 4 and the given type, stores a record whose mount
        // folder is mnts/<name> under the base dir, and opens the editor with the image path as
        // the intent data.
        assertTrue(usbSharerManager.newDisk(4, img.getPath(), type));
        configImageDB.setRecord(ctx, new configImage(img.getPath(), FileUtils.getBaseDir() + "mnts/" + img.getName()));
        return Robolectric.buildActivity(imgManager.class,
                new Intent(ctx, imgManager.class).setData(Uri.parse(img.getPath()))).setup().get();
    }

    @Test
    public void editorMountsAndUnmountsAnImage() throws Exception {
        File img = new File(imgs, "m.img");
        imgManager ed = editor(img, 0);
        TextView mount = ed.findViewById(R.id.mount);
        // The mount button shows the mount string only after the editor has read the image's state
        // in the background, so the test waits for it.
        assertTrue(Device.waitFor(() -> mount.getText().toString().equals(ctx.getString(R.string.mount))));
        mount.performClick();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        // A confirmation dialog may or may not come before mounting, so the positive button is
        // pressed only when one is showing.
        if (create != null && create.isShowing()) {
            create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertTrue(Device.waitFor(() -> configImageDB.getRecord(ctx, img.getPath()).isMounted()));
        // Not asserted: the record already shows the mount, and this call only waits for the label
        // to follow.
        Device.waitFor(() -> mount.getText().toString().equals(ctx.getString(R.string.umount)));
        ed.findViewById(R.id.browse).performClick();
        // With no file manager to browse the mount, the app asks to get one; a yes starts a view
        // of a market: URI, which is read as the next started activity.
        dialog(ctx.getString(R.string.nofilemanager)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that is true at once returns after one looper idle, which runs the tasks
        // posted by the click.
        Device.waitFor(() -> true);
        assertEquals("market", shadowOf(ed).getNextStartedActivity().getData().getScheme());
        // The same button now unmounts.
        mount.performClick();
        assertTrue(Device.waitFor(() -> !configImageDB.getRecord(ctx, img.getPath()).isMounted()));
    }

    @Test
    public void editorDeletesAConfigWithItsMountFolderAndImage() throws Exception {
        File img = new File(imgs, "gone.img");
        imgManager ed = editor(img, 1);
        File mnt = new File(FileUtils.getBaseDir(), "mnts/gone.img");
        mnt.mkdirs();
        ed.findViewById(R.id.delete_conf).performClick();
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        // The button with the deleteimg text is pressed before the positive button confirms;
        // afterwards a separate dialog asks about the image file.
        button(delete.getWindow().getDecorView(), ctx.getString(R.string.deleteimg)).performClick();
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> configImageDB.getRecord(ctx, img.getPath()) == null));
        // The mount folder was made empty above, and it goes together with the record.
        assertFalse("its empty mount folder too", mnt.exists());
        // The image file is deleted only after yes is answered in the question that names its
        // path.
        dialog(ctx.getString(R.string.sureremoveimage, img.getPath())).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> !img.exists()));
    }

    @Test
    public void shortcutOpensTheEditorOnTheChosenConfig() throws Exception {
        File dir = new File(FileUtils.getBaseDir(), "photos");
        dir.mkdirs();
        // A folder record whose mount point is the folder path with .mnt appended.
        configImageDB.setRecord(ctx, new configImage(dir.getPath(), dir.getPath() + ".mnt"));
        // List mode is set before the shortcut screen is built, and the first ListView in its tree
        // is then searched for the configs.
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("list_mode", true).commit();
        ShortcutsActivity sc = Robolectric.buildActivity(ShortcutsActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView list = (ListView) find(sc.getWindow().getDecorView(), v -> v instanceof ListView);
        assertTrue(Device.waitFor(() -> list.getAdapter().getCount() == 1));
        // Builds the row for position 0 and taps its description, which picks that config and sets
        // the screen's result.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imagedesc).performClick();
        Intent res = shadowOf(sc).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(sc).getResultCode());
        // The shortcut is named after the folder's last path segment, and its intent opens the
        // editor on the folder path.
        assertEquals("photos", res.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = res.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(imgManager.class.getName(), open.getComponent().getClassName());
        assertEquals(dir.getPath(), open.getData().getPath());
        assertNotNull(res.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
    }

    @Test
    public void dialogActivityShowsTheErrorsOfAFolderImage() throws Exception {
        Intent i = DialogActivity.launchIntent(new Intent(ctx, DialogActivity.class), "a.txt: too big",
                R.string.followingerrorsdetedted);
        DialogActivity d = Robolectric.buildActivity(DialogActivity.class, i).setup().get();
        assertEquals("a.txt: too big", ((TextView) d.findViewById(R.id.message)).getText().toString());
        assertEquals(ctx.getString(R.string.followingerrorsdetedted), ((TextView) d.findViewById(R.id.title)).getText().toString());
        // button1 is the platform id of the positive button; pressing it finishes the activity.
        d.findViewById(android.R.id.button1).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void settingsConfigureTheLunKind() throws Exception {
        // sysManager.init finds the LUNs; the settings screen relies on it having run, as the
        // screen that opens settings does.
        assertTrue("as the screen that opens the settings does", sysManager.init(ctx));
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        p.onPreferenceClick(p.findPreference("configure_sharing_devices"));
        AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
        // Two sharing devices are listed; item 1 is the second, and its kind dialog opens next.
        assertEquals(2, devices.getListView().getAdapter().getCount());
        shadowOf(devices).clickOnItem(1);
        AlertDialog kind = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.CompoundButton) kind.findViewById(R.id.se_disk)).setChecked(true);
        kind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Checking se_disk and confirming stores emulation type 3 for device 1, from a background
        // task.
        assertTrue(Device.waitFor(() -> Preferences.getEmulationType(1) == 3));
    }

    @Test
    public void manageDriverShowsHowThisKernelHasFuse() throws Exception {
        assertTrue(sysManager.init(ctx));
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        p.onPreferenceClick(p.findPreference("manage_nbd"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.managedriver, "FUSE"), shadowOf(d).getTitle().toString());
        File modules = new File("/proc/modules");
        // With no /proc/modules, or no line in it starting with "fuse ", FUSE counts as built into
        // the kernel and the dialog says so. Otherwise it is a loaded module, and a reinstall
        // button is expected instead.
        if (!modules.exists() || !Pattern.compile("(?m)^fuse ").matcher(new String(Files.readAllBytes(modules.toPath()))).find()) {
            assertEquals(ctx.getString(R.string.modulebuiltin, "FUSE"), shadowOf(d).getMessage().toString());
        } else {
            assertNotNull(button(d.getWindow().getDecorView(), ctx.getString(R.string.reinstalldriver, "FUSE")));
        }
    }

    /** The first view in the tree under v that matches */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Button button(View v, String text) {
        // Matches the exact text, so callers pass the already formatted string.
        return (Button) find(v, b -> b instanceof Button && ((Button) b).getText().toString().equals(text));
    }

    private static EditText findEdit(View v) {
        // The first EditText in the tree, for dialogs with a single input.
        return (EditText) find(v, e -> e instanceof EditText);
    }

    private Button downloaderButton(int text) {
        // Formats the text resource with "nbd" and looks for that button in the newest alert
        // dialog, which is the driver downloader.
        return button(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ctx.getString(text, "nbd"));
    }

    @Test
    public void settingsChangeTheOpenImageList() throws Exception {
        // One empty image, so the compact grid has exactly one item.
        new File(imgs, "z.img").createNewFile();
        usbImages ac = Robolectric.buildActivity(usbImages.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        GridView grid = ac.findViewById(R.id.images_compact);
        assertTrue(Device.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1));
        // Column width before the zoom changes; setting the zoom to 40 has to widen it.
        int width = grid.getRequestedColumnWidth();
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        ((EditTextPreference) p.findPreference("images_list_zoom")).setText("40");
        assertTrue(grid.getRequestedColumnWidth() > width);
        ((CheckBoxPreference) p.findPreference("list_mode")).setChecked(true);
        // List mode hides the grid and shows the expanded list.
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, ac.findViewById(R.id.images_expanded).getVisibility());
    }

    @Test
    public void settingsDisableFuseIsDeprecatedAndOffersToMailWhy() throws Exception {
        assertTrue(sysManager.init(ctx));
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        p.onPreferenceClick(p.findPreference("disable_fuse"));
        // The negative button of the deprecation dialog offers to mail; after a drain, the
        // chooser's inner intent carries the subject.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.waitFor(() -> true);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("NBD driver needed", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Declining does not turn the preference on.
        assertFalse(Preferences.getDisableFuse(p));
    }

    /** The driver downloader, as the app offers it when the kernel lacks the driver */
    private Preferences downloader() throws Exception {
        // Finds the LUNs as the app does first, then shows the NBD driver downloader over a fresh
        // settings screen.
        assertTrue(sysManager.init(ctx));
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        nbdDownloaderDilalog.show(p, KernelDriver.Driver.NBD);
        return p;
    }

    @Test
    public void driverDownloaderOpensThePageAndTestsAPickedModule() throws Exception {
        Preferences p = downloader();
        downloaderButton(R.string.downloaddriver).performClick();
        Intent page = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page's query carries the long kernel string and the driver type.
        assertEquals(SystemTools.getKernelLong(), page.getData().getQueryParameter("kernel"));
        assertEquals("NBD", page.getData().getQueryParameter("type"));

        // Installing a downloaded driver asks for a file from the app's browser, started for a
        // result.
        downloaderButton(R.string.installdownloadeddriver).performClick();
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowserActivity.class.getName(), pick.getComponent().getClassName());
        File module = new File(imgs, "nbd.ko");
        // A file holding plain text is returned as the picked module, so loading it has to fail.
        Files.write(module.toPath(), "not a module".getBytes());
        // Delivers the pick to the settings screen as the browser's answer, which opens the test
        // dialog for NBD.
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(module)));
        AlertDialog test = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.testdrivertitle, "NBD"), shadowOf(test).getTitle().toString());
        test.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The module is loaded in the background, so the test waits for the failure dialog's
        // title.
        assertTrue(Device.waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                .equals(ctx.getString(R.string.unableloadmoduletitle, "NBD"))));
        // Its positive button mails the failure, and the mail text names the module's path.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> true);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Unable load " + module.getPath()));
    }

    @Test
    public void driverCompilationRequestMailsTheKernel() throws Exception {
        downloader();
        downloaderButton(R.string.requestcompilation).performClick();
        AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        // The ROM name is typed into the request dialog's only input and comes back in the mail
        // text next to the kernel string.
        findEdit(request.getWindow().getDecorView()).setText("MyRom");
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> true);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("compilation request"));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Kernel: " + SystemTools.getKernelLong()) && text.contains("ROM: MyRom"));
    }

    @Test
    public void addShareOpensTheEditorInEachMode() throws Exception {
        // Expected action for each list position: 0 and 2 open the editor with no action, 1 in
        // encrypted mode and 3 in multi-folder mode.
        String[] actions = {null, imgManager.ACTION_VIRTUAL_IMAGE_ENCRYPTED, null, imgManager.ACTION_MULTIFOLDER};
        for (int mode = 0; mode < 4; mode++) {
            // A new add screen for each mode, since each pick finishes the one before.
            AddShareActivity add = Robolectric.buildActivity(AddShareActivity.class).setup().get();
            ListView list = add.getListView();
            assertEquals(4, list.getAdapter().getCount());
            shadowOf(list).performItemClick(mode);
            Intent next = shadowOf(add).getNextStartedActivity();
            // Position 2 first asks the browser for a folder, and the editor is opened on the
            // folder returned.
            if (mode == 2) {
                assertEquals(FileBrowserActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("org.openintents.action.PICK_DIRECTORY", next.getAction());
                shadowOf(add).receiveResult(next, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + imgs)));
                next = shadowOf(add).getNextStartedActivity();
                assertEquals(imgs.getPath(), next.getData().getPath());
            }
            assertEquals(imgManager.class.getName(), next.getComponent().getClassName());
            assertEquals(actions[mode], next.getAction());
            // The add screen finishes after handing over, in each of the four modes.
            assertTrue(add.isFinishing());
        }
    }

    /** The icon of the only item of the image list, in list mode */
    private View listIcon() throws Exception {
        // List mode is stored before the image list is built, so the expanded list is the one
        // filled.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("list_mode", true).commit();
        usbImages ac = Robolectric.buildActivity(usbImages.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AbsListView list = ac.findViewById(R.id.images_expanded);
        assertTrue(Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        // Measures and lays the list out at 480 by 800, so it has a size before its rows are
        // built.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The item takes its long tap once its details are read
        assertTrue(Device.waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.size)).length() > 0));
        // The row is built after its size text has been read, so its icon takes the long tap.
        return list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
    }

    /** The newest dialog shown with this title or message */
    private static AlertDialog dialog(String text) {
        // Searched newest first. A dialog matches on its title or its message; String.valueOf
        // turns a missing message into "null". When nothing matches, the AssertionError fails the
        // test.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && (text.equals(shadowOf(shown.get(i)).getTitle().toString())
                    || text.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getMessage())))) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no dialog " + text);
    }

    /** Answers yes to the question whether to make the missing mount folder */
    private void makeTheMountFolder() throws Exception {
        dialog(ctx.getString(R.string.mountdirnotexist)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the tasks started by the answer.
        Device.waitFor(() -> true);
    }

    @Test
    public void longTapOnTheIconMountsAnImageATapUnmountsItAndATapOnItsTextOpensTheEditor() throws Exception {
        File img = new File(imgs, "m.img");
        // Only the image file is made; the list finds it in imgs without a stored record.
        assertTrue(usbSharerManager.newDisk(4, img.getPath(), 1));
        View icon = listIcon();
        // A long tap mounts; the mount folder does not exist yet, so the app first asks to create
        // it.
        icon.performLongClick();
        makeTheMountFolder();
        assertTrue(Device.waitFor(() -> configImageDB.getRecord(ctx, img.getPath()).isMounted()));
        // A plain tap on the mounted image's icon unmounts it.
        icon.performClick();
        assertTrue(Device.waitFor(() -> !configImageDB.getRecord(ctx, img.getPath()).isMounted()));

        // A tap on its text opens the editor
        ((View) icon.getParent()).findViewById(R.id.imagedesc).performClick();
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(imgManager.class.getName(), editor.getComponent().getClassName());
        assertEquals(img.getPath(), editor.getData().getPath());
    }

    @Test
    public void longTapOnAnEncryptedImageAsksItsPasswordAndEndsInTheAppsErrorWithoutDmCrypt() throws Exception {
        File img = new File(imgs, "l.img");
        // newDiskLuks returns false: the LUKS header is written, but the volume is not opened
        // here.
        assertFalse("formatted, but not opened here", usbSharerManager.newDiskLuks(8, img.getPath(), "secret", "aes-plain", 256, 1));
        listIcon().performLongClick();
        makeTheMountFolder();
        // The password question is the newest dialog whose title or message is the mount string.
        AlertDialog pass = dialog(ctx.getString(R.string.mount));
        findEdit(pass.getWindow().getDecorView()).setText("secret");
        pass.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Mounting the encrypted image fails without dm-crypt, and the app reports it with the
        // unablemount toast.
        assertTrue(Device.waitFor(() -> ShadowToast.showedToast(ctx.getString(R.string.unablemount))));
    }

    @Test
    public void aboutShowsTheNameAndVersion() throws Exception {
        usbImages ac = Robolectric.buildActivity(usbImages.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ac.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the app name followed by the version name 1.0.
        assertEquals(ctx.getString(R.string.app_name) + " 1.0", shadowOf(about).getMessage().toString());
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        usbImages ac = Robolectric.buildActivity(usbImages.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ac.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.help));
        Intent page = shadowOf(ac).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Help opens a view intent on an https page.
        assertEquals("https", page.getData().getScheme());
    }

    @Test
    public void saveShowsOnlyWhenASettingChanged() throws Exception {
        imgManager ed = editor(new File(imgs, "s.img"), 1);
        View save = ed.findViewById(R.id.save);
        // Save stays hidden until a setting differs from the stored record.
        assertTrue(Device.waitFor(() -> save.getVisibility() != View.VISIBLE));
        ((android.widget.Spinner) ed.findViewById(R.id.sharemode)).setSelection(2);
        // Share mode position 2 differs from the stored mode, so save shows, and the saved record
        // then reads RW.
        assertTrue(Device.waitFor(() -> save.getVisibility() == View.VISIBLE));
        save.performClick();
        assertTrue(Device.waitFor(() -> configImageDB.getRecord(ctx, new File(imgs, "s.img").getPath()).getShareMode()
                == configImage.ShareMode.RW));
    }

    @Test
    public void editorSavesTheUnshareDelayThePartitionFlagAndAMountPointPickedInTheBrowser() throws Exception {
        File img = new File(imgs, "e.img");
        imgManager ed = editor(img, 1);
        ((android.widget.Spinner) ed.findViewById(R.id.autounsharemode)).setSelection(1);
        ((android.widget.CompoundButton) ed.findViewById(R.id.shareencrypted_partitioned)).setChecked(true);
        ed.findViewById(R.id.selectmountpoint).performClick();
        // The mount point is picked through a directory picker started for a result.
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        assertEquals("org.openintents.action.PICK_DIRECTORY", pick.getAction());
        File mp = new File(FileUtils.getBaseDir(), "elsewhere");
        mp.mkdirs();
        // The picked folder becomes the unemulated mount point once saved.
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + mp)));
        View save = ed.findViewById(R.id.save);
        assertTrue(Device.waitFor(() -> save.getVisibility() == View.VISIBLE));
        save.performClick();
        assertTrue(Device.waitFor(() -> {
            configImage r = configImageDB.getRecord(ctx, img.getPath());
            return r.getAutoUnshare() && r.getDelayedUnshare() == 10 && r.getEncryptedPartitionedShare()
                    && r.getUnEmulatedMountPoint().equals(mp.getPath());
        }));
    }

    @Test
    public void aFolderIsAlwaysSharedReadOnly() throws Exception {
        File dir = new File(FileUtils.getBaseDir(), "docs");
        dir.mkdirs();
        configImage rec = new configImage(dir.getPath(), dir.getPath() + ".mnt");
        // The record asks for RW, yet only opening the editor on the folder rewrites it as RO; no
        // save is pressed.
        rec.setShareMode(configImage.ShareMode.RW);
        configImageDB.setRecord(ctx, rec);
        Robolectric.buildActivity(imgManager.class, new Intent(ctx, imgManager.class).setData(Uri.parse(dir.getPath()))).setup();
        assertEquals(configImage.ShareMode.RO, configImageDB.getRecord(ctx, dir.getPath()).getShareMode());
    }

    @Test
    public void advancedOptionsSetTheLunReadOnlyAndBack() throws Exception {
        usbImages ac = Robolectric.buildActivity(usbImages.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Mode 0 makes LUN 0 read-only, so ro reads 1, and mode 1 makes it writable again, so ro
        // reads 0.
        for (int mode = 0; mode < 2; mode++) {
            ac.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.advanced));
            // Item 0 of the advanced menu is the read-only option, and the next dialog's item is
            // the mode.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
            String ro = mode == 0 ? "1" : "0";
            assertTrue(Device.waitFor(() -> {
                try {
                    // Device.lun throws checked exceptions, which a BooleanSupplier cannot, so
                    // they are wrapped.
                    return Device.lun(0, "ro").equals(ro);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }));
        }
    }

    @Test
    public void advancedOptionsSetTheCableAutoshareOfALunAndRestoreTheDefaultUsbMode() throws Exception {
        File img = new File(imgs, "c.img");
        assertTrue(usbSharerManager.newDisk(4, img.getPath(), 1));
        configImageDB.setRecord(ctx, new configImage(img.getPath(), img.getPath() + ".mnt"));
        usbImages ac = Robolectric.buildActivity(usbImages.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ac.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.advanced));
        // Item 1 of the advanced menu sets the cable autoshare.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog cable = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.Spinner) cable.findViewById(R.id.lun)).setSelection(1);
        ((android.widget.Spinner) cable.findViewById(R.id.image)).setSelection(1);
        // With LUN 1 and image 1 chosen, the record's id is stored as LUN 1's cable autoshare,
        // while LUN 0 keeps a value of zero or less.
        cable.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> true);
        assertEquals(configImageDB.getRecord(ctx, img.getPath()).getId(), Preferences.getAutoshareCable(1));
        assertTrue(Preferences.getAutoshareCable(0) <= 0);

        // Sets the persistent USB config through the root shell; choosing the default mode from
        // item 2 of the menu should then bring sys.usb.config to the same value.
        assertEquals(0, os.devwom.utils.Fileroot.run("setprop persist.sys.usb.config mtp,adb"));
        ac.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.advanced));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog mode = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.CompoundButton) mode.findViewById(R.id.defecto)).setChecked(true);
        mode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        java.util.ArrayList<String> config = new java.util.ArrayList<>();
        assertTrue(Device.waitFor(() -> {
            // The list is cleared before each poll, so only the latest output is compared.
            config.clear();
            os.devwom.utils.Fileroot.run("getprop sys.usb.config", config);
            return config.equals(List.of("mtp,adb"));
        }));
    }

    @Test
    public void doesNotWorkReportListsSysAndOpensTheMail() throws Exception {
        usbImages ac = Robolectric.buildActivity(usbImages.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ac.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.nowork));
        // The report writes mylssys.log under the base dir before the mail is started, so the test
        // waits for that file to have content.
        assertTrue(Device.waitFor(() -> new File(FileUtils.getBaseDir(), "mylssys.log").length() > 0));
        Intent mail = shadowOf(ac.getApplication()).getNextStartedActivity();
        // The mail goes through a chooser whose inner send intent carries the build number.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Build Number : 1.0 (1)"));
    }

    @Test
    public void editorMakesAGroupOfFoldersPickedInTheBrowser() throws Exception {
        File a = new File(FileUtils.getBaseDir(), "ga");
        File b = new File(FileUtils.getBaseDir(), "gb");
        a.mkdirs();
        b.mkdirs();
        // A link in ga to a file that does not exist, so its size scan reports one error.
        java.nio.file.Files.createSymbolicLink(new File(a, "gone").toPath(), new File(a, "none").toPath());
        imgManager ed = Robolectric.buildActivity(imgManager.class,
                new Intent(ctx, imgManager.class).setAction(imgManager.ACTION_MULTIFOLDER)).setup().get();
        ed.findViewById(R.id.addmultidirs).performClick();
        Intent pick = shadowOf(ed).getNextStartedActivityForResult().intent;
        assertEquals("org.openintents.action.PICK_DIRECTORIES", pick.getAction());
        java.util.ArrayList<Uri> picked = new java.util.ArrayList<>();
        picked.add(Uri.parse("file://" + a));
        picked.add(Uri.parse("file://" + b));
        // The browser answers with a SEND_MULTIPLE intent that carries the folders in
        // EXTRA_STREAM.
        shadowOf(ed).receiveResult(pick, Activity.RESULT_OK,
                new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));
        ListView dirs = ed.findViewById(R.id.selectedlist);
        assertEquals(2, dirs.getAdapter().getCount());
        MultiDirAdapter sizes = (MultiDirAdapter) dirs.getAdapter();
        // Each folder's size is read in the background; the test waits until the second folder's
        // controller is SHOWING.
        assertTrue(Device.waitFor(() -> sizes.getItem(1).getStatus() == os.devwom.widget.SizeTextController.Status.SHOWING));
        // errors is private, so it is read by reflection.
        java.lang.reflect.Field errors = os.devwom.widget.SizeTextController.class.getDeclaredField("errors");
        errors.setAccessible(true);
        assertEquals("a's dangling link", 1, ((java.util.List<?>) errors.get(sizes.getItem(0))).size());
        assertEquals("b has no error", 0, ((java.util.List<?>) errors.get(sizes.getItem(1))).size());
        // A controller built with null arguments does not equal a filled one.
        assertFalse(sizes.getItem(0).equals(new os.devwom.widget.SizeTextController(null, null)));
        // Checking row 1 and pressing shareall saves gb as ALL, while ga stays CURR.
        dirs.setItemChecked(1, true);
        ed.findViewById(R.id.shareall).performClick();

        create(ed, "trip", "5");
        // A multi-folder record is keyed by its name, trip, not by a path.
        assertTrue(Device.waitFor(() -> configImageDB.getRecord(ctx, "trip") != null));
        java.util.Vector<configImage.MultiDirEntry> saved = configImageDB.getRecord(ctx, "trip").getEmulatedMultiDirs();
        assertEquals(a.getPath(), saved.get(0).getDir());
        assertEquals(configImage.MultiDirEntry.Type.CURR, saved.get(0).getType());
        assertEquals(b.getPath(), saved.get(1).getDir());
        assertEquals(configImage.MultiDirEntry.Type.ALL, saved.get(1).getType());
    }

    @Test
    public void encryptedImageShowsTheKernelCiphersAndEndsInTheAppsErrorWithoutDmCrypt() throws Exception {
        imgManager ed = Robolectric.buildActivity(imgManager.class, new Intent(ctx, imgManager.class)
                .setAction(imgManager.ACTION_VIRTUAL_IMAGE_ENCRYPTED)).setup().get();
        // In encrypted mode, saving opens the LUKS dialog instead of creating the image at once.
        create(ed, "secret.img", "8");
        AlertDialog luks = ShadowAlertDialog.getLatestAlertDialog();
        luks.findViewById(R.id.ciphers).performClick();
        AlertDialog ciphers = ShadowAlertDialog.getLatestAlertDialog();
        // The cipher dialog shows the kernel's cipher list, whose text contains "name".
        assertTrue(shadowOf(ciphers).getMessage().toString().contains("name"));
        ciphers.dismiss();

        ((EditText) luks.findViewById(R.id.password)).setText("pw");
        ((EditText) luks.findViewById(R.id.confirmpassword)).setText("other");
        ((EditText) luks.findViewById(R.id.keysize)).setText("");
        // The key size is empty and the passwords differ; emptyfield is the toast shown.
        luks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Device.waitFor(() -> ShadowToast.showedToast(ctx.getString(R.string.emptyfield))));

        // Each attempt saves again to reopen the LUKS dialog.
        create(ed, "secret.img", "8");
        luks = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) luks.findViewById(R.id.password)).setText("pw");
        ((EditText) luks.findViewById(R.id.confirmpassword)).setText("other");
        luks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The key size is left as the dialog sets it, so the password mismatch is what is
        // reported.
        assertTrue(Device.waitFor(() -> ShadowToast.showedToast(ctx.getString(R.string.passnomatch))));

        create(ed, "secret.img", "8");
        luks = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) luks.findViewById(R.id.password)).setText("pw");
        ((EditText) luks.findViewById(R.id.confirmpassword)).setText("pw");
        luks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Matching passwords reach creation, which fails at opening the volume, after the header
        // is written.
        assertTrue(Device.waitFor(() -> ShadowToast.showedToast(ctx.getString(R.string.unablecreate))));
        assertTrue("the LUKS header is written before the open fails", usbSharerManager.isLuks(imgs + "/secret.img"));
    }

    @Test
    public void editorShowsAFoldersSizeAndTakesAnIconPickedForIt() throws Exception {
        File dir = new File(FileUtils.getBaseDir(), "music");
        dir.mkdirs();
        // 3000 bytes, so the size shown ends in K.
        java.nio.file.Files.write(new File(dir, "a.mp3").toPath(), new byte[3000]);
        File pic = new File(FileUtils.getBaseDir(), "cover.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(pic)) {
            // An 8 by 8 PNG to be picked as the icon.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        configImageDB.setRecord(ctx, new configImage(dir.getPath(), dir.getPath() + ".mnt"));
        imgManager ed = Robolectric.buildActivity(imgManager.class,
                new Intent(ctx, imgManager.class).setData(Uri.parse(dir.getPath()))).setup().get();
        TextView size = ed.findViewById(R.id.stv_size_txt);
        assertTrue(Device.waitFor(() -> size.getVisibility() == View.VISIBLE && size.getText().toString().endsWith("K")));

        ed.findViewById(R.id.icon).performClick();
        // The icon tap starts a chooser wrapping a GET_CONTENT intent; the result goes back to the
        // chooser's request.
        Intent chooser = shadowOf(ed).getNextStartedActivityForResult().intent;
        Intent pickImage = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pickImage.getAction());
        shadowOf(ed).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://" + pic)));
        View save = ed.findViewById(R.id.save);
        assertTrue(Device.waitFor(() -> save.getVisibility() == View.VISIBLE));
        save.performClick();
        // The saved record's icon path is the picked file's path.
        assertTrue(Device.waitFor(() -> pic.getPath().equals(configImageDB.getRecord(ctx, dir.getPath()).getIconPath())));
    }
}
