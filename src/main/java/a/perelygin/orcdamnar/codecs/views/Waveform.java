/*
 * Draws the audio waveform for the parent's viewport through the shared CodecWrapper instance, but
 * only while the zoom-invalidated flag is set. When a pinch ends, onScaleEnd clears the flag,
 * redraws empty, and sends CodecsIntentService the parent viewport and this view's content rect.
 * Once onInvalidateFinish is called, the flag is set again, the view redraws with the waveform and
 * the parent EditContainer is notified. The parent must be an EditContainer, since drawing and
 * both callbacks cast getParent() to it.
 */
package a.perelygin.orcdamnar.codecs.views;

import a.perelygin.orcdamnar.codecs.CodecWrapper;
import a.perelygin.orcdamnar.codecs.services.CodecsIntentService;

import acreator.perelygin.a.acreator.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class Waveform extends View {
    private Paint mMainPaint;
    private Paint mSubPaint;
    /**
     * True only while waveform data matches the current viewport; onDraw skips drawing while it is
     * false.
     */
    private boolean zoomInvalidated;
    private Rect mContentRect;
    int currentIndex = 0;
    long startTime = -1;

    {
        // Runs after the View super constructor, so the resources and theme read in init are
        // available.
        init();
    }

    public Waveform(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public Waveform(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Waveform(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Waveform(Context context) {
        super(context);
    }

    private void init() {
        // Starts false, so nothing is drawn until onInvalidateFinish has run once.
        setZoomInvalidated(false);
        mContentRect = new Rect();
        mMainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMainPaint.setStyle(Paint.Style.FILL);
        mSubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSubPaint.setStyle(Paint.Style.FILL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMainPaint.setColor(getResources().getColor(R.color.primary_dark, getContext().getTheme()));
            mSubPaint.setColor(getResources().getColor(R.color.primary, getContext().getTheme()));
        } else {
            mMainPaint.setColor(getResources().getColor(R.color.primary_dark));
            mSubPaint.setColor(getResources().getColor(R.color.primary));
        }
    }


    public void setZoomInvalidated(boolean invalidated) {
        zoomInvalidated = invalidated;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            mContentRect.set(left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isZoomInvalidated()) {
            int saveCount = canvas.save();

            canvas.clipRect(0, 0, mContentRect.width(), mContentRect.height());

            // Draw the audio waveform.
            CodecWrapper.getInstance().drawWaveform(canvas, mMainPaint, mSubPaint, mContentRect, ((EditContainer) getParent()).getParentViewport());
            canvas.restoreToCount(saveCount);
        }
    }

    public boolean isZoomInvalidated() {
        return zoomInvalidated;
    }

    public Rect getContentRect() {
        return mContentRect;
    }

    public void onScaleEnd() {
        // Hides the outdated waveform before the service recomputes it for the new zoom.
        setZoomInvalidated(false);
        ViewCompat.postInvalidateOnAnimation(this);

        Intent updateViewport = new Intent(getContext(), CodecsIntentService.class);
        // Event code 1 goes with the parent viewport and this view's size so the service can
        // rebuild the waveform for the new zoom.
        updateViewport.putExtra(CodecsIntentService.EXTRA_EVENT,
            CodecsIntentService.EVENT_INVALIDATE);
        updateViewport.putExtra(CodecsIntentService.EXTRA_VIEWPORT_RECT,
                ((EditContainer) getParent()).getParentViewport());
        updateViewport.putExtra(CodecsIntentService.EXTRA_CONTENT_RECT,
            mContentRect);

        getContext().startService(updateViewport);

    }

    public void onInvalidateFinish() {
        // Shows the waveform again and tells the parent the zoom update is done.
        setZoomInvalidated(true);
        ViewCompat.postInvalidateOnAnimation(this);
        ((EditContainer) getParent()).onZoomInvalidateFinish();
    }
}
