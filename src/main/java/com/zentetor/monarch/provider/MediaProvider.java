/*
 * Keeps an SQLite index of media files behind three URIs: the whole list, one row addressed by its
 * file path, and the single newest row. Queries read the table directly. Inserts are accepted only
 * on the list URI and deletes only on a path URI, and a path URI ignores any caller selection.
 * Every write ends in notifyChange, which signals observers of the list URI unless a transaction
 * is open. applyBatch wraps its operations in one transaction, so many writes produce a single
 * notification sent after the commit.
 */
package com.zentetor.monarch.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * One table of media files: path (unique), added (ms since epoch) and type (MediaType name).
 * Observers of {@link MediaContract#buildMediaDirUri()} are notified after each change, once per
 * batch.
 */
public final class MediaProvider extends ContentProvider {

    private static final String TABLE = "media";
    /**
     * Codes that match returns for the three URI shapes; any other URI gives NO_MATCH, which each
     * method here rejects with an IllegalArgumentException.
     */
    private static final int MEDIA = 1;
    private static final int MEDIA_PATH = 2;
    private static final int LATEST = 3;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI(MediaContract.AUTHORITY, "media", MEDIA);
        // '*' matches exactly one segment; Uri.Builder.appendPath encodes the slashes of a file
        // path, so a full path still arrives here as one segment.
        sMatcher.addURI(MediaContract.AUTHORITY, "media/*", MEDIA_PATH);
        sMatcher.addURI(MediaContract.AUTHORITY, "latest", LATEST);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because path is UNIQUE with ON CONFLICT REPLACE, inserting a path that is
                // already indexed deletes the old row and stores the new values in its place.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY,"
                        + " path TEXT NOT NULL UNIQUE ON CONFLICT REPLACE,"
                        + " added INTEGER NOT NULL, type TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (sMatcher.match(uri)) {
            case MEDIA:
                // Newest first by default; rows with equal added times come back in no set order,
                // unlike LATEST.
                return db.query(TABLE, projection, selection, selectionArgs, null, null,
                        sortOrder != null ? sortOrder : "added DESC");
            case MEDIA_PATH:
                return db.query(TABLE, projection, "path=?", new String[]{uri.getLastPathSegment()}, null, null, null);
            case LATEST:
                // Ties on added go to the higher _id, and the limit of "1" keeps at most one row;
                // an empty table gives an empty cursor.
                return db.query(TABLE, projection, null, null, null, null, "added DESC, _id DESC", "1");
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * A row with an indexed path replaces the old one, so the result is never null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sMatcher.match(uri) != MEDIA) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // A missing path, added or type breaks NOT NULL and throws an SQLException here instead of
        // returning -1.
        db.insertOrThrow(TABLE, null, values);
        notifyChange(db);
        // The returned URI is built from the path value, not from the new row id.
        return MediaContract.buildMediaPathUri(values.getAsString("path"));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sMatcher.match(uri) != MEDIA_PATH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Gives 0 when no row has this path; observers are still notified.
        int count = db.delete(TABLE, "path=?", new String[]{uri.getLastPathSegment()});
        notifyChange(db);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows never change in place; inserting the same path again is how a row is replaced.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The helper hands back the same open database, so the inserts and deletes that
        // super.applyBatch routes to this provider run inside this transaction on this thread, and
        // their own notifyChange calls stay silent.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            // If any operation throws, the transaction is never marked successful, so
            // endTransaction rolls back every operation; the exception propagates and no
            // notification goes out.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // An empty batch changed nothing, so it sends no notification.
        if (!operations.isEmpty()) {
            notifyChange(db);
        }
        return results;
    }

    /**
     * Inside a batch the transaction is open on this thread, and applyBatch notifies at its end.
     */
    private void notifyChange(SQLiteDatabase db) {
        if (!db.inTransaction()) {
            getContext().getContentResolver().notifyChange(MediaContract.buildMediaDirUri(), null);
        }
    }
}
