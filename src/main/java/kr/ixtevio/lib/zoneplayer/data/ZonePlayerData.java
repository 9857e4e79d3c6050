package kr.ixtevio.lib.zoneplayer.data;

import java.util.ArrayList;

public class ZonePlayerData {

	/**
	 * All lists start empty rather than null, so callers can iterate them without a null check.
	 */
	public ArrayList<MrlData> arrayListMrl = new ArrayList<MrlData>();
	public ArrayList<SubtitlesData> arrayListSubtitles = new ArrayList<SubtitlesData>();
	public ArrayList<Wbi> arrayListWbi = new ArrayList<Wbi>();
	public ArrayList<BookmarkData> arrayListBookmark = new ArrayList<BookmarkData>();
	public ArrayList<IndexData> arrayListIndex = new ArrayList<IndexData>();
	/**
	 * Playback rate choices held as boxed floats; the list may be empty.
	 */
	public ArrayList<Float> mRateUseList = new ArrayList<Float>();
	public ArrayList<Float> mTimeUseList = new ArrayList<Float>();

	public String siteID;
	public String userID;
	public String courseName;
	public String courseID;
	public String lectureID;
	public String lectureName;
	public String playTitle;
	/**
	 * Times arrive as strings and need parsing before arithmetic.
	 */
	public String studyTime;
	public String progressTime;
	public String playCurTime;
	public String durationTime;
	public String lmsURL;
	public String drmURL;
	public String lmsTime;
	public String drmTime;
	public String authURL;
	public String authTime;

	public String lmsID;
	public String drmID;
	public String prevData;
	public String nextData;
	public String wbiStartIndex;
	/**
	 * Off flags are kept as strings, in the same form as the string codes in IntentDataDefine.
	 */
	public String bookmarkOff;
	public String rateOff;
	public String mrl;
	
	public String reqVersion;
	

	/**
	 * Parsed numeric times, separate from the string fields above.
	 */
	public float mNormalTime;
	public float mRateTime;
	
	public String isLocalPlay;
	
	public String imageURL;
	public String extInfo;
	public boolean isWbi;
	public String fileID;

	public int videoWidth;
	public int videoHeight;

	public int subtitlesIndex;
	/**
	 * Kept as an int rather than a boolean, so values other than zero and one are possible.
	 */
	public int isDrmAuth;
	public int limitUseTime;

	public String useLimitMessage;
	
	public String pID;
}
