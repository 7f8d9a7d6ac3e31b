/*
 * Keeps analytics event packets in one SQLite table and serves them through the ContentProvider
 * interface. Every operation first resolves its URI through table, which accepts only a last path
 * segment of events, then passes selection, values and sort order straight to the database. The
 * helper opens the database on the first read or write, and bulk inserts run inside one
 * transaction.
 */
package analytics;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds the event packets that EventStore writes and reads: table events (pid, packet, time) in
 * the SQLite database qlsqeventpackets, at content://<package>.EventProvider/events.
 */
public class EventProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database file is not opened here; the first getReadableDatabase or
        // getWritableDatabase call creates it and runs the helper's onCreate.
        helper = new SQLiteOpenHelper(getContext(), "qlsqeventpackets", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps pid growing and never reuses an id, so ordering by pid gives
                // insertion order.
                db.execSQL("CREATE TABLE events (pid INTEGER PRIMARY KEY AUTOINCREMENT, packet TEXT NOT NULL, time INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        // Only the last segment is checked, so any other path throws IllegalArgumentException
        // before the database is touched.
        if (!"events".equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return "events";
    }

    /**
     * The sort order may carry a LIMIT, as EventStore's batches do.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing; that becomes a null
        // URI, otherwise the row id is appended, e.g. .../events/42.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /**
     * All rows go in one transaction, so a batch is stored whole or not at all.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                // insertOrThrow throws on a failing row, which skips setTransactionSuccessful, so
                // endTransaction rolls the whole batch back.
                db.insertOrThrow(table, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only when every row went in, so the array length is the stored count.
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
