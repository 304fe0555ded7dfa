/*
 * Wraps one SQLite table of audits through SQLiteOpenHelper, and every call works on the helper's
 * writable database. Rows carry an offline flag stored as 1 or 0: cleanupData prunes only old
 * online rows, and getOfflineAudits returns the offline ones. hasRecentDocumentAudits lets a
 * caller skip an audit that duplicates a recent one for the same document. lookupRowId,
 * isOfflineRecord, updateAccessTime and deleteAudit then work on single rows by id. All values are
 * bound as query arguments, and close releases the helper's connection.
 */
package com.lorsavia.android.SoundAndPicture.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The local table of document audits. Access times are stored as "yyyy-MM-dd HH:mm:ss" in local
 * time, so they order correctly as text.
 */
public class AuditsDatabaseAdapter {

    private static final String DATABASE_NAME = "audits.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "audits";

    private static final String KEY_ID = "_id";
    private static final String KEY_DOC = "doc";
    private static final String KEY_ACCESS_TIME = "accessTime";
    private static final String KEY_OFFLINE = "offline";

    /**
     * Cursors from getAudits and getOfflineAudits have their columns in this order, so index 0 is
     * the id and 3 is the offline flag.
     */
    public static final String[] columns = { KEY_ID, KEY_DOC, KEY_ACCESS_TIME, KEY_OFFLINE };

    /**
     * Online rows older than this are removed by cleanupData.
     */
    private static final long CLEANUP_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * An audit newer than this makes another one for the same document unnecessary.
     */
    private static final long RECENT_AGE_MS = 5L * 60 * 1000;

    /**
     * One helper per adapter. It keeps the opened database, so repeated getWritableDatabase calls
     * reuse one connection until close.
     */
    private final DatabaseHelper helper;

    /**
     * A change of DATABASE_VERSION makes it call onUpgrade on the next open.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT never reuses ids after deletes, so id order is insertion order;
            // getAudits and lookupRowId rely on that.
            db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_DOC + " TEXT NOT NULL, " + KEY_ACCESS_TIME + " TEXT NOT NULL, "
                    + KEY_OFFLINE + " INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops every row, offline ones included, and recreates the empty
            // table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }

    public AuditsDatabaseAdapter(Context context) {
        helper = new DatabaseHelper(context);
    }

    private SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    private static String flag(boolean offline) {
        // Bound as text; the INTEGER affinity of the offline column converts "1" or "0" to the
        // integer that insertAudit stores before comparing.
        return offline ? "1" : "0";
    }

    private static String timeBefore(long ms) {
        // A new SimpleDateFormat per call, since one instance is not meant for shared use across
        // threads. Example: at 12:10:00 with RECENT_AGE_MS (300000 ms) it gives 12:05:00 of the
        // same day.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ms));
    }

    /**
     * Deletes online rows older than seven days. Offline rows stay until they are uploaded.
     */
    public void cleanupData() {
        // The text comparison orders times correctly only because every field is fixed width, most
        // significant first, which holds only if callers pass accessTime in that same pattern.
        getDatabase().delete(TABLE, KEY_OFFLINE + " = ? AND " + KEY_ACCESS_TIME + " < ?",
                new String[] { flag(false), timeBefore(CLEANUP_AGE_MS) });
    }

    /**
     * All rows, positioned on the first one. An empty result is returned closed.
     */
    public Cursor getAudits() {
        // Ordered by id, which is insertion order.
        return firstRow(getDatabase().query(TABLE, columns, null, null, null, null, KEY_ID));
    }

    /**
     * The offline rows, positioned on the first one. An empty result is returned closed.
     */
    public Cursor getOfflineAudits() {
        return firstRow(getDatabase().query(TABLE, columns, KEY_OFFLINE + " = ?",
                new String[] { flag(true) }, null, null, KEY_ID));
    }

    private static Cursor firstRow(Cursor cursor) {
        // Callers tell an empty result by the cursor being closed; an open one they must close
        // themselves.
        if (!cursor.moveToFirst()) {
            cursor.close();
        }
        return cursor;
    }

    /**
     * True when a row for the document and offline flag was accessed within the last five minutes.
     */
    public boolean hasRecentDocumentAudits(String doc, boolean offline) {
        // Only the id column is fetched, since only the row count matters.
        Cursor cursor = getDatabase().query(TABLE, new String[] { KEY_ID },
                KEY_DOC + " = ? AND " + KEY_OFFLINE + " = ? AND " + KEY_ACCESS_TIME + " >= ?",
                new String[] { doc, flag(offline), timeBefore(RECENT_AGE_MS) }, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public long insertAudit(String doc, String accessTime, boolean offline) {
        ContentValues values = new ContentValues();
        values.put(KEY_DOC, doc);
        values.put(KEY_ACCESS_TIME, accessTime);
        values.put(KEY_OFFLINE, offline ? 1 : 0);
        // accessTime is stored as given and not checked; cleanupData and hasRecentDocumentAudits
        // compare it as "yyyy-MM-dd HH:mm:ss" text.
        return getDatabase().insert(TABLE, null, values);
    }

    /**
     * The id of the newest row for the document and offline flag, or -1 when there is none.
     */
    public long lookupRowId(String doc, boolean offline) {
        // Sorting by id descending and limiting to "1" yields the most recently inserted matching
        // row.
        Cursor cursor = getDatabase().query(TABLE, new String[] { KEY_ID },
                KEY_DOC + " = ? AND " + KEY_OFFLINE + " = ?", new String[] { doc, flag(offline) },
                null, null, KEY_ID + " DESC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * False when the row is online or does not exist.
     */
    public boolean isOfflineRecord(long rowId) {
        Cursor cursor = getDatabase().query(TABLE, new String[] { KEY_OFFLINE }, KEY_ID + " = ?",
                new String[] { String.valueOf(rowId) }, null, null, null);
        try {
            // A missing row and an online row both give false.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
    }

    public boolean deleteAudit(long rowId) {
        // delete returns the number of rows removed, so false means no row had that id.
        return getDatabase().delete(TABLE, KEY_ID + " = ?", new String[] { String.valueOf(rowId) }) > 0;
    }

    public boolean updateAccessTime(long rowId, String time) {
        ContentValues values = new ContentValues();
        values.put(KEY_ACCESS_TIME, time);
        // update likewise returns the number of rows changed; false means the id was not found.
        return getDatabase().update(TABLE, values, KEY_ID + " = ?", new String[] { String.valueOf(rowId) }) > 0;
    }

    public void close() {
        // Closes the cached database; a later call opens it again through getWritableDatabase.
        helper.close();
    }
}
