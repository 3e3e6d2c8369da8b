/*
 * Exposes one process-wide object whose native methods load a track, compute and draw its waveform
 * for a given viewport, zoom, report time for a position and write a clipped selection to a file.
 * The shared libraries are loaded once, in the listed order, when the class is first initialized.
 * load() must run before getInstance(), which otherwise throws. The native side keeps the loaded
 * track between calls, so initData is expected before the other track methods and
 * destroyTrackContext after them.
 */
package a.perelygin.orcdamnar.codecs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.ByteOrder;

public class CodecWrapper {

    static {
        // Runs once on first use of the class, so every library is in place before any native
        // method is called; if one cannot be found, loadLibrary throws UnsatisfiedLinkError and
        // the class cannot be initialized.
        System.loadLibrary("mp3lame");
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avfilter-5");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swresample-1");
        System.loadLibrary("swscale-3");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("codecs");
    }

    /**
     * Values passed as the zoom argument of zoom().
     */
    public static final int ZOOM_IN = 1;
    public static final int ZOOM_OUT = -1;

    public static final String METADATA_KEY_CHANNELS = "channels";
    public static final String METADATA_KEY_BYTES_PER_SAMPLE = "bytes_per_sample";

    public static final String CALLBACK_TYPE = "callback_type";
    public static final String CALLBACK_ERROR = "callback_error";
    public static final String CALLBACK_CONTENT = "callback_content";

    public static final int TYPE_RAWDATA = 0;
    public static final int TYPE_METADATA = 1;

    public static final int ERROR_OK = 0;

    /**
     * Null until load() runs; each later load() call replaces it with a new object.
     */
    private static CodecWrapper instance;

    public static void load() {
        instance = new CodecWrapper();
    }

    /**
     * Throws IllegalStateException instead of returning null when load() has not run, so callers
     * need no null check.
     */
    public static CodecWrapper getInstance() {
        if (instance != null) {
            return instance;
        } else  {
            throw new IllegalStateException("You must call load() method from child of Application");
        }
    }

    private CodecWrapper() { }

    /**
     * Reports the byte order of the running hardware, as ByteOrder.nativeOrder() gives it.
     */
    public ByteOrder getNativeByteOrder()
    {
        return ByteOrder.nativeOrder();
    }

    public native RectF initData(String path, Rect contentRect, RectF viewPort);
    public native int getTrackLength();
    public native int invalidateWaveform(RectF viewPort, Rect contentRect);
    public native RectF zoom(int zoom, RectF viewPort);
    public native void destroyTrackContext();
    public native int clipData(String savePath, RectF selection, Rect contentRect, RectF viewPort, String metaData);
    public native int drawWaveform(Canvas inputCanvas, Paint waveform, Paint erasePaint, Rect invalidatedContentRect, RectF invalidatedViewport);
    public native int drawBorders(Canvas inputCanvas, Paint borders, float left, float top);
    public native int getTime(float position);
}
