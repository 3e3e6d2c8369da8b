/*
 * Links media-scanner completion to a list reload: each finished scan posts a
 * RestartLoaderRunnable onto the deleted row's view to run on the UI thread.
 */
package acreator.perelygin.a.acreator.activities;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.view.View;

// Reloads the track list once the media scanner has processed the deleted files
class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final View child;
    final MainActivity.TracksListFragment fragment;
    ScanCompletedListener(MainActivity.TracksListFragment fragment, final View child) {
        this.fragment = fragment;
        this.child = child;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Called once per scanned path, so deleting a clip and its xml file queues two reloads.
        ViewCompat.postOnAnimation(child, new RestartLoaderRunnable(this));
    }
}
