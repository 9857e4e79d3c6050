package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

@RunWith(RobolectricTestRunner.class)
public class MediaTimeTrackTest {
    /**
     * Unlike the subtitles test data, the SYNC at 6000 has only an ENCC paragraph.
     */
    private static final String TWO_LANGUAGES = "<SAMI><HEAD><STYLE><!--\n.KRCC { Name:한국어; }\n.ENCC { Name:English; }\n--></STYLE></HEAD><BODY>\n"
            + "<SYNC Start=1000><P Class=KRCC>하나<P Class=ENCC>One\n"
            + "<SYNC Start=3000><P Class=KRCC>&nbsp;<P Class=ENCC>&nbsp;\n"
            + "<SYNC Start=5000><P Class=KRCC>둘\n"
            + "<SYNC Start=6000><P Class=ENCC>Two\n</BODY></SAMI>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // plays the player's part, as MediaPlayerActivity.PlayerMediaTimeProvider2 does
    private static class Player implements MediaTimeProvider {
        /**
         * Starts nonzero, so 0 proves onPrepared reported success.
         */
        int result = 1;
        ArrayList<String> languages;
        String text;
        /**
         * Counts cancelNotifications calls; each call also stops the listener.
         */
        int stops;

        @Override public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesDataList) {
            listener.initialize(RuntimeEnvironment.getApplication(), subtitlesDataList);
        }
        @Override public void cancelNotifications(OnMediaTimeListener listener) {
            listener.onStop();
            stops++;
        }
        @Override public void onPrepared(int result, ArrayList<String> langList) {
            this.result = result;
            languages = langList;
        }
        @Override public void onData(SubtitlesCue data) {
            text = data.getText();
        }
    }

    private static ArrayList<SubtitlesData> list(File file) {
        SubtitlesData data = new SubtitlesData();
        data.subtitlesPath = file.getAbsolutePath();
        data.subtitlesCharSet = "UTF-8";
        return new ArrayList<>(Arrays.asList(data));
    }

    @Test
    public void givesTheCueAtEachTimeInTheChosenLanguage() throws Exception {
        File smi = folder.newFile("two.smi");
        Files.write(smi.toPath(), TWO_LANGUAGES.getBytes(StandardCharsets.UTF_8));
        Player player = new Player();
        MediaTimeTrack track = new MediaTimeTrack();

        track.setTimeProvider(player, list(smi));

        assertEquals(0, player.result);
        assertEquals(Arrays.asList("한국어", "English"), player.languages);
        // At 999 ms the first SYNC at 1000 has not started yet.
        track.onTimedEvent(0, 999);
        assertEquals("", player.text);
        track.onTimedEvent(0, 2000);
        assertEquals("하나", player.text);
        track.onTimedEvent(0, 4000);
        assertEquals("", player.text);
        track.onTimedEvent(0, 5500);
        assertEquals("둘", player.text);
        // the ENCC-only SYNC at 6000 does not end the Korean cue
        track.onTimedEvent(0, 6500);
        assertEquals("둘", player.text);
        // With no new time given, the track shows English at the last time, 6500 ms, where the
        // 6000 cue holds.
        track.refreshSubtitles(1);
        assertEquals("Two", player.text);
        // Reserving a language pushes no text. The shown cue changes only at the next time event.
        track.refreshSubtitlesReserved(0);
        assertEquals("Two", player.text);
        track.onTimedEvent(0, 1500);
        assertEquals("하나", player.text);
    }

    @Test
    public void reportsAMissingFileAndStopsTheOldTrackOnANewProvider() throws Exception {
        Player player = new Player();
        MediaTimeTrack track = new MediaTimeTrack();
        // A directory named like a subtitle file gives a second kind of unreadable path.
        File dir = folder.newFolder("dir.smi");

        track.setTimeProvider(player, list(new File(folder.getRoot(), "missing.smi")));
        assertNotEquals(0, player.result);
        // A new provider stops the old track exactly once. A failed load still reports an empty
        // list, not null.
        track.setTimeProvider(player, list(dir));
        assertNotEquals(0, player.result);
        assertEquals(1, player.stops);
        assertEquals(0, player.languages.size());
    }
}
