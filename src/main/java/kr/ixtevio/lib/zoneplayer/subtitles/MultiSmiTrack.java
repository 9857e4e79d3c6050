package kr.ixtevio.lib.zoneplayer.subtitles;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * SMI track over the lecture's subtitle files: each language of each file is one selectable
 * subtitle. The player sends the time every 500 ms; the track hands it the SYNC text then in force.
 */
public class MultiSmiTrack implements MediaTimeProvider.OnMediaTimeListener {
    /**
     * One shared instance, so the identity check in deliver sends the clearing only once between
     * texts.
     */
    private static final SmiData EMPTY = new SmiData(0, "");

    private MediaTimeProvider mTimeProvider;
    /**
     * volatile so that a list built by initialize on another thread is seen whole by deliver.
     */
    private volatile ArrayList<ArrayList<SmiData>> mTracks = new ArrayList<>();
    private int mLanguage;
    /**
     * -1 means no time has come from the player yet.
     */
    private long mLastTime = -1;
    private SmiData mLastData;

    public void setTimeProvider(MediaTimeProvider timeProvider, ArrayList<SubtitlesData> subtitlesList) {
        // Cancels the old provider before scheduling the new one, so it no longer calls back.
        if (mTimeProvider != null) {
            mTimeProvider.cancelNotifications(this);
        }
        mTimeProvider = timeProvider;
        if (mTimeProvider != null) {
            mTimeProvider.scheduleUpdate(this, subtitlesList);
        }
    }

    @Override
    public void initialize(ArrayList<SubtitlesData> subtitlesList) {
        ArrayList<ArrayList<SmiData>> tracks = new ArrayList<>();
        ArrayList<SubtitlesData> parsedData = new ArrayList<>();
        for (SubtitlesData sub : subtitlesList) {
            ArrayList<SmiParser.Language> languages = load(sub.subtitlesPath, sub.subtitlesCharSet);
            for (SmiParser.Language language : languages) {
                SubtitlesData data = new SubtitlesData();
                data.subtitlesID = tracks.size();
                // A file with one language keeps its given title. With several, each takes the
                // Name from the SMI head, or else its class key.
                data.subtitlesTitle = languages.size() == 1 && StringUtil.isNotBlank(sub.subtitlesTitle) ? sub.subtitlesTitle : language.name;
                data.subtitlesURL = sub.subtitlesURL;
                data.subtitlesPath = sub.subtitlesPath;
                data.subtitlesCharSet = sub.subtitlesCharSet;
                parsedData.add(data);
                tracks.add(language.syncs);
            }
        }
        setTracks(tracks);
        // -1 when no file gave any language.
        mTimeProvider.onPrepared(tracks.isEmpty() ? -1 : 0, parsedData);
    }

    @Override
    public void initialize(String filePath, String charset) {
        initialize(filePath, null, charset);
    }

    @Override
    public void initialize(String filePath, String language, String charset) {
        ArrayList<ArrayList<SmiData>> tracks = new ArrayList<>();
        for (SmiParser.Language l : load(filePath, charset)) {
            // A blank language keeps all languages. Otherwise the class is compared ignoring case,
            // since the parser stores keys upper-cased.
            if (StringUtil.isBlank(language) || l.key.equalsIgnoreCase(language)) {
                tracks.add(l.syncs);
            }
        }
        setTracks(tracks);
        mTimeProvider.onPrepared(tracks.isEmpty() ? -1 : 0);
    }

    public void onTimedEvent(int language, long timeMs) {
        if (language != mLanguage) {
            mLanguage = language;
            // Forgetting the last text makes the new language's text go out even when it is the
            // same object, e.g. both EMPTY.
            mLastData = null;
        }
        mLastTime = timeMs;
        deliver();
    }

    // switches at once, at the last time the player sent
    public void refreshSubtitles(int language) {
        mLanguage = language;
        mLastData = null;
        // Before the first time arrives, nothing is sent.
        if (mLastTime >= 0) {
            deliver();
        }
    }

    private void setTracks(ArrayList<ArrayList<SmiData>> tracks) {
        mTracks = tracks;
        // New tracks: forget the last text and time, so refreshSubtitles waits for the next time.
        mLastData = null;
        mLastTime = -1;
    }

    private void deliver() {
        // One read of the volatile, so the whole loop uses one list.
        ArrayList<ArrayList<SmiData>> tracks = mTracks;
        SmiData data = EMPTY;
        if (mLanguage >= 0 && mLanguage < tracks.size()) {
            for (SmiData sync : tracks.get(mLanguage)) {
                // The syncs are sorted, so the last one not after the time is in force. With syncs
                // at 1000 and 4000, time 3500 gives the first and time 500 gives EMPTY.
                if (sync.getTime() > mLastTime) break;
                data = sync;
            }
        }
        // An identity compare: only a different sync is sent.
        if (data != mLastData && mTimeProvider != null) {
            mLastData = data;
            mTimeProvider.onData(data);
        }
    }

    // a missing or unreadable file gives no language
    private static ArrayList<SmiParser.Language> load(String path, String charset) {
        try (InputStream in = new FileInputStream(path)) {
            return SmiParser.parse(in, charset);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
