/*
 * Loads the track through initData on an AsyncTask background thread while a progress dialog is
 * shown whose message changes to one of ten random strings. A separate helper thread is started in
 * onPreExecute and loops while the progress flag is set. At most every 20 seconds it publishes a
 * random index, which onProgressUpdate maps to a string resource. onPostExecute and both cancel
 * callbacks clear the flag and join the helper thread. On success the parent is told through
 * onDataReady, and the RectF result is not used. A Thread can be started only once, so each
 * instance runs once.
 */
package a.perelygin.orcdamnar.codecs.tasks;

import a.perelygin.orcdamnar.codecs.CodecWrapper;
import a.perelygin.orcdamnar.codecs.views.EditContainer;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.dialogs.ProgressDialogFragment;

import android.graphics.RectF;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import java.util.Random;

public class InitTrackData extends AsyncTask<Void, Integer, RectF> {

    /**
     * Volatile so the helper thread sees the UI thread clearing it and leaves its loop.
     */
    public volatile boolean progress = false;

    /**
     * Clock time in milliseconds at which the next message may be published; resetting it to 0
     * makes the first message appear at once.
     */
    private long showTime;
    private ProgressDialogFragment dialog;

    private final EditContainer parent;
    private final Thread progressUpdateThread;

    public final Random greatRandom;

    public InitTrackData(EditContainer parentViewGroup) {
        parent = parentViewGroup;
        greatRandom = new Random();
        // The loop spins without sleeping, so it keeps a core busy until progress becomes false.
        progressUpdateThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (progress) {
                    if (System.currentTimeMillis() >= showTime) {
                        int what = greatRandom.nextInt(10);
                        InitTrackData.this.publishProgress(what);
                        // Example: a message published at 1000 ms blocks the next one until 21000
                        // ms.
                        showTime = System.currentTimeMillis() + 20 * 1000;
                    }
                }
            }
        });
    }

    @Override
    protected void onPreExecute() {
        dialog = ProgressDialogFragment.newInstance();
        dialog.setCancelable(false);
        dialog.show(((FragmentActivity)parent.getContext()).getSupportFragmentManager(), ProgressDialogFragment.TAG);
        // Set before start(), otherwise the helper thread could see false and exit at once.
        progress = true;
        showTime = 0;
        progressUpdateThread.start();
    }

    @Override
    protected void onPostExecute(RectF parentViewport) {
        dialog.dismiss();
        progress = false;
        try {
            // Blocks the UI thread until the helper notices the cleared flag, so the helper cannot
            // publish after onDataReady.
            progressUpdateThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        parent.onDataReady();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dialog.dismiss();
        progress = false;
        try {
            progressUpdateThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCancelled(RectF rectF) {
        // The base implementation calls onCancelled(), which already dismisses the dialog and
        // joins the helper; the join below then returns at once.
        super.onCancelled(rectF);
        progress = false;
        try {
            progressUpdateThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Each index from nextInt(10), 0 to 9, has its own string.
        if (dialog != null) {
            int what = values[0];
            String msg;
            switch (what) {
                case 0:
                    msg = parent.getResources().getString(R.string.progress_what_zero);
                    break;
                case 1:
                    msg = parent.getResources().getString(R.string.progress_what_one);
                    break;
                case 2:
                    msg = parent.getResources().getString(R.string.progress_what_two);
                    break;
                case 3:
                    msg = parent.getResources().getString(R.string.progress_what_three);
                    break;
                case 4:
                    msg = parent.getResources().getString(R.string.progress_what_fore);
                    break;
                case 5:
                    msg = parent.getResources().getString(R.string.progress_what_five);
                    break;
                case 6:
                    msg = parent.getResources().getString(R.string.progress_what_six);
                    break;
                case 7:
                    msg = parent.getResources().getString(R.string.progress_what_seven);
                    break;
                case 8:
                    msg = parent.getResources().getString(R.string.progress_what_eight);
                    break;
                case 9:
                    msg = parent.getResources().getString(R.string.progress_what_nine);
                    break;
                // Only reachable through onProgressChanged with a value outside 0 to 9, which
                // shows an empty message.
                default:
                    msg = "";
            }
            dialog.postProgress(msg);
        }
    }

    @Override
    protected RectF doInBackground(Void... params) {
        // Reads the path and both rectangles from the parent on the background thread.
        return CodecWrapper.getInstance().initData(parent.getPath(), parent.getWaveformContentRect()
                , parent.getParentViewport());
    }

    /**
     * Lets other code choose the dialog message by index, with the same mapping as the random
     * messages.
     */
    public void onProgressChanged(int what) {
        publishProgress(what);
    }

}
