/*
 * Robolectric tests of MainActivity's main screen. They cover the per-tab track lists and their
 * row buttons, a denied storage permission, leaving right after a clip's delete tap,
 * swipe-to-refresh, the about dialog, and the ad container. Rows are inserted before
 * MainScreen.start, so the first load already sees them. Tabs 0 to 3 hold music, ringtones, alarms
 * and notifications in that order.
 */
package acreator.perelygin.a.acreator.activities;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.dialogs.CopyrightsDialogFragment;
import adnetwork.BannerView;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import launcher.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void installMediaStore() {
        // Runs before every test, so rows inserted by one test never reach another.
        Host.installMediaStore();
    }

    @Test
    public void listsEachTabsRowsSortedWithTheirButtons() throws Exception {
        // Three music rows on the external volume, then one ringtone, one alarm and one
        // notification on the internal volume, one for each of tabs 1 to 3.
        MainScreen.insert("external", "/m/b.mp3", "Beta", "Song", MediaStore.Audio.Media.IS_MUSIC);
        MainScreen.insert("external", "/m/a.ogg", "Alpha", "Tune", MediaStore.Audio.Media.IS_MUSIC);
        MainScreen.insert("external", "/m/c.mp3", "Ringtoniser_Clip", "Clip", MediaStore.Audio.Media.IS_MUSIC);
        MainScreen.insert("internal", "/s/r.ogg", "Sys", "Ring", MediaStore.Audio.Media.IS_RINGTONE);
        MainScreen.insert("internal", "/s/al.ogg", "Sys", "Alarm", MediaStore.Audio.Media.IS_ALARM);
        MainScreen.insert("internal", "/s/n.ogg", "Sys", "Note", MediaStore.Audio.Media.IS_NOTIFICATION);
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity.TracksListFragment music = screen.tab(0);
        // Rows are shown as "Artist. - Title" and sorted by artist: "Alpha. - Tune" comes first
        // though it was inserted second.
        assertEquals(Arrays.asList("Alpha. - Tune", "Beta. - Song", "Ringtoniser_Clip. - Clip"), MainScreen.titles(music));
        // Row 0 is the .ogg file and has no edit button, row 1 is a .mp3 in EDIT mode, and row 2,
        // whose artist is Ringtoniser_Clip, is in DELETE mode.
        assertEquals(View.GONE, MainScreen.holder(music, 0).getEdit().getVisibility());
        assertEquals(View.VISIBLE, MainScreen.holder(music, 1).getEdit().getVisibility());
        assertEquals(MainActivity.EDIT, MainScreen.holder(music, 1).getEditMode());
        assertEquals(MainActivity.DELETE, MainScreen.holder(music, 2).getEditMode());
        // The clip's holder, bound again to a track without an artist, edits it.
        ContentValues noArtist = new ContentValues();
        noArtist.put(MediaStore.Audio.Media.DATA, "/m/d.mp3");
        noArtist.putNull(MediaStore.Audio.Media.ARTIST);
        MainScreen.holder(music, 2).bindData(noArtist);
        assertEquals(MainActivity.EDIT, MainScreen.holder(music, 2).getEditMode());
        assertEquals(Arrays.asList("Sys. - Ring"), MainScreen.titles(screen.tab(1)));
        assertEquals(Arrays.asList("Sys. - Alarm"), MainScreen.titles(screen.tab(2)));
        assertEquals(Arrays.asList("Sys. - Note"), MainScreen.titles(screen.tab(3)));
    }

    @Test
    public void deniedStoragePermissionShowsTheSnackbarAndWiresNothing() throws Exception {
        // With no permission granted, the activity asks for one during setup; the test reads that
        // request and answers it as denied.
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN);
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_DENIED });

        assertTrue(MainScreen.snackbarShows(screen.activity, screen.activity.getString(R.string.read_permission_denided)));
        // With storage denied, the pager gets no adapter and no support action bar is set.
        assertNull(((ViewPager) screen.activity.findViewById(R.id.pager)).getAdapter());
        assertNull(screen.activity.getSupportActionBar());
    }

    @Test
    public void leavingBeforeADeletedClipsScanEndsReloadsNothing() throws Exception {
        // A real temporary file, so the test can check on disk that the clip is gone.
        File clip = File.createTempFile("clip", ".mp3");
        MainScreen.insert("external", clip.getPath(), "Ringtoniser_Clip", "Clip", MediaStore.Audio.Media.IS_MUSIC);
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Presses near the right edge of the clip's row, where its DELETE button sits, without
        // letting the looper run, so the activity is destroyed before the work the tap posted has
        // run.
        MainScreen.press(screen.tab(0), 0, 0.95f);
        screen.controller.pause().stop().destroy();
        // Runs that posted work after destroy; the test passes only if the file is deleted and
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(clip.exists());
    }

    @Test
    public void swipeToRefreshShowsARowAddedMeanwhile() throws Exception {
        MainScreen.insert("external", "/m/a.mp3", "Alpha", "Tune", MediaStore.Audio.Media.IS_MUSIC);
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.TracksListFragment music = screen.tab(0);

        // The list misses this change's notice, so only the refresh can bring the row in.
        ContentResolver resolver = screen.activity.getContentResolver();
        // The observers are copied into a new list first, so unregistering does not change the
        // collection being iterated.
        for (ContentObserver observer : new ArrayList<>(shadowOf(resolver)
                .getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))) {
            resolver.unregisterContentObserver(observer);
        }
        MainScreen.insert("external", "/m/b.mp3", "Beta", "Song", MediaStore.Audio.Media.IS_MUSIC);
        // Called directly, as the swipe gesture's listener would call it.
        music.onRefresh();
        assertEquals(Arrays.asList("Alpha. - Tune", "Beta. - Song"), MainScreen.titles(screen.tab(0)));
    }

    @Test
    public void aboutShowsTheLicenceAndLibrariesAndItsBackArrowClosesIt() throws Exception {
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Toolbar toolbar = screen.activity.findViewById(R.id.toolbar);
        // Fires the about menu item as a click would and asserts that an action handled it.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.about, 0));
        // Lets the dialog fragment's transaction run, so the fragment can be found by its tag.
        Host.await(() -> true);

        DialogFragment about = (DialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag(CopyrightsDialogFragment.TAG);
        Dialog dialog = about.getDialog();
        assertTrue(dialog.isShowing());
        TextView gpl = dialog.findViewById(R.id.gpl_text);
        // The licence text appears only after a delay, so the test waits until it is non-empty
        // before comparing.
        assertTrue(Host.await(() -> gpl.getText().length() > 0));
        String licence = new String(screen.activity.getAssets().open("gpl.txt").readAllBytes(),
                StandardCharsets.UTF_8);
        // Both sides go through Html.fromHtml and toString, so the test compares plain text, not
        // markup.
        assertEquals(Html.fromHtml(licence).toString(), gpl.getText().toString());
        assertEquals(Html.fromHtml(screen.activity.getString(R.string.libs_value)).toString(),
                ((TextView) dialog.findViewById(R.id.libs_value)).getText().toString());

        ViewGroup bar = dialog.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the dialog's toolbar; the navigation back arrow is one
        // of them.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(Host.await(() -> !dialog.isShowing()));
    }

    @Test
    public void adContainerShowsTheStandInsBanner() throws Exception {
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The container must be visible and hold exactly one child, a BannerView.
        ViewGroup ads = screen.activity.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof BannerView);
    }
}
