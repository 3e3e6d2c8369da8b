/*
 * Moves a playback marker view along the timeline on a thread that spins while alive. Whenever the
 * callback reports playback, it posts a runnable to the view's next animation frame, and that
 * runnable sets the view's X to the computed position. The animating flag allows at most one
 * pending post: it is set before posting and cleared only after setX. start sets alive before the
 * thread runs, and stopAndDestroy clears it and waits for the loop to end.
 */
package a.perelygin.orcdamnar.codecs.tasks;

import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Creates timeline animation to be launched on playback position
 */
public class ProgressDrawer extends Thread {

    private volatile boolean alive = false;
    private volatile boolean animating = false;
    private final Callback mCallback;

    private Runnable animation = new Runnable() {
        @Override
        public void run() {
            mCallback.getPlaybackView().setX(mCallback.calculatePlayback());
            // Cleared only after the move, so the loop posts again only once this frame's update
            // is done.
            animating = false;
        }
    };



    public ProgressDrawer(Callback callback) {
        mCallback = callback;
    }

    @Override
    public synchronized void start() {
        // Set before super.start() so run() cannot see false and exit immediately.
        alive = true;
        super.start();
    }

    public void stopAndDestroy() {
        try {
            alive = false;
            // Blocks the caller until run() sees the cleared flag and returns.
            join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void resetPosition() {}

    @Override
    public void run() {
        while (alive) {
            if (mCallback.isPlaying()) {
                if (!animating) {
                    animating = true;
                    ViewCompat.postOnAnimation(mCallback.getPlaybackView(), animation);
                }
            }
        }
    }

    public interface Callback {

        View getPlaybackView();
        boolean isPlaying();
        float calculatePlayback();
        float getRightThreshold();
        float getLeftThreshold();
        void onPause();
        int getCurrentPlayerPosition();

    }

}
