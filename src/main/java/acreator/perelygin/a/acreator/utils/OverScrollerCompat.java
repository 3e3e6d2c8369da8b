/*
 * Reads an OverScroller's current velocity on API 14 and later, and returns 0 on older releases
 * where that call is not available.
 */
package acreator.perelygin.a.acreator.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

public class OverScrollerCompat {
    private OverScrollerCompat() {
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static float getCurrVelocity(OverScroller scroller) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? scroller.getCurrVelocity() : 0;
    }
}
