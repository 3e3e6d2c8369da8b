/*
 * Runs codec work on the IntentService worker thread, one intent at a time. It reads an event code
 * and rectangle extras and calls the matching CodecWrapper method. For a clip it builds a save
 * path, writes the clip there, then asks the media scanner to index the file; once indexed, the
 * matching MediaStore row gets its artist column set to a prefix constant. After every intent,
 * including unknown event codes, a CodecsWokerData carrying the event and the save path is passed
 * to the shared observable. This happens before the asynchronous scan finishes.
 */
package a.perelygin.orcdamnar.codecs.services;

import a.perelygin.orcdamnar.codecs.CodecWrapper;

import acreator.perelygin.a.acreator.Utils;
import acreator.perelygin.a.acreator.observables.CodecsWokerObservable;
import acreator.perelygin.a.acreator.utils.Constants;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class CodecsIntentService extends IntentService {


    public static final int EVENT_INIT = 0;
    public static final int EVENT_INVALIDATE = 1;
    public static final int EVENT_DESTROY = 2;
    public static final int EVENT_CLIP = 3;


    public static final String EXTRA_VIEWPORT_RECT = "a.perelygin.orcdamnar.codecs.services.EXTRA_VIEWPORT_RECT";
    public static final String EXTRA_CONTENT_RECT = "a.perelygin.orcdamnar.codecs.services.EXTRA_CONTENT_RECT";
    public static final String EXTRA_SELECTOR_VIEWPORT_RECT = "a.perelygin.orcdamnar.codecs.services.EXTRA_SELECTOR_RECT";
    public static final String EXTRA_EVENT = "a.perelygin.orcdamnar.codecs.services.EXTRA_EVENT";

    /**
     * Message sent to observers: what is the handled event code, and retVal is the clip's save
     * path, or null for every other event.
     */
    public static final class CodecsWokerData {
        public int what;
        public Object retVal;
    }

    public CodecsIntentService() {
        super("CodecsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // An intent without EXTRA_EVENT is handled as EVENT_INIT.
        int event = workIntent.getIntExtra(EXTRA_EVENT, EVENT_INIT);
        // Stays null unless the clip branch runs, so observers get a null retVal for init,
        // invalidate and destroy.
        String path = null;
        switch (event) {
            case EVENT_INIT:
                // The intent's data string is the source track passed to initData; its returned
                // RectF is discarded here.
                String sourcePath = workIntent.getDataString();
                Rect waveformContentRect = workIntent.getParcelableExtra(EXTRA_CONTENT_RECT);
                RectF parentViewport = workIntent.getParcelableExtra(EXTRA_VIEWPORT_RECT);
                CodecWrapper.getInstance().initData(sourcePath, waveformContentRect, parentViewport);
                break;
            case EVENT_INVALIDATE:
                Rect invalidateWaveformContentRect = workIntent.getParcelableExtra(EXTRA_CONTENT_RECT);
                RectF invalidateViewport = workIntent.getParcelableExtra(EXTRA_VIEWPORT_RECT);
                CodecWrapper.getInstance().invalidateWaveform(invalidateViewport, invalidateWaveformContentRect);
                break;
            case EVENT_DESTROY:
                CodecWrapper.getInstance().destroyTrackContext();
                break;
            case EVENT_CLIP:
                String clipPath = workIntent.getDataString();
                Rect clipContentRect = workIntent.getParcelableExtra(EXTRA_CONTENT_RECT);
                RectF clipViewportRect = workIntent.getParcelableExtra(EXTRA_VIEWPORT_RECT);
                RectF clipSelectorRect = workIntent.getParcelableExtra(EXTRA_SELECTOR_VIEWPORT_RECT);
                // The same data string both derives the save path and is passed to clipData as its
                // metaData argument.
                path = Utils.createPathForSave(this, clipPath);
                // The result code of clipData is ignored, so scanning and notification happen even
                // if clipping failed.
                CodecWrapper.getInstance().clipData(path, clipSelectorRect, clipContentRect, clipViewportRect, clipPath);
                // scanFile returns at once and the listener runs later, so the notifyObservers
                // call below normally fires before the artist column is updated.
                MediaScannerConnection.scanFile(this, new String[]{ path }, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        ContentResolver resolver = getContentResolver();
                        StringBuilder query = new StringBuilder();
                        // Builds the selection "_data==?"; SQLite treats == as =, and the file
                        // path is bound as the argument, not spliced into the text.
                        query.append(MediaStore.Audio.Media.DATA)
                                .append("==")
                                .append("?");
                        String selection = query.toString();
                        String[] selectionArgs = new String[]{ path };
                        Log.i("TV_SCANNER", selection);

                        // The cursor is used only to check that a row for the path exists.
                        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
                        if (cursor == null || !cursor.moveToFirst()) {
                            // nothing to do
                        } else {
                            ContentValues update = new ContentValues();
                            update.put(MediaStore.Audio.Media.ARTIST, Constants.RINGTONISER_PREFIX);
                            Log.i("TV_SCANNER", Constants.RINGTONISER_PREFIX);
                            // The update targets the URI the scanner reported, not the row found
                            // by the query.
                            resolver.update(uri, update, null, null);
                        }
                        // Closed on both branches; a null cursor is skipped.
                        if (cursor != null) {
                            cursor.close();
                        }

                    }
                });
                break;
        }
        // Runs after the switch for every event, because the switch has no default that returns
        // early.
        CodecsWokerData data = new CodecsWokerData();
        data.what = event;
        data.retVal = path;
        CodecsWokerObservable.getInstance().notifyObservers(data);
    }

    @Override
    public void onDestroy() {
        Log.i("CODECS_SERVICE", "onDestroy()");
        super.onDestroy();
    }
}
