/*
 * Gives the horizontal and vertical spans of a scale gesture, and falls back to the single
 * combined span before API 11.
 */
package acreator.perelygin.a.acreator.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class ScaleGestureDetectorCompat {
    private ScaleGestureDetectorCompat() {
    }

    /**
     * Before Honeycomb both methods return getCurrentSpan, so callers see equal X and Y spans.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getCurrentSpanX(ScaleGestureDetector detector) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? detector.getCurrentSpanX() : detector.getCurrentSpan();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getCurrentSpanY(ScaleGestureDetector detector) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? detector.getCurrentSpanY() : detector.getCurrentSpan();
    }
}
