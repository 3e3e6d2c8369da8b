/*
 * Holds shared values for the chart, its axes and scrollbar, pinch limits, player animation and
 * intent extras. The private constructor keeps the class from being instantiated.
 */
package acreator.perelygin.a.acreator.utils;

import android.graphics.RectF;
import android.view.animation.LinearInterpolator;

/**
 * Constanst for chart, intend, etc
 */
public final class Constants {
    public static final float DEFAULT_LENGTH = 35f;
    /**
     * The same hash is appended to both extra keys, so EXTRA_DATA is the text EXTRA_DATA followed
     * by the decimal hash value.
     */
    public static final int HASH = "RINGTONISER".hashCode();
    public static final String EXTRA_DATA = "EXTRA_DATA"+HASH;
    public static final String EXTRA_TITLE = "EXTRA_TITLE"+HASH;
    public static final float TIMELINE_HEIGHT = 164;
    public static final int SCROLLBAR_HEIGHT = 10;
    public static final int SCROLLBAR_PADDING = 2;
    public static final long PLAYER_ANIMATION_DURATION = 2;
    public static final float NONE_LENGTH = 0f;
    /**
     * A single interpolator instance is shared by every user of this constant.
     */
    public static final LinearInterpolator PLAYER_INTERPOLATOR = new LinearInterpolator();
    public static final String RINGTONISER_PREFIX = "Ringtoniser_Clip";
    public static final float MIDDLE_LENGTH = 50f;
    public static final float MAX_LENGTH = 100;

    public static final int MAX_PINCH = 50;
    public static final int MIN_PINCH = 25;

    //AXIS CONSTANTS
    public static final float AXIS_X_MIN = -1f;
    public static final float AXIS_X_MAX = 1f;
    public static final float AXIS_Y_MIN = -1f;
    public static final float AXIS_Y_MAX = 1f;


    public static final int FAB_MODE_CUT = 0;
    public static final int FAB_MODE_PAUSE = 1;

    /**
     * Built from the axis bounds, so the default viewport spans -1 to 1 on both axes, a width and
     * height of 2.
     */
    public static final RectF DEFAULT_VIEWPORT = new RectF(AXIS_X_MIN, AXIS_Y_MIN, AXIS_X_MAX, AXIS_Y_MAX);

    private Constants(){}
}
