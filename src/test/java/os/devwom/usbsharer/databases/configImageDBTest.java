/*
 * Tests save configImage records through configImageDB with the app context and read them back by
 * path, checking that ids, mount points, share options and folder lists come back. setUp first
 * requires Fileroot to initialise and then makes a fresh temporary folder. That folder's name
 * gives each test its own paths.
 */
package os.devwom.usbsharer.databases;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import os.devwom.utils.Fileroot;

/** The stored configurations, saved and read back as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class configImageDBTest {

    private Context ctx;
    private File dir;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // setUp fails here if Fileroot cannot be initialised.
        assertTrue(Fileroot.initFilerrot(ctx));
        dir = Files.createTempDirectory("imgs").toFile();
    }

    @Test
    public void savedAgainUnderItsPathKeepsItsId() {
        String path = dir + "/disk.img";
        configImage first = new configImage(path, dir + "/mnt");
        configImageDB.setRecord(ctx, first);
        // setRecord has given first an id of at least 1.
        assertTrue(first.getId() >= 1);

        configImage edited = new configImage(path, dir + "/other");
        edited.setShareMode(configImage.ShareMode.RW);
        edited.setAutoUnshare(false);
        // A second object saved under the same path updates the stored record instead of adding
        // one. The id is kept, and the new mount point and options replace the old ones.
        configImageDB.setRecord(ctx, edited);

        configImage read = configImageDB.getRecord(ctx, path);
        assertEquals(first.getId(), read.getId());
        assertEquals(dir + "/other", read.getUnEmulatedMountPoint());
        assertEquals(configImage.ShareMode.RW, read.getShareMode());
        assertFalse(read.getAutoUnshare());
        // A null path finds no record; it does not throw.
        assertNull(configImageDB.getRecord(ctx, null));
    }

    @Test
    public void emulatedAndUnemulatedPathsFindTheSameRecord() {
        // EMULATED_STORAGE_TARGET must be set in the environment, or Paths.get throws on the null.
        // External storage becomes target/0 and is reported as emulated.
        String target = System.getenv("EMULATED_STORAGE_TARGET");
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(target, "0"));
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        String emulated = target + "/0/usbsharer/imgs/" + dir.getName() + ".img";
        // The same file seen under /data/media/0, which the test expects to map to target/0 and
        // back.
        String unemulated = "/data/media/0/usbsharer/imgs/" + dir.getName() + ".img";

        configImageDB.setRecord(ctx, new configImage(emulated, target + "/0/usbsharer/mnts/x"));

        configImage byEmulated = configImageDB.getRecord(ctx, emulated);
        configImage byUnemulated = configImageDB.getRecord(ctx, unemulated);
        assertEquals(byEmulated.getId(), byUnemulated.getId());
        assertEquals(unemulated, byEmulated.getUnEmulatedPath());
        assertEquals(emulated, byUnemulated.getEmulatedPath());
        // The mount point comes back in its emulated form even when the record was found by the
        // unemulated path.
        assertEquals(target + "/0/usbsharer/mnts/x", byUnemulated.getEmulatedMountPoint());
    }

    @Test
    public void multiFolderEntriesRoundTrip() {
        String name = "group " + dir.getName();
        // For a group, the first argument is a name, not a file, and the second is a text such as
        // 8.3 names, read back through getEmulatedMountPoint.
        configImage group = new configImage(name, "8.3 names");
        Vector<configImage.MultiDirEntry> dirs = new Vector<>();
        dirs.add(new configImage.MultiDirEntry(dir + "/b", configImage.MultiDirEntry.Type.ALL));
        dirs.add(new configImage.MultiDirEntry(dir + "/a", configImage.MultiDirEntry.Type.CURR));
        group.setMultiDirs(dirs);
        configImageDB.setRecord(ctx, group);

        configImage read = configImageDB.getRecord(ctx, name);
        assertTrue(read.isMultiDir());
        assertEquals(configImage.KindOfImage.MULTI_FOLDER, read.getImageType());
        assertEquals("8.3 names", read.getEmulatedMountPoint());
        // Entries come back in insertion order, b before a, each with its own type.
        Vector<configImage.MultiDirEntry> back = read.getEmulatedMultiDirs();
        assertEquals(2, back.size());
        assertEquals(dir + "/b", back.get(0).getDir());
        assertEquals(configImage.MultiDirEntry.Type.ALL, back.get(0).getType());
        assertEquals(dir + "/a", back.get(1).getDir());
        assertEquals(configImage.MultiDirEntry.Type.CURR, back.get(1).getType());
    }

    @Test
    public void deletedThenSavedUnderANewPathKeepsItsId() {
        configImage old = new configImage(dir + "/old.img", dir + "/mnt");
        configImageDB.setRecord(ctx, old);

        configImageDB.deleteRecord(ctx, old);
        assertNull(configImageDB.getRecord(ctx, dir + "/old.img"));

        // The copy constructor carries old's id to the new path, so after delete and save the
        // record under new.img has the same id.
        configImage moved = new configImage(old, dir + "/new.img");
        configImageDB.setRecord(ctx, moved);
        assertEquals(old.getId(), configImageDB.getRecord(ctx, dir + "/new.img").getId());
    }
}
