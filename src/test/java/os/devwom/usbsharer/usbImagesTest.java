/*
 * Tests that the launcher screen lists both stored configurations and image files found in the
 * imgs folder under the app's base directory. One record is stored for a temporary folder and an
 * empty dropped.img is created, then usbImages starts as the launcher starts it. Before the list
 * is checked, LUN 1 is picked in the action bar spinner and the activity is recreated, and it must
 * keep that choice.
 */
package os.devwom.usbsharer;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import os.devwom.Device;
import os.devwom.smbrowserlibrary.utils.FileUtils;
import os.devwom.usbsharer.databases.configImage;
import os.devwom.usbsharer.databases.configImageDB;

@RunWith(RobolectricTestRunner.class)
public class usbImagesTest {

    @Test
    public void launcherListsStoredConfigsAndTheImagesFolder() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Device.use(ctx);
        File folder = Files.createTempDirectory("shared").toFile();
        configImageDB.setRecord(ctx, new configImage(folder.getPath(), folder.getPath() + ".mnt"));
        File imgs = new File(FileUtils.getBaseDir(), "imgs");
        imgs.mkdirs();
        new File(imgs, "dropped.img").createNewFile();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        org.robolectric.android.controller.ActivityController<usbImages> c = Robolectric.buildActivity(usbImages.class, launcher).setup();
        ((android.widget.Spinner) c.get().getActionBar().getCustomView()).setSelection(1);
        usbImages ac = c.recreate().get();
        assertEquals("the chosen LUN outlives a rotation", 1, ac.getUsingLun());

        GridView list = ac.findViewById(R.id.images_compact);
        // The grid must reach two entries: the stored folder and dropped.img.
        assertTrue(Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        Set<String> names = new HashSet<>();
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            names.add(((configImage) a.getItem(i)).getName());
        }
        assertEquals(Set.of(folder.getName(), "dropped.img"), names);
        // Two stored records in all after the listing, although the test saved only one.
        assertEquals(2, configImageDB.getRecords(ctx).length);
    }
}
