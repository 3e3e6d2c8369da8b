package acreator.perelygin.a.acreator.utils;

import android.content.Context;

/**
 * Zoom animation state read by Timeline.computeScroll; nothing starts an animation, so it is
 * always finished.
 */
public class Zoomer {

    public Zoomer(Context context) {
    }

    /**
     * True while an animation runs, so that getCurrZoom then holds its current step.
     */
    public boolean computeZoom() {
        return false;
    }

    public float getCurrZoom() {
        return 0f;
    }
}
