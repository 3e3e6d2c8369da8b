/*
 * The tests cover two pure helpers in Utils. createPathForSave skips an existing song_1.mp3 and
 * returns song_2.mp3, always with an .mp3 extension, even for an .ogg source. getTimeString pads
 * 62005 ms to 01:02.005. The null context works because createPathForSave never reads it.
 */
package acreator.perelygin.a.acreator;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

public class UtilsTest {

    @Test
    public void aNewClipPathSkipsTheClipsThatExist() throws Exception {
        File folder = Files.createTempDirectory("music").toFile();
        String source = new File(folder, "song.ogg").getPath();
        new File(folder, "song_1.mp3").createNewFile();

        assertEquals(new File(folder, "song_2.mp3").getPath(), Utils.createPathForSave(null, source));
    }

    @Test
    public void timeStringsCountMinutesSecondsAndMilliseconds() {
        assertEquals("01:02.005", Utils.getTimeString(62005));
    }
}
