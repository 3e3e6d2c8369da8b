/*
 * Clips the selected region of the loaded track to a file on an AsyncTask background thread while
 * a progress dialog that cannot be cancelled is shown. execute needs two strings: the save path
 * first, then the metadata string passed to clipData. Back on the UI thread, the file is handed to
 * the media scanner. In the scan callback the matching MediaStore row gets the artist prefix, the
 * dialog is dismissed and a Snackbar shows the path. The clipData result code is ignored, so these
 * steps also run after a failed clip.
 */
package a.perelygin.orcdamnar.codecs.tasks;

import a.perelygin.orcdamnar.codecs.CodecWrapper;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.dialogs.ProgressDialogFragment;
import acreator.perelygin.a.acreator.utils.Constants;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

public class ClipTrackTask extends AsyncTask<String, Void, Integer> {

    private final View parent;
    private final RectF currentViewport;
    private final Rect currentContent;
    /**
     * Copied in the constructor, so later changes to the caller's selection do not change what is
     * clipped; the viewport and content rectangles are kept by reference.
     */
    private final RectF selectedRect;
    private ProgressDialogFragment dialog;
    /**
     * Set on the background thread in doInBackground and read later in onPostExecute.
     */
    private String path;

    public ClipTrackTask(View parentView, RectF selection, RectF parentViewport, Rect waveformContentRect) {
        selectedRect = new RectF(selection);
        currentViewport = parentViewport;
        currentContent = waveformContentRect;
        parent = parentView;
    }


    @Override
    protected Integer doInBackground(String... params) {
        // params[0] is the save path and params[1] the metadata; fewer than two params throws
        // ArrayIndexOutOfBoundsException.
        path = params[0];
        return CodecWrapper.getInstance().clipData(params[0], selectedRect, currentContent, currentViewport, params[1]);
    }


    @Override
    protected void onPostExecute(Integer param) {

        // The dialog stays up until the scan callback runs, not just until clipData returns.
        MediaScannerConnection.scanFile(parent.getContext(), new String[]{ path }, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                ContentResolver resolver = parent.getContext().getContentResolver();
                StringBuilder query = new StringBuilder();
                // Selection "_data==?" with the path bound as its argument; the query only checks
                // that the file was indexed.
                query.append(MediaStore.Audio.Media.DATA)
                        .append("==")
                        .append("?");
                String selection = query.toString();
                String[] selectionArgs = new String[]{ path };
                Log.i("TV_SCANNER", selection);

                Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    // nothing to do
                } else {
                    ContentValues update = new ContentValues();
                    update.put(MediaStore.Audio.Media.ARTIST, Constants.RINGTONISER_PREFIX);
                    Log.i("TV_SCANNER", Constants.RINGTONISER_PREFIX);
                    // Updates through the URI supplied by the scanner.
                    resolver.update(uri, update, null, null);
                }
                if (cursor != null) {
                    cursor.close();
                }

                // The dialog can be null if onPreExecute did not create it; dismissal here is the
                // only one on the success path.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Shows the saved file's path to the user.
                Snackbar.make(parent, path, Snackbar.LENGTH_LONG).show();
            }
        });



    }

    @Override
    protected void onCancelled() {
        // Both cancel callbacks only dismiss the dialog, and no scan happens; a file already
        // written by clipData is left in place.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCancelled(Integer integer) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        // The view's context must be a FragmentActivity, otherwise the cast on the line after next
        // throws ClassCastException.
        dialog = ProgressDialogFragment.newInstance(parent.getContext(), parent.getContext().getString(R.string.clip_track_please_wait));
        dialog.setCancelable(false);
        dialog.show(((FragmentActivity)parent.getContext()).getSupportFragmentManager(), ProgressDialogFragment.TAG);
    }
}
