/*
 * Starts the app as a launcher does, under Robolectric as its host: enters the audio files of the
 * folder given as -Dfolder into the media store stand-in, starts MainActivity with ACTION_MAIN,
 * answers the storage permission request as a user granting it, prints each tab's rows and writes
 * a PNG of the screen to target/main-screen.png. Run: see README.
 */
package launcher;

import acreator.perelygin.a.acreator.R;
import acreator.perelygin.a.acreator.activities.MainActivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The store must be installed before any file is entered, since Host.enter scans each copy
        // into it through the app's resolver.
        Host.installMediaStore();
        // listFiles gives null when the folder is missing or is not a folder; the loop then sees
        // no files, and the app starts with an empty store.
        File[] files = new File(System.getProperty("folder", "samples")).listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Only plain files are entered; subfolders are not searched.
            if (file.isFile()) {
                Host.enter(file);
            }
        }
        // setup() takes the activity through creation to a resumed, visible state, as a launch
        // would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Null when the activity asked for no permission; then nothing is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // The grant comes before the callback so that permission checks made inside
            // onRequestPermissionsResult already pass.
            shadowOf(Host.app()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{ PackageManager.PERMISSION_GRANTED });
        }
        ViewPager pager = (ViewPager) activity.getPager();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            // Waits up to ten seconds for the page's loaders; the result is ignored, so a page
            // still loading prints the rows it has.
            Host.await(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
            System.out.println("== " + pager.getAdapter().getPageTitle(page));
            // The tag is the one FragmentPagerAdapter gives the fragment of each page.
            RecyclerView list = (RecyclerView) activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + pager.getId() + ":" + page)
                    .getView().findViewById(R.id.recycler_list);
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int row = 0; row < adapter.getItemCount(); row++) {
                // A fresh holder is bound for each row, so rows off the screen are printed too.
                MainActivity.TrackViewHolder holder = (MainActivity.TrackViewHolder) adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, row);
                // No suffix when the edit control is hidden; otherwise "[delete]" in DELETE mode
                // and "[edit]" in any other.
                System.out.println(holder.getTitle().getText() + (holder.getEdit().getVisibility() != View.VISIBLE ? ""
                        : holder.getEditMode() == MainActivity.DELETE ? "  [delete]" : "  [edit]"));
            }
        }
        pager.setCurrentItem(0, false);
        // One idle pass settles the layout after returning to the first page, before the screen is
        // drawn.
        Host.await(() -> true);
        Bitmap bitmap = Host.draw(activity.getWindow().getDecorView());
        // The path is relative to the working folder, and target must already exist or the stream
        // fails to open.
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/main-screen.png");
    }
}
