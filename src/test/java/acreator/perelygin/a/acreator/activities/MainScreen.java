/*
 * Test helper that seeds audio rows through the application's content resolver, launches
 * MainActivity through Robolectric with chosen permissions, and then acts on its tabs as a user
 * would. Each action that can start loaders or post work ends in settle or a Host.await, so
 * callers read views only after that work has run. A tab is found by the tag the ViewPager's
 * fragment pager adapter gives each page. A row is read through the view holder that its row view
 * keeps under R.id.holder.
 */
package acreator.perelygin.a.acreator.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import launcher.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives MainActivity as a user would; the tests install the media store stand-in first. */
final class MainScreen {
    /**
     * Kept so tests can drive the lifecycle later, as in pause().stop().destroy() or
     * pause().resume().
     */
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private MainScreen(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Grants the permissions and starts the activity with the action. */
    static MainScreen start(String action, String... granted) throws InterruptedException {
        // Permissions are granted on the application before the activity is built, so its checks
        // during setup already see them; any permission not passed stays ungranted.
        shadowOf(Host.app()).grantPermissions(granted);
        // setup() takes the activity through create, start, resume and becoming visible before the
        // first settle.
        MainScreen screen = new MainScreen(
                Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup());
        screen.settle();
        return screen;
    }

    /**
     * The flag column is set to 1, so passing IS_MUSIC, IS_RINGTONE, IS_ALARM or IS_NOTIFICATION
     * decides which list the row belongs to; volume is "external" or "internal" and picks the
     * content uri.
     */
    static void insert(String volume, String path, String artist, String title, String flag) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(flag, 1);
        Host.app().getContentResolver().insert(MediaStore.Audio.Media.getContentUri(volume), values);
    }

    /** Lets the loaders deliver and the main looper run. */
    void settle() throws InterruptedException {
        // The result is asserted, so a loader that never finishes fails the test instead of
        // leaving it to read a stale list.
        assertTrue(Host.await(() -> !activity.getSupportLoaderManager().hasRunningLoaders()));
    }

    MainActivity.TracksListFragment tab(int page) throws InterruptedException {
        ViewPager pager = activity.mPager;
        // false turns off smooth scrolling, so the page switches at once and settle has no
        // animation to outlast.
        pager.setCurrentItem(page, false);
        settle();
        // The "android:switcher:<pager id>:<page>" tag is the one a fragment pager adapter gives
        // its page fragments.
        MainActivity.TracksListFragment tab = (MainActivity.TracksListFragment) activity
                .getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + page);
        // Waits until the RecyclerView has laid out one child per adapter item, so titles and
        // holder see every row; this holds only while all rows fit on screen.
        assertTrue(Host.await(() -> tab.mList.getChildCount() == tab.mList.getAdapter().getItemCount()));
        return tab;
    }

    static List<String> titles(MainActivity.TracksListFragment tab) {
        List<String> titles = new ArrayList<>();
        // Reads laid-out children only, which equals the adapter's item count once tab() has
        // returned.
        for (int i = 0; i < tab.mList.getChildCount(); i++) {
            titles.add(holder(tab, i).getTitle().getText().toString());
        }
        return titles;
    }

    static MainActivity.TrackViewHolder holder(MainActivity.TracksListFragment tab, int row) {
        return (MainActivity.TrackViewHolder) tab.mList.getChildAt(row).getTag(acreator.perelygin.a.acreator.R.id.holder);
    }

    /** A single tap on the row at the given fraction of its width. */
    void tap(MainActivity.TracksListFragment tab, int row, float fractionX) throws InterruptedException {
        press(tab, row, fractionX);
        // Unlike press, this lets the work the touch events posted run; the condition is already
        // true, so only that run matters.
        Host.await(() -> true);
    }

    /** The tap's touch events alone, before the main looper runs what they post. */
    static void press(MainActivity.TracksListFragment tab, int row, float fractionX) {
        View child = tab.mList.getChildAt(row);
        // For a row at left 0 and 400 px wide, fraction 0.05 gives x = 20 near the left edge, and
        // 0.95 gives x = 380 near the right edge.
        float x = child.getLeft() + child.getWidth() * fractionX;
        float y = child.getTop() + child.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        tab.mList.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down at the same point, well short of a long press, so the
        // list takes it as a single tap.
        tab.mList.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Whether a snackbar on the activity's screen shows the text; the clock runs meanwhile, so
     * one that follows another gets shown.
     */
    static boolean snackbarShows(android.app.Activity activity, CharSequence text) throws InterruptedException {
        return Host.await(() -> {
            // Each poll moves the main looper's clock on by 50 ms, so queued snackbars and their
            // timed dismissals make progress.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            View bar = activity.findViewById(android.support.design.R.id.snackbar_text);
            // Compared as strings because the view's text may be a styled CharSequence rather than
            // a String.
            return bar != null && text.toString().equals(((android.widget.TextView) bar).getText().toString());
        });
    }
}
