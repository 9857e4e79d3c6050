package kr.ixtevio.lib.zoneplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 자막 정보. ZoneDownloadData가 writeList로 함께 넘기므로 Parcelable
 */
public class SubtitlesData implements Parcelable {
    /**
     * Parcel looks this field up by the name CREATOR.
     */
    public static final Creator<SubtitlesData> CREATOR = new Creator<SubtitlesData>() {
        @Override
        public SubtitlesData createFromParcel(Parcel in) {
            return new SubtitlesData(in);
        }

        @Override
        public SubtitlesData[] newArray(int size) {
            return new SubtitlesData[size];
        }
    };

    /**
     * MultiSmiTrack sets this to the track index that onTimedEvent and refreshSubtitles take as
     * language.
     */
    public int subtitlesID;
    public String subtitlesTitle;
    public String subtitlesURL;
    public String subtitlesPath;
    public String subtitlesCharSet;

    public SubtitlesData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Change both together, or every later field
     * is misread.
     */
    private SubtitlesData(Parcel in) {
        subtitlesID = in.readInt();
        subtitlesTitle = in.readString();
        subtitlesURL = in.readString();
        subtitlesPath = in.readString();
        subtitlesCharSet = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(subtitlesID);
        dest.writeString(subtitlesTitle);
        dest.writeString(subtitlesURL);
        dest.writeString(subtitlesPath);
        dest.writeString(subtitlesCharSet);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
