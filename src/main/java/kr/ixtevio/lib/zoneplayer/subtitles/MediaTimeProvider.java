package kr.ixtevio.lib.zoneplayer.subtitles;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player's side of an SMI track (after android.media.MediaTimeProvider): it hands the track its
 * files through scheduleUpdate and shows what the track sends back. A result of 0 means ready.
 */
public interface MediaTimeProvider {
    void notifyAt(long timeUs, OnMediaTimeListener listener);

    void scheduleUpdate(OnMediaTimeListener listener, String filePath, String language, String charset);

    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesList);

    void cancelNotifications(OnMediaTimeListener listener);

    long getCurrentTimeUs(boolean precise, boolean monotonic) throws IllegalStateException;

    /**
     * MultiSmiTrack sends -1 when no language was found.
     */
    void onPrepared(int result);

    /**
     * parsedData has one entry per selectable language. Its subtitlesID is the index for
     * onTimedEvent.
     */
    void onPrepared(int result, ArrayList<SubtitlesData> parsedData);

    /**
     * Called only when the shown text changes. Empty text clears the screen.
     */
    void onData(SmiData data);

    interface OnMediaTimeListener {
        void initialize(String filePath, String charset);

        // language: the P class to keep
        void initialize(String filePath, String language, String charset);

        void initialize(ArrayList<SubtitlesData> subtitlesList);
    }
}
