/*
 * Horizontal timeline view for a parent EditContainer that draws tick marks, time labels, a
 * selection band and a scroll thumb. The visible range is kept in mViewport in normalized units,
 * where the whole track spans -1 to 1, so the full track length in pixels is 2 × content width ÷
 * viewport width. Drags, flings and pinches all edit this rectangle and keep it in range. Pinches
 * also change the tick spacing mPinch and rebuild mBuffer, which holds one tick height per pixel
 * of the full length and is read by drawLines. After each change the view posts a redraw and asks
 * the parent to invalidate related views, so the parent must be an EditContainer.
 */
package a.perelygin.orcdamnar.codecs.views;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.Utils;
import acreator.perelygin.a.acreator.utils.Constants;
import acreator.perelygin.a.acreator.utils.ScaleGestureDetectorCompat;
import acreator.perelygin.a.acreator.utils.Zoomer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

public class Timeline extends View {
    private TextPaint        mTimePaint;
    private Paint            mBgPaint;
    /**
     * Width of a nine-digit string in the label paint, used to centre each time label on its tick.
     */
    private float mTimeLength;
    /**
     * Reused output Point for computeScrollSurfaceSize, so flings and animation frames do not
     * allocate.
     */
    private Point mSurfaceSizeBuffer = new Point();
    private GestureDetector mScrollingDetector;
    private ScaleGestureDetector mScaleDetector;
    private OverScroller mScroller;
    private Zoomer mZoomer;

    private GestureDetector.SimpleOnGestureListener mScrollingGestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    // Records the viewport at touch-down and stops any running fling, so a new
                    // drag starts from where the content visibly is.
                    mScrollerStartViewport.set(mViewport);
                    mScroller.forceFinished(true);
                    ViewCompat.postInvalidateOnAnimation(Timeline.this);
                    ((EditContainer) getParent()).invalidateRelativeViews(Timeline.this);
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                       float velocityY) {
                    // The velocity is negated because dragging right must move the viewport left,
                    // which lowers the scroller's x position.
                    fling((int) -velocityX, 0);
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                        float distanceY) {
                    // Converts the pixel drag distance into viewport units: 100 px with a viewport
                    // width of 0.5 over a 1000 px content gives an offset of 0.05.
                    float viewportOffsetX = distanceX * mViewport.width() / mContent.width();
                    computeScrollSurfaceSize(mSurfaceSizeBuffer);
                    // The bottom edge is passed unchanged, so scrolling is horizontal only, and
                    // setViewportBottomLeft keeps the left edge within -1 to 1 − width.
                    setViewportBottomLeft(
                        mViewport.left + viewportOffsetX,
                        mViewport.bottom
                        );
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    ((EditContainer) getParent()).seekTo(e.getX());
                    return true;
                }
            };

    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Finger span from the previous applied step; it is updated only when a step is
                // applied, so rejected steps keep comparing against the last accepted span.
                private float lastSpanX;
                private PointF viewportFocus = new PointF();

                @Override
                public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                    lastSpanX = ScaleGestureDetectorCompat.getCurrentSpanX(scaleGestureDetector);
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                    boolean result = false;
                    float spanX = ScaleGestureDetectorCompat.getCurrentSpanX(scaleGestureDetector);

                    // track size of whole view
                    int duration = ((EditContainer) getParent()).getDuration();
                    // Full track length in pixels at the current zoom, the same formula as
                    // getFullLengthInPixels.
                    int fullLengthInPixel = Math.round(2f * mContent.width() / mViewport.width());

                    // Integer division: a zoom-in step is allowed only while each pixel covers at
                    // least 50 units of duration.
                    boolean isMinimal = !(spanX - lastSpanX > 0) || duration / fullLengthInPixel >= 50;
                    // While the fingers spread, the step needs fullLengthInPixel below duration;
                    // while they close, the next condition needs it above the content width.
                    boolean canZoomOut = !(spanX - lastSpanX >= 0)
                        || fullLengthInPixel < duration;
                    boolean canZoomIn  = !(spanX - lastSpanX <= 0)
                        || fullLengthInPixel > mContent.width();


                    if (isMinimal && canZoomOut && canZoomIn) {
                        // The new width scales inversely with the span: last span 200, new span
                        // 250 and width 0.5 give 0.4, a zoom in.
                        float newWidth = lastSpanX / spanX * mViewport.width();

                        float focusX = scaleGestureDetector.getFocusX();
                        float focusY = scaleGestureDetector.getFocusY();
                        // Converts the focus point to viewport coordinates.
                        hitTest(focusX, focusY, viewportFocus);

                        // Chooses the left edge so the viewport point under the pinch focus stays
                        // under the same pixel after the width change.
                        float left = viewportFocus.x
                            - (focusX - mContent.left)
                                * newWidth / mContent.width();
                        float top = mViewport.top;
                        float right = left + newWidth;

                        mViewport.set(left, top, right, mViewport.bottom);

                        // Spreading raises the tick spacing by one up to 50, then wraps to 25;
                        // closing lowers it down to 25, then wraps to 50, so mPinch stays in
                        // 25..50.
                        if (spanX - lastSpanX > 0) {
                            if (mPinch < Constants.MAX_PINCH)
                                mPinch++;
                            else
                                mPinch = Constants.MIN_PINCH;
                        } else {
                            if (mPinch > Constants.MIN_PINCH)
                                mPinch--;
                            else
                                mPinch = Constants.MAX_PINCH;
                        }
                        constrainViewport();
                        // The buffer length depends on the new viewport width, so it is rebuilt
                        // after constraining.
                        updateBuffer();
                        result = true;
                        ViewCompat.postInvalidateOnAnimation(Timeline.this);
                        ((EditContainer) getParent()).invalidateRelativeViews(Timeline.this);
                        lastSpanX = spanX;
                    }

                    return result;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    ((EditContainer) getParent()).onScaleEnd();
                }
            };
    private Drawable scrollThumb;
    private Paint mLinesPaint;
    private RectF mScrollerStartViewport;
    private PointF mZoomFocalPoint;
    private RectF mViewport;
    private Rect mContent;
    private int mPinch = Constants.MIN_PINCH;
    private Paint mBackgroundPaint;
    private float[] mBuffer;

    {
        mScrollerStartViewport = new RectF();
        mZoomFocalPoint = new PointF();
        mViewport = new RectF(-1, -1, 1, 1);
        mContent = new Rect();
    }

    /**
     * Starts a fling in surface pixel space, whose width is the full track length; the scroller
     * position is the pixel offset of the viewport's left edge.
     */
    private void fling(int velocityX, int velocityY) {
        computeScrollSurfaceSize(mSurfaceSizeBuffer);
        mScrollerStartViewport.set(mViewport);
        // Maps the left edge from -1..1 onto 0..surface width: left 0 on a 2000 px surface gives
        // startX 1000.
        int startX = (int) (mSurfaceSizeBuffer.x * (mScrollerStartViewport.left - Constants.AXIS_X_MIN) / 2);
        int startY = (int) (mSurfaceSizeBuffer.y * (1 - mScrollerStartViewport.bottom) / 2);
        mScroller.forceFinished(true);
        // The x range stops at surface width minus content width, so the fling cannot pass the end
        // of the track, with half a content width of overscroll allowed.
        mScroller.fling(
            startX,
            startY,
            velocityX,
            velocityY,
            0, mSurfaceSizeBuffer.x - mContent.width(),
            0, mSurfaceSizeBuffer.y - mContent.height(),
            mContent.width() / 2,
            mContent.height() / 2
        );
        ViewCompat.postInvalidateOnAnimation(this);
        ((EditContainer) getParent()).invalidateRelativeViews(this);
    }

    /**
     * Full track size in pixels for the current viewport; the factor 2 is the -1..1 span of the
     * normalized range.
     */
    private void computeScrollSurfaceSize(Point out) {
        out.set(
            (int) (mContent.width() * 2f / mViewport.width()), // which is 2 full sizes
            (int) (mContent.height() * 2f / mViewport.height())
        );
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Invalidates the chart so that onDraw(android.graphics.Canvas) gets called again.
        boolean needsInvalidate = false;

        if (mScroller.computeScrollOffset()) {
            // The scroller isn't finished, meaning a fling or programmatic pan operation is
            // currently active.
            computeScrollSurfaceSize(mSurfaceSizeBuffer);
            // Convert the current scroller position in the surface to the viewport's left edge.
            float currXRange = -1 + 2 * mScroller.getCurrX() / (float) mSurfaceSizeBuffer.x;
            // The bottom is pinned to 1, the top of the normalized range.
            setViewportBottomLeft(currXRange, 1f);
        }

        if (mZoomer.computeZoom()) {
            // Performs the zoom since a zoom is in progress.
            float newWidth = (1f - mZoomer.getCurrZoom()) * mScrollerStartViewport.width();
            float newHeight = (1f - mZoomer.getCurrZoom()) * mScrollerStartViewport.height();
            float pointWithinViewportX = (mZoomFocalPoint.x - mScrollerStartViewport.left)
                    / mScrollerStartViewport.width();
            float pointWithinViewportY = (mZoomFocalPoint.y - mScrollerStartViewport.top)
                    / mScrollerStartViewport.height();
            mViewport.set(
                    mZoomFocalPoint.x - newWidth * pointWithinViewportX,
                    mZoomFocalPoint.y - newHeight * pointWithinViewportY,
                    mZoomFocalPoint.x + newWidth * (1 - pointWithinViewportX),
                    mZoomFocalPoint.y + newHeight * (1 - pointWithinViewportY));
            constrainViewport();
            needsInvalidate = true;
        }

        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
            ((EditContainer) getParent()).invalidateRelativeViews(this);
        }
    }

    /**
     * Moves the viewport without changing its size: with width 0.5, a requested x of 0.8 is
     * clamped to 0.5 so the right edge stays at 1.
     */
    private void setViewportBottomLeft(float x, float y) {
        /**
         * Constrains within the scroll range. The scroll range is simply the viewport extremes
         * (-1 to 1) minus the viewport size.
         */

        float curWidth = mViewport.width();
        float curHeight = mViewport.height();
        x = Math.max(-1, Math.min(x, 1 - curWidth));
        y = Math.max(-1 + curHeight, Math.min(y, 1));

        mViewport.set(x, y - curHeight, x + curWidth, y);
        ViewCompat.postInvalidateOnAnimation(this);
        ((EditContainer) getParent()).invalidateRelativeViews(this);
    }

    /**
     * Clamps every edge into -1..1; right and bottom are kept at least one float step above left
     * and top, so width and height never reach zero and the divisions by viewport width elsewhere
     * stay finite.
     */
    private void constrainViewport() {
        mViewport.left = Math.max(-1, mViewport.left);
        mViewport.top = Math.max(-1, mViewport.top);
        mViewport.bottom = Math.max(Math.nextUp(mViewport.top),
                Math.min(1, mViewport.bottom));
        mViewport.right = Math.max(Math.nextUp(mViewport.left),
                Math.min(1, mViewport.right));
    }

    /**
     * Maps a view pixel to viewport coordinates; y is measured from the content bottom with a
     * negated height, so viewport y grows upward.
     */
    private boolean hitTest(float x, float y, PointF dest) {
        if (x < 0 && x > mContent.width()) {
            return false;
        }

        dest.set(mViewport.left
                + mViewport.width()
                * (x - mContent.left) / mContent.width(),
                mViewport.top + mViewport.height()
                        * (y - mContent.bottom) / -mContent.height());

        return true;
    }

    {
        // This block runs after the listener fields above are created, so the detectors in init
        // receive non-null listeners; it also runs after the View super constructor, so getContext
        // and getResources already work.
        init();
    }

    public Timeline(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public Timeline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Timeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Timeline(Context context) {
        super(context);
    }

    private void init() {
        mScroller = new OverScroller(getContext());
        mScrollingDetector = new GestureDetector(getContext(), mScrollingGestureListener);
        mZoomer = new Zoomer(getContext());
        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleGestureListener);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(0xFFFFFFFF);
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinesPaint.setColor(0xFF000000);
        mLinesPaint.setStyle(Paint.Style.FILL);

        mTimePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTimePaint.setTextSize(getResources().getDimension(R.dimen.decoration_timeline_text_size));
        mTimePaint.setColor(0xFF000000);

        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mBgPaint.setColor(getResources().getColor(R.color.primary_light, getContext().getTheme()));
        else
            mBgPaint.setColor(getResources().getColor(R.color.primary_light));
        mBgPaint.setStyle(Paint.Style.FILL);

        // Only the label width is measured here; labels are drawn shifted left by half of it.
        mTimeLength = mTimePaint.measureText("000000000");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            scrollThumb = getResources().getDrawable(R.drawable.scroll_thumb, getContext().getTheme());
        else scrollThumb = getResources().getDrawable(R.drawable.scroll_thumb);
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        // The visible part is always exactly one content width.
        return mContent.width();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Pixel offset of the viewport's left edge within the full track, never negative.
        return Math.max(0,
            Math.round(mContent.width() * (mViewport.left - Constants.AXIS_X_MIN) / mViewport.width()));
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Reports no scroll range until the parent is prepared.
        if (((EditContainer)getParent()).isPrepared())
            return Math.round(2f * mContent.width() / mViewport.width());
        else
            return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (getParent() instanceof EditContainer) {
            super.onDraw(canvas);

            // Everything is drawn in a band at the bottom of the view: ticks rise from 14 px above
            // the bottom edge, up to 100 px high, and labels and backgrounds sit above them.
            int cnt = canvas.save();
            // First draw the background, because it does not depend on the viewport.
            canvas.drawRect(0, mContent.height() - 14 - 50 - 100,
                mContent.width(),  mContent.height(), mBackgroundPaint);

            drawSelectionBackground(canvas);

            // Now draw the marks and time labels.
            drawLines(canvas);

            // Draw the scroll bar at the bottom.
            drawScrollbar(canvas);

            canvas.clipRect(0, 0, mContent.width(), mContent.height());

            canvas.restoreToCount(cnt);
        }
    }

    private void drawSelectionBackground(Canvas canvas) {
        int saveCnt = canvas.save();

        // Converts the parent's selection range from viewport units to view pixels with the same
        // scale used for the ticks.
        float left = (((EditContainer) getParent()).getSelectionViewport().left - mViewport.left)
                * mContent.width() / mViewport.width();
        float right = left +
                ((EditContainer) getParent()).getSelectionViewport().width()
                * mContent.width() / mViewport.width();
        canvas.drawRect(
                left, mContent.height()
            - 14 - 100f - 50f, right,
                mContent.height(), mBgPaint);

        canvas.restoreToCount(saveCnt);
    }

    private void drawScrollbar(Canvas canvas) {
        int saveCnt = canvas.save();

        // Scales the scroll offset and extent down to the content width: viewport width 0.5 with
        // left edge 0 puts the thumb at half the width, a quarter wide.
        int startX = Math.round(computeHorizontalScrollOffset() * mViewport.width() / 2);
        int width = Math.round(computeHorizontalScrollExtent() * mViewport.width() / 2);

        scrollThumb.setBounds(startX, mContent.height() - 12, startX + width, mContent.height() - 2);
        scrollThumb.draw(canvas);

        canvas.restoreToCount(saveCnt);
    }

    private void drawLines(Canvas canvas) {
        int saveCnt = canvas.save();


        if (((EditContainer) getParent()).isPrepared()) {
            // Index in mBuffer of the first visible pixel column; the loop also stops at the
            // buffer end, so a short buffer leaves the right side blank.
            int startX = Math.round(mContent.width() * (mViewport.left - Constants.AXIS_X_MIN) / mViewport.width());

            for (int x = 0; x < mContent.width() && x + startX < mBuffer.length; x++) {
                // Only the tallest ticks, every tenth mark, get a time label, and index 0 gets
                // none.
                if (mBuffer[startX + x] == Constants.MAX_LENGTH && startX + x > 0) {

                    // track size of whole view
                    int duration = ((EditContainer) getParent()).getDuration();
                    float fullLengthInPixel = (2f * mContent.width()) / mViewport.width();
                    // Duration per pixel, at least 1: duration 60000 over a full length of 1200 px
                    // gives 50, so the tick at index 250 is labelled with 12500.
                    float timePerPixel = duration / fullLengthInPixel < 1 ? 1 : duration / fullLengthInPixel;

                    long timestamp = Math.round((startX + x) * timePerPixel);
                    canvas.drawText(Utils.getTimeString(timestamp), x - mTimeLength / 2, mContent.height()
                            - 14 - 100f - 15f, mTimePaint);
                }
                canvas.drawLine(x, mContent.height() - 14,
                        x, mContent.height() - 14 - mBuffer[startX + x], mLinesPaint);
            }
        }

        canvas.restoreToCount(saveCnt);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The content rect keeps the layout position in the parent, but only its width and
            // height are used for drawing and scaling.
            mContent.set(left, top, right, bottom);
        }
    }

    /**
     * Restores a saved viewport or the default, then rebuilds the tick buffer and re-clamps the
     * position; this must run before the first draw once the parent is prepared, since drawLines
     * reads mBuffer.
     */
    public void invalidateViewport(EditContainer.RetainedObj savedState) {
        if (savedState != null) {
            mViewport.set(savedState.timelineViewport);
        } else {
            mViewport.set(Constants.DEFAULT_VIEWPORT);
        }

        constrainViewport();
        updateBuffer();
        setViewportBottomLeft(mViewport.left, mViewport.bottom);
    }

    /**
     * Puts one tick height per pixel of the full track: every mPinch-th pixel is a mark, every
     * tenth mark is 100 tall, every fifth 50, the rest 35, and all other pixels 0.
     */
    private void updateBuffer() {
        int length = Math.round(2f * mContent.width() / mViewport.width());

        mBuffer = new float[length];

        for (int current = 0, counter = 0; current < length; current ++) {
            if (current % mPinch == 0) {
                if (counter % 5 == 0)
                    if (counter % 10 == 0)
                        mBuffer[current] = Constants.MAX_LENGTH;
                    else
                        mBuffer[current] = Constants.MIDDLE_LENGTH;
                else
                    mBuffer[current] = Constants.DEFAULT_LENGTH;
                counter++;
            } else {
                mBuffer[current] = Constants.NONE_LENGTH;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retVal = mScrollingDetector.onTouchEvent(event);
        // The scale detector is called first so it sees every event even when the scroll detector
        // already consumed it.
        retVal = mScaleDetector.onTouchEvent(event) || retVal;

        return retVal || super.onTouchEvent(event);
    }

    /**
     * Returns the live rectangle, not a copy, so changes by a caller move the timeline.
     */
    public RectF getViewport() {
        return mViewport;
    }

    public Rect getContentRect() {
        return mContent;
    }

    public int getFullLengthInPixels() {
        return Math.round(2f * mContent.width() / mViewport.width());
    }
}
