/*
 * The activity reads the track path and title from its intent, registers the EditContainer with
 * CodecsWokerObservable, and hands the container the path together with any object retained from a
 * previous instance. The container sets the button's meaning through onActionChanged. In pause
 * mode a tap pauses playback; otherwise it sends a clip job to CodecsIntentService behind a
 * non-cancelable progress dialog, which dismissProgressDialog later closes. Across a configuration
 * change the track state travels in the container's retained object, and only a finishing instance
 * sends the service its destroy event.
 */
package acreator.perelygin.a.acreator.activities;

import a.perelygin.orcdamnar.codecs.services.CodecsIntentService;
import a.perelygin.orcdamnar.codecs.views.EditContainer;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.dialogs.ProgressDialogFragment;
import acreator.perelygin.a.acreator.observables.CodecsWokerObservable;
import acreator.perelygin.a.acreator.utils.Constants;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.IOException;

/**
 * Editor of one track: the EditContainer draws its waveform, timeline and selection, and the
 * button either cuts the selection through CodecsIntentService or pauses playback.
 */
public class EditTrackActivity extends AppCompatActivity implements EditContainer.ChangeFabActionListener {
    private EditContainer mContainer;
    private FloatingActionButton mFab;
    /**
     * Starts in cut mode and changes only when the container calls onActionChanged.
     */
    private int mFabMode = Constants.FAB_MODE_CUT;
    private ProgressDialogFragment mProgressDialog;
    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_track);
        ((Toolbar) findViewById(R.id.toolbar)).setTitle(
                getIntent().getCharSequenceExtra(Constants.EXTRA_TITLE));
        // The same path both loads the track and becomes the clip intent's data uri; it is null
        // when the extra is absent.
        mPath = getIntent().getStringExtra(Constants.EXTRA_DATA);
        mContainer = findViewById(R.id.edit_container);
        mContainer.setStartEditText(findViewById(R.id.start_time));
        mContainer.setEndEditText(findViewById(R.id.end_time));
        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFabMode == Constants.FAB_MODE_PAUSE) {
                    mContainer.pause();
                } else {
                    clip();
                }
            }
        });
        // Registration here is paired with the removal in onDestroy, so each instance's container
        // receives the service's notifications only while that instance lives.
        CodecsWokerObservable.getInstance().addObserver(mContainer);
        try {
            // On a first start the retained object is null; after a recreate it is whatever
            // onRetainCustomNonConfigurationInstance returned.
            mContainer.setMp3(mPath, getLastCustomNonConfigurationInstance());
        } catch (IOException e) {
            // A load failure is only printed, and the activity stays open.
            e.printStackTrace();
        }
    }

    private void clip() {
        // The dialog is kept in a field so that dismissProgressDialog can close it. Making it
        // non-cancelable stops the user from dismissing it while the clip is being written.
        mProgressDialog = ProgressDialogFragment.newInstance(this,
                getString(R.string.clip_track_please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
        Intent clip = new Intent(this, CodecsIntentService.class);
        clip.putExtra(CodecsIntentService.EXTRA_EVENT, CodecsIntentService.EVENT_CLIP);
        clip.setData(Uri.parse(mPath));
        // These three rectangles pass the waveform's pixel area, the visible viewport and the
        // selection to the service, which uses them to work out the part of the track to cut.
        clip.putExtra(CodecsIntentService.EXTRA_CONTENT_RECT, mContainer.getWaveformContentRect());
        clip.putExtra(CodecsIntentService.EXTRA_VIEWPORT_RECT, mContainer.getParentViewport());
        clip.putExtra(CodecsIntentService.EXTRA_SELECTOR_VIEWPORT_RECT, mContainer.getSelectionViewport());
        startService(clip);
    }

    /**
     * Called by the container once the clip is written, from the service's thread.
     */
    public void dismissProgressDialog() {
        // The call arrives from the service's thread, so dismissal is posted to the UI thread. The
        // null check turns a second call into a no-op.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    @Override
    public void onActionChanged(int what) {
        // The stored mode decides what the next button tap does, and the icon is switched to match
        // it.
        mFabMode = what;
        mFab.setImageResource(what == Constants.FAB_MODE_PAUSE ? R.drawable.ic_pause_white_36dp
                : R.drawable.ic_content_cut_white_24dp);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return mContainer.createRetainedObject();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before the finishing check happens on every destroy, including a rotation,
        // so an old container never receives notifications.
        CodecsWokerObservable.getInstance().deleteObserver(mContainer);
        // A configuration change keeps the track context for the next instance.
        if (isFinishing()) {
            Intent destroy = new Intent(this, CodecsIntentService.class);
            destroy.putExtra(CodecsIntentService.EXTRA_EVENT, CodecsIntentService.EVENT_DESTROY);
            startService(destroy);
        }
        super.onDestroy();
    }
}
