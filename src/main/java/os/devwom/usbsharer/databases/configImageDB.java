/*
 * Stores configImage records in two tables: images, one row per path, and multidirs, a
 * multi-folder's ordered folders keyed by image id. Every public method is static and synchronized
 * on the class, and reaches the database through one helper per application context. setRecord
 * writes a row and its folders in one transaction and writes the id back into the record. read
 * rebuilds records from both tables, ordered by id.
 */
package os.devwom.usbsharer.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import os.devwom.usbsharer.sharer.sysManager;

/**
 * The stored configurations, in SQLite. The path is the key: a record saved again under the same
 * path is updated in place and keeps its id. Ids start at 1. Lookups take the emulated or the
 * unemulated form of a path.
 */
public class configImageDB extends SQLiteOpenHelper {

    private static final String DB_NAME = "images.db";
    /** One open database per running application (a phone runs one; each test has its own) */
    private static final Map<Context, configImageDB> helpers = new HashMap<>();

    private configImageDB(Context ctx) {
        // Schema version 1, which onUpgrade leaves as it is.
        super(ctx.getApplicationContext(), DB_NAME, null, 1);
    }

    private static synchronized SQLiteDatabase db(Context ctx) {
        // Keyed by the application context, so every Context of one app maps to the same helper
        // and connection.
        return helpers.computeIfAbsent(ctx.getApplicationContext(), configImageDB::new).getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // path is UNIQUE, so no two rows share a path. Without an explicit id, AUTOINCREMENT gives
        // a new row an id above every one used before.
        db.execSQL("CREATE TABLE images (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL UNIQUE,"
                + " mountpoint TEXT, sharemode INTEGER, autounshare INTEGER, delayedunshare INTEGER,"
                + " encryptedpartitioned INTEGER, icon TEXT)");
        // Folder rows are removed only where the code deletes them, as setRecord and deleteRecord
        // do. pos keeps the list order, and a NULL type is an entry without a type.
        db.execSQL("CREATE TABLE multidirs (image INTEGER NOT NULL, pos INTEGER NOT NULL, dir TEXT NOT NULL,"
                + " type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String key(String path) {
        // Multi-folder names have no leading / and are used as they are.
        return path.startsWith("/") ? sysManager.getUnemulatedPath(path) : path;
    }

    public static synchronized configImage[] getRecords(Context ctx) {
        ArrayList<configImage> res = read(ctx, null, null);
        return res.toArray(new configImage[res.size()]);
    }

    /** null when there is no record for that path, or the path is null */
    public static synchronized configImage getRecord(Context ctx, String path) {
        if (path == null) {
            return null;
        }
        // path is UNIQUE, so at most one row matches.
        ArrayList<configImage> res = read(ctx, "path = ?", new String[] {key(path)});
        return res.isEmpty() ? null : res.get(0);
    }

    public static synchronized void setRecord(Context ctx, configImage image) {
        SQLiteDatabase db = db(ctx);
        ContentValues v = new ContentValues();
        v.put("path", image.path);
        v.put("mountpoint", image.mountPoint);
        // Enums are stored by ordinal, so reordering ShareMode or MultiDirEntry.Type would change
        // what stored rows mean.
        v.put("sharemode", image.shareMode.ordinal());
        v.put("autounshare", image.autoUnshare ? 1 : 0);
        v.put("delayedunshare", image.delayedUnshare);
        v.put("encryptedpartitioned", image.encryptedPartitionedShare ? 1 : 0);
        v.put("icon", image.iconPath);
        db.beginTransaction();
        try {
            Cursor c = db.query("images", new String[] {"id"}, "path = ?", new String[] {image.path}, null, null, null);
            // A positive id means a row with this path exists and is updated in place; -1 means
            // insert.
            int id = c.moveToFirst() ? c.getInt(0) : -1;
            c.close();
            if (id > 0) {
                db.update("images", v, "id = ?", new String[] {Integer.toString(id)});
            } else {
                // A record saved again after its deletion keeps the id it had.
                if (image.id > 0) {
                    v.put("id", image.id);
                }
                id = (int) db.insertOrThrow("images", null, v);
            }
            image.id = id;
            // The folder list is rewritten whole: old rows go, and the current list goes in with
            // pos 0, 1, 2…, so a shorter list leaves no stale rows.
            db.delete("multidirs", "image = ?", new String[] {Integer.toString(id)});
            if (image.multiDirs != null) {
                int pos = 0;
                for (configImage.MultiDirEntry e : image.multiDirs) {
                    ContentValues d = new ContentValues();
                    d.put("image", id);
                    d.put("pos", pos++);
                    d.put("dir", e.getDir());
                    d.put("type", e.getType() == null ? null : e.getType().ordinal());
                    db.insertOrThrow("multidirs", null, d);
                }
            }
            // An exception from insertOrThrow skips this, so endTransaction rolls back and the
            // previous row and folders stay as they were.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static synchronized void deleteRecord(Context ctx, configImage image) {
        SQLiteDatabase db = db(ctx);
        // Works by image.id, so a record never saved (id -1) deletes nothing.
        db.delete("multidirs", "image = ?", new String[] {Integer.toString(image.id)});
        db.delete("images", "id = ?", new String[] {Integer.toString(image.id)});
    }

    private static ArrayList<configImage> read(Context ctx, String where, String[] args) {
        SQLiteDatabase db = db(ctx);
        ArrayList<configImage> res = new ArrayList<configImage>();
        Cursor c = db.query("images", new String[] {"id", "path", "mountpoint", "sharemode", "autounshare",
                "delayedunshare", "encryptedpartitioned", "icon"}, where, args, null, null, "id");
        while (c.moveToNext()) {
            configImage im = new configImage();
            im.id = c.getInt(0);
            im.path = c.getString(1);
            im.mountPoint = c.getString(2);
            im.shareMode = configImage.ShareMode.values()[c.getInt(3)];
            im.autoUnshare = c.getInt(4) != 0;
            im.delayedUnshare = c.getInt(5);
            im.encryptedPartitionedShare = c.getInt(6) != 0;
            im.iconPath = c.getString(7);
            // One query per record fetches its folders in stored order. With no folder rows,
            // multiDirs stays null, as for a plain image or folder.
            Cursor d = db.query("multidirs", new String[] {"dir", "type"}, "image = ?",
                    new String[] {Integer.toString(im.id)}, null, null, "pos");
            if (d.getCount() > 0) {
                im.multiDirs = new Vector<configImage.MultiDirEntry>();
                while (d.moveToNext()) {
                    im.multiDirs.add(new configImage.MultiDirEntry(d.getString(0),
                            d.isNull(1) ? null : configImage.MultiDirEntry.Type.values()[d.getInt(1)]));
                }
            }
            d.close();
            res.add(im);
        }
        c.close();
        return res;
    }
}
