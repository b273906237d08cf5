package os.devwom.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.usbsharer.usbSharerManager;

/** The app's root shell, its file lister and its helper, as Fileroot starts and reads them. */
@RunWith(RobolectricTestRunner.class)
public class FilerootTest {

    private static File dir;

    @BeforeClass
    public static void tree() throws Exception {
        dir = Files.createTempDirectory("fileroot").toFile();
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "a.txt").toPath(), "hello".getBytes());
        // Relative target, so getLink must give back "a.txt" exactly as stored.
        Files.createSymbolicLink(new File(dir, "lnk").toPath(), new File("a.txt").toPath());
        // A tab and a single quote in the name; the tests expect it back unchanged.
        Files.write(new File(dir, "we\tird'q").toPath(), "xy".getBytes());
    }

    private static void init() {
        assertTrue("root shell", Fileroot.initFilerrot(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void listsAndParsesAFolder() {
        init();
        HashMap<String, SMBFileroot> byName = new HashMap<>();
        for (SMBFileroot f : new Fileroot(dir.getPath()).listFiles(false)) {
            byName.put(f.getName(), f);
        }
        // Only the four entries made in tree(); "." and ".." must not appear.
        assertEquals(byName.keySet().toString(), 4, byName.size());
        assertEquals(5, byName.get("a.txt").getSize());
        assertFalse(byName.get("a.txt").isDirectory());
        assertTrue(byName.get("sub").isDirectory());
        assertTrue(byName.get("lnk").isLink());
        assertEquals("a.txt", byName.get("lnk").getLink());
        assertEquals(2, byName.get("we\tird'q").getSize());
        assertEquals(dir.getPath() + "/we\tird'q", byName.get("we\tird'q").getRealPath());
    }

    @Test
    public void aPathAloneAndAMissingOne() {
        init();
        Fileroot quoted = new Fileroot(dir.getPath() + "/we\tird'q");
        assertTrue(quoted.exists());
        assertEquals("we\tird'q", quoted.getName());
        assertTrue(new Fileroot("/").isRoot());
        assertTrue(new Fileroot("/").isDirectory());
        assertFalse(new Fileroot(dir.getPath() + "/missing").exists());
        // A missing folder lists as null, not as an empty listing.
        assertNull(new Fileroot(dir.getPath() + "/missing").listFiles(false));
        File gone = new File(dir, "gone");
        gone.mkdir();
        // Created before the folder is deleted, so its size is asked of a vanished path and must
        // be 0.
        Fileroot removed = new Fileroot(gone.getPath());
        gone.delete();
        assertEquals(0, removed.getRecursiveSize(false));
    }

    @Test
    public void shellCommandsKeepEveryLineOfTheirOutput() throws Exception {
        init();
        ArrayList<String> out = new ArrayList<>();
        // 3 is the subshell's exit status; lines starting with '*' must still be kept as output.
        assertEquals(3, Fileroot.run("printf '*note\\n*1x\\nend\\n'; (exit 3)", out));
        assertEquals("[*note, *1x, end]", out.toString());
        // Each line is tagged by its stream, empty ones too.
        assertEquals("OUT:a\nOUT:\nOUT:b\nERR:e\n",
                androidSH.execCommandReadERROUT(false, "printf 'a\\n\\nb\\n'; echo e >&2"));
        // 300000 bytes of stderr must neither stall the call nor appear in its result.
        assertEquals("ok\n", androidSH.execCommandReadOUT(false, "head -c 300000 /dev/zero >&2; echo ok"));
    }

    @Test
    public void helperAnswersRealpathAndSizes() throws Exception {
        init();
        // Canonical, since realpath also resolves links inside the temp path.
        assertEquals(dir.getCanonicalPath() + "/a.txt", usbSharerManager.realpath(dir.getPath() + "/sub/../lnk"));
        try {
            usbSharerManager.realpath(dir.getPath() + "/missing");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
        ArrayList<String> out = new ArrayList<>();
        assertEquals(0, Fileroot.run("usbsharer du -aLfRn '" + dir.getPath() + "'", out));
        assertTrue(out.toString(), out.contains("DUNF:\t3"));
        assertTrue(out.toString(), out.get(1).startsWith("SUM:\t"));
    }

    @Test
    public void newDiskIsAFatImageOfTheAskedSize() throws Exception {
        init();
        File imgs = Files.createTempDirectory("imgs").toFile();
        File plain = new File(imgs, "plain.img");
        File parted = new File(imgs, "parted.img");
        assertTrue(usbSharerManager.newDisk(8, plain.getPath(), 1));
        assertTrue(usbSharerManager.newDisk(8, parted.getPath(), 0));
        // 8 << 20 = 8388608 bytes, so the size argument counts MiB.
        assertEquals(8 << 20, plain.length());
        assertEquals(8 << 20, parted.length());
        // Offset 54 of a FAT12/16 boot sector starts the type field, "FAT12" or "FAT16".
        assertEquals("FAT", text(plain, 54, 3));
        assertEquals(0x55, read(parted, 510) & 0xff);
        // Bytes 454-455 hold the low half of the first partition's start LBA: 2048 sectors × 512 =
        // 1 MiB, where the next assertion looks for the FAT boot sector.
        assertEquals(2048, read(parted, 454) & 0xff | (read(parted, 455) & 0xff) << 8);
        assertEquals("FAT", text(parted, (1 << 20) + 54, 3));
    }

    private static int read(File f, long pos) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            r.seek(pos);
            return r.read();
        }
    }

    private static String text(File f, long pos, int len) throws Exception {
        byte[] b = new byte[len];
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            r.seek(pos);
            r.readFully(b);
        }
        return new String(b);
    }
}
