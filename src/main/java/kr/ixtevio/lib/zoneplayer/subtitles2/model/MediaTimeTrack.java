package kr.ixtevio.lib.zoneplayer.subtitles2.model;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiData;
import kr.ixtevio.lib.zoneplayer.subtitles.SmiParser;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Cue track over the lecture's SMI files (the same files as MultiSmiTrack): each language of each
 * file is one selectable subtitle, its SYNCs turned into cues with an end time.
 */
public class MediaTimeTrack implements MediaTimeProvider.OnMediaTimeListener {
    /**
     * Sent to clear the text. deliver compares cues by identity, so EMPTY goes out once per gap,
     * not on every tick.
     */
    private static final SubtitlesCue EMPTY = new SubtitlesCue(0, 0, "");

    private MediaTimeProvider mTimeProvider;
    /**
     * Always replaced by a whole new list and never changed in place, so the copy deliver takes
     * stays consistent.
     */
    private volatile ArrayList<ArrayList<SubtitlesCue>> mTracks = new ArrayList<>();
    private int mLanguage;
    private long mLastTime = -1;
    private SubtitlesCue mLastCue;

    public void setTimeProvider(MediaTimeProvider timeProvider, ArrayList<SubtitlesData> subtitlesList) {
        if (mTimeProvider != null) {
            mTimeProvider.cancelNotifications(this);
        }
        mTimeProvider = timeProvider;
        if (mTimeProvider != null) {
            mTimeProvider.scheduleUpdate(this, subtitlesList);
        }
    }

    @Override
    public void initialize(Context context, ArrayList<SubtitlesData> subtitlesList) {
        ArrayList<ArrayList<SubtitlesCue>> tracks = new ArrayList<>();
        ArrayList<String> languages = new ArrayList<>();
        for (SubtitlesData sub : subtitlesList) {
            ArrayList<SmiParser.Language> parsed = load(context, sub.subtitlesPath, sub.subtitlesCharSet);
            for (SmiParser.Language language : parsed) {
                // A file with one language shows its title when the title is not blank. Otherwise
                // the SMI language name is used.
                languages.add(parsed.size() == 1 && StringUtil.isNotBlank(sub.subtitlesTitle) ? sub.subtitlesTitle : language.name);
                tracks.add(cues(language.syncs));
            }
        }
        mTracks = tracks;
        // Forgets the last cue so the first tick after loading sends a cue even if nothing changed
        // on screen.
        mLastCue = null;
        mLastTime = -1;
        mTimeProvider.onPrepared(tracks.isEmpty() ? -1 : 0, languages);
    }

    @Override
    public void onStop() {
        mTracks = new ArrayList<>();
        mLastCue = null;
        mLastTime = -1;
    }

    public void onTimedEvent(int language, long timeMs) {
        // A new language number resets the last cue, so the current text of that language is sent
        // right away.
        if (language != mLanguage) {
            mLanguage = language;
            mLastCue = null;
        }
        mLastTime = timeMs;
        deliver();
    }

    // switches at once, at the last time the player sent
    public void refreshSubtitles(int language) {
        refreshSubtitlesReserved(language);
        // Before the first tick there is no time to show a cue for, so only the choice is kept.
        if (mLastTime >= 0) {
            deliver();
        }
    }

    // switches from the next time the player sends (a remembered choice, set before playback runs)
    public void refreshSubtitlesReserved(int language) {
        mLanguage = language;
        mLastCue = null;
    }

    private void deliver() {
        ArrayList<ArrayList<SubtitlesCue>> tracks = mTracks;
        SubtitlesCue cue = EMPTY;
        if (mLanguage >= 0 && mLanguage < tracks.size()) {
            for (SubtitlesCue c : tracks.get(mLanguage)) {
                // Relies on cues being in SYNC order. The last cue that started at or before the
                // time and has not ended wins. With cues [1000,3000) and [3000,5000), time 3000
                // shows the second.
                if (c.startTime > mLastTime) break;
                if (mLastTime < c.endTime) cue = c;
            }
        }
        // Only a change is sent; the same cue on later ticks is not resent.
        if (cue != mLastCue && mTimeProvider != null) {
            mLastCue = cue;
            mTimeProvider.onData(cue);
        }
    }

    // a cue lasts until the next SYNC of its language; clearing SYNCs make none
    private static ArrayList<SubtitlesCue> cues(ArrayList<SmiData> syncs) {
        ArrayList<SubtitlesCue> cues = new ArrayList<>();
        for (int i = 0; i < syncs.size(); i++) {
            SmiData sync = syncs.get(i);
            // The last SYNC has no end. With SYNCs "A" at 1000, "B" at 1000 and "" at 4000, A is
            // dropped (its end 1000 is not after its start), B runs 1000 to 4000, and the empty
            // SYNC makes no cue.
            long end = i + 1 < syncs.size() ? syncs.get(i + 1).getTime() : Long.MAX_VALUE;
            if (!sync.getText().isEmpty() && end > sync.getTime()) {
                cues.add(new SubtitlesCue(sync.getTime(), end, sync.getText()));
            }
        }
        return cues;
    }

    // a content:// or file:// path is opened through the resolver; a missing or unreadable file gives no language
    private static ArrayList<SmiParser.Language> load(Context context, String path, String charset) {
        // An exception while opening, including from a null path, is caught below like one from
        // parsing.
        try (InputStream in = path.contains("://") ? context.getContentResolver().openInputStream(Uri.parse(path)) : new FileInputStream(path)) {
            return SmiParser.parse(in, charset);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
