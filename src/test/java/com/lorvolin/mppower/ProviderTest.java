/*
 * Checks PTDeviceProvider's URI routes and its database upgrade. Device rows are reached by
 * address, by "*" for all of them, by a selection, or by a plain number. Timers under a device's
 * address are reached by index, by _id or by "*". The upgrade test builds a version 1 database by
 * hand and opens it through PTDBHelper.
 */
package com.lorvolin.mppower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import com.lorvolin.mppower.PTDeviceProvider.PTDBHelper;
import org.junit.Test;

public class ProviderTest extends AppTest {
    private static final String MAC = "0A:0B:0C:0D:0E:0F";

    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    private static Uri uri(String path) {
        return Uri.withAppendedPath(DB_URI, path);
    }

    @Test
    public void urisRouteDevicesAndTimers() {
        ContentResolver cr = app.getContentResolver();
        String[] macs = {MAC, "0A:0B:0C:0D:0E:10"};
        for (int i = 0; i < macs.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("MAC_Addr", macs[i]);
            // The inserts return ids 1 and 2, so each test starts with an empty device table.
            assertEquals(i + 1, ContentUris.parseId(cr.insert(uri(macs[i]), cv)));
        }
        assertEquals(1, count(uri(MAC), null));
        assertEquals(2, count(uri("*"), null));
        assertEquals(1, count(DB_DEVICE_URI, "MAC_Addr= ?", MAC));
        assertEquals(1, count(uri("1"), null));
        ContentValues name = new ContentValues();
        name.put("device_name", "Hall");
        assertEquals(1, cr.update(uri(MAC), name, null, null));
        // An update on "*" changes no row.
        assertEquals(0, cr.update(uri("*"), name, null, null));
        for (int tag = 1; tag <= 3; tag++) {
            ContentValues t = new ContentValues();
            t.put("dev_Addr", MAC);
            t.put("timer_index", tag);
            cr.insert(uri(MAC + "/timers/*"), t);
        }
        assertEquals(3, count(uri(MAC + "/timers/*"), null));
        assertEquals(1, count(uri(MAC + "/timers/2"), null));
        ContentValues on = new ContentValues();
        on.put("enable", 1);
        assertEquals(1, cr.update(uri(MAC + "/timers/2"), on, null, null));
        // Timers are updated by timer_index under timers/<n> and by row id under timers/_id/<n>;
        // timer 3 was the third insert, so its _id is 3.
        assertEquals(1, cr.update(uri(MAC + "/timers/_id/3"), on, null, null));
        ContentValues ten = new ContentValues();
        ten.put("dev_Addr", MAC);
        ten.put("timer_index", 10);
        // Index 10 checks that a two-digit index is routed; that timer is deleted again before the
        // check below.
        cr.insert(uri(MAC + "/timers/*"), ten);
        assertEquals(1, cr.update(uri(MAC + "/timers/10"), on, null, null));
        assertEquals(1, cr.delete(uri(MAC + "/timers/10"), null, null));
        try (Cursor c = app.getContentResolver().query(uri(MAC + "/timers/*"), null, null, null, "timer_index")) {
            // Sorted by timer_index, the enable values read 0, 1, 1: timer 1 was never updated,
            // while timers 2 and 3 were.
            for (int enabled : new int[] {0, 1, 1}) {
                c.moveToNext();
                assertEquals(enabled, c.getInt(c.getColumnIndex("enable")));
            }
        }
        assertEquals(1, cr.delete(uri(MAC + "/timers/1"), null, null));
        // Deleting the device reports 2 while timers 2 and 3 are left; the other device's row
        // remains.
        assertEquals(2, cr.delete(uri(MAC), null, null));
        assertEquals(0, count(uri(MAC), null));
        assertEquals(1, count(uri("*"), null));
        try {
            // A path that matches no route throws IllegalArgumentException.
            cr.query(Uri.parse("content://" + AUTHORITY + "/other/a/b/c/d/e"), null, null, null, null);
            fail("unsupported URI");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void upgradeFromVersionOneAddsFirmwareColumn() {
        // Starts from a hand-made version 1 table that has no V000 column.
        app.deleteDatabase(DB_NAME);
        SQLiteDatabase old = app.openOrCreateDatabase(DB_NAME, 0, null);
        old.execSQL("CREATE TABLE TBL_DEVICES(_id INTEGER PRIMARY KEY, MAC_Addr TEXT NOT NULL)");
        old.execSQL("INSERT INTO TBL_DEVICES(MAC_Addr) VALUES ('" + MAC + "')");
        old.setVersion(1);
        old.close();
        SQLiteDatabase db = new PTDBHelper(app, DB_VERSION).getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT V000 FROM TBL_DEVICES", null)) {
            assertTrue(c.moveToNext());
            // The row that existed before the upgrade gets "V000" in the new column, and the
            // version becomes 2.
            assertEquals("V000", c.getString(0));
        }
        assertEquals(2, db.getVersion());
        db.close();
    }
}
