/*
 * Stand-in for the device's media scanner, which Robolectric only records: a shadow of
 * MediaScannerConnection.scanFile, registered in robolectric.properties. An existing audio file
 * is entered into the external volume as music (title from the file name), the row of a path
 * whose file is gone is removed, and the listener gets each path with its row's uri (null for
 * none).
 */
package stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = scan(context.getContentResolver(), path);
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    private static Uri scan(ContentResolver resolver, String path) {
        Uri volume = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File file = new File(path);
        String mimeType = mimeType(file.getName());
        if (!file.exists() || mimeType == null) {
            resolver.delete(volume, MediaStore.Audio.Media.DATA + "=?", new String[]{ path });
            return null;
        }
        Cursor cursor = resolver.query(volume, new String[]{ MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.DATA + "=?", new String[]{ path }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(volume, cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        return resolver.insert(volume, values);
    }

    /** The audio type of a file name's ending, or null when it names no audio. */
    private static String mimeType(String name) {
        String ending = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ending) {
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "wav":
                return "audio/x-wav";
            case "m4a":
                return "audio/mp4";
            case "flac":
                return "audio/flac";
            default:
                return null;
        }
    }
}
