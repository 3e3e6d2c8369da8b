/*
 * These tests drive EditTrackActivity under Robolectric on a 30 s sample whose even seconds are
 * loud. Before each test the sample is copied into the media store, and the shadow MediaPlayer is
 * given its duration and reports each player it creates. Opening an editor runs the services it
 * starts until the waveform reports its zoom drawn, then draws the window once. The tests send
 * synthetic touches to the EditContainer and check the viewport, selection, time labels, waveform
 * pixels, playback, clipping, rotation and the main screen's lists. Every opened editor is
 * finished and destroyed after each test.
 */
package acreator.perelygin.a.acreator.activities;

import a.perelygin.orcdamnar.codecs.CodecWrapperTest;
import a.perelygin.orcdamnar.codecs.views.EditContainer;
import a.perelygin.orcdamnar.codecs.views.Timeline;
import a.perelygin.orcdamnar.codecs.views.Waveform;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.dialogs.ProgressDialogFragment;
import acreator.perelygin.a.acreator.utils.Constants;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * The duration in milliseconds given to the shadow player. The pixel-to-time conversions below
     * also rely on it.
     */
    private static final int DURATION = 30000;
    private String path;
    private MediaPlayer player;
    /**
     * Every editor opened by a test is listed here, so that leave() can finish and destroy each
     * one even when the test fails partway through.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void enterTrack() throws Exception {
        Host.installMediaStore();
        path = Host.enter(new File("samples/long_loud_quiet.mp3"));
        // This registers a 30 000 ms duration for the copy's path, which lets the shadow player
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The listener keeps the most recently created player, which the playback test then
        // inspects.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    /** Leaves the editors, which unregisters their containers from the service's notifications. */
    @After
    public void leave() {
        for (ActivityController<?> editor : opened) {
            // finish() comes first, so isFinishing() is true during destroy and the editor sends
            // the service its destroy event as it would on a device.
            editor.get().finish();
            editor.pause().stop().destroy();
        }
    }

    private ActivityController<EditTrackActivity> open(Intent intent) throws Exception {
        // setup() brings the editor to resumed and visible, so its views have sizes before the
        // waveform is awaited.
        ActivityController<EditTrackActivity> editor = Robolectric.buildActivity(EditTrackActivity.class, intent).setup();
        opened.add(editor);
        awaitWaveform(editor.get());
        // Drawing the screen as the device shows it also places the selector's flags.
        Host.draw(editor.get().getWindow().getDecorView());
        return editor;
    }

    /** Runs the services the editor starts until its waveform is drawn for the current zoom. */
    private static void awaitWaveform(EditTrackActivity editor) throws InterruptedException {
        Waveform waveform = editor.findViewById(R.id.waveform);
        // Each poll runs any services started so far and then checks the waveform. The assertion
        // fails if ten seconds pass without the waveform being drawn.
        assertTrue(Host.await(() -> {
            try {
                Host.runStartedServices();
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a failure while running a
                // service is rethrown as an AssertionError.
                throw new AssertionError(e);
            }
            return waveform.isZoomInvalidated();
        }));
    }

    private ActivityController<EditTrackActivity> open() throws Exception {
        return open(new Intent(Host.app(), EditTrackActivity.class).putExtra(Constants.EXTRA_DATA, path)
                .putExtra(Constants.EXTRA_TITLE, "Track"));
    }

    /** The waveform shows the viewport's part of the track: in the sample, even seconds are loud. */
    private static void assertDrawsTrack(EditTrackActivity editor) {
        Waveform waveform = editor.findViewById(R.id.waveform);
        RectF viewport = ((EditContainer) editor.findViewById(R.id.edit_container)).getParentViewport();
        Bitmap bitmap = Host.draw(waveform);
        // A column that shows this background color at the sampled height counts as quiet.
        int erased = editor.getResources().getColor(R.color.primary);
        // A viewport of width 2 shows the whole track, so the full length is 2 x width / viewport
        // width. For example, a 320 px waveform at width 1 gives 640 px.
        float fullLength = 2f * waveform.getWidth() / viewport.width();
        // A left edge of -1 maps to pixel 0, and a left edge of 0 maps to half the full length.
        float start = (viewport.left + 1) / 2 * fullLength;
        int checked = 0;
        for (int x = 0; x < waveform.getWidth(); x++) {
            // This maps column x to a second of the track. With fullLength 320 and start 0, x 160
            // is 15 s.
            double second = (start + x) * DURATION / 1000.0 / fullLength;
            // Columns within 0.2 s of a whole second are skipped, so the edge between a loud and a
            // quiet second never decides the result.
            if (Math.abs(second - Math.rint(second)) > 0.2) {
                // A quarter of the way down, an even second must be drawn over the background and
                // an odd second must not.
                assertEquals("x=" + x, ((int) second) % 2 == 0, bitmap.getPixel(x, waveform.getHeight() / 4) != erased);
                checked++;
            }
        }
        // This guards against every column being skipped and the check passing with nothing
        // tested.
        assertTrue(checked > 0);
    }

    /** The time labels that the timeline draws, left to right. */
    private static List<String> labels(EditTrackActivity editor) {
        Timeline timeline = editor.findViewById(R.id.timeline);
        List<String> labels = new ArrayList<>();
        // Drawing through view.draw runs the timeline's own drawing code. The overriding canvas
        // records each text call instead of painting it.
        timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        return labels;
    }

    /**
     * One event is built with one pointer per x value, with ids 0, 1 and so on, all at the
     * container's vertical middle. After dispatch the main looper advances 20 ms so time-based
     * gesture handling moves on.
     */
    private static void touch(EditContainer container, int action, float x, float... more) {
        int count = 1 + more.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x : more[i - 1];
            coords[i].y = container.getHeight() / 2f;
        }
        long time = SystemClock.uptimeMillis();
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        container.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Two fingers at left and right move apart by step each, six times, then lift. */
    private static void pinch(EditContainer container, float left, float right, float step) {
        touch(container, MotionEvent.ACTION_DOWN, left);
        // The pointer index 1 goes into the action's index bits, so this marks the second finger
        // going down.
        touch(container, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), left, right);
        for (int i = 1; i <= 6; i++) {
            // Each move spreads both fingers outward by one more step. A negative step moves them
            // toward each other.
            touch(container, MotionEvent.ACTION_MOVE, left - i * step, right + i * step);
        }
        // The second finger lifts first, then the last finger ends the gesture.
        touch(container, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), left - 6 * step, right + 6 * step);
        touch(container, MotionEvent.ACTION_UP, left - 6 * step);
    }

    @Test
    public void editIconOpensTheEditorThatDrawsTheTrack() throws Exception {
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.tap(screen.tab(0), 0, 0.95f);
        DialogFragment tool = (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("CopyrightsDialogFragment");
        tool.getDialog().findViewById(R.id.cut).performClick();
        // The intent CutTool started is replayed into a real editor, so the editor gets exactly
        // the extras the panel put in.
        EditTrackActivity editor = open(shadowOf(screen.activity).getNextStartedActivity()).get();

        assertEquals("<unknown>. - long_loud_quiet", ((Toolbar) editor.findViewById(R.id.toolbar)).getTitle().toString());
        assertDrawsTrack(editor);
        assertEquals("00:00.000", ((TextView) editor.findViewById(R.id.start_time)).getText().toString());
        assertEquals("00:09.000", ((TextView) editor.findViewById(R.id.end_time)).getText().toString());
        // The whole track spans the 320 px timeline; its one label stands at pixel 250.
        assertEquals(Arrays.asList("00:23.438"), labels(editor));
    }

    @Test
    public void draggingTheRightFlagMovesTheSelectionEnd() throws Exception {
        EditTrackActivity editor = open().get();
        EditContainer container = editor.findViewById(R.id.edit_container);
        float right = container.getSelectionViewport().right;
        // This maps the selection's right edge from -1..1 to container pixels. Subtracting 4 px
        // puts the touch just inside the flag.
        int flagX = Math.round((right + 1) / 2 * container.getWidth()) - 4;
        long time = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, flagX, 12, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, flagX + 20, 12, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_MOVE, flagX + 32, 12, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, flagX + 32, 12, 0));

        // The finger moves 32 px in all, which on a 320 px width is 32 / 320 x 2 = 0.2 in viewport
        // units.
        assertEquals(right + 0.2f, container.getSelectionViewport().right, 0.001f);
        // Moving 0.2 units shifts the end by 0.2 / 2 x 30 s = 3 s, taking it from 9 s to 12 s.
        assertEquals("00:12.000", ((TextView) editor.findViewById(R.id.end_time)).getText().toString());
    }

    @Test
    public void timelineTapSeeksAndPlaysAndTheButtonPauses() throws Exception {
        EditTrackActivity editor = open().get();
        EditContainer container = editor.findViewById(R.id.edit_container);
        FloatingActionButton fab = editor.findViewById(R.id.fab);
        long down = SystemClock.uptimeMillis();
        touch(container, MotionEvent.ACTION_DOWN, 160);
        touch(container, MotionEvent.ACTION_UP, 160);
        // The looper runs well past the double-tap timeout, so the single tap is confirmed and
        // playback begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertTrue(player.isPlaying());
        // The tap seeks once the double-tap time is over, and the track plays on from there.
        long played = SystemClock.uptimeMillis() - down - ViewConfiguration.getDoubleTapTimeout();
        // The tap at 160 px of 320 px corresponds to 15 000 ms, plus the time played since. The
        // tolerance is half a pixel's time, 30000 / 320 / 2 = 46 ms.
        assertEquals(160 * DURATION / 320 + played, shadowOf(player).getCurrentPositionRaw(), DURATION / 320 / 2);
        assertEquals(R.drawable.ic_pause_white_36dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
        // While the player runs the button is in pause mode, so this click pauses, and the
        // container switches the button back to cut.
        fab.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_content_cut_white_24dp, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pinchZoomsTheWaveformAndDragScrollsIt() throws Exception {
        EditTrackActivity editor = open().get();
        EditContainer container = editor.findViewById(R.id.edit_container);
        // The fingers start 100 px apart and end 220 px apart.
        pinch(container, 110, 210, 10);
        RectF zoomed = new RectF(container.getParentViewport());
        // The unzoomed width is 2, so any width below 1.8 means the view has zoomed in.
        assertTrue(zoomed.width() < 1.8f);
        // A new zoom needs the waveform redrawn by the service before its pixels can be checked.
        awaitWaveform(editor);
        assertDrawsTrack(editor);

        // Dragging left by 100 px moves the viewport later in the track, and the zoom stays the
        // same.
        touch(container, MotionEvent.ACTION_DOWN, 200);
        touch(container, MotionEvent.ACTION_MOVE, 150);
        touch(container, MotionEvent.ACTION_MOVE, 100);
        touch(container, MotionEvent.ACTION_UP, 100);
        assertTrue(container.getParentViewport().left > zoomed.left);
        assertEquals(zoomed.width(), container.getParentViewport().width(), 0.0001f);
        assertDrawsTrack(editor);

        // Spread past the zoom-in limit of 50 ms a pixel, closing the fingers zooms out again.
        pinch(container, 70, 250, 20);
        Timeline timeline = editor.findViewById(R.id.timeline);
        assertTrue(DURATION / timeline.getFullLengthInPixels() < 50);
        float narrowest = container.getParentViewport().width();
        // A negative step starts the fingers near both ends and closes them, which zooms out.
        pinch(container, 10, 310, -10);
        assertTrue(container.getParentViewport().width() > narrowest);
    }

    @Test
    public void cutWritesTheSelectionBesideTheTrackAsAClip() throws Exception {
        EditTrackActivity editor = open().get();
        ((FloatingActionButton) editor.findViewById(R.id.fab)).performClick();
        // A condition that holds at once still idles the looper once, which commits the dialog
        // fragment.
        Host.await(() -> true);
        assertTrue(editor.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) != null);
        // This runs the clip job. The dialog goes away once dismissProgressDialog is called.
        Host.runStartedServices();
        Host.await(() -> editor.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null);

        // createPathForSave picks the first free suffix beside the source, which is _1.
        String clip = path.replace(".mp3", "_1.mp3");
        // The clip lasts the default selection of 00:00.000 to 00:09.000 shown by the editor's
        // labels.
        assertEquals(9.0, CodecWrapperTest.duration(clip), 0.2);
        assertTrue(MainScreen.snackbarShows(editor, clip));
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.TracksListFragment music = screen.tab(0);
        assertEquals(Arrays.asList("<unknown>. - long_loud_quiet", "Ringtoniser_Clip. - long_loud_quiet_1"),
                MainScreen.titles(music));
        // The new clip's row is shown in delete mode.
        assertEquals(MainActivity.DELETE, MainScreen.holder(music, 1).getEditMode());
    }

    @Test
    public void rotationKeepsTheViewportAndTheSelection() throws Exception {
        ActivityController<EditTrackActivity> editor = open();
        EditContainer container = editor.get().findViewById(R.id.edit_container);
        // The rectangles returned are the container's own objects, so setting them changes its
        // state in place.
        container.getParentViewport().set(-0.5f, -1, 0.5f, 1);
        container.getSelectionViewport().set(-0.25f, -1, 0.25f, 1);
        // recreate() runs onRetainCustomNonConfigurationInstance, and the new container receives
        // that object through setMp3.
        editor.recreate();
        Host.await(() -> true);
        EditContainer rotated = editor.get().findViewById(R.id.edit_container);

        // The container is a new view, so the equal rectangles must have come through the retained
        // object.
        assertTrue(rotated != container);
        assertEquals(new RectF(-0.5f, -1, 0.5f, 1), rotated.getParentViewport());
        assertEquals(new RectF(-0.25f, -1, 0.25f, 1), rotated.getSelectionViewport());
    }

    @Test
    public void deletingAClipRemovesItsFileAndRowOnly() throws Exception {
        EditTrackActivity editor = open().get();
        ((FloatingActionButton) editor.findViewById(R.id.fab)).performClick();
        Host.runStartedServices();
        // This adds a row for a path no file was ever written to.
        MainScreen.insert("external", path.replace(".mp3", "_gone.mp3"), "Ringtoniser_Clip", "Gone", MediaStore.Audio.Media.IS_MUSIC);
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.TracksListFragment music = screen.tab(0);
        assertEquals(Arrays.asList("<unknown>. - long_loud_quiet", "Ringtoniser_Clip. - Gone",
                "Ringtoniser_Clip. - long_loud_quiet_1"), MainScreen.titles(music));

        // Row 2 is the written clip, and tapping it deletes the clip's file and its row.
        screen.tap(music, 2, 0.95f);
        // The list dropping to two children shows that the clip's row is gone.
        assertTrue(Host.await(() -> music.mList.getChildCount() == 2));
        assertFalse(new File(path.replace(".mp3", "_1.mp3")).exists());
        // Row 1's file never existed, and after its tap the row is still listed.
        screen.tap(music, 1, 0.95f);
        screen.settle();
        assertEquals(Arrays.asList("<unknown>. - long_loud_quiet", "Ringtoniser_Clip. - Gone"), MainScreen.titles(music));
    }
}
