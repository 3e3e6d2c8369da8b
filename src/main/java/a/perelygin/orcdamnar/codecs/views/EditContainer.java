/*
 * Hosts a waveform, a timeline, a selection selector, a zoom spinner and a thin playback marker
 * for one audio file played through MediaPlayer. setMp3 builds a new player and prepares it
 * asynchronously. onPrepared then starts a background loop that keeps animating the marker along
 * the timeline, and either restores a retained state or asks CodecsIntentService to initialise.
 * Service results come back through update, since the view is an Observer. Time and pixel
 * conversions all assume the whole track spans two axis units from AXIS_X_MIN, so an axis value v
 * maps to (v - AXIS_X_MIN) / 2 * duration milliseconds.
 */
package a.perelygin.orcdamnar.codecs.views;

import a.perelygin.orcdamnar.codecs.services.CodecsIntentService;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.Utils;
import acreator.perelygin.a.acreator.activities.EditTrackActivity;
import acreator.perelygin.a.acreator.utils.Constants;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class EditContainer extends ViewGroup implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, Observer {

    /**
     * Replaced on every setMp3 call; set to null by the progress task's onPostExecute after
     * release.
     */
    private MediaPlayer mPlayer;
    private Timeline mTimeline;
    private Waveform mWaveform;
    private Selector mSelector;
    private View mPlayerProgress;
    /**
     * Background loop that moves mPlayerProgress while playback runs; created in onDataReady and
     * cancelled in setMp3.
     */
    private ProgressDrawingTask progressTask;
    /**
     * False until onDataReady; getDuration returns 0 while it is false.
     */
    private boolean prepared;
    private String mp3;
    private TextView mStartClip, mEndClip;
    /**
     * Player position in ms at the previous animation sample, used to detect crossing a selection
     * edge; -1 means no sample yet.
     */
    private int playerOldPosition = -1;
    /**
     * Read by the background loop in ProgressDrawingTask, hence volatile; clearing it ends that
     * loop.
     */
    private volatile boolean alive;
    private ProgressBar mZoomingProgress;
    private int zoomingProgressColor;
    /**
     * Non-null only when setMp3 received a RetainedObj; it makes onPrepared restore viewports
     * instead of starting service initialisation.
     */
    private RetainedObj mSavedState;

    public EditContainer(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public EditContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public EditContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditContainer(Context context) {
        super(context);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        // The marker view is created here but only added as a child by initChilds on the first
        // measure pass.
        prepared = false;
        mPlayerProgress = new View(getContext());
        mPlayerProgress.setBackgroundColor(0xff000000);


        // Resources.getColor(int, Theme) exists only from API 23 (M); older devices use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            zoomingProgressColor = getResources().getColor(R.color.accent, getContext().getTheme());
        } else {
            zoomingProgressColor = getResources().getColor(R.color.accent);
        }
    }

    public interface ChangeFabActionListener {
        void onActionChanged(int what);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Every completed seek resumes playback, so seekTo acts as both jump and play.
        start();
    }

    public void start() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            // Clearing the previous sample stops the first animation after a resume from counting
            // as an edge crossing.
            playerOldPosition = -1;

            mPlayer.start();
            if (getContext() instanceof ChangeFabActionListener) {
                ((ChangeFabActionListener) getContext()).onActionChanged(Constants.FAB_MODE_PAUSE);
            }

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Posted so the work runs on the UI thread after the view is laid out, because it reads
        // child viewports and content rects.
        post(new Runnable() {

            @Override
            public void run() {
                onDataReady();
                if (mSavedState != null) {
                    onScaleEnd();
                } else {
                    // First load with no saved state: the service gets the file URI plus the
                    // waveform content rect and timeline viewport and later replies with
                    // EVENT_INIT through update.
                    Intent startWorkerIntent = new Intent(getContext(), CodecsIntentService.class);
                    startWorkerIntent.putExtra(CodecsIntentService.EXTRA_EVENT, CodecsIntentService.EVENT_INIT);
                    startWorkerIntent.setData(Uri.parse(mp3));
                    startWorkerIntent.putExtra(CodecsIntentService.EXTRA_CONTENT_RECT, getWaveformContentRect());
                    startWorkerIntent.putExtra(CodecsIntentService.EXTRA_VIEWPORT_RECT, getParentViewport());
                    getContext().startService(startWorkerIntent);
                }
            }

        });
    }

    public void onDataReady() {
        // Both flags must be set before the task starts, because doInBackground exits at once
        // while alive is false.
        prepared = true;
        alive = true;
        progressTask = new ProgressDrawingTask();
        progressTask
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mWaveform.setZoomInvalidated(false);
        // The spinner stays visible until onZoomInvalidateFinish hides it.
        if (mZoomingProgress.getVisibility() != VISIBLE) {
            mZoomingProgress.setVisibility(VISIBLE);
        }
        // Passes mSavedState, which is null when nothing was retained.
        mTimeline.invalidateViewport(mSavedState);
        mSelector.invalidateViewport(mSavedState);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing alive ends the progress loop; its onPostExecute then releases the player.
        alive = false;
        prepared = false;
        pause();
    }

    /**
     * Called from onMeasure, so the layout must supply children with ids waveform, timeline,
     * selector and zooming_progress before the first measure pass.
     */
    private void initChilds() {
        if (mWaveform == null) {
            mWaveform = findViewById(R.id.waveform);
        }
        if (mTimeline == null) {
            mTimeline = findViewById(R.id.timeline);
        }

        if (mSelector == null) {
            mSelector = findViewById(R.id.selector);

        }

        if (mZoomingProgress == null) {
            mZoomingProgress = findViewById(R.id.zooming_progress);
            mZoomingProgress.getIndeterminateDrawable().setColorFilter(zoomingProgressColor, PorterDuff.Mode.MULTIPLY);
            mZoomingProgress.setVisibility(INVISIBLE);

        }

        // The marker is added once, at the end of the child list, so it is drawn above the other
        // children.
        if (mPlayerProgress.getParent() == null) {
            float width = getResources().getDimension(
                    R.dimen.player_progress_width);
            LayoutParams lp = new LayoutParams(
                    Math.round(width), ViewGroup.LayoutParams.MATCH_PARENT);
            addView(mPlayerProgress, getChildCount(), lp);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int timelineWidthMeasureSpec = widthMeasureSpec;
        // Timeline height is the container height minus two flag heights; with height 400 and
        // flag_height 20 it becomes 360.
        int timelineHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                Math.round(measuredHeight
                        - 2
                        * (getResources().getDimension(R.dimen.flag_height))),
                MeasureSpec.EXACTLY);

        // The waveform is shorter again by TIMELINE_HEIGHT, leaving that strip of the timeline
        // uncovered.
        int waveformHeightMeasureSpec = MeasureSpec
                .makeMeasureSpec(
                        Math.round(measuredHeight
                                - 2
                                * (getResources().getDimension(R.dimen.flag_height))
                                - Constants.TIMELINE_HEIGHT),
                        MeasureSpec.EXACTLY);

        int selectorInitWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                Math.round(getResources().getDimension(
                        R.dimen.selector_timeline_default_width)),
                MeasureSpec.EXACTLY);
        int zoomingProgressWidthMeasuredSpec = MeasureSpec.makeMeasureSpec(Math.round(getResources().getDimension(R.dimen.zooming_progress_size)), MeasureSpec.EXACTLY);
        int zoomingProgressHeightMeasuredSpec = MeasureSpec.makeMeasureSpec(Math.round(getResources().getDimension(R.dimen.zooming_progress_size)), MeasureSpec.EXACTLY);


        initChilds();

        measureChildWithMargins(mWaveform, timelineWidthMeasureSpec, 0,
                waveformHeightMeasureSpec, 0);
        measureChildWithMargins(mTimeline, timelineWidthMeasureSpec,
                0, timelineHeightMeasureSpec, 0);
        // The selector gets the full container height but a fixed default width; onLayout
        // stretches it to the full width anyway.
        measureChildWithMargins(mSelector, selectorInitWidthMeasureSpec, 0,
                heightMeasureSpec, 0);
        measureChildWithMargins(
                mPlayerProgress,
                MeasureSpec.makeMeasureSpec(
                        Math.round(getResources().getDimension(
                                R.dimen.player_progress_width)),
                        MeasureSpec.EXACTLY),
                0,
                MeasureSpec.makeMeasureSpec(
                        Math.round(getResources().getDimension(
                                R.dimen.selector_timeline_height)),
                        MeasureSpec.EXACTLY), 0);
        measureChildWithMargins(mZoomingProgress, zoomingProgressWidthMeasuredSpec, 0, zoomingProgressHeightMeasuredSpec, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Waveform and timeline both start one flag height below the top, sharing the same top
        // edge.
        float verticalOffset = getResources().getDimension(R.dimen.flag_height);
        int waveformHeight = mWaveform.getMeasuredHeight();
        int waveformWidth = mWaveform.getMeasuredWidth();
        mWaveform.layout(0, Math.round(verticalOffset), waveformWidth, Math.round(verticalOffset + waveformHeight));

        int timelineHeight = mTimeline.getMeasuredHeight();
        int timelineWidth = mTimeline.getMeasuredWidth();
        mTimeline.layout(0, Math.round(verticalOffset), timelineWidth, Math.round(verticalOffset + timelineHeight));

        int selectorHeight = mSelector.getMeasuredHeight();
        // Laid out across the whole container width regardless of its measured width.
        mSelector.layout(0, 0, r - l, selectorHeight);

        // The marker is centred on half the container height and spans the selector's height; its
        // horizontal place comes from translationX or setX, not from layout.
        mPlayerProgress.layout(
                0,
                Math.round(((b - t) / 2.0f) - selectorHeight / 2.0f),
                Math.round(getResources().getDimension(
                        R.dimen.player_progress_width)),
                Math.round(((b - t) / 2.0f) + selectorHeight / 2.0f));
        // Horizontally centred on the waveform; the vertical centre is half of the waveform's
        // bottom edge, so with offset 20 and waveform height 300 the spinner is centred at y 160.
        mZoomingProgress.layout(waveformWidth / 2 - mZoomingProgress.getMeasuredWidth() / 2, (Math.round(verticalOffset) + waveformHeight) / 2 - mZoomingProgress.getMeasuredHeight() / 2, waveformWidth / 2 + mZoomingProgress.getMeasuredWidth() / 2, (Math.round(verticalOffset) + waveformHeight) / 2 + mZoomingProgress.getMeasuredHeight() / 2);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    /**
     * Only this class's LayoutParams are accepted, so measureChildWithMargins can rely on margin
     * params; other params go through generateLayoutParams first.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }
    }

    /**
     * doInBackground polls continuously and publishes progress only while the player plays and no
     * marker animation is running. onProgressUpdate then animates the marker on the UI thread, and
     * the listener clears animating when each animation stops.
     */
    private class ProgressDrawingTask extends AsyncTask<Void, Void, Void> {

        /**
         * Guards against stacking animations; volatile because both the background loop and
         * UI-thread callbacks read it.
         */
        private volatile boolean animating = false;
        private ViewPropertyAnimatorListener listener = new ViewPropertyAnimatorListener() {

            @Override
            public void onAnimationStart(View view) {
                try {
                    animating = true;
                    if (mPlayerProgress.getVisibility() != VISIBLE) {
                        mPlayerProgress.setVisibility(VISIBLE);
                    }
                    // Takes the starting sample only after start reset it to -1.
                    if (playerOldPosition < 0) {
                        playerOldPosition = mPlayer.getCurrentPosition();
                    }
                } catch (NullPointerException ex) {
                    animating = false;
                }
            }

            @Override
            public void onAnimationEnd(View view) {
                try {
                    // The expression reduces to (left - AXIS_X_MIN) * duration / 2 in ms; with
                    // left 0.5 above AXIS_X_MIN and a 60000 ms track this gives 15000.
                    float leftSel = (mSelector.getViewport().left - Constants.AXIS_X_MIN) * mTimeline.getContentRect().width() / mTimeline.getViewport().width()
                            * (getDuration() / (2 * mTimeline.getContentRect().width() / mTimeline
                            .getViewport().width()));
                    float rightSel = (mSelector.getViewport().right - Constants.AXIS_X_MIN) * mTimeline.getContentRect().width() / mTimeline.getViewport().width()
                            * (getDuration() / (2 * mTimeline.getContentRect().width() / mTimeline
                            .getViewport().width()));
                    int curPos = mPlayer.getCurrentPosition();

                    // stop playback when the selection edge is crossed
                    if ((playerOldPosition <= leftSel && curPos >= leftSel)
                            || (playerOldPosition <= rightSel && curPos >= rightSel)) {
                        pause();
                    }
                    // The current position becomes the baseline for the next crossing check.
                    playerOldPosition = curPos;
                    animating = false;
                } catch (NullPointerException ex) {
                    animating = false;
                }
            }

            // A cancelled animation is treated like a finished one, so edge detection and the
            // animating flag still update.
            @Override
            public void onAnimationCancel(View view) {
                try {
                    float leftSel = (mSelector.getViewport().left - Constants.AXIS_X_MIN) * mTimeline.getContentRect().width() / mTimeline.getViewport().width()
                            * (getDuration() / (2 * mTimeline.getContentRect().width() / mTimeline
                            .getViewport().width()));
                    float rightSel = (mSelector.getViewport().right - Constants.AXIS_X_MIN) * mTimeline.getContentRect().width() / mTimeline.getViewport().width()
                            * (getDuration() / (2 * mTimeline.getContentRect().width() / mTimeline
                            .getViewport().width()));
                    int curPos = mPlayer.getCurrentPosition();

                    if ((playerOldPosition <= leftSel && curPos >= leftSel)
                            || (playerOldPosition <= rightSel && curPos >= rightSel)) {
                        pause();
                    }
                    playerOldPosition = curPos;
                    animating = false;
                } catch (NullPointerException ex) {
                    animating = false;
                }
            }
        };

        @Override
        protected void onProgressUpdate(Void... values) {

            // Skipped while an animation is running; doInBackground checks the same flag, but it
            // may have changed in between.
            if (!animating) {
                float finish = calculatePlayerPosition();

                ViewCompat
                        .animate(mPlayerProgress)
                        .withLayer()
                        .setListener(listener)
                        .setDuration(Constants.PLAYER_ANIMATION_DURATION).setInterpolator(Constants.PLAYER_INTERPOLATOR)
                        .translationX(finish).start();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // No sleep, so the loop spins for as long as the view is alive and the task is not
            // cancelled.
            while (alive && !isCancelled()) {

                if (mPlayer.isPlaying() && !animating)
                    publishProgress();
            }
            return null;
        }

        /**
         * AsyncTask calls this only when the loop ends without cancellation, that is when alive
         * went false, such as on detach; setMp3 cancels the task and releases the old player
         * itself.
         */
        @Override
        protected void onPostExecute(Void ret) {
            mPlayer.release();
            mPlayer = null;
        }

    }

    /**
     * Returns the marker x relative to the visible timeline content, or 0 once alive is false.
     */
    private float calculatePlayerPosition() {
        float playerPosition;
        if (alive) {
            int curPosInMillis = mPlayer.getCurrentPosition();
            // Pixel width of the whole track: the content width scaled by 2 axis units over the
            // viewport width. Content 1000 px at viewport width 0.5 gives 4000 px.
            float fullLengthInPixel = 2 * mTimeline.getContentRect().width()
                    / mTimeline.getViewport().width();
            float positionInPixel = curPosInMillis * fullLengthInPixel
                    / getDuration();
            float startX = (mTimeline.getViewport().left - Constants.AXIS_X_MIN)
                    * mTimeline.getContentRect().width()
                    / mTimeline.getViewport().width();
            // With that 4000 px track, 30000 ms of 60000 sits at 2000 px; a viewport left 0.25
            // above AXIS_X_MIN gives startX 500, so the marker goes to 1500.
            playerPosition = positionInPixel - startX;
        } else {
            playerPosition = 0;
        }
        return playerPosition;
    }

    public void setMp3(String mp3, Object savedState)
            throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        // Flags are cleared first so a running loop stops publishing before its player is
        // replaced.
        alive = false;
        prepared = false;
        if (progressTask != null) {
            progressTask.cancel(true);
            progressTask = null;
        }
        if(mPlayer != null) {
            mPlayer.release();
        }
        // Any other object, including null, discards previous saved state.
        if (savedState instanceof RetainedObj) {
            mSavedState = (RetainedObj) savedState;
        } else {
            mSavedState = null;
        }
        this.mp3 = mp3;


        // Errors from setDataSource propagate to the caller; on success prepareAsync later calls
        // onPrepared.
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setDataSource(this.mp3);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnSeekCompleteListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.prepareAsync();


    }

    public int getDuration() {
        return prepared ? mPlayer.getDuration() : 0;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public RectF getParentViewport() {
        return mTimeline.getViewport();
    }

    public Rect getParentContent() {
        return mTimeline.getContentRect();
    }

    public int computeSelectorOffset() {
        return mSelector.computeHorizontalScrollOffset();
    }

    public int computeSelectorExtent() {
        return mSelector.computeHorizontalScrollExtent();
    }

    /**
     * Only timeline changes matter here: the selector and waveform redraw, and the marker jumps
     * with setX, without animation, to the new position for the changed viewport.
     */
    public void invalidateRelativeViews(View relativeParent) {
        if (relativeParent.getId() == R.id.timeline) {
            ViewCompat.postInvalidateOnAnimation(mSelector);
            ViewCompat.postInvalidateOnAnimation(mWaveform);
            mPlayerProgress.setX(calculatePlayerPosition());
            ViewCompat.postInvalidateOnAnimation(mPlayerProgress);

        }

    }

    public void invalidateTimeline() {
        ViewCompat.postInvalidateOnAnimation(mTimeline);
    }

    public RectF getSelectionViewport() {
        return mSelector.getViewport();

    }

    public void setEndEditText(TextView endClip) {
        mEndClip = endClip;
    }

    public void setStartEditText(TextView startClip) {
        mStartClip = startClip;
    }

    /**
     * Converts an axis value to ms as (left - AXIS_X_MIN) * duration / 2; left 1.0 above
     * AXIS_X_MIN on a 60000 ms track shows 30000 ms.
     */
    public void onStartTimeChanged(float left) {
        int duration = getDuration();
        long msLeft = Math.round((left - Constants.AXIS_X_MIN) * duration / 2.0f);
        mStartClip.setText(Utils.getTimeString(msLeft));
    }

    public void onEndTimeChanged(float right) {
        int duration = getDuration();
        long msRight = Math.round((right - Constants.AXIS_X_MIN)
                * duration / 2.0f);
        mEndClip.setText(Utils.getTimeString(msRight));
    }

    /**
     * x is a pixel offset inside the visible content. With content 1000 px and viewport width 1
     * the track is 2000 px, so 60000 ms gives 30 ms per pixel. With the viewport left 0.5 above
     * AXIS_X_MIN the offset is 500 px, and x 100 seeks to 600 * 30 = 18000 ms.
     */
    public void seekTo(float x) {
        int tlOffset = Math
                .round((mTimeline.getViewport().left - Constants.AXIS_X_MIN)
                        * mTimeline.getContentRect().width()
                        / mTimeline.getViewport().width());
        int fullLengthInPixel = Math.round(2 * mTimeline.getContentRect()
                .width() / mTimeline.getViewport().width());
        float timePerPixel = getDuration() / (float) (fullLengthInPixel);
        mPlayer.seekTo(Math.round((tlOffset + x) * timePerPixel));
    }

    public void pause() {
        // Does nothing unless playing, so the host only gets FAB_MODE_CUT on a real transition.
        if (mPlayer != null && mPlayer.isPlaying()){
        mPlayer.pause();
            if(getContext() instanceof ChangeFabActionListener){
                ((ChangeFabActionListener) getContext()).onActionChanged(Constants.FAB_MODE_CUT);
            }

        }
    }

    /**
     * Captures the path, both viewports and the marker's current x, for handing back to setMp3
     * later.
     */
    public RetainedObj createRetainedObject() {
        return new RetainedObj(mp3, mTimeline.getViewport(), mSelector
                .getViewport(), mPlayerProgress.getX());
    }

    /**
     * The constructor copies both RectF arguments, so later viewport changes do not alter a
     * retained object.
     */
    public static final class RetainedObj {
        public final String path;
        public final RectF timelineViewport, selectorViewport;
        public final float playingPosition;

        public RetainedObj(String mp3, RectF timelineViewport,
                           RectF selectorViewport, float playingPosition) {
            super();
            this.path = mp3;
            this.timelineViewport = new RectF(timelineViewport);
            this.selectorViewport = new RectF(selectorViewport);
            this.playingPosition = playingPosition;
        }
    }

    public Rect getWaveformContentRect(){
        return mWaveform.getContentRect();
    }

    public String getPath(){
        return mp3;
    }

    /**
     * Pauses playback and shows the spinner while the waveform rebuilds; onZoomInvalidateFinish
     * hides the spinner again.
     */
    public void onScaleEnd(){
        pause();
        if (mZoomingProgress.getVisibility() != VISIBLE) {
            mZoomingProgress.setVisibility(VISIBLE);
        }
        mWaveform.onScaleEnd();
    }

    public void onZoomInvalidateFinish(){
        mZoomingProgress.setVisibility(INVISIBLE);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications other than CodecsWokerData are ignored.
        if(data instanceof CodecsIntentService.CodecsWokerData){
        final int what = ((CodecsIntentService.CodecsWokerData) data).what;
            switch (what){
                case CodecsIntentService.EVENT_CLIP:
                    // For EVENT_CLIP, retVal holds the path that is shown; the cast requires the
                    // context to be an EditTrackActivity.
                    String path = (String)((CodecsIntentService.CodecsWokerData) data).retVal;
                    Snackbar.make(this, path, Snackbar.LENGTH_LONG).show();
                    ((EditTrackActivity)getContext()).dismissProgressDialog();
                    break;
                case CodecsIntentService.EVENT_INIT:
                    // EVENT_INIT and EVENT_INVALIDATE handlers are posted so they run on the UI
                    // thread; the EVENT_CLIP branch updates the UI directly.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onScaleEnd();
                        }
                    });
                    break;
                case CodecsIntentService.EVENT_INVALIDATE:
                    post(new Runnable() {
                        @Override
                        public void run() {
                                mWaveform.onInvalidateFinish();
                        }
                    });
                    break;
            }
        }

    }
}
