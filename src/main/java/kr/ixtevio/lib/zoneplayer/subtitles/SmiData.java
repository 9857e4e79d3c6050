package kr.ixtevio.lib.zoneplayer.subtitles;

/**
 * One SYNC of one language: its start time (ms) and its HTML text, empty when it clears the screen.
 */
public class SmiData {
    /**
     * Final, so shared instances such as EMPTY cannot change.
     */
    private final long time;
    private final String text;

    public SmiData(long time, String text) {
        this.time = time;
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }
}
