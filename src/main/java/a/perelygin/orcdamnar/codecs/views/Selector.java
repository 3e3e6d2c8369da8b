/*
 * Lets the user pick a horizontal span of a timeline by dragging two flag handles, and reports the
 * span's edges to the parent EditContainer. The span is kept in mViewport in the same axis units
 * as the parent's viewport. It is converted to and from pixels with the parent's ratio of viewport
 * width to content width. onDraw places the flag drawables, and those bounds are what onDown
 * hit-tests. A drag therefore only moves an edge once the flags have been drawn. onScroll then
 * moves one edge, clamps it in constrainViewport, redraws, and notifies the parent.
 */
package a.perelygin.orcdamnar.codecs.views;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.utils.Constants;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * View displays portion of screen to be applied effect into
 */
public class Selector extends View {

    /**
     * Which handle the current drag moves; FLAG_NONE means the touch hit neither flag.
     */
    protected static final int FLAG_NONE = 0;
    protected static final int FLAG_LEFT = 1;
    protected static final int FLAG_RIGHT = 2;

    private GestureDetector mDetector;

    /**
     * Selected span in axis units, where horizontal spans -1 to 1; it starts as the whole axis.
     */
    private RectF mViewport = new RectF(-1, -1, 1, 1);

    /**
     * Only its width and height are read, as the drawing area for lines and flags.
     */
    private Rect mContent = new Rect();

    private float mFlagHeight;

    private float mFlagWidth;

    private Paint mBgPaint;

    private Paint mBorderPaint;

    private Drawable mLeftFlag;

    private Drawable mRightFlag;

    /**
     * Minimum span width in pixels; it is converted to axis units wherever it is used.
     */
    private float mDefaultWidth;

    public Selector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public Selector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public Selector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Selector(Context context) {
        super(context);
        init();
    }

    private void init() {
        mDetector = new GestureDetector(getContext(), mGestureListener);

        mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(getResources().getInteger(R.integer.selector_view_bg));

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(getResources().getInteger(R.integer.selector_view_border_color));

        mFlagHeight = getResources().getDimension(R.dimen.selector_timeline_flag_height);
        mFlagWidth = getResources().getDimension(R.dimen.selector_timeline_flag_width);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mLeftFlag = getResources().getDrawable(R.drawable.left_selector_flag, getContext().getTheme());
            mRightFlag = getResources().getDrawable(R.drawable.right_selector_flag, getContext().getTheme());
        } else {
            mLeftFlag = getResources().getDrawable(R.drawable.left_selector_flag);
            mRightFlag = getResources().getDrawable(R.drawable.right_selector_flag);
        }
        mDefaultWidth = getResources().getDimension(R.dimen.selector_timeline_default_width);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector consumes the event only when the gesture started on a flag, so other
        // touches fall through to the default View handling.
        return mDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Set on each down event and read by the following scroll events of the same gesture.
        private int flag = FLAG_NONE;

        @Override
        public boolean onDown(MotionEvent e) {
            flag = FLAG_NONE;
            // The bounds checked here are the ones assigned in the last drawFlags call. The left
            // flag is tested first, so it wins where the two overlap.
            if (mLeftFlag.getBounds().contains(Math.round(e.getX()), Math.round(e.getY()))) {
                flag = FLAG_LEFT;
            } else if (mRightFlag.getBounds().contains(Math.round(e.getX()), Math.round(e.getY()))) {
                flag = FLAG_RIGHT;
            }
            // Returning false for a miss stops the detector from delivering scroll events for this
            // gesture.
            return flag != FLAG_NONE;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Converts the pixel delta to axis units, for example 50 px with a parent viewport
            // width of 0.5 over 1000 px gives 0.025. distanceX is the previous x minus the current
            // x, so subtracting it moves the edge with the finger.
            float vpDistance = (distanceX * ((EditContainer)getParent()).getParentViewport().width() / ((EditContainer)getParent()).getParentContent().width());
            if (flag == FLAG_LEFT) {
                mViewport.set(mViewport.left - vpDistance, mViewport.top, mViewport.right, mViewport.bottom);
            } else if (flag == FLAG_RIGHT){
                mViewport.set(mViewport.left, mViewport.top, mViewport.right - vpDistance, mViewport.bottom);
            }
            // With FLAG_NONE the clamp does nothing, but the redraw and callbacks still run.
            constrainViewport(flag);
            ViewCompat.postInvalidateOnAnimation(Selector.this);
            ((EditContainer)getParent()).invalidateTimeline();
            ((EditContainer)getParent()).onEndTimeChanged(mViewport.right);
            ((EditContainer)getParent()).onStartTimeChanged(mViewport.left);
            // Both time callbacks run on every scroll step, even if clamping left the span
            // unchanged.
            return true;
        }
    };

    private void constrainViewport(int flag) {
        // Minimum width in axis units, for example 100 px with 0.5 over 1000 px gives 0.05.
        float defaultVpWidth = mDefaultWidth * ((EditContainer)getParent()).getParentViewport().width() / ((EditContainer)getParent()).getParentContent().width();
        if (flag == FLAG_LEFT) {
            // The left edge stays within -1 and at least the minimum width short of 1. Then the
            // right edge is pushed out to keep that width. For example, with a minimum of 0.2,
            // dragging left to 0.9 yields left 0.8 and right 1.0.
            mViewport.left = Math.max(-1f, Math.min(mViewport.left, 1 - defaultVpWidth));
            mViewport.right = Math.max(mViewport.left + defaultVpWidth, Math.min(1, mViewport.right));
        } else if (flag == FLAG_RIGHT) {
            // This mirrors the left case: right stays within -1 plus the minimum and 1, and left
            // is pulled back so the width never drops below the minimum.
            mViewport.right = Math.min(1, Math.max(-1 + defaultVpWidth, mViewport.right));
            mViewport.left = Math.max(-1, Math.min(mViewport.left, mViewport.right - defaultVpWidth));
        }
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        // Scroll extent, offset and range are all expressed in parent content pixels, so a
        // scrollbar shows the span against the full two-unit axis.
        return Math.round(mViewport.width() * ((EditContainer) getParent()).getParentContent().width() / ((EditContainer)getParent()).getParentViewport().width());
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return Math.max(0, Math.round((mViewport.left - Constants.AXIS_X_MIN) * ((EditContainer) getParent()).getParentContent().width() / ((EditContainer)getParent()).getParentViewport().width()));
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Reports no range until the parent says it is prepared.
        return ((EditContainer)getParent()).isPrepared() ? Math.round(2 * ((EditContainer) getParent()).getParentContent().width() / ((EditContainer)getParent()).getParentViewport().width()) : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) mContent.set(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getParent() instanceof EditContainer) {
            super.onDraw(canvas);

            int saveCnt = canvas.save();

            if (((EditContainer) getParent()).isPrepared()) {
                // The span's edges in pixels relative to the parent's visible window. For example,
                // with the parent viewport starting at -1 with width 1 over 1000 px, a span from
                // -0.5 to 0 draws from 500 to 1000.
                float left = (mViewport.left - ((EditContainer) getParent()).getParentViewport().left) * ((EditContainer) getParent()).getParentContent().width() / ((EditContainer) getParent()).getParentViewport().width();
                float right =  left + (mViewport.width() * ((EditContainer) getParent()).getParentContent().width() / ((EditContainer) getParent()).getParentViewport().width());

                drawBounds(left, right, canvas);

                drawFlags(left, right, canvas);

                canvas.clipRect(0, 0, mContent.width(), mContent.height());
            }

            canvas.restoreToCount(saveCnt);
        }
    }

    private void drawFlags(float left, float right, Canvas canvas) {
        int saveCnt = canvas.save();

        // The left flag hangs at the bottom of the left edge and the right flag at the top of the
        // right edge. Each extends inward from its edge.
        mLeftFlag.setBounds(Math.round(left), Math.round(mContent.height() - mFlagHeight), Math.round(mFlagWidth + left), mContent.height());
        mRightFlag.setBounds(Math.round(right - mFlagWidth), 0, Math.round(right), Math.round(mFlagHeight));
        mLeftFlag.draw(canvas);
        mRightFlag.draw(canvas);

        canvas.restoreToCount(saveCnt);
    }

    private void drawBounds(float left, float right, Canvas canvas) {
        int saveCnt = canvas.save();
        canvas.drawLine(left, 0, left, mContent.height(), mBorderPaint);
        canvas.drawLine(right, 0, right, mContent.height(), mBorderPaint);
        canvas.restoreToCount(saveCnt);
    }

    public void invalidateViewport(EditContainer.RetainedObj savedState) {
        if (savedState == null) {
            // Without saved state, the span starts at the parent viewport's left edge with the
            // default pixel width converted to axis units.
            float viewportWidth = mDefaultWidth * ((EditContainer) getParent()).getParentViewport().width() / ((EditContainer) getParent()).getParentContent().width();
            mViewport.set(((EditContainer) getParent()).getParentViewport().left, -1, ((EditContainer) getParent()).getParentViewport().left + viewportWidth, 1);
        } else {
            mViewport.set(savedState.selectorViewport);
        }
        ((EditContainer) getParent()).onStartTimeChanged(mViewport.left);
        ((EditContainer) getParent()).onEndTimeChanged(mViewport.right);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Returns the live field, so changes made by a caller alter what is drawn and hit-tested.
     */
    public RectF getViewport() {
        return mViewport;
    }
}
