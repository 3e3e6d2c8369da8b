/*
 * Stand-in for the device's media store, which Robolectric lacks: an in-memory SQLite provider
 * under MediaStore's authority holding the audio rows of the external and internal volumes
 * (content://media/<volume>/audio/media[/<id>]), with the columns the app reads and writes. The
 * host registers it with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves every call from one audio table: query, update and delete filter it by the uri's first
 * path segment as the volume, plus the row id when the uri has more than three segments
 * (external/audio/media/5 has four). Insert stamps that volume on the row, and each change
 * notifies the given uri. Rows last only as long as the provider object, unlike the device's
 * store, which keeps them.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT,"
                + " _data TEXT, title TEXT, artist TEXT DEFAULT '<unknown>', album TEXT DEFAULT '<unknown>',"
                + " mime_type TEXT, duration INTEGER,"
                + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
        return true;
    }

    /** The rows of the uri's volume, narrowed to its id when it names one. */
    private String where(Uri uri, String selection) {
        String where = uri.getPathSegments().size() > 3 ? "volume=? AND _id=?" : "volume=?";
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    /** The values of {@link #where}'s parameters: the uri's volume and id, then the caller's. */
    private String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>(uri.getPathSegments().subList(0, 1));
        if (uri.getPathSegments().size() > 3) {
            args.add(String.valueOf(ContentUris.parseId(uri)));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = db.query("audio", projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() <= 3) {
            return "vnd.android.cursor.dir/audio";
        }
        Cursor cursor = query(uri, new String[]{ "mime_type" }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        Uri item = ContentUris.withAppendedId(uri, db.insert("audio", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("audio", values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("audio", where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
