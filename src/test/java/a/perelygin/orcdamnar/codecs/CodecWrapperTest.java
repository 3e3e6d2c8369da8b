/*
 * The tests exercise the shared CodecWrapper against a 100 x 50 content rectangle. initData loads
 * a track, invalidateWaveform fixes the zoom, and drawWaveform paints into a Recorder, which keeps
 * line endpoints and rectangle paints instead of pixels. Viewports use -1..1 coordinates, and a
 * width of 2 spans the whole track. The tests check which slice of the track is drawn, that
 * clipData writes a file whose ffprobe duration matches the selection, and that an undecodable
 * file makes later calls fail without writing a clip.
 */
package a.perelygin.orcdamnar.codecs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The native library's rules, on the 4 s sample whose first and third seconds are loud. */
@RunWith(RobolectricTestRunner.class)
public class CodecWrapperTest {
    private static final String SAMPLE = "samples/loud_quiet.mp3";
    /**
     * The instance is shared, so each test calls initData first to make its own track the current
     * one.
     */
    private final CodecWrapper codecs = CodecWrapper.getInstance();
    private final Rect content = new Rect(0, 0, 100, 50);

    /** Records the lines and rectangles the library draws. */
    private static class Recorder extends Canvas {
        final List<float[]> lines = new ArrayList<>();
        final List<Paint> rectPaints = new ArrayList<>();

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // Each line is stored as its two endpoints. For a vertical bar, x is index 0, and the
            // ends are at indexes 1 and 3.
            lines.add(new float[]{ startX, startY, stopX, stopY });
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            // Only the paint is kept, which is enough to tell which paint filled the background.
            rectPaints.add(paint);
        }
    }

    /** The duration in seconds of an audio file, as ffprobe reads it. */
    public static double duration(String path) throws IOException {
        // ffprobe must be on the PATH. With csv=p=0 it prints only the duration number.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path).start();
        // If ffprobe prints nothing, for a file it cannot read, parseDouble throws instead of
        // returning a value.
        return Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
    }

    private Recorder draw(RectF viewport) {
        Recorder canvas = new Recorder();
        Paint erase = new Paint();
        assertEquals(CodecWrapper.ERROR_OK, codecs.drawWaveform(canvas, new Paint(), erase, content, viewport));
        // The first rectangle must use the erase paint, which shows the area is cleared before any
        // line is drawn.
        assertSame(erase, canvas.rectPaints.get(0));
        return canvas;
    }

    @Test
    public void drawsTheVisibleSliceOfTheTrackAtTheViewportsZoom() {
        RectF viewport = new RectF(-1, -1, 1, 1);
        // On success initData returns the very viewport it was given.
        assertSame(viewport, codecs.initData(SAMPLE, content, viewport));
        // Width 0.5 makes the full length 2 x 100 / 0.5 = 400 px, one second a 100 px.
        assertEquals(CodecWrapper.ERROR_OK, codecs.invalidateWaveform(new RectF(-1, -1, -0.5f, 1), content));

        // Left 0 starts at pixel 200, the third second: loud, mirrored around the middle.
        Recorder third = draw(new RectF(0, -1, 0.5f, 1));
        assertEquals(100, third.lines.size());
        float[] line = third.lines.get(50);
        assertEquals(50, line[0], 0);
        // The bar is centred on y 25, half the 50 px height, and spans more than 30 px because the
        // third second is loud.
        assertEquals(25, (line[1] + line[3]) / 2, 0.01);
        assertTrue(line[3] - line[1] > 30);
        // Left 0.75 starts at pixel 350: the last half second, quiet, and only 50 px are left.
        Recorder end = draw(new RectF(0.75f, -1, 1.25f, 1));
        // The track is 400 px long, so a start at pixel 350 leaves only 50 columns to draw.
        assertEquals(50, end.lines.size());
        line = end.lines.get(25);
        // Column 25 is near the end of the quiet fourth second, so its bar is under 2 px tall.
        assertTrue(line[3] - line[1] < 2);
    }

    @Test
    public void clipsASelectionReachingBothEndsOfTheTrack() throws IOException {
        codecs.initData(SAMPLE, content, new RectF(-1, -1, 1, 1));
        File clip = File.createTempFile("clip", ".mp3");

        // A selection of -1..1 covers the whole track, so the clip must last the sample's full 4
        // seconds, within 0.1.
        assertEquals(CodecWrapper.ERROR_OK, codecs.clipData(clip.getPath(), new RectF(-1, -1, 1, 1),
                content, new RectF(-1, -1, 1, 1), SAMPLE));
        assertEquals(4.0, duration(clip.getPath()), 0.1);
    }

    @Test
    public void aFileThatCannotBeDecodedLeavesNoTrack() throws IOException {
        File text = File.createTempFile("notes", ".mp3");
        // Plain text under an .mp3 name makes decoding fail.
        Files.write(text.toPath(), "not audio".getBytes());
        File clip = new File(text.getParent(), "never.mp3");

        // A null return is how initData reports that it could not load the track.
        assertNull(codecs.initData(text.getPath(), content, new RectF(-1, -1, 1, 1)));
        assertNotEquals(CodecWrapper.ERROR_OK, codecs.invalidateWaveform(new RectF(-1, -1, 1, 1), content));
        assertNotEquals(CodecWrapper.ERROR_OK, codecs.clipData(clip.getPath(), new RectF(-1, -1, 1, 1),
                content, new RectF(-1, -1, 1, 1), null));
        // The failed clip call must leave no file behind at the target path.
        assertFalse(clip.exists());
    }
}
