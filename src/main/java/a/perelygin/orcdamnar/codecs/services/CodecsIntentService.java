package a.perelygin.orcdamnar.codecs.services;

import a.perelygin.orcdamnar.codecs.CodecWrapper;

import acreator.perelygin.a.acreator.Utils;
import acreator.perelygin.a.acreator.observables.CodecsWokerObservable;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

    public static final class CodecsWokerData {
        public int what;
        public Object retVal;
    }

    public CodecsIntentService() {
        super("CodecsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        int event = workIntent.getIntExtra(EXTRA_EVENT, EVENT_INIT);
        String path = null;
        switch (event) {
            case EVENT_INIT:
                String sourcePath = workIntent.getDataString();
                Rect mWaveformContentRect = (Rect) workIntent.getParcelableExtra(EXTRA_CONTENT_RECT);
                RectF mParentViewport = (RectF) workIntent.getParcelableExtra(EXTRA_VIEWPORT_RECT);
                CodecWrapper.getInstance().initData(sourcePath, mWaveformContentRect, mParentViewport);
                break;
            case EVENT_INVALIDATE:
                Rect mInvalidateWaveformContentRect = (Rect) workIntent.getParcelableExtra(EXTRA_CONTENT_RECT);
                RectF mInvalidateViewport = (RectF) workIntent.getParcelableExtra(EXTRA_VIEWPORT_RECT);
                CodecWrapper.getInstance().invalidateWaveform(mInvalidateViewport, mInvalidateWaveformContentRect);
                break;
            case EVENT_DESTROY:
                CodecWrapper.getInstance().destroyTrackContext();
                break;
            case EVENT_CLIP:
                String mClipPath = workIntent.getDataString();
                Rect mClipContentRect = (Rect) workIntent.getParcelableExtra(EXTRA_CONTENT_RECT);
                RectF mClipViewportRect = (RectF) workIntent.getParcelableExtra(EXTRA_VIEWPORT_RECT);
                RectF mClipSelectorRect = (RectF) workIntent.getParcelableExtra(EXTRA_SELECTOR_VIEWPORT_RECT);
                path = Utils.createPathForSave(this, mClipPath);
                CodecWrapper.getInstance().clipData(path, mClipSelectorRect, mClipContentRect, mClipViewportRect, mClipPath);
                MediaScannerConnection.scanFile(this, new String[]{ path }, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        ContentResolver resolver = getContentResolver();
                        String [] projection = null;
                        String selection = null;
                        String [] selectionArgs = null;
                        String sortOrder = null;
                        StringBuilder query = new StringBuilder();
                        query.append(MediaStore.Audio.Media.DATA)
                                .append("==")
                                .append("?");
                        selection = query.toString();
                        selectionArgs = new String[]{ path };
                        Log.i("TV_SCANNER", selection);

                        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                        if (cursor == null || !cursor.moveToFirst()) {
                            // nothing to do
                        } else {
                            ContentValues contentValues = new ContentValues();
                            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                            ContentValues update = new ContentValues();
                            StringBuilder set = new StringBuilder();
                            set.append("Ringtoniser_Clip");

                            update.put(MediaStore.Audio.Media.ARTIST, new String(set));
                            Log.i("TV_SCANNER", set.toString());
                            resolver.update(uri, update, null, null);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                    }
                });
                break;
        }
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
