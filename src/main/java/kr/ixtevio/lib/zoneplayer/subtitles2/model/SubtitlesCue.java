package kr.ixtevio.lib.zoneplayer.subtitles2.model;

/**
 * A text shown from startTime up to (not including) endTime, in ms. HTML, as in the SMI file.
 */
public class SubtitlesCue {
    /**
     * Package-private, so only this package reads the times. The last cue of a language ends at
     * Long.MAX_VALUE.
     */
    final long startTime;
    final long endTime;
    private final String text;

    public SubtitlesCue(long startTime, long endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
