package acreator.perelygin.a.acreator;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

public final class Utils {

    public enum RingtoneType {
        DEFAULT_RESET, DEFAULT, ALARMS, NOTIFICATIONS, CONTACTS
    }

    private Utils() {
    }

    /**
     * Media-store uri of the track at path in the volume the path belongs to, flagged for the
     * type; a row is inserted when the volume has none for that path.
     */
    public static Uri getRingtoneUri(Context context, String path, RingtoneType type) {
        Uri volume = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = new ContentValues();
        values.put(type == RingtoneType.ALARMS ? MediaStore.Audio.Media.IS_ALARM
                : type == RingtoneType.NOTIFICATIONS ? MediaStore.Audio.Media.IS_NOTIFICATION
                : MediaStore.Audio.Media.IS_RINGTONE, true);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(volume, new String[]{ MediaStore.Audio.Media._ID },
                MediaStore.Audio.Media.DATA + "=?", new String[]{ path }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(volume, cursor.getLong(0));
                resolver.update(uri, values, null, null);
                return uri;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, new File(path).getName());
        return resolver.insert(volume, values);
    }

    /**
     * Time on the timeline and in the clip bounds as minutes, seconds and milliseconds, e.g.
     * 62500 gives "01:02.500".
     */
    public static String getTimeString(long ms) {
        return String.format(Locale.ENGLISH, "%02d:%02d.%03d", ms / 60000, ms / 1000 % 60, ms % 1000);
    }

    /**
     * A path beside the source for a clip that does not exist yet: "/m/song.mp3" gives
     * "/m/song_1.mp3", or "/m/song_2.mp3" when that one exists.
     */
    public static String createPathForSave(Context context, String sourcePath) {
        File source = new File(sourcePath);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        File clip;
        int n = 0;
        do {
            clip = new File(source.getParentFile(), base + "_" + ++n + ".mp3");
        } while (clip.exists());
        return clip.getPath();
    }
}
