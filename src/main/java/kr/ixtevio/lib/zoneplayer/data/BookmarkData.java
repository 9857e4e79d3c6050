package kr.ixtevio.lib.zoneplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 북마크. startTime은 초 단위 문자열, flag "1"은 재생 중에 추가된 북마크
 */
public class BookmarkData implements Parcelable {
    public static final Creator<BookmarkData> CREATOR = new Creator<BookmarkData>() {
        @Override
        public BookmarkData createFromParcel(Parcel in) {
            return new BookmarkData(in);
        }

        @Override
        public BookmarkData[] newArray(int size) {
            return new BookmarkData[size];
        }
    };

    public int index;
    public String title;
    public String startTime;
    public String flag;

    public BookmarkData() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side requires
     * changing the other.
     */
    private BookmarkData(Parcel in) {
        index = in.readInt();
        title = in.readString();
        startTime = in.readString();
        flag = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(title);
        dest.writeString(startTime);
        dest.writeString(flag);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }
}
