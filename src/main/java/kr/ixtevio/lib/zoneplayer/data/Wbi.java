package kr.ixtevio.lib.zoneplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Plain holder with no equals override, so list lookups compare by reference.
 * Parcelable because ZoneDownloadData writes its list with writeList.
 */
public class Wbi implements Parcelable {
	public static final Creator<Wbi> CREATOR = new Creator<Wbi>() {
		@Override
		public Wbi createFromParcel(Parcel in) {
			return new Wbi(in);
		}

		@Override
		public Wbi[] newArray(int size) {
			return new Wbi[size];
		}
	};

	public String id;
	public String title;
	public String url;
	public String path;
	public String extInfo;
	public String certCode;

	public Wbi() {
	}

	private Wbi(Parcel in) {
		id = in.readString();
		title = in.readString();
		url = in.readString();
		path = in.readString();
		extInfo = in.readString();
		certCode = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(path);
		dest.writeString(extInfo);
		dest.writeString(certCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
