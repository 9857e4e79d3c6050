package kr.ixtevio.lib.zoneplayer.interfaces;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;

import java.util.List;

/**
 * The subclass's writeToParcel and readFromParcel replace the parent's and do not call super. Only
 * the fields listed here cross a parcel; subtitles are the only inherited data they carry.
 */
public class ZoneDownloadReqData extends ZoneDownloadData implements Parcelable {
    public static final Creator<ZoneDownloadReqData> CREATOR = new Creator<ZoneDownloadReqData>() {
        @Override
        public ZoneDownloadReqData[] newArray(int size) {
            return new ZoneDownloadReqData[size];
        }

        @Override
        public ZoneDownloadReqData createFromParcel(Parcel in) {
            return new ZoneDownloadReqData(in);
        }
    };
    public int certificateCode;
    public String certificateMsg;
    public String courseImageURL;
    public int downloadID;
    public int downloadIndex;
    public int downloadLocation;
    public String downloadMsg;
    public long downloadSize;
    public int downloadStatus;
    public long downloadTime;
    public String downURL;
    public String jsonStringBookmark;
    public String jsonStringSubtitles;
    public String lectureImageURL;
    public int wbiCurrentItem;
    public int wbiItemSize;
    public int downloadResult;

    /**
     * The parent's no-argument constructor runs first, so the inherited lists exist before
     * readFromParcel appends to them.
     */
    public ZoneDownloadReqData(Parcel in) {
        downloadStatus = 0;
        downloadResult = 0;
        readFromParcel(in);
    }

    public ZoneDownloadReqData() {
        downloadStatus = 0;
        downloadResult = 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(downloadID);
        dest.writeList(arrayListSubtitles);
        dest.writeString(courseImageURL);
        dest.writeString(lectureImageURL);
        dest.writeString(jsonStringSubtitles);
        dest.writeString(jsonStringBookmark);
        dest.writeString(downURL);
        dest.writeInt(downloadIndex);
        dest.writeInt(downloadStatus);
        dest.writeInt(downloadResult);
        dest.writeInt(downloadLocation);
        dest.writeString(downloadMsg);
        dest.writeLong(downloadTime);
        dest.writeLong(downloadSize);
        dest.writeInt(wbiItemSize);
        dest.writeInt(wbiCurrentItem);
        dest.writeInt(certificateCode);
        dest.writeString(certificateMsg);
    }

    /**
     * This must stay in the same order as this class's writeToParcel, not the parent's.
     */
    public void readFromParcel(Parcel in) {
        downloadID = in.readInt();
        // Appends to the inherited subtitle list rather than replacing it.
        in.readList(arrayListSubtitles, List.class.getClassLoader());
        courseImageURL = in.readString();
        lectureImageURL = in.readString();
        jsonStringSubtitles = in.readString();
        jsonStringBookmark = in.readString();
        downURL = in.readString();
        downloadIndex = in.readInt();
        downloadStatus = in.readInt();
        downloadResult = in.readInt();
        downloadLocation = in.readInt();
        downloadMsg = in.readString();
        downloadTime = in.readLong();
        downloadSize = in.readLong();
        wbiItemSize = in.readInt();
        wbiCurrentItem = in.readInt();
        certificateCode = in.readInt();
        certificateMsg = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Serialises all public fields, inherited ones included, into pretty JSON. This includes the
     * Bitmap fields.
     */
    public String toString() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }
}
