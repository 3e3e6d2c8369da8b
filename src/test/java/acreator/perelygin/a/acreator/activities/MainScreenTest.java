package acreator.perelygin.a.acreator.activities;

import android.Manifest;
import android.content.Intent;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import launcher.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void installMediaStore() {
        Host.installMediaStore();
    }

    @Test
    public void listsEachTabsRowsSortedWithTheirButtons() throws Exception {
        MainScreen.insert("external", "/m/b.mp3", "Beta", "Song", MediaStore.Audio.Media.IS_MUSIC);
        MainScreen.insert("external", "/m/a.ogg", "Alpha", "Tune", MediaStore.Audio.Media.IS_MUSIC);
        MainScreen.insert("external", "/m/c.mp3", "Ringtoniser_Clip", "Clip", MediaStore.Audio.Media.IS_MUSIC);
        MainScreen.insert("internal", "/s/r.ogg", "Sys", "Ring", MediaStore.Audio.Media.IS_RINGTONE);
        MainScreen.insert("internal", "/s/al.ogg", "Sys", "Alarm", MediaStore.Audio.Media.IS_ALARM);
        MainScreen.insert("internal", "/s/n.ogg", "Sys", "Note", MediaStore.Audio.Media.IS_NOTIFICATION);
        MainScreen screen = MainScreen.start(Intent.ACTION_MAIN, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity.TracksListFragment music = screen.tab(0);
        assertEquals(Arrays.asList("Alpha. - Tune", "Beta. - Song", "Ringtoniser_Clip. - Clip"), MainScreen.titles(music));
        assertEquals(Arrays.asList("Sys. - Ring"), MainScreen.titles(screen.tab(1)));
        assertEquals(Arrays.asList("Sys. - Alarm"), MainScreen.titles(screen.tab(2)));
        assertEquals(Arrays.asList("Sys. - Note"), MainScreen.titles(screen.tab(3)));
    }
}
