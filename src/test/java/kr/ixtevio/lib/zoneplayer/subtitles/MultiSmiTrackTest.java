package kr.ixtevio.lib.zoneplayer.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

@RunWith(RobolectricTestRunner.class)
public class MultiSmiTrackTest {
    /**
     * The test expects one title per STYLE class, in STYLE order, taken from its Name. It also
     * expects a paragraph of only &nbsp; to come out as empty text.
     */
    static final String TWO_LANGUAGES = "<SAMI><HEAD><STYLE TYPE=\"text/css\"><!--\n"
            + "P { margin-left:8pt; }\n.KRCC { Name:한국어; lang:ko-KR; }\n.ENCC { Name:English; lang:en-US; }\n"
            + "--></STYLE></HEAD>\n<BODY>\n"
            + "<SYNC Start=1000><P Class=KRCC>안녕하세요\n<P Class=ENCC>Hello\n"
            + "<SYNC Start=3000><P Class=KRCC>&nbsp;\n<P Class=ENCC>&nbsp;\n"
            + "<SYNC Start=5000><P Class=KRCC>둘째<br>줄\n"
            + "<SYNC Start=6000><P Class=KRCC>셋째\n<P Class=ENCC>Third\n"
            + "</BODY></SAMI>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // plays the player's part, as MediaPlayerActivity.PlayerMediaTimeProvider does
    private static class Player implements MediaTimeProvider {
        /**
         * Starts nonzero, so reading 0 later proves the track reported success through onPrepared.
         */
        int result = 1;
        ArrayList<String> titles = new ArrayList<>();
        String text;

        @Override public void notifyAt(long timeUs, OnMediaTimeListener listener) { }
        @Override public void scheduleUpdate(OnMediaTimeListener listener, String filePath, String language, String charset) { }
        /**
         * Only this overload does work. It calls initialize at once, so result and titles are
         * already set when setTimeProvider returns.
         */
        @Override public void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> smiList) {
            listener.initialize(smiList);
        }
        @Override public void cancelNotifications(OnMediaTimeListener listener) { }
        @Override public long getCurrentTimeUs(boolean precise, boolean monotonic) { return 0; }
        @Override public void onPrepared(int result) { }
        /**
         * The expected titles are the class names, not the entry's "자막", so the list handed back
         * is the track's own.
         */
        @Override public void onPrepared(int result, ArrayList<SubtitlesData> parsedData) {
            this.result = result;
            for (SubtitlesData data : parsedData) titles.add(data.subtitlesTitle);
        }
        @Override public void onData(SmiData data) {
            text = data.getText();
        }
    }

    static SubtitlesData entry(File file, String charset, String title) {
        SubtitlesData data = new SubtitlesData();
        data.subtitlesPath = file.getAbsolutePath();
        data.subtitlesCharSet = charset;
        data.subtitlesTitle = title;
        return data;
    }

    private File write(String name, String text, String charset) throws Exception {
        File file = folder.newFile(name);
        // The bytes are encoded in the charset named in the entry, so reading them back right
        // depends on that charset being used.
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        return file;
    }

    @Test
    public void givesTheSyncTextInForceForEachLanguage() throws Exception {
        File smi = write("two.smi", TWO_LANGUAGES, "UTF-8");
        Player player = new Player();
        MultiSmiTrack track = new MultiSmiTrack();

        track.setTimeProvider(player, new ArrayList<>(Arrays.asList(entry(smi, "UTF-8", "자막"))));

        assertEquals(0, player.result);
        assertEquals(Arrays.asList("한국어", "English"), player.titles);
        track.onTimedEvent(0, 500);
        assertEquals("", player.text);
        // 2999 ms is still inside the 1000 ms cue; the &nbsp; SYNC takes over at exactly 3000.
        track.onTimedEvent(0, 2999);
        assertEquals("안녕하세요", player.text);
        track.onTimedEvent(0, 3000);
        assertEquals("", player.text);
        track.onTimedEvent(0, 5500);
        // A <br> inside a cue is passed on as is.
        assertEquals("둘째<br>줄", player.text);
        track.onTimedEvent(0, 7000);
        assertEquals("셋째", player.text);
        // No new time is given, so the track shows the new language at the last time, 7000 ms.
        track.refreshSubtitles(1);
        assertEquals("Third", player.text);
        track.onTimedEvent(1, 1000);
        assertEquals("Hello", player.text);
        // the KRCC-only SYNC at 5000 leaves English cleared since 3000
        track.onTimedEvent(1, 5500);
        assertEquals("", player.text);
    }

    @Test
    public void readsEachFileInItsCharsetAndDropsMissingOrUnreadableOnes() throws Exception {
        File eucKr = write("ko.smi", "<SAMI><BODY><SYNC Start=0><P>가나다 한글<SYNC Start=2000><P>&nbsp;</BODY></SAMI>", "EUC-KR");
        File notSmi = write("bad.smi", "not subtitles", "UTF-8");
        File missing = new File(folder.getRoot(), "missing.smi");
        Player player = new Player();
        MultiSmiTrack track = new MultiSmiTrack();

        // A missing file with a null charset is skipped. A file without STYLE classes keeps the
        // entry's own title.
        track.setTimeProvider(player, new ArrayList<>(Arrays.asList(entry(missing, null, "없음"), entry(eucKr, "EUC-KR", "한국어"))));
        track.onTimedEvent(0, 1000);

        assertEquals(0, player.result);
        assertEquals(Arrays.asList("한국어"), player.titles);
        assertEquals("가나다 한글", player.text);

        Player failed = new Player();
        // When every entry fails, the result is nonzero and no titles are reported.
        new MultiSmiTrack().setTimeProvider(failed, new ArrayList<>(Arrays.asList(entry(missing, null, "a"), entry(notSmi, "UTF-8", "b"))));
        assertNotEquals(0, failed.result);
        assertEquals(0, failed.titles.size());
    }
}
