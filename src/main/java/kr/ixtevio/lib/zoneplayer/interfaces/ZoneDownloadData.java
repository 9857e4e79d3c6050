package kr.ixtevio.lib.zoneplayer.interfaces;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;

/**
 * Parcelable record describing a downloaded item. writeToParcel and readFromParcel must list the
 * fields in the same order and with the same types. Adding a field to only one side corrupts every
 * field after it.
 */
public class ZoneDownloadData implements Parcelable {
    public static final Creator<ZoneDownloadData> CREATOR = new Creator<ZoneDownloadData>() {
        @Override
        public ZoneDownloadData[] newArray(int size) {
            return new ZoneDownloadData[size];
        }

        @Override
        public ZoneDownloadData createFromParcel(Parcel in) {
            return new ZoneDownloadData(in);
        }
    };
    public ArrayList<SubtitlesData> arrayListSubtitles;
    public ArrayList<BookmarkData> arrayListBookmark;
    public long certEndTime;
    public long certStartTime;
    public String courseID;
    public Bitmap courseImage;
    public String courseImagePath;
    public String courseName;
    public String siteInfo;
    public int siteSeq;
    public String courseURL;
    public int courseSeq;
    public long createTime;
    public String drmID;
    public String drmTime;
    public String drmURL;
    public String durationTime;
    public String etcInfo;
    public String extInfo;
    public String fileName;
    public String filePath;
    public long fileSize;
    public int fileID;
    public byte isCert;
    public byte isDrmAuth;
    public String isWbi;
    public long lastTime;
    public int lectureAllSeq;
    public String lectureID;
    public String lectureImagePath;
    public String lectureName;
    public int lectureSeq;
    public String lmsTime;
    public String lmsURL;
    public String playCurTime;
    public String playURL;
    public String playMaxTime;
    public String pID;
    public Bitmap picture;
    public byte pictureParsed;
    public String progressTime;
    public int progressRate;
    public String reqVersion;
    public String siteID;
    public String siteImagePath;
    public String siteName;
    public String studyTime;
    public String teacherName;
    public long totalSize;
    public String userID;
    public String userKey;
    public String videoQuality;
    public String videoQualityName;
    public ArrayList<Wbi> wbiArrayList;
    public int wbiStartIndex;
    public int lmsID;
    public int limitUseTime;
    public String useLimitMessage;

    /**
     * The defaults are set before readFromParcel because readList appends into the lists already
     * created; a null list would throw.
     */
    public ZoneDownloadData(Parcel in) {
        wbiArrayList = new ArrayList<>();
        fileID = -1;
        userKey = "";
        etcInfo = "";
        extInfo = "";
        arrayListSubtitles = new ArrayList<>();
        lmsID = -1;
        playCurTime = "";
        studyTime = "";
        progressTime = "";
        arrayListBookmark = new ArrayList<>();
        readFromParcel(in);
    }

    public ZoneDownloadData() {
        wbiArrayList = new ArrayList<>();
        fileID = -1;
        userKey = "";
        etcInfo = "";
        extInfo = "";
        arrayListSubtitles = new ArrayList<>();
        lmsID = -1;
        playCurTime = "";
        studyTime = "";
        progressTime = "";
        arrayListBookmark = new ArrayList<>();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(siteID);
        dest.writeString(siteName);
        dest.writeString(siteInfo);
        dest.writeString(siteImagePath);
        dest.writeInt(siteSeq);
        dest.writeString(userID);
        dest.writeString(isWbi);
        dest.writeInt(wbiStartIndex);
        // List elements go through writeValue, so Wbi must be a type that Parcel can write.
        dest.writeList(wbiArrayList);

        dest.writeInt(fileID);
        dest.writeString(reqVersion);
        dest.writeString(fileName);
        dest.writeString(videoQuality);
        dest.writeString(videoQualityName);
        dest.writeLong(fileSize);
        dest.writeString(durationTime);
        dest.writeString(userKey);
        dest.writeString(etcInfo);
        dest.writeString(extInfo);

        dest.writeString(courseID);
        dest.writeString(courseName);
        // A null bitmap is allowed here; readParcelable returns null for it.
        dest.writeParcelable(courseImage, flags);
        dest.writeString(courseImagePath);
        dest.writeString(teacherName);
        dest.writeString(lectureID);
        dest.writeString(lectureName);
        dest.writeString(lectureImagePath);
        dest.writeInt(courseSeq);
        dest.writeInt(lectureSeq);
        dest.writeInt(lectureAllSeq);
        dest.writeList(arrayListSubtitles);
        dest.writeString(drmURL);
        dest.writeString(drmTime);
        dest.writeInt(lmsID);
        dest.writeString(lmsURL);
        dest.writeString(lmsTime);
        dest.writeString(playCurTime);
        dest.writeString(studyTime);
        dest.writeString(progressTime);
        dest.writeInt(progressRate);
        dest.writeList(arrayListBookmark);
        dest.writeString(pID);
        dest.writeString(drmID);
        dest.writeByte(isDrmAuth);
        dest.writeInt(limitUseTime);
        dest.writeString(useLimitMessage);
        dest.writeString(courseURL);
        dest.writeString(filePath);
        dest.writeParcelable(picture, flags);
        dest.writeByte(pictureParsed);
        dest.writeByte(isCert);
        dest.writeLong(createTime);
        dest.writeLong(certStartTime);
        dest.writeLong(certEndTime);
        dest.writeLong(totalSize);
        dest.writeLong(lastTime);
        dest.writeString(playURL);
        dest.writeString(playMaxTime);
    }

    /**
     * Mirrors writeToParcel field for field. The lists are read with their element classes' loader.
     */
    public void readFromParcel(Parcel in) {
        siteID =  in.readString();
        siteName = in.readString();
        siteInfo = in.readString();
        siteImagePath = in.readString();
        siteSeq = in.readInt();
        userID = in.readString();
        isWbi = in.readString();
        wbiStartIndex = in.readInt();
        // readList appends to the list rather than replacing it, so calling this again on the same
        // object duplicates the entries.
        in.readList(wbiArrayList, Wbi.class.getClassLoader());

        fileID = in.readInt();
        reqVersion = in.readString();
        fileName = in.readString();
        videoQuality = in.readString();
        videoQualityName = in.readString();
        fileSize = in.readLong();
        durationTime = in.readString();
        userKey = in.readString();
        etcInfo = in.readString();
        extInfo = in.readString();

        courseID = in.readString();
        courseName = in.readString();
        courseImage = in.readParcelable(Bitmap.class.getClassLoader());
        courseImagePath = in.readString();
        teacherName = in.readString();
        lectureID = in.readString();
        lectureName = in.readString();
        lectureImagePath = in.readString();
        courseSeq = in.readInt();
        lectureSeq = in.readInt();
        lectureAllSeq = in.readInt();
        in.readList(arrayListSubtitles, SubtitlesData.class.getClassLoader());
        drmURL = in.readString();
        drmTime = in.readString();
        lmsID = in.readInt();
        lmsURL = in.readString();
        lmsTime = in.readString();
        playCurTime = in.readString();
        studyTime = in.readString();
        progressTime = in.readString();
        progressRate = in.readInt();
        in.readList(arrayListBookmark, BookmarkData.class.getClassLoader());
        pID = in.readString();
        drmID = in.readString();
        isDrmAuth = in.readByte();
        limitUseTime = in.readInt();
        useLimitMessage = in.readString();
        courseURL = in.readString();
        filePath = in.readString();
        picture = in.readParcelable(Bitmap.class.getClassLoader());
        pictureParsed = in.readByte();
        isCert = in.readByte();
        createTime = in.readLong();
        certStartTime = in.readLong();
        certEndTime = in.readLong();
        totalSize = in.readLong();
        lastTime = in.readLong();
        playURL = in.readString();
        playMaxTime = in.readString();
    }

    public int describeContents() {
        return 0;
    }
}
