package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;

/**
 * The player's side of a MediaTimeTrack: it hands the track its files through scheduleUpdate and
 * shows the cues the track sends back. A result of 0 means ready.
 */
public interface MediaTimeProvider {
    void scheduleUpdate(OnMediaTimeListener listener, ArrayList<SubtitlesData> subtitlesList);

    void cancelNotifications(OnMediaTimeListener listener);

    /**
     * result is -1 when no file gave a language. The position in languages is the language number
     * used by onTimedEvent and refreshSubtitles.
     */
    void onPrepared(int result, ArrayList<String> languages);

    void onData(SubtitlesCue cue);

    interface OnMediaTimeListener {
        void initialize(Context context, ArrayList<SubtitlesData> subtitlesList);

        void onStop();
    }
}
