/*
 * Tests the bottom player bar that a tap near a music row's left edge brings up. They check the
 * title, the play and pause icon, seek-bar tracking, pausing and resuming, seeking by drag,
 * switching tracks, hiding at the end, and the back button. Before each test the sample mp3 and a
 * copy at another path get 4000 ms media info in ShadowMediaPlayer. Every MediaPlayer is recorded
 * in players in creation order, so state(i) reads the i-th player created.
 */
package acreator.perelygin.a.acreator.activities;

import acreator.perelygin.a.acreator.R;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bottom player bar, reached by a tap on a music row's play icon. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled by the create listener; index 0 is the first player the activity made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainScreen screen;
    private MainActivity.TracksListFragment music;

    /** Two 4000 ms tracks in the music tab; the host gives the player their media info. */
    @Before
    public void startWithTwoTracks() throws Exception {
        Host.installMediaStore();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File sample = new File("samples/loud_quiet.mp3");
        // The copy gives a second track with its own path and the same audio.
        File copy = folder.newFile("quiet_loud.mp3");
        Files.copy(sample.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (File audio : new File[]{ sample, copy }) {
            // MediaInfo(4000, 0) gives each source a 4000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.enter(audio)),
                    new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        music = screen.tab(0);
    }

    @Test
    public void playIconShowsTheBarThatFollowsThePosition() throws Exception {
        play(0);
        View bar = view(R.id.player);
        assertEquals(title(0), this.<TextView>view(R.id.title_media).getText().toString());
        assertTrue(shows(R.drawable.ic_pause_white_36dp));
        SeekBar seekBar = view(R.id.seekbar);
        // The seek bar's maximum is the track's 4000 ms duration.
        assertEquals(4000, seekBar.getMax());
        assertTrue(Host.await(() -> bar.getHeight() > 0));
        // The pager's bottom padding must equal the bar's height once the bar has been laid out.
        assertEquals(bar.getHeight(), screen.activity.mPager.getPaddingBottom());

        // Moving the main looper's clock 1500 ms on moves the shadow player's position to 1500,
        // which the seek bar must then show.
        advance(1500);
        assertTrue(Host.await(() -> seekBar.getProgress() == 1500));
    }

    @Test
    public void mediaButtonPausesAndResumes() throws Exception {
        play(0);
        View button = view(R.id.btn_media);
        // The first click must pause the player and show the play icon, and the second must start
        // it again and show pause.
        button.performClick();
        assertTrue(shows(R.drawable.ic_play_arrow_white_36dp));
        assertEquals(State.PAUSED, state(0));
        button.performClick();
        assertTrue(shows(R.drawable.ic_pause_white_36dp));
        assertEquals(State.STARTED, state(0));
    }

    @Test
    public void draggingTheSeekBarPausesThenSeeksThereAndPlaysOn() throws Exception {
        play(0);
        SeekBar seekBar = view(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        assertTrue(Host.await(() -> state(0) == State.PAUSED));
        // The polling thread may still be in a pass begun before the pause and write the old
        // position once more; a finger's move comes after that write.
        Thread.sleep(100);
        seekBar.setProgress(3000);
        drag.onStopTrackingTouch(seekBar);

        assertTrue(Host.await(() -> state(0) == State.STARTED));
        assertTrue(shows(R.drawable.ic_pause_white_36dp));
        advance(500);
        // The seek went to 3000, and 500 ms more of playback gives 3500.
        assertEquals(3500, players.get(0).getCurrentPosition());
        assertTrue(Host.await(() -> seekBar.getProgress() == 3500));
    }

    @Test
    public void anotherRowReplacesTheTrackTheEndHidesTheBarBackStopsThenLeaves() throws Exception {
        play(0);
        play(1);
        assertEquals(title(1), this.<TextView>view(R.id.title_media).getText().toString());
        // Tapping a second row creates a second player and ends the first (END) instead of reusing
        // it.
        assertEquals(2, players.size());
        assertEquals(State.END, state(0));

        // 4000 ms reaches the end of the 4000 ms track, after which the bar must be hidden.
        advance(4000);
        assertTrue(Host.await(() -> view(R.id.player).getVisibility() == View.GONE));

        // This creates the third player (index 2). The first back press hides the bar and ends
        // that player but keeps the activity open; the second back press finishes it.
        play(0);
        screen.activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.player).getVisibility());
        assertEquals(State.END, state(2));
        assertFalse(screen.activity.isFinishing());
        screen.activity.onBackPressed();
        assertTrue(screen.activity.isFinishing());
    }

    private void play(int row) throws InterruptedException {
        int created = players.size();
        screen.tap(music, row, 0.05f);
        // Waits for exactly one new player and a visible bar, so a tap that starts no playback
        // fails the test.
        assertTrue(Host.await(() -> players.size() == created + 1
                && view(R.id.player).getVisibility() == View.VISIBLE));
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private State state(int player) {
        return shadowOf(players.get(player)).getState();
    }

    private String title(int row) {
        return MainScreen.holder(music, row).getTitle().getText().toString();
    }

    private boolean shows(int drawable) {
        ImageView button = view(R.id.btn_media);
        // Checks the resource id the button's drawable was made from, not its pixels.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == drawable;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast: the caller's target type decides T, and a wrong type fails only where
        // the view is used.
        return (T) screen.activity.findViewById(id);
    }
}
