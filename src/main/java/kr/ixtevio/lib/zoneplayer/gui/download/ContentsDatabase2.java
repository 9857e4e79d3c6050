package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kr.co.ixtevio.lib.zonedrm.CertificateInfo;
import kr.co.ixtevio.lib.zonedrm.LibZoneDRM;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.RemoveItem;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * Wraps two SQLite files. contents.db holds the downloaded files and their related rows, and
 * download.request.db holds queued download requests. Rows across tables are linked only through
 * file_id or download_id values; SQLite enforces no foreign keys here, so deletes of related rows
 * are done by hand.
 */
public class ContentsDatabase2 {	
	public static final String DB_DOWNLOAD_REQUEST		= "download.request.db";
	private final String DB_CONTENTS					= "contents.db";
	private final int DB_VERSION						= 5;
	private final int NO_DATA							= -1;
	private final String TABLE_SITE_INFO				= "site_info";
	private final String TABLE_FILE_INFO				= "file_info";
	private final String TABLE_COURSE_INFO				= "course_info";
	private final String TABLE_WBI_INFO					= "wbi_info";
	private final String TABLE_LMS_INFO					= "lms_info";
	private final String TABLE_SUBTITLES_INFO			= "subtitles_info";
	private final String TABLE_BOOKMARK_INFO			= "bookmark_info";
	private final String TABLE_LATEST_INFO				= "latest_info";
	
	private final String SITE_ID						= "site_id";
	private final String SITE_NAME						= "site_name";
	private final String SITE_INFO						= "site_info";
	private final String SITE_IMAGE_PATH				= "site_image_path";
	private final String SITE_SEQ						= "site_seq";
	private final String FILE_ID 						= "file_id";	// 고유 번호. AUTO INCREMENT => 수정 금지, 이 필드를 기본키(PK)로 지정한다.

	private final String USER_ID						= "user_id";
	private final String IS_WBI							= "is_wbi";
	private final String WBI_START_INDEX				= "wbi_start_index";
	private final String FILE_NAME						= "file_name";
	private final String FILE_PATH						= "file_path";
	private final String FILE_SIZE						= "file_size";
	private final String VIDEO_QUALITY					= "video_quality";				// 동영상 화질
	private final String VIDEO_QUALITY_NAME				= "video_quality_name";			// 동영상 화질 이름
	private final String IS_CERT						= "is_cert";
	private final String CERT_START_TIME				= "cert_start_time";
	private final String CERT_END_TIME					= "cert_end_time";
	private final String DURATION_TIME					= "duration_time";
	private final String EXT_INFO						= "ext_info";
	private final String LECTURE_ID						= "lecture_id";
	private final String LECTURE_NAME					= "lecture_name";
	private final String LECTURE_IMAGE_PATH				= "lecture_image_path";
	private final String LECTURE_SEQ					= "lecture_seq";					// 같은 코스 내 순서
	private final String LECTURE_ALL_SEQ				= "lecture_all_seq";				// 전체 목록에서의 순서
	private final String CREATE_TIME					= "create_time";	
	private final String DRM_URL						= "drm_url";
	private final String DRM_TIME						= "drm_time";
	private final String PID							= "pid";
	private final String DRM_ID							= "drm_id";
	private final String IS_DRM_AUTH					= "is_drm_auth";					// drm 인증 성공 여부
	private final String LIMIT_USE_TIME					= "limit_use_time";
	private final String USE_LIMIT_MESSAGE				= "use_list_message";
	private final String LAST_TIME						= "last_time";
	
	private final String COURSE_ID						= "course_id";
	private final String COURSE_NAME					= "course_name";		// 과목 이름
	private final String COURSE_IMAGE_PATH				= "course_image_path";
	private final String TEACHER_NAME					= "teacher_name";		// 강사명
	private final String COURSE_SEQ						= "course_seq";			// 과목 순서
	private final String COURSE_URL						= "course_url";			// 과목 홈페이지 URL

	private final String ID								= "id";					// wbi index
	private final String URL							= "url";
	private final String TITLE							= "title";				// wbi name
	private final String CERT_CODE						= "cert_code";

	private final String LMS_ID							= "lms_id";
	private final String LMS_URL						= "lms_url";
	private final String LMS_TIME						= "lms_time";
	private final String PLAY_CUR_TIME					= "play_cur_time";			// 현재 재생 시간
	private final String STUDY_TIME						= "study_time";				// 총 수강 시간
	private final String PROGRESS_TIME					= "progress_time";			// 진도 학습시간
	private final String PROGRESS_RATE					= "progress_rate";			// 진도율

	private final String SUBTITLES_ID					= "subtitles_id";
	private final String SUBTITLES_TITLE				= "subtitles_title";
	private final String SUBTITLES_URL					= "subtitles_url";
	private final String SUBTITLES_PATH					= "subtitles_path";
	private final String SUBTITLES_CHAR					= "subtitles_char";
	
	private final String BOOKMARK_ID					= "bookmark_id";
	private final String BOOKMARK_TITLE					= "bookmark_title";
	private final String BOOKMARK_TIME					= "bookmark_time";			// 북마크 시작 시간
	
	private final String LATEST_INFO_ID					= "latest_info_id";			// always 0
	private final String MRL							= "mrl";					// 마지막으로 재생한 미디어의 mrl
	private final String PLAY_TITLE						= "play_title";				// standard 또는 local media title
	private final String IS_LOCAL						= "is_local";				// local media 여부
	private final String PLAY_DATE						= "play_date";				// 마지막 플레이 날짜 Long.toString(System.currentTimeMillis())
	
	private final String TABLE_DOWNLOAD_REQ_INFO 		= "download_req_info";
	private final String DOWNLOAD_ID					= "download_id";
	private final String USER_KEY						= "user_key";
	private final String ETC_INFO						= "etc_info";
	private final String COURSE_IMAGE_URL				= "course_image_url";
	private final String LECTURE_IMAGE_URL				= "lecture_image_url";
	private final String SUBTITLES_STRING				= "subtitles_string";
	private final String BOOKMARK_STRING				= "bookmark_string";
	private final String DOWN_URL						= "down_url";
	private final String DOWNLOAD_INDEX					= "download_index";
	private final String DOWNLOAD_STATUS				= "download_status";
	private final String DOWNLOAD_RESULT				= "download_result";		// 다운로드 결과
	private final String DOWNLOAD_LOCATION				= "download_location";		// 다운로드 위치
	private final String DOWNLOAD_MSG					= "download_msg";			// 다운로드 메시지
	private final String DOWNLOAD_TIME					= "download_time";			// 다운로드 요청한 시간
	private final String DOWNLOAD_SIZE					= "download_size";			// 다운로드한 총 사이즈
	private final String DOWNLOAD_WBI_ITEM_SIZE			= "download_wbi_item_size";
	private final String DOWNLOAD_WBI_CURRENT_ITEM		= "download_wbi_current_item";
	private final String TABLE_WBI_DOWNLOAD_REQ_INFO 	= "wbi_download_req_info";
	
	private Context context;
	
	/**
	 * Set from the lms_info row id returned by addLMSInfo or updateLMSInfo. It is -1 if that
	 * insert failed, and stays 0 until one of them has run.
	 */
	private int mLMS_ID_ofCurrentFileID;		// addFileInfo() / updateFileInfo()에서 마지막으로 저장된 LMS ID

	private SQLiteDatabase mDB_Contents;
	private SQLiteDatabase mDB_DownloadRequest;
	
	private static ContentsDatabase2 instance;
	
	/**
	 * Both databases are opened eagerly, so creating the instance can run onCreate or onUpgrade on
	 * the calling thread.
	 */
	private ContentsDatabase2(Context context) {
		this.context = context;
		mDB_Contents = new ContentsDatabaseHelper(context).getWritableDatabase();
		mDB_DownloadRequest = new DownloadRequestDataBaseHelper(context).getWritableDatabase();
	}
	
	/**
	 * The Context passed on the first call is kept for the life of the process; later arguments
	 * are ignored.
	 */
	public static synchronized ContentsDatabase2 getInstance(Context context) {
		if (instance == null)
			instance = new ContentsDatabase2(context);
		
		return instance;
	}
	
	/**
	 * Inserts or updates the site row first, then the file row, then the related rows. Related
	 * rows are written only when the insert returned a row id. On failure fileID is set to -1 and
	 * the method returns -1.
	 */
	public synchronized int addFileInfo(ZoneDownloadData videoInfoData) {
		addSiteInfo(videoInfoData);
		
		ContentValues values = new ContentValues();
		values.put(SITE_ID, 			videoInfoData.siteID);
		values.put(USER_ID, 			videoInfoData.userID);
		values.put(IS_CERT, 			videoInfoData.isCert);
		values.put(CERT_START_TIME, 	videoInfoData.certStartTime);
		values.put(CERT_END_TIME, 		videoInfoData.certEndTime);
		values.put(CREATE_TIME, 		videoInfoData.createTime);
		values.put(COURSE_ID, 			videoInfoData.courseID);
		values.put(LECTURE_ID, 			videoInfoData.lectureID);
		values.put(LECTURE_NAME, 		videoInfoData.lectureName);
		values.put(LECTURE_IMAGE_PATH,	videoInfoData.lectureImagePath);
		values.put(LECTURE_SEQ, 		videoInfoData.lectureSeq);
		values.put(LECTURE_ALL_SEQ, 	videoInfoData.lectureAllSeq);
		values.put(DRM_URL, 			videoInfoData.drmURL);
		values.put(DRM_TIME, 			videoInfoData.drmTime);
		values.put(LMS_ID, 				videoInfoData.lmsID);
		values.put(PID, 				videoInfoData.pID);
		values.put(DRM_ID, 				videoInfoData.drmID);
		values.put(IS_DRM_AUTH, 		videoInfoData.isDrmAuth);
		
		// A WBI entry is stored without file name, path, size, quality or duration. Those live per
		// item in wbi_info instead, so such rows have NULL in those columns.
		if (StringUtil.equals(videoInfoData.isWbi, "1")) {	// Wbi and 일반 파일 구별
			values.put(IS_WBI, 			videoInfoData.isWbi);
			values.put(WBI_START_INDEX, 	videoInfoData.wbiStartIndex);
		}
		else {
			values.put(FILE_NAME, 		videoInfoData.fileName);
			values.put(FILE_PATH, 		videoInfoData.filePath);
			values.put(FILE_SIZE, 		videoInfoData.fileSize);
			values.put(VIDEO_QUALITY, 	videoInfoData.videoQuality);
			values.put(VIDEO_QUALITY_NAME,videoInfoData.videoQualityName);
			values.put(DURATION_TIME, 	videoInfoData.durationTime);
			values.put(EXT_INFO, 			videoInfoData.extInfo);
			values.put(LIMIT_USE_TIME, 	videoInfoData.limitUseTime);
			values.put(USE_LIMIT_MESSAGE,	videoInfoData.useLimitMessage);
		}
		
		int result = (int)mDB_Contents.insert(TABLE_FILE_INFO, "", values);
		videoInfoData.fileID = result;
		if (result > -1) {
			if (StringUtil.equals(videoInfoData.isWbi, "1"))
				addWbiInfo(result, videoInfoData);

			addSubtitlesInfo(result, videoInfoData);
			addCourseInfo(videoInfoData);
			// addBookmarkInfo iterates arrayListBookmark directly, so that list must be non-null
			// here.
			mLMS_ID_ofCurrentFileID = addLMSInfo(result, videoInfoData);
			addBookmarkInfo(result, videoInfoData.arrayListBookmark);
		}

		return result;
	}
	
	/**
	 * Rows are matched by user and file name, not by file_id, so every row sharing that pair gets
	 * the new end time. Returns the number of rows changed.
	 */
	public synchronized int updateFileCertEndTime(ZoneDownloadData videoInfoData) {
		ContentValues values = new ContentValues();
		values.put(CERT_END_TIME, videoInfoData.certEndTime);
		
		int result = mDB_Contents.update(TABLE_FILE_INFO, 
				values,
				USER_ID + "=? and " + FILE_NAME + "=?",
				new String[] {videoInfoData.userID, videoInfoData.fileName});
		return result;
	}
	
	/**
	 * Exactly one of the two sequence columns is written, chosen by the flag. The row is matched
	 * on videoInfoData.fileID.
	 */
	public synchronized int updateFileInfoSeq(ZoneDownloadData videoInfoData, boolean useLectureAllSeq) {
		ContentValues values = new ContentValues();
		if (useLectureAllSeq)
			values.put(LECTURE_ALL_SEQ, videoInfoData.lectureAllSeq);
		else
			values.put(LECTURE_SEQ, 	videoInfoData.lectureSeq);
		
		int result = mDB_Contents.update(TABLE_FILE_INFO, 
				values, 
				FILE_ID + "=?",
				new String[] {Integer.toString(videoInfoData.fileID)});
		return result;
	}
	
	/**
	 * Mirrors addFileInfo but keeps the given fileID. Related rows are refreshed only if a file
	 * row actually matched. Subtitles and WBI items are replaced wholesale; bookmarks are left as
	 * they are.
	 */
	public synchronized int updateFileInfo(int fileID, ZoneDownloadData videoInfoData) {
		addSiteInfo(videoInfoData);
		
		ContentValues values = new ContentValues();
		values.put(SITE_ID, 			videoInfoData.siteID);
		values.put(USER_ID, 			videoInfoData.userID);
		values.put(IS_CERT, 			videoInfoData.isCert);
		values.put(CERT_START_TIME, 	videoInfoData.certStartTime);
		values.put(CERT_END_TIME, 		videoInfoData.certEndTime);
		values.put(CREATE_TIME, 		videoInfoData.createTime);
		values.put(COURSE_ID, 			videoInfoData.courseID);
		values.put(LECTURE_ID, 			videoInfoData.lectureID);
		values.put(LECTURE_NAME, 		videoInfoData.lectureName);
		values.put(LECTURE_IMAGE_PATH,	videoInfoData.lectureImagePath);
		values.put(LECTURE_SEQ, 		videoInfoData.lectureSeq);
		values.put(LECTURE_ALL_SEQ, 	videoInfoData.lectureAllSeq);
		values.put(DRM_URL, 			videoInfoData.drmURL);
		values.put(DRM_TIME, 			videoInfoData.drmTime);
		values.put(LMS_ID, 				videoInfoData.lmsID);
		values.put(PID, 				videoInfoData.pID);
		values.put(DRM_ID, 				videoInfoData.drmID);
		values.put(IS_DRM_AUTH, 		videoInfoData.isDrmAuth);
		
		if (StringUtil.equals(videoInfoData.isWbi, "1")) {
			values.put(IS_WBI, 			videoInfoData.isWbi);
			values.put(WBI_START_INDEX, 	videoInfoData.wbiStartIndex);
		}
		else {
			values.put(FILE_NAME, 		videoInfoData.fileName);
			values.put(FILE_PATH, 		videoInfoData.filePath);
			values.put(FILE_SIZE, 		videoInfoData.fileSize);
			values.put(VIDEO_QUALITY, 	videoInfoData.videoQuality);
			values.put(VIDEO_QUALITY_NAME,videoInfoData.videoQualityName);
			values.put(DURATION_TIME, 	videoInfoData.durationTime);
			values.put(EXT_INFO, 			videoInfoData.extInfo);
			values.put(LIMIT_USE_TIME, 	videoInfoData.limitUseTime);
			values.put(USE_LIMIT_MESSAGE,	videoInfoData.useLimitMessage);
		}
		
		int result = mDB_Contents.update(
										TABLE_FILE_INFO, 
										values, 
										FILE_ID + "=?", 
										new String[] {Integer.toString(fileID)}
										);
		
		if (result > 0) {
			if (StringUtil.equals(videoInfoData.isWbi, "1"))
				updateWbiInfo(fileID, videoInfoData);
			
			updateSubtitlesInfo(fileID, videoInfoData);
			updateCourseInfo(videoInfoData);
			mLMS_ID_ofCurrentFileID = updateLMSInfo(fileID, videoInfoData);
		}
		
		return result;
	}
	
	/**
	 * Returns the first matching file_id, or -1 when no file has that path.
	 */
	public int getFileIndexByFilePath(String filePath) {
		int result;
		
		Cursor cursor = mDB_Contents.query(TABLE_FILE_INFO, 
										new String[] {FILE_ID}, 
										FILE_PATH + "=?",
										new String[] {filePath},
										null,
										null,
										null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
			cursor.close();
		}
		else
			result = NO_DATA;
		
		return result;
	}
	
	/**
	 * Returns the first file_id matching all four keys, or -1 if none does.
	 */
	public int getFileIndex(String siteID, String userID, String courseID, String lectureID) {
		int result;
		
		Cursor cursor = mDB_Contents.query(TABLE_FILE_INFO, 
										new String[] {FILE_ID}, 
										SITE_ID + "=? and " + 
										USER_ID + "=? and " + 
										COURSE_ID + "=? and " + 
										LECTURE_ID + "=?",
										new String[] {siteID, userID, courseID, lectureID},
										null,
										null,
										null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getInt(0);
			cursor.close();
		}
		else
			result = NO_DATA;
		
		return result;
	}
	
	// 받은 정보가 Wbi인지 아닌지를 파악해서, 다운받을 컨텐츠가 이미 저장되었는지를 검사한다.
	public boolean existFileByDownloadReq(ZoneDownloadReqData data) {
		Cursor cursor;
		
		if (data.wbiArrayList != null && data.wbiArrayList.size() > 0) {
			cursor = mDB_Contents.query(TABLE_FILE_INFO, 
										new String[] {SITE_ID, USER_ID}, 
										SITE_ID + "=? and " + 
										USER_ID + "=? and " + 
										COURSE_ID + "=? and " + 
										LECTURE_ID + "=?",
										new String[] {data.siteID, data.userID, data.courseID, data.lectureID},
										null,
										null,
										null);
		}
		else {
			cursor = mDB_Contents.query(TABLE_FILE_INFO, 
										new String[] {SITE_ID, USER_ID}, 
										SITE_ID + "=? and " + 
										USER_ID + "=? and " + 
										COURSE_ID + "=? and " + 
										FILE_NAME + "=? and " + 
										VIDEO_QUALITY + "=?",
										new String[] {data.siteID, data.userID, data.courseID, data.fileName, data.videoQuality},
										null,
										null,
										null);
		}
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}
	
	/**
	 * Rows only, without site, course, subtitle, LMS or bookmark data.
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfo() {
		ArrayList<ZoneDownloadData> arrayListResult = new ArrayList<ZoneDownloadData>();
		
		Cursor cursor = mDB_Contents.rawQuery("SELECT * FROM " + TABLE_FILE_INFO, null);		
		if (cursor.moveToFirst()) {
			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.userID = cursor.getString(2);
				data.isWbi = cursor.getString(3);
				try {
					// Integer.parseInt throws NumberFormatException on NULL or non-numeric text,
					// so non-WBI rows keep the default wbiStartIndex.
					data.wbiStartIndex = Integer.parseInt(cursor.getString(4));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(5);
				data.filePath = cursor.getString(6);
				data.fileSize = cursor.getLong(7);
				data.videoQuality = cursor.getString(8);
				data.videoQualityName = cursor.getString(9);
				data.isCert = (byte)cursor.getInt(10);
				data.certStartTime = cursor.getLong(11);
				data.certEndTime = cursor.getLong(12);
				data.createTime = cursor.getLong(13);
				data.durationTime = cursor.getString(14);
				data.extInfo = cursor.getString(15);
				data.courseID = cursor.getString(16);
				data.lectureID = cursor.getString(17);
				data.lectureName = cursor.getString(18);
				data.lectureImagePath = cursor.getString(19);
				data.lectureSeq = cursor.getInt(20);
				data.lectureAllSeq = cursor.getInt(21);
				data.drmURL = cursor.getString(22);
				data.drmTime = cursor.getString(23);
				data.lmsID = cursor.getInt(24);
				data.pID = cursor.getString(25);
				data.drmID = cursor.getString(26);
				data.isDrmAuth = (byte)cursor.getInt(27);
				data.limitUseTime = cursor.getInt(28);
				data.useLimitMessage = cursor.getString(29);
				data.lastTime = cursor.getLong(30);
				
				arrayListResult.add(data);
			} while (cursor.moveToNext());
		}
		
		return arrayListResult;
	}
	
	/**
	 * For each file row this runs separate queries for site, subtitles, course, LMS and bookmarks,
	 * so the cost grows with the number of files.
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail() {
		ArrayList<ZoneDownloadData> arrayListResult = new ArrayList<ZoneDownloadData>();

		Cursor cursor = mDB_Contents.rawQuery("SELECT * FROM " + TABLE_FILE_INFO, null);
		if (cursor != null && cursor.moveToFirst()) {

			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.userID = cursor.getString(2);
				data.isWbi = cursor.getString(3);
				try {
					data.wbiStartIndex = Integer.parseInt(cursor.getString(4));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(5);
				data.filePath = cursor.getString(6);
				data.fileSize = cursor.getLong(7);
				data.videoQuality = cursor.getString(8);
				data.videoQualityName = cursor.getString(9);
				data.isCert = (byte)cursor.getInt(10);
				data.certStartTime = cursor.getLong(11);
				data.certEndTime = cursor.getLong(12);
				data.createTime = cursor.getLong(13);
				data.durationTime = cursor.getString(14);
				data.extInfo = cursor.getString(15);
				data.courseID = cursor.getString(16);
				data.lectureID = cursor.getString(17);
				data.lectureName = cursor.getString(18);
				data.lectureImagePath = cursor.getString(19);
				data.lectureSeq = cursor.getInt(20);
				data.lectureAllSeq = cursor.getInt(21);
				data.drmURL = cursor.getString(22);
				data.drmTime = cursor.getString(23);
				data.lmsID = cursor.getInt(24);
				data.pID = cursor.getString(25);
				data.drmID = cursor.getString(26);
				data.isDrmAuth = (byte)cursor.getInt(27);
				data.limitUseTime = cursor.getInt(28);
				data.useLimitMessage = cursor.getString(29);
				data.lastTime = cursor.getLong(30);
				
				Cursor siteCursor = mDB_Contents.query(TABLE_SITE_INFO, 
						new String[] {SITE_NAME}, 
						SITE_ID + "=?",
						new String[] {data.siteID},
						null,
						null,
						null);
				if (siteCursor != null && siteCursor.moveToFirst()) {
					data.siteName = siteCursor.getString(0);
					siteCursor.close();
				}
				
				Cursor subtitlesDataCursor = 
						mDB_Contents.query(	TABLE_SUBTITLES_INFO, 
										new String[] {SUBTITLES_ID, SUBTITLES_TITLE, SUBTITLES_PATH, SUBTITLES_CHAR}, 
										FILE_ID + "=?",
										new String[] {Integer.toString(data.fileID)},
										null, null, null);
				data.arrayListSubtitles = new ArrayList<SubtitlesData>();
				if (subtitlesDataCursor != null && subtitlesDataCursor.moveToFirst()) {
					do {
						SubtitlesData subtitlesData = new SubtitlesData();
						subtitlesData.subtitlesID = subtitlesDataCursor.getInt(0);
						subtitlesData.subtitlesTitle = subtitlesDataCursor.getString(1);
						subtitlesData.subtitlesPath = subtitlesDataCursor.getString(2);
						subtitlesData.subtitlesCharSet = subtitlesDataCursor.getString(3);
						data.arrayListSubtitles.add(subtitlesData);
					} while (subtitlesDataCursor.moveToNext());
					subtitlesDataCursor.close();
				}
				
				if (data.courseID != null) {
					Cursor courseCursor = 
							mDB_Contents.query(	TABLE_COURSE_INFO, 
												new String[] {COURSE_NAME, COURSE_IMAGE_PATH, TEACHER_NAME, COURSE_URL, COURSE_SEQ}, 
												COURSE_ID + "=?",
												new String[] {data.courseID},
												null, null, null);
					if (courseCursor != null && courseCursor.moveToFirst()) {
						data.courseName = courseCursor.getString(0);
						data.courseImagePath = courseCursor.getString(1);
						data.teacherName = courseCursor.getString(2);
						data.courseURL = courseCursor.getString(3);
						data.courseSeq = courseCursor.getInt(4);
						
						courseCursor.close();
					}
				}
				
				String queryStringLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor lmsCursor = mDB_Contents.rawQuery(queryStringLms, null);
				if (lmsCursor != null && lmsCursor.moveToFirst()) {
					// The lms_info row's own id replaces the lms_id copied from file_info.
					data.lmsID = lmsCursor.getInt(0);
					data.lmsURL = lmsCursor.getString(1);
					data.lmsTime = lmsCursor.getString(2);
					data.playCurTime = lmsCursor.getString(3);
					data.studyTime = lmsCursor.getString(4);
					data.progressTime = lmsCursor.getString(5);
					data.progressRate = lmsCursor.getInt(6);
					lmsCursor.close();
				}
				
				String queryStringBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor bookmarkCursor = mDB_Contents.rawQuery(queryStringBookmark, null);
				if (bookmarkCursor != null && bookmarkCursor.moveToFirst()) {
					do {
						BookmarkData bookmarkData = new BookmarkData();
						bookmarkData.title = bookmarkCursor.getString(1);
						bookmarkData.startTime = bookmarkCursor.getString(2);
						// Bookmarks are appended to the list the ZoneDownloadData object already
						// holds; this method does not create it.
						data.arrayListBookmark.add(bookmarkData);
					} while (bookmarkCursor.moveToNext());
					bookmarkCursor.close();
				}
				
				arrayListResult.add(data);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return arrayListResult;
	}
	
	/**
	 * A blank siteID returns an empty list without querying. Results are ordered by
	 * lecture_all_seq.
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID) {
		ArrayList<ZoneDownloadData> arrayListResult = new ArrayList<ZoneDownloadData>();
		
		if (StringUtil.isBlank(siteID))
			return arrayListResult;

		Cursor cursor = mDB_Contents.query(	TABLE_FILE_INFO, 
											null, 
											SITE_ID + "=?",
											new String[] {siteID},
											null, 
											null,LECTURE_ALL_SEQ + " ASC");	// Sequnce대로
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.userID = cursor.getString(2);
				data.isWbi = cursor.getString(3);
				try {
					data.wbiStartIndex = Integer.parseInt(cursor.getString(4));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(5);
				data.filePath = cursor.getString(6);
				data.fileSize = cursor.getLong(7);
				data.videoQuality = cursor.getString(8);
				data.videoQualityName = cursor.getString(9);
				data.isCert = (byte)cursor.getInt(10);
				data.certStartTime = cursor.getLong(11);
				data.certEndTime = cursor.getLong(12);
				data.createTime = cursor.getLong(13);
				data.durationTime = cursor.getString(14);
				data.extInfo = cursor.getString(15);
				data.courseID = cursor.getString(16);
				data.lectureID = cursor.getString(17);
				data.lectureName = cursor.getString(18);
				data.lectureImagePath = cursor.getString(19);
				data.lectureSeq = cursor.getInt(20);
				data.lectureAllSeq = cursor.getInt(21);
				data.drmURL = cursor.getString(22);
				data.drmTime = cursor.getString(23);
				data.lmsID = cursor.getInt(24);
				data.pID = cursor.getString(25);
				data.drmID = cursor.getString(26);
				data.isDrmAuth = (byte)cursor.getInt(27);
				data.limitUseTime = cursor.getInt(28);
				data.useLimitMessage = cursor.getString(29);
				data.lastTime = cursor.getLong(30);
				
				Cursor siteCursor = mDB_Contents.query(TABLE_SITE_INFO, 
						new String[] {SITE_NAME}, 
						SITE_ID + "=?",
						new String[] {data.siteID},
						null,
						null,
						null);
				if (siteCursor != null && siteCursor.moveToFirst()) {
					data.siteName = siteCursor.getString(0);
					siteCursor.close();
				}
				
				Cursor subtitlesDataCursor = 
						mDB_Contents.query(	TABLE_SUBTITLES_INFO, 
										new String[] {SUBTITLES_ID, SUBTITLES_TITLE, SUBTITLES_PATH, SUBTITLES_CHAR}, 
										FILE_ID + "=?",
										new String[] {Integer.toString(data.fileID)},
										null, null, null);
				data.arrayListSubtitles = new ArrayList<SubtitlesData>();
				if (subtitlesDataCursor != null && subtitlesDataCursor.moveToFirst()) {
					do {
						SubtitlesData subtitlesData = new SubtitlesData();
						subtitlesData.subtitlesID = subtitlesDataCursor.getInt(0);
						subtitlesData.subtitlesTitle = subtitlesDataCursor.getString(1);
						subtitlesData.subtitlesPath = subtitlesDataCursor.getString(2);
						subtitlesData.subtitlesCharSet = subtitlesDataCursor.getString(3);
						data.arrayListSubtitles.add(subtitlesData);
					} while (subtitlesDataCursor.moveToNext());
					subtitlesDataCursor.close();
				}
				
				if (data.courseID != null) {
					Cursor courseCursor = 
							mDB_Contents.query(	TABLE_COURSE_INFO, 
												new String[] {COURSE_NAME, COURSE_IMAGE_PATH, TEACHER_NAME, COURSE_URL, COURSE_SEQ}, 
												COURSE_ID + "=?",
												new String[] {data.courseID},
												null, null, null);
					if (courseCursor != null && courseCursor.moveToFirst()) {
						data.courseName = courseCursor.getString(0);
						data.courseImagePath = courseCursor.getString(1);
						data.teacherName = courseCursor.getString(2);
						data.courseURL = courseCursor.getString(3);
						data.courseSeq = courseCursor.getInt(4);
						
						courseCursor.close();
					}
				}
				
				String queryStringLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor lmsCursor = mDB_Contents.rawQuery(queryStringLms, null);
				if (lmsCursor != null && lmsCursor.moveToFirst()) {
					data.lmsID = lmsCursor.getInt(0);
					data.lmsURL = lmsCursor.getString(1);
					data.lmsTime = lmsCursor.getString(2);
					data.playCurTime = lmsCursor.getString(3);
					data.studyTime = lmsCursor.getString(4);
					data.progressTime = lmsCursor.getString(5);
					data.progressRate = lmsCursor.getInt(6);
					lmsCursor.close();
				}
				
				String queryStringBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor bookmarkCursor = mDB_Contents.rawQuery(queryStringBookmark, null);
				if (bookmarkCursor != null && bookmarkCursor.moveToFirst()) {
					do {
						BookmarkData bookmarkData = new BookmarkData();
						bookmarkData.title = bookmarkCursor.getString(1);
						bookmarkData.startTime = bookmarkCursor.getString(2);
						data.arrayListBookmark.add(bookmarkData);
					} while (bookmarkCursor.moveToNext());
					bookmarkCursor.close();
				}
				
				arrayListResult.add(data);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return arrayListResult;
	}
	
	/**
	 * orderColumn and orderDirection are concatenated into ORDER BY as given, for example "lecture_seq"
	 * and "DESC" give "lecture_seq DESC". They are expected to be a column name and ASC or DESC.
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID, String courseID, String orderColumn, String orderDirection) {
		ArrayList<ZoneDownloadData> arrayListResult = new ArrayList<ZoneDownloadData>();
		
		if (StringUtil.isBlank(siteID))
			return arrayListResult;

		Cursor cursor;
		
		if (StringUtil.isNotBlank(courseID)) {
			cursor = mDB_Contents.query(TABLE_FILE_INFO, 
					null, 
					SITE_ID + "=? and " + COURSE_ID + "=?",
					new String[] {siteID, courseID},
					null, 
					null, 
					orderColumn + " " + orderDirection);
		}
		else {
			cursor = mDB_Contents.query(TABLE_FILE_INFO, 
					null, 
					SITE_ID + "=?",
					new String[] {siteID},
					null, 
					null, 
					orderColumn + " " + orderDirection);
		}
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.userID = cursor.getString(2);
				data.isWbi = cursor.getString(3);
				try {
					data.wbiStartIndex = Integer.parseInt(cursor.getString(4));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(5);
				data.filePath = cursor.getString(6);
				data.fileSize = cursor.getLong(7);
				data.videoQuality = cursor.getString(8);
				data.videoQualityName = cursor.getString(9);
				data.isCert = (byte)cursor.getInt(10);
				data.certStartTime = cursor.getLong(11);
				data.certEndTime = cursor.getLong(12);
				data.createTime = cursor.getLong(13);
				data.durationTime = cursor.getString(14);
				data.extInfo = cursor.getString(15);
				data.courseID = cursor.getString(16);
				data.lectureID = cursor.getString(17);
				data.lectureName = cursor.getString(18);
				data.lectureImagePath = cursor.getString(19);
				data.lectureSeq = cursor.getInt(20);
				data.lectureAllSeq = cursor.getInt(21);
				data.drmURL = cursor.getString(22);
				data.drmTime = cursor.getString(23);
				data.lmsID = cursor.getInt(24);
				data.pID = cursor.getString(25);
				data.drmID = cursor.getString(26);
				data.isDrmAuth = (byte)cursor.getInt(27);
				data.limitUseTime = cursor.getInt(28);
				data.useLimitMessage = cursor.getString(29);
				data.lastTime = cursor.getLong(30);
				
				Cursor siteCursor = mDB_Contents.query(TABLE_SITE_INFO, 
						new String[] {SITE_NAME}, 
						SITE_ID + "=?",
						new String[] {data.siteID},
						null,
						null,
						null);
				if (siteCursor != null && siteCursor.moveToFirst()) {
					data.siteName = siteCursor.getString(0);
					siteCursor.close();
				}
				
				Cursor subtitlesDataCursor = 
						mDB_Contents.query(	TABLE_SUBTITLES_INFO, 
										new String[] {SUBTITLES_ID, SUBTITLES_TITLE, SUBTITLES_PATH, SUBTITLES_CHAR}, 
										FILE_ID + "=?",
										new String[] {Integer.toString(data.fileID)},
										null, null, null);
				data.arrayListSubtitles = new ArrayList<SubtitlesData>();
				if (subtitlesDataCursor != null && subtitlesDataCursor.moveToFirst()) {
					do {
						SubtitlesData subtitlesData = new SubtitlesData();
						subtitlesData.subtitlesID = subtitlesDataCursor.getInt(0);
						subtitlesData.subtitlesTitle = subtitlesDataCursor.getString(1);
						subtitlesData.subtitlesPath = subtitlesDataCursor.getString(2);
						subtitlesData.subtitlesCharSet = subtitlesDataCursor.getString(3);
						data.arrayListSubtitles.add(subtitlesData);
					} while (subtitlesDataCursor.moveToNext());
					subtitlesDataCursor.close();
				}
				
				if (data.courseID != null) {
					Cursor courseCursor = 
							mDB_Contents.query(	TABLE_COURSE_INFO, 
												new String[] {COURSE_NAME, COURSE_IMAGE_PATH, TEACHER_NAME, COURSE_URL, COURSE_SEQ}, 
												COURSE_ID + "=?",
												new String[] {data.courseID},
												null, null, null);
					if (courseCursor != null && courseCursor.moveToFirst()) {
						data.courseName = courseCursor.getString(0);
						data.courseImagePath = courseCursor.getString(1);
						data.teacherName = courseCursor.getString(2);
						data.courseURL = courseCursor.getString(3);
						data.courseSeq = courseCursor.getInt(4);
						
						courseCursor.close();
					}
				}
				
				String queryStringLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor lmsCursor = mDB_Contents.rawQuery(queryStringLms, null);
				if (lmsCursor != null && lmsCursor.moveToFirst()) {
					data.lmsID = lmsCursor.getInt(0);
					data.lmsURL = lmsCursor.getString(1);
					data.lmsTime = lmsCursor.getString(2);
					data.playCurTime = lmsCursor.getString(3);
					data.studyTime = lmsCursor.getString(4);
					data.progressTime = lmsCursor.getString(5);
					data.progressRate = lmsCursor.getInt(6);
					lmsCursor.close();
				}
				
				String queryStringBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor bookmarkCursor = mDB_Contents.rawQuery(queryStringBookmark, null);
				if (bookmarkCursor != null && bookmarkCursor.moveToFirst()) {
					do {
						BookmarkData bookmarkData = new BookmarkData();
						bookmarkData.title = bookmarkCursor.getString(1);
						bookmarkData.startTime = bookmarkCursor.getString(2);
						data.arrayListBookmark.add(bookmarkData);
					} while (bookmarkCursor.moveToNext());
					bookmarkCursor.close();
				}
				
				arrayListResult.add(data);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return arrayListResult;
	}
	
	/**
	 * With a course, files sort by their order within the course (lecture_seq); without one, by
	 * the global order (lecture_all_seq).
	 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID, String courseID) {
		ArrayList<ZoneDownloadData> arrayListResult = new ArrayList<ZoneDownloadData>();
		if (StringUtil.isBlank(siteID))
			return arrayListResult;

		Cursor cursor;
		if (StringUtil.isNotBlank(courseID)) {
			cursor = mDB_Contents.query(	TABLE_FILE_INFO,											
											null, 
											SITE_ID + "=? and " + COURSE_ID + "=?",
											new String[] {siteID, courseID},
											null, null, 
											LECTURE_SEQ + " ASC");	// 과목별 Sequnce대로
		}
		else {
			cursor = mDB_Contents.query(	TABLE_FILE_INFO,											
											null, 
											SITE_ID + "=?",
											new String[] {siteID},
											null, null, 
											LECTURE_ALL_SEQ + " ASC");	// 전체 Sequnce대로
		}
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.userID = cursor.getString(2);
				data.isWbi = cursor.getString(3);
				try {
					data.wbiStartIndex = Integer.parseInt(cursor.getString(4));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(5);
				data.filePath = cursor.getString(6);
				data.fileSize = cursor.getLong(7);
				data.videoQuality = cursor.getString(8);
				data.videoQualityName = cursor.getString(9);
				data.isCert = (byte)cursor.getInt(10);
				data.certStartTime = cursor.getLong(11);
				data.certEndTime = cursor.getLong(12);
				data.createTime = cursor.getLong(13);
				data.durationTime = cursor.getString(14);
				data.extInfo = cursor.getString(15);
				data.courseID = cursor.getString(16);
				data.lectureID = cursor.getString(17);
				data.lectureName = cursor.getString(18);
				data.lectureImagePath = cursor.getString(19);
				data.lectureSeq = cursor.getInt(20);
				data.lectureAllSeq = cursor.getInt(21);
				data.drmURL = cursor.getString(22);
				data.drmTime = cursor.getString(23);
				data.lmsID = cursor.getInt(24);
				data.pID = cursor.getString(25);
				data.drmID = cursor.getString(26);
				data.isDrmAuth = (byte)cursor.getInt(27);
				data.limitUseTime = cursor.getInt(28);
				data.useLimitMessage = cursor.getString(29);
				data.lastTime = cursor.getLong(30);
				
				Cursor siteCursor = mDB_Contents.query(TABLE_SITE_INFO, 
						new String[] {SITE_NAME}, 
						SITE_ID + "=?",
						new String[] {data.siteID},
						null,
						null,
						null);
				if (siteCursor != null && siteCursor.moveToFirst()) {
					data.siteName = siteCursor.getString(0);
					siteCursor.close();
				}
				
				Cursor subtitlesDataCursor = 
						mDB_Contents.query(	TABLE_SUBTITLES_INFO, 
										new String[] {SUBTITLES_ID, SUBTITLES_TITLE, SUBTITLES_PATH, SUBTITLES_CHAR}, 
										FILE_ID + "=?",
										new String[] {Integer.toString(data.fileID)},
										null, null, null);
				data.arrayListSubtitles = new ArrayList<SubtitlesData>();
				if (subtitlesDataCursor != null && subtitlesDataCursor.moveToFirst()) {
					do {
						SubtitlesData subtitlesData = new SubtitlesData();
						subtitlesData.subtitlesID = subtitlesDataCursor.getInt(0);
						subtitlesData.subtitlesTitle = subtitlesDataCursor.getString(1);
						subtitlesData.subtitlesPath = subtitlesDataCursor.getString(2);
						subtitlesData.subtitlesCharSet = subtitlesDataCursor.getString(3);
						data.arrayListSubtitles.add(subtitlesData);
					} while (subtitlesDataCursor.moveToNext());
					subtitlesDataCursor.close();
				}
				
				if (data.courseID != null) {
					Cursor courseCursor = 
							mDB_Contents.query(	TABLE_COURSE_INFO, 
												new String[] {COURSE_NAME, COURSE_IMAGE_PATH, TEACHER_NAME, COURSE_URL, COURSE_SEQ}, 
												COURSE_ID + "=?",
												new String[] {data.courseID},
												null, null, null);
					if (courseCursor != null && courseCursor.moveToFirst()) {
						data.courseName = courseCursor.getString(0);
						data.courseImagePath = courseCursor.getString(1);
						data.teacherName = courseCursor.getString(2);
						data.courseURL = courseCursor.getString(3);
						data.courseSeq = courseCursor.getInt(4);
						
						courseCursor.close();
					}
				}
				
				String queryStringLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor lmsCursor = mDB_Contents.rawQuery(queryStringLms, null);
				if (lmsCursor != null && lmsCursor.moveToFirst()) {
					data.lmsID = lmsCursor.getInt(0);
					data.lmsURL = lmsCursor.getString(1);
					data.lmsTime = lmsCursor.getString(2);
					data.playCurTime = lmsCursor.getString(3);
					data.studyTime = lmsCursor.getString(4);
					data.progressTime = lmsCursor.getString(5);
					data.progressRate = lmsCursor.getInt(6);
					lmsCursor.close();
				}
				
				String queryStringBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor bookmarkCursor = mDB_Contents.rawQuery(queryStringBookmark, null);
				if (bookmarkCursor != null && bookmarkCursor.moveToFirst()) {
					do {
						BookmarkData bookmarkData = new BookmarkData();
						bookmarkData.title = bookmarkCursor.getString(1);
						bookmarkData.startTime = bookmarkCursor.getString(2);
						data.arrayListBookmark.add(bookmarkData);
					} while (bookmarkCursor.moveToNext());
					bookmarkCursor.close();
				}
				
				arrayListResult.add(data);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return arrayListResult;
	}
	
	/** descOrder : true = 내림차순 정렬, false = 오름차순 정렬 */
	public ArrayList<ZoneDownloadData> getAllFileInfoDetail(String siteID, String courseID, boolean descOrder) {
		ArrayList<ZoneDownloadData> arrayListDownloadData = new ArrayList<ZoneDownloadData>();
		if (StringUtil.isBlank(siteID))
			return arrayListDownloadData;

		Cursor cursor;
		if (StringUtil.isNotBlank(courseID)) {
			cursor = mDB_Contents.query(	TABLE_FILE_INFO,											
											null, 
											SITE_ID + "=? and " + COURSE_ID + "=?",
											new String[] {siteID, courseID},
											null, null,
											LECTURE_SEQ + (descOrder ? " DESC" : " ASC"));	// 과목별 Sequnce대로
		}
		else {
			cursor = mDB_Contents.query(	TABLE_FILE_INFO,											
											null, 
											SITE_ID + "=?",
											new String[] {siteID},
											null, null, 
											LECTURE_ALL_SEQ + (descOrder ? " DESC" : " ASC"));	// 전체 Sequnce대로
		}
		if (cursor != null && cursor.moveToFirst()) {

			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.userID = cursor.getString(2);
				data.isWbi = cursor.getString(3);
				try {
					data.wbiStartIndex = Integer.parseInt(cursor.getString(4));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(5);
				data.filePath = cursor.getString(6);
				data.fileSize = cursor.getLong(7);
				data.videoQuality = cursor.getString(8);
				data.videoQualityName = cursor.getString(9);
				data.isCert = (byte)cursor.getInt(10);
				data.certStartTime = cursor.getLong(11);
				data.certEndTime = cursor.getLong(12);
				data.createTime = cursor.getLong(13);
				data.durationTime = cursor.getString(14);
				data.extInfo = cursor.getString(15);
				data.courseID = cursor.getString(16);
				data.lectureID = cursor.getString(17);
				data.lectureName = cursor.getString(18);
				data.lectureImagePath = cursor.getString(19);
				data.lectureSeq = cursor.getInt(20);
				data.lectureAllSeq = cursor.getInt(21);
				data.drmURL = cursor.getString(22);
				data.drmTime = cursor.getString(23);
				data.lmsID = cursor.getInt(24);
				data.pID = cursor.getString(25);
				data.drmID = cursor.getString(26);
				data.isDrmAuth = (byte)cursor.getInt(27);
				data.limitUseTime = cursor.getInt(28);
				data.useLimitMessage = cursor.getString(29);
				data.lastTime = cursor.getLong(30);
				
				Cursor siteCursor = mDB_Contents.query(TABLE_SITE_INFO, 
						new String[] {SITE_NAME}, 
						SITE_ID + "=?",
						new String[] {data.siteID},
						null,
						null,
						null);
				if (siteCursor != null && siteCursor.moveToFirst()) {
					data.siteName = siteCursor.getString(0);
					siteCursor.close();
				}
				
				// Only this overload and the single-file readers load WBI items; the other
				// getAllFileInfoDetail overloads leave wbiArrayList untouched.
				if (StringUtil.equals(data.isWbi, "1")) {
					Cursor wbiCursor = mDB_Contents.query(TABLE_WBI_INFO, 
							null, 
							FILE_ID + "=?",
							new String[] {Integer.toString(data.fileID)},
							null,
							null,
							null);
					data.wbiArrayList = new ArrayList<Wbi>();
					if (wbiCursor != null && wbiCursor.moveToFirst()) {
						do {
							Wbi wbi = new Wbi();
							wbi.id = wbiCursor.getString(0);
							wbi.path = wbiCursor.getString(2);
							wbi.title = wbiCursor.getString(3);
							wbi.extInfo = wbiCursor.getString(4);
							wbi.certCode = wbiCursor.getString(5);
							data.wbiArrayList.add(wbi);
						} while(wbiCursor.moveToNext());
						wbiCursor.close();
					}
				}
				
				Cursor subtitlesDataCursor = 
						mDB_Contents.query(	TABLE_SUBTITLES_INFO, 
										new String[] {SUBTITLES_ID, SUBTITLES_TITLE, SUBTITLES_PATH, SUBTITLES_CHAR}, 
										FILE_ID + "=?",
										new String[] {Integer.toString(data.fileID)},
										null, null, null);
				data.arrayListSubtitles = new ArrayList<SubtitlesData>();
				if (subtitlesDataCursor != null && subtitlesDataCursor.moveToFirst()) {
					do {
						SubtitlesData subtitlesData = new SubtitlesData();
						subtitlesData.subtitlesID = subtitlesDataCursor.getInt(0);
						subtitlesData.subtitlesTitle = subtitlesDataCursor.getString(1);
						subtitlesData.subtitlesPath = subtitlesDataCursor.getString(2);
						subtitlesData.subtitlesCharSet = subtitlesDataCursor.getString(3);
						data.arrayListSubtitles.add(subtitlesData);
					} while (subtitlesDataCursor.moveToNext());
					subtitlesDataCursor.close();
				}
				
				if (data.courseID != null) {
					Cursor courseCursor = 
							mDB_Contents.query(	TABLE_COURSE_INFO, 
												new String[] {COURSE_NAME, COURSE_IMAGE_PATH, TEACHER_NAME, COURSE_URL, COURSE_SEQ}, 
												COURSE_ID + "=?",
												new String[] {data.courseID},
												null, null, null);
					if (courseCursor != null && courseCursor.moveToFirst()) {
						data.courseName = courseCursor.getString(0);
						data.courseImagePath = courseCursor.getString(1);
						data.teacherName = courseCursor.getString(2);
						data.courseURL = courseCursor.getString(3);
						data.courseSeq = courseCursor.getInt(4);
						
						courseCursor.close();
					}
				}
				
				String queryStringLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor lmsCursor = mDB_Contents.rawQuery(queryStringLms, null);
				if (lmsCursor != null && lmsCursor.moveToFirst()) {
					data.lmsID = lmsCursor.getInt(0);
					data.lmsURL = lmsCursor.getString(1);
					data.lmsTime = lmsCursor.getString(2);
					data.playCurTime = lmsCursor.getString(3);
					data.studyTime = lmsCursor.getString(4);
					data.progressTime = lmsCursor.getString(5);
					data.progressRate = lmsCursor.getInt(6);
					lmsCursor.close();
				}
				
				String queryStringBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor bookmarkCursor = mDB_Contents.rawQuery(queryStringBookmark, null);
				if (bookmarkCursor != null && bookmarkCursor.moveToFirst()) {
					do {
						BookmarkData bookmarkData = new BookmarkData();
						bookmarkData.title = bookmarkCursor.getString(1);
						bookmarkData.startTime = bookmarkCursor.getString(2);
						data.arrayListBookmark.add(bookmarkData);
					} while (bookmarkCursor.moveToNext());
					bookmarkCursor.close();
					
				}
				
				arrayListDownloadData.add(data);
			} while (cursor.moveToNext());
			
			cursor.close();
		}
		return arrayListDownloadData;
	}
	
	/**
	 * A negative fileID or a missing row returns a new, empty ZoneDownloadData rather than null.
	 */
	public ZoneDownloadData getFileInfoDetail(int fileID) {
		ZoneDownloadData data = new ZoneDownloadData();
		if (fileID > -1) {
			Cursor cursor = mDB_Contents.query(
					TABLE_FILE_INFO, 
					null, 
					FILE_ID + "=?", 
					new String[] {Integer.toString(fileID)}, 
					null, 
					null, 
					LECTURE_ID + " ASC, " + VIDEO_QUALITY + " ASC");
			
			if (cursor != null && cursor.moveToFirst()) {
				data.fileID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.userID = cursor.getString(2);
				data.isWbi = cursor.getString(3);
				try {
					data.wbiStartIndex = Integer.parseInt(cursor.getString(4));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(5);
				data.filePath = cursor.getString(6);
				data.fileSize = cursor.getLong(7);
				data.videoQuality = cursor.getString(8);
				data.videoQualityName = cursor.getString(9);
				data.isCert = (byte)cursor.getInt(10);
				data.certStartTime = cursor.getLong(11);
				data.certEndTime = cursor.getLong(12);
				data.createTime = cursor.getLong(13);
				data.durationTime = cursor.getString(14);
				data.extInfo = cursor.getString(15);
				data.courseID = cursor.getString(16);
				data.lectureID = cursor.getString(17);
				data.lectureName = cursor.getString(18);
				data.lectureImagePath = cursor.getString(19);
				data.lectureSeq = cursor.getInt(20);
				data.lectureAllSeq = cursor.getInt(21);
				data.drmURL = cursor.getString(22);
				data.drmTime = cursor.getString(23);
				data.lmsID = cursor.getInt(24);
				data.pID = cursor.getString(25);
				data.drmID = cursor.getString(26);
				data.isDrmAuth = (byte)cursor.getInt(27);
				data.limitUseTime = cursor.getInt(28);
				data.useLimitMessage = cursor.getString(29);
				data.lastTime = cursor.getLong(30);
				
				Cursor siteCursor = mDB_Contents.query(TABLE_SITE_INFO, 
						new String[] {SITE_NAME}, 
						SITE_ID + "=?",
						new String[] {data.siteID},
						null,
						null,
						null);
				if (siteCursor != null && siteCursor.moveToFirst()) {
					data.siteName = siteCursor.getString(0);
					siteCursor.close();
				}
				
				if (StringUtil.equals(data.isWbi, "1")) {
					Cursor wbiCursor = mDB_Contents.query(TABLE_WBI_INFO, 
							null, 
							FILE_ID + "=?",
							new String[] {Integer.toString(data.fileID)},
							null,
							null,
							null);
					data.wbiArrayList = new ArrayList<Wbi>();
					if (wbiCursor != null && wbiCursor.moveToFirst()) {
						do {
							Wbi wbi = new Wbi();
							wbi.id = wbiCursor.getString(0);
							wbi.path = wbiCursor.getString(2);
							wbi.title = wbiCursor.getString(3);
							wbi.extInfo = wbiCursor.getString(4);
							wbi.certCode = wbiCursor.getString(5);
							data.wbiArrayList.add(wbi);
						} while(wbiCursor.moveToNext());
						wbiCursor.close();
					}
				}
				
				Cursor subtitlesDataCursor = 
						mDB_Contents.query(	TABLE_SUBTITLES_INFO, 
										new String[] {SUBTITLES_ID, SUBTITLES_TITLE, SUBTITLES_PATH, SUBTITLES_CHAR}, 
										FILE_ID + "=?",
										new String[] {Integer.toString(data.fileID)},
										null, null, null);
				data.arrayListSubtitles = new ArrayList<SubtitlesData>();
				if (subtitlesDataCursor != null && subtitlesDataCursor.moveToFirst()) {
					do {
						SubtitlesData subtitlesData = new SubtitlesData();
						subtitlesData.subtitlesID = subtitlesDataCursor.getInt(0);
						subtitlesData.subtitlesTitle = subtitlesDataCursor.getString(1);
						subtitlesData.subtitlesPath = subtitlesDataCursor.getString(2);
						subtitlesData.subtitlesCharSet = subtitlesDataCursor.getString(3);
						data.arrayListSubtitles.add(subtitlesData);
					} while (subtitlesDataCursor.moveToNext());
					subtitlesDataCursor.close();
				}
				
				if (data.courseID != null) {
					Cursor courseCursor = 
							mDB_Contents.query(	TABLE_COURSE_INFO, 
												new String[] {COURSE_NAME, COURSE_IMAGE_PATH, TEACHER_NAME, COURSE_URL, COURSE_SEQ}, 
												COURSE_ID + "=?",
												new String[] {data.courseID},
												null, null, null);
					if (courseCursor != null && courseCursor.moveToFirst()) {
						data.courseName = courseCursor.getString(0);
						data.courseImagePath = courseCursor.getString(1);
						data.teacherName = courseCursor.getString(2);
						data.courseURL = courseCursor.getString(3);
						data.courseSeq = courseCursor.getInt(4);
						
						courseCursor.close();
					}
				}
				
				String queryStringLms = "SELECT * FROM " + TABLE_LMS_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor lmsCursor = mDB_Contents.rawQuery(queryStringLms, null);
				if (lmsCursor != null && lmsCursor.moveToFirst()) {
					data.lmsID = lmsCursor.getInt(0);
					data.lmsURL = lmsCursor.getString(1);
					data.lmsTime = lmsCursor.getString(2);
					data.playCurTime = lmsCursor.getString(3);
					data.studyTime = lmsCursor.getString(4);
					data.progressTime = lmsCursor.getString(5);
					data.progressRate = lmsCursor.getInt(6);
					lmsCursor.close();
				}
				
				String queryStringBookmark = "SELECT * FROM " + TABLE_BOOKMARK_INFO + " WHERE " + FILE_ID + " = "  + data.fileID;
				Cursor bookmarkCursor = mDB_Contents.rawQuery(queryStringBookmark, null);
				if (bookmarkCursor != null && bookmarkCursor.moveToFirst()) {
					do {
						BookmarkData bookmarkData = new BookmarkData();
						bookmarkData.title = bookmarkCursor.getString(1);
						bookmarkData.startTime = bookmarkCursor.getString(2);
						data.arrayListBookmark.add(bookmarkData);
					} while (bookmarkCursor.moveToNext());
					bookmarkCursor.close();
				}
				
				cursor.close();
			}
		}

		return data;
	}
	
	/**
	 * Uses the most specific key available: ext_info if set, else course, else site and lecture
	 * alone. Only fileID and filePath are filled in, from the first row by lecture and quality.
	 */
	public ZoneDownloadData getFileInfo(RemoveItem playItemData) {
		ZoneDownloadData data = new ZoneDownloadData();
		
		if (playItemData != null) {
			Cursor cursor;
			if (StringUtil.isNotBlank(playItemData.extInfo)){
				cursor = mDB_Contents.query(
						TABLE_FILE_INFO, 
						new String[] {FILE_ID, FILE_PATH}, 
						SITE_ID + "=? and " + 
						COURSE_ID + "=? and " +
						LECTURE_ID + "=? and " +
						EXT_INFO + "=?",
						new String[] { playItemData.siteID, playItemData.courseID, playItemData.lectureID, playItemData.extInfo},
						null, 
						null, 
						LECTURE_ID + " ASC, " + VIDEO_QUALITY + " ASC");
				
			}
			else if (StringUtil.isNotBlank(playItemData.courseID)) {
				cursor = mDB_Contents.query(
						TABLE_FILE_INFO, 
						new String[] {FILE_ID, FILE_PATH}, 
						SITE_ID + "=? and " + 
						COURSE_ID + "=? and " +
						LECTURE_ID + "=?",
						new String[] { playItemData.siteID, playItemData.courseID, playItemData.lectureID},
						null, 
						null, 
						LECTURE_ID + " ASC, " + VIDEO_QUALITY + " ASC");
			}
			else {
				cursor = mDB_Contents.query(
						TABLE_FILE_INFO, 
						new String[] {FILE_ID, FILE_PATH}, 
						SITE_ID + "=? and " + 
						LECTURE_ID + "=?",
						new String[] { playItemData.siteID, playItemData.lectureID},
						null, 
						null, 
						LECTURE_ID + " ASC, " + VIDEO_QUALITY + " ASC");
			}
			
			if (cursor != null && cursor.moveToFirst()) {
				data.fileID = cursor.getInt(0);
				data.filePath = cursor.getString(1);
				
				cursor.close();
			}
		}
		
		return data;
	}
	
	/**
	 * Stamps last_time with the current epoch milliseconds. A blank id returns 0 without touching
	 * the database.
	 */
	public int saveFileLastTime(String fileID) {
		if (StringUtil.isBlank(fileID))
			return 0;
		
		ContentValues values = new ContentValues();
		values.put(LAST_TIME, System.currentTimeMillis());
		
		int result = mDB_Contents.update(
				TABLE_FILE_INFO, 
				values, 
				FILE_ID + "=?",
				new String[] {fileID});
		
		
		return result;
	}
	
	public ArrayList<String> getAllSiteID() {
		ArrayList<String> arraySiteIDList = new ArrayList<String>();
		
		Cursor cursor = mDB_Contents.rawQuery("SELECT " + SITE_ID + " FROM " + TABLE_SITE_INFO, null);
		if (cursor != null && cursor.moveToFirst()) {

				do {
					arraySiteIDList.add(cursor.getString(0));
				} while(cursor.moveToNext());
			
			cursor.close();
		}
		
		return arraySiteIDList;
	}
	
	public ArrayList<SiteInfoData> getAllSiteInfo() {
		ArrayList<SiteInfoData> arraySiteInfoDataList = new ArrayList<SiteInfoData>();
		
		Cursor cursor = mDB_Contents.rawQuery("SELECT * FROM " + TABLE_SITE_INFO + " ORDER BY " + SITE_SEQ + " ASC", null);
		if (cursor != null && cursor.moveToFirst()) {
		
			do {
				SiteInfoData siteInfoData = new SiteInfoData();
				siteInfoData.siteID = cursor.getString(0);
				siteInfoData.siteName = cursor.getString(1);
				siteInfoData.siteInfo = cursor.getString(2);
				siteInfoData.siteImagePath = cursor.getString(3);
				siteInfoData.siteSeq = cursor.getInt(4);
				
				arraySiteInfoDataList.add(siteInfoData);
			} while (cursor.moveToNext());
			
			cursor.close();
		}
		
		return arraySiteInfoDataList;
	}
	
	/**
	 * Matches on site and course only, so every user's row for that course is rewritten, and
	 * course_image_url is reset to "". Returns -1 when the data or courseID is null.
	 */
	public int updateCourseInfo(CourseInfoData courseInfoData) {
		if (courseInfoData == null || courseInfoData.courseID == null)
			return -1;
		
		ContentValues values= new ContentValues();
		values.put(COURSE_ID, courseInfoData.courseID);
		values.put(COURSE_NAME, courseInfoData.courseName);
		values.put(COURSE_IMAGE_URL, "");
		values.put(COURSE_IMAGE_PATH, courseInfoData.courseImagePath);
		values.put(TEACHER_NAME, courseInfoData.teacherName);
		values.put(COURSE_URL, courseInfoData.courseURL);
		values.put(COURSE_SEQ, courseInfoData.courseSeq);
		values.put(SITE_ID, courseInfoData.siteID);
		values.put(USER_ID, courseInfoData.userID);
		
		int result = mDB_Contents.update(
							TABLE_COURSE_INFO, 
							values, 
							SITE_ID + "=? and " + COURSE_ID + "=?",
							new String[] {courseInfoData.siteID, courseInfoData.courseID});
		
		return result;
	}
	
	// Site > User > Course List
	public ArrayList<CourseInfoData> getCourseInfoDataBySiteID_UserID(String siteID, String userID) {
		ArrayList<CourseInfoData> resultList = new ArrayList<CourseInfoData>();
		
		Cursor cursor = mDB_Contents.query( 
				TABLE_COURSE_INFO,	
				new String[] {COURSE_ID, COURSE_NAME, COURSE_IMAGE_PATH, TEACHER_NAME, COURSE_URL, COURSE_SEQ},
				SITE_ID + "=? and " + USER_ID + "=?",
				new String[] {siteID, userID},
				null, 
				null, 
				COURSE_SEQ);
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				CourseInfoData courseInfoData = new CourseInfoData();
				courseInfoData.courseID = cursor.getString(0);
				courseInfoData.courseName = cursor.getString(1);
				courseInfoData.courseImagePath = cursor.getString(2);
				courseInfoData.teacherName = cursor.getString(3);
				courseInfoData.courseURL = cursor.getString(4);
				courseInfoData.courseSeq = cursor.getInt(5);
				courseInfoData.siteID = siteID;
				courseInfoData.userID = userID;

				ArrayList<ZoneDownloadData> arraySeqFileInfoData = getFileInfoByCourseID(siteID, userID, courseInfoData.courseID); 
				if (arraySeqFileInfoData.size() > 0) {
					resultList.add(courseInfoData);
				}
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return resultList;
	}
	
	public ArrayList<CourseInfoData> getCourseInfoDataBySiteID(String siteID) {
		ArrayList<CourseInfoData> arrayListCourseInfoData = new ArrayList<CourseInfoData>();
		
		Cursor cursor = mDB_Contents.query( 
				TABLE_COURSE_INFO,									
				new String[] {COURSE_ID, COURSE_NAME, COURSE_IMAGE_PATH, TEACHER_NAME, COURSE_URL, COURSE_SEQ, USER_ID},
				SITE_ID + "=?",
				new String[] {siteID},
				null, 
				null, 
				COURSE_SEQ + " ASC");
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				CourseInfoData seqCourseInfoData = new CourseInfoData();
				seqCourseInfoData.courseID = cursor.getString(0);
				seqCourseInfoData.courseName = cursor.getString(1);
				seqCourseInfoData.courseImagePath = cursor.getString(2);
				seqCourseInfoData.teacherName = cursor.getString(3);
				seqCourseInfoData.courseURL = cursor.getString(4);
				seqCourseInfoData.courseSeq = cursor.getInt(5);
				seqCourseInfoData.userID = cursor.getString(6);
				seqCourseInfoData.siteID = siteID;

				arrayListCourseInfoData.add(seqCourseInfoData);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return arrayListCourseInfoData;
	}
	
	public ArrayList<CourseInfoData> getAllCourseInfo() {
		ArrayList<CourseInfoData> arrayListCourseInfoData = new ArrayList<CourseInfoData>();
		
		// Positions follow createTableCourseInfo; position 2 (course_image_url) is skipped on
		// purpose.
		Cursor cursor = mDB_Contents.rawQuery("SELECT * FROM " + TABLE_COURSE_INFO + " ORDER BY " + COURSE_SEQ, null);
		if (cursor != null && cursor.moveToFirst()) {
		
			do {
				CourseInfoData courseInfoData = new CourseInfoData();
				courseInfoData.courseID = cursor.getString(0);
				courseInfoData.courseName = cursor.getString(1);
				courseInfoData.courseImagePath = cursor.getString(3);
				courseInfoData.teacherName = cursor.getString(4);
				courseInfoData.courseURL = cursor.getString(5);
				courseInfoData.courseSeq = cursor.getInt(6);
				courseInfoData.siteID = cursor.getString(7);
				courseInfoData.userID = cursor.getString(8);
				
				arrayListCourseInfoData.add(courseInfoData);
			} while (cursor.moveToNext());
			
			cursor.close();
		}
		
		return arrayListCourseInfoData;
	}
	
	/**
	 * Related WBI, subtitle, LMS and bookmark rows are removed only when the file row itself was
	 * deleted. Course and site rows are kept.
	 */
	public int deleteFileInfoDetail(ZoneDownloadData data) {
		int result = deleteFileInfo(data.fileID);
		
		if (result > 0) {
			deleteWbiInfo(data.fileID);
			deleteSubtitlesData(data.fileID);
			deleteLMSInfo(data.fileID);
			deleteBookmarkByFileID(data.fileID);
		}
		
		return result;
	}
	
	/**
	 * Returns null when no file has that id.
	 */
	public String getCourseIDByFileID(String fileID) {
		Cursor cursor = mDB_Contents.query(	TABLE_FILE_INFO, 
				new String[] {COURSE_ID}, 
				FILE_ID + "=?",
				new String[] {fileID},
				null,
				null,
				null);
		
		if (cursor != null && cursor.moveToFirst()) {
			return cursor.getString(0);
		}
		else
			return null;
	}
	
	/**
	 * A blank userID widens the match to every user of the course. A blank site or course returns
	 * an empty list.
	 */
	public ArrayList<ZoneDownloadData> getFileInfoByCourseID(String siteID, String userID, String courseID) {
		ArrayList<ZoneDownloadData> resultList = new ArrayList<ZoneDownloadData>();
		
		if (StringUtil.isBlank(siteID) || StringUtil.isBlank(courseID))
			return resultList;
		
		Cursor cursor = null;
		if (StringUtil.isNotBlank(userID)) {
			cursor = mDB_Contents.query(
					TABLE_FILE_INFO, 
					null, 
					SITE_ID + "=? and " + USER_ID + "=? and " + COURSE_ID + "=?",
					new String[] {siteID, userID, courseID},
					null, 
					null, 
					LECTURE_ID + " ASC, " + VIDEO_QUALITY + " ASC");
		}
		else {
			cursor = mDB_Contents.query(
					TABLE_FILE_INFO, 
					null, 
					SITE_ID + "=? and " + COURSE_ID + "=?",
					new String[] {siteID, courseID},
					null, 
					null, 
					LECTURE_ID + " ASC, " + VIDEO_QUALITY + " ASC");
		}
		
		if (cursor != null && cursor.moveToFirst()) {
			
			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.userID = cursor.getString(2);
				data.isWbi = cursor.getString(3);
				try {
					data.wbiStartIndex = Integer.parseInt(cursor.getString(4));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(5);
				data.filePath = cursor.getString(6);
				data.fileSize = cursor.getLong(7);
				data.videoQuality = cursor.getString(8);
				data.videoQualityName = cursor.getString(9);
				data.isCert = (byte)cursor.getInt(10);
				data.certStartTime = cursor.getLong(11);
				data.certEndTime = cursor.getLong(12);
				data.createTime = cursor.getLong(13);
				data.durationTime = cursor.getString(14);
				data.extInfo = cursor.getString(15);
				data.courseID = cursor.getString(16);
				data.lectureID = cursor.getString(17);
				data.lectureName = cursor.getString(18);
				data.lectureImagePath = cursor.getString(19);
				data.lectureSeq = cursor.getInt(20);
				data.lectureAllSeq = cursor.getInt(21);
				data.drmURL = cursor.getString(22);
				data.drmTime = cursor.getString(23);
				data.lmsID = cursor.getInt(24);
				data.pID = cursor.getString(25);
				data.drmID = cursor.getString(26);
				data.isDrmAuth = (byte)cursor.getInt(27);
				data.limitUseTime = cursor.getInt(28);
				data.useLimitMessage = cursor.getString(29);
				data.lastTime = cursor.getLong(30);
				
				Cursor siteCursor = mDB_Contents.query(TABLE_SITE_INFO, 
						new String[] {SITE_NAME}, 
						SITE_ID + "=?",
						new String[] {data.siteID},
						null,
						null,
						null);
				if (siteCursor != null && siteCursor.moveToFirst()) {
					data.siteName = siteCursor.getString(0);
					siteCursor.close();
				}
				
				if (StringUtil.equals(data.isWbi, "1")) {
					Cursor wbiCursor = mDB_Contents.query(TABLE_WBI_INFO, 
							null, 
							FILE_ID + "=?",
							new String[] {Integer.toString(data.fileID)},
							null,
							null,
							null);
					data.wbiArrayList = new ArrayList<Wbi>();
					if (wbiCursor != null && wbiCursor.moveToFirst()) {
						do {
							Wbi wbi = new Wbi();
							wbi.id = wbiCursor.getString(0);
							wbi.path = wbiCursor.getString(2);
							wbi.title = wbiCursor.getString(3);
							wbi.extInfo = wbiCursor.getString(4);
							wbi.certCode = wbiCursor.getString(5);
							data.wbiArrayList.add(wbi);
						} while(wbiCursor.moveToNext());
						wbiCursor.close();
					}
				}


				if (StringUtil.isNotBlank(data.courseID)) {
					Cursor courseCursor = 
						mDB_Contents.query(	TABLE_COURSE_INFO, 
											new String[] {COURSE_NAME, COURSE_IMAGE_PATH, TEACHER_NAME, COURSE_URL, COURSE_SEQ},
											COURSE_ID + "=?",
											new String[] {data.courseID},
											null, null, null);
					if (courseCursor != null && courseCursor.moveToFirst()) {
						data.courseName = courseCursor.getString(0);
						data.courseImagePath = courseCursor.getString(1);
						data.teacherName = courseCursor.getString(2);
						data.courseURL = courseCursor.getString(3);
						data.courseSeq = courseCursor.getInt(4);
						
						courseCursor.close();
					}
				}
				
				resultList.add(data);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return resultList;
	}
	
	public ArrayList<ZoneDownloadData> getFileInfoBySiteID(String siteID) {
		ArrayList<ZoneDownloadData> resultList = new ArrayList<ZoneDownloadData>();
		
		if (StringUtil.isBlank(siteID))
			return resultList;
		
		Cursor cursor = null;
		cursor = mDB_Contents.query(
				TABLE_FILE_INFO, 
				null, 
				SITE_ID + "=?",
				new String[] { siteID},
				null, 
				null, 
				LECTURE_ID + " ASC, " + VIDEO_QUALITY + " ASC");
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ZoneDownloadData data = new ZoneDownloadData();
				data.fileID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.userID = cursor.getString(2);
				data.isWbi = cursor.getString(3);
				try {
					data.wbiStartIndex = Integer.parseInt(cursor.getString(4));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(5);
				data.filePath = cursor.getString(6);
				data.fileSize = cursor.getLong(7);
				data.videoQuality = cursor.getString(8);
				data.videoQualityName = cursor.getString(9);
				data.isCert = (byte)cursor.getInt(10);
				data.certStartTime = cursor.getLong(11);
				data.certEndTime = cursor.getLong(12);
				data.createTime = cursor.getLong(13);
				data.durationTime = cursor.getString(14);
				data.extInfo = cursor.getString(15);
				data.courseID = cursor.getString(16);
				data.lectureID = cursor.getString(17);
				data.lectureName = cursor.getString(18);
				data.lectureImagePath = cursor.getString(19);
				data.lectureSeq = cursor.getInt(20);
				data.lectureAllSeq = cursor.getInt(21);
				data.drmURL = cursor.getString(22);
				data.drmTime = cursor.getString(23);
				data.lmsID = cursor.getInt(24);
				data.pID = cursor.getString(25);
				data.drmID = cursor.getString(26);
				data.isDrmAuth = (byte)cursor.getInt(27);
				data.limitUseTime = cursor.getInt(28);
				data.useLimitMessage = cursor.getString(29);
				data.lastTime = cursor.getLong(30);
				
				if (StringUtil.equals(data.isWbi, "1")) {
					Cursor wbiCursor = mDB_Contents.query(TABLE_WBI_INFO, 
							null, 
							FILE_ID + "=?",
							new String[] {Integer.toString(data.fileID)},
							null,
							null,
							null);
					data.wbiArrayList = new ArrayList<Wbi>();
					if (wbiCursor != null && wbiCursor.moveToFirst()) {
						do {
							Wbi wbi = new Wbi();
							wbi.id = wbiCursor.getString(0);
							wbi.path = wbiCursor.getString(2);
							wbi.title = wbiCursor.getString(3);
							wbi.extInfo = wbiCursor.getString(4);
							wbi.certCode = wbiCursor.getString(5);
							data.wbiArrayList.add(wbi);
						} while(wbiCursor.moveToNext());
						wbiCursor.close();
					}
				}


				resultList.add(data);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return resultList;
	}
	
	public int deleteWbinfo(int wbiFileID) {
		int result = mDB_Contents.delete(TABLE_WBI_INFO, 
				FILE_ID + "=?", 
				new String[] {Integer.toString(wbiFileID)});
		
		return result;
	}
	
	public int deleteCourseInfo(String siteID, String courseID) {
		int result = mDB_Contents.delete(TABLE_COURSE_INFO, 
									SITE_ID + "=? and " + 
									COURSE_ID + "=?", 
									new String[] {siteID, courseID});

		return result;
	}
	
	public int deleteCourseInfo(String siteID, String userID, String courseID) {
		int result = mDB_Contents.delete(TABLE_COURSE_INFO, 
									SITE_ID + "=? and " + 
									USER_ID + "=? and " + 
									COURSE_ID + "=?", 
									new String[] {siteID, userID, courseID});

		return result;
	}
	
	public int deleteSiteInfo(String siteID) {
		int result = mDB_Contents.delete(TABLE_SITE_INFO, 
										 SITE_ID + "=?", 
										 new String[] {siteID});
		return result;
	}
	
	/**
	 * Updates the file's first lms_info row, or creates a row holding only file_id and
	 * play_cur_time if none exists.
	 */
	public void savePlayCurTime(String fileID, String playCurTime) {
		Cursor cursor = mDB_Contents.query(	TABLE_LMS_INFO,											
											new String[] {LMS_ID},
											FILE_ID + "=?",
											new String[] {fileID},
											null, null, null);
		int lmsID = -1;
		if (cursor != null && cursor.moveToFirst()) {
			lmsID = cursor.getInt(0);
			cursor.close();
		}
		
		ContentValues values = new ContentValues();
		values.put(PLAY_CUR_TIME, playCurTime);
		
		if (lmsID > -1) {
			mDB_Contents.update(TABLE_LMS_INFO, 
								values,
								LMS_ID + "=?",
								new String[] {Integer.toString(lmsID)});
		}
		else {
			values.put(FILE_ID, fileID);
			mDB_Contents.insert(
							TABLE_LMS_INFO,
							"",
							values
							);
		}
	}
	
	public void saveStudyTime(String fileID, String studyTime) {
		Cursor cursor = mDB_Contents.query(	TABLE_LMS_INFO,											
											new String[] {LMS_ID},
											FILE_ID + "=?",
											new String[] {fileID},
											null, null, null);
		int lmsID = -1;
		if (cursor != null && cursor.moveToFirst()) {
			lmsID = cursor.getInt(0);
			cursor.close();
		}
		
		ContentValues values = new ContentValues();
		values.put(STUDY_TIME, studyTime);
		
		if (lmsID > -1) {
			mDB_Contents.update(TABLE_LMS_INFO, 
					values,
					LMS_ID + "=?",
					new String[] {Integer.toString(lmsID)});
		}
		else {
			values.put(FILE_ID, fileID);
			mDB_Contents.insert(
					TABLE_LMS_INFO,
					"",
					values
					);
		}
	}
	
	public void saveProgressTime(String fileID, String progressTime) {
		Cursor cursor = mDB_Contents.query(	TABLE_LMS_INFO,											
											new String[] {LMS_ID},
											FILE_ID + "=?",
											new String[] {fileID},
											null, null, null);
		int lmsID = -1;
		if (cursor != null && cursor.moveToFirst()) {
			lmsID = cursor.getInt(0);
			cursor.close();
		}
		
		ContentValues values = new ContentValues();
		values.put(PROGRESS_TIME, progressTime);
		
		if (lmsID > -1) {
			mDB_Contents.update(TABLE_LMS_INFO, 
					values,
					LMS_ID + "=?",
					new String[] {Integer.toString(lmsID)});
		}
		else {
			values.put(FILE_ID, fileID);
			mDB_Contents.insert(
					TABLE_LMS_INFO,
					"",
					values
					);
		}
	}
	
	/**
	 * Blank arguments are stored as "" rather than NULL, so a later read returns empty text and
	 * never null for these three fields.
	 */
	public void saveStudyProgress(String fileID, String playCurTime, String studyTime, String progressTime, int progressRate) {
		Cursor cursor = mDB_Contents.query(	TABLE_LMS_INFO,											
											new String[] {LMS_ID},
											FILE_ID + "=?",
											new String[] {fileID},
											null, null, null);
		int lmsID = -1;
		if (cursor != null && cursor.moveToFirst()) {
			lmsID = cursor.getInt(0);
			cursor.close();
		}
		
		ContentValues values = new ContentValues();
		if (StringUtil.isNotBlank(playCurTime))
			values.put(PLAY_CUR_TIME, playCurTime);
		else 
			values.put(PLAY_CUR_TIME, "");
		
		if (StringUtil.isNotBlank(studyTime))
			values.put(STUDY_TIME, studyTime);
		else 
			values.put(STUDY_TIME, "");
		
		if (StringUtil.isNotBlank(progressTime))
			values.put(PROGRESS_TIME, progressTime);
		else 
			values.put(PROGRESS_TIME, "");
		values.put(PROGRESS_RATE, progressRate);
		
		if (lmsID > -1) {
			mDB_Contents.update(TABLE_LMS_INFO, 
					values,
					LMS_ID + "=?",
					new String[] {Integer.toString(lmsID)});
		}
		else {
			values.put(FILE_ID, fileID);
			mDB_Contents.insert(
					TABLE_LMS_INFO,
					"",
					values
					);
		}
	}
	
	public int getLMSIDofCurrentFileID() {
		return mLMS_ID_ofCurrentFileID;
	}
	
	/**
	 * wbi_info and latest_info are not cleared here, and the download-request database is
	 * untouched.
	 */
	public synchronized void emptyDatabase() {
		if (mDB_Contents != null) {
			mDB_Contents.delete(TABLE_SITE_INFO, null, null);
			mDB_Contents.delete(TABLE_FILE_INFO, null, null);
			mDB_Contents.delete(TABLE_SUBTITLES_INFO, null, null);
			mDB_Contents.delete(TABLE_COURSE_INFO, null, null);
			mDB_Contents.delete(TABLE_LMS_INFO, null, null);
			mDB_Contents.delete(TABLE_BOOKMARK_INFO, null, null);
		}
	}

	/**
	 * Tests only whether the column exists in the table's header; no rows need to exist.
	 */
	private boolean queryField(SQLiteDatabase db, String tableName, String fieldName) {
		boolean isAvailable = false;
		
		Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
		int index = cursor.getColumnIndex(fieldName);
		if (index != -1)
			isAvailable = true;
		else
			isAvailable = false;
		
		return isAvailable;
	}
	
	private boolean isSaveSiteInfo(String siteID) {
		Cursor cursor = mDB_Contents.query( 
				TABLE_SITE_INFO,									
				new String[] {SITE_ID},
				SITE_ID + "=?",
				new String[] {siteID},
				null, 
				null, 
				null);
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}
	
	/**
	 * Returns the update count when the site exists, or the new row id (-1 on failure) when it is
	 * inserted.
	 */
	private int addSiteInfo(ZoneDownloadData data) {
		if (isSaveSiteInfo(data.siteID))
			return updateSiteInfo(data);
		else {
			ContentValues values = new ContentValues();
			values.put(SITE_ID, data.siteID);
			values.put(SITE_NAME, data.siteName);
			values.put(SITE_INFO, data.siteInfo);
			values.put(SITE_IMAGE_PATH, data.siteImagePath);
			values.put(SITE_SEQ, data.siteSeq);
			int result = (int)mDB_Contents.insert(TABLE_SITE_INFO, "", values);
			
			return result;
		}
	}
	
	/**
	 * site_seq is not changed here, so the order set at insert or through updateSiteSeq is kept.
	 */
	private int updateSiteInfo(ZoneDownloadData data) {
		ContentValues values = new ContentValues();
		values.put(SITE_ID, data.siteID);
		values.put(SITE_NAME, data.siteName);
		values.put(SITE_INFO, data.siteInfo);
		values.put(SITE_IMAGE_PATH, data.siteImagePath);
		int result = mDB_Contents.update(TABLE_SITE_INFO, 
						values, 
						SITE_ID + "=?", 
						new String[] {data.siteID});
		
		return result;
	}
	
	public int updateSiteSeq(SiteInfoData data) {
		ContentValues values = new ContentValues();
		values.put(SITE_SEQ, data.siteSeq);
		int result = mDB_Contents.update(TABLE_SITE_INFO, 
				values, 
				SITE_ID + "=?",
				new String[] {data.siteID});
		
		return result;
	}
	
	private boolean isCourseInfo(String siteID, String courseID) {
		if (StringUtil.isBlank(siteID) || StringUtil.isBlank(courseID))
			return false;
		
		boolean isCourseInfo;
		Cursor cursor = mDB_Contents.query( 
				TABLE_COURSE_INFO,									
				new String[] {COURSE_ID},
				SITE_ID + "=? and " + COURSE_ID + "=?",
				new String[] {siteID, courseID},
				null, 
				null, 
				null);
		
		if (cursor != null && cursor.getCount() > 0)
			isCourseInfo = true;
		else
			isCourseInfo = false;
		if (cursor != null)
			cursor.close();
		
		return isCourseInfo;
	}
	
	/**
	 * A negative id is the failure value from insert, so no WBI items are attached to it.
	 */
	private void addWbiInfo(int wbiFileID, ZoneDownloadData data) {
		if (wbiFileID < 0)
			return ;
		if (data.wbiArrayList != null && data.wbiArrayList.size() > 0) {
			for (Wbi wbi : data.wbiArrayList) {
				ContentValues values = new ContentValues();
				values.put(ID, 				wbi.id);
				values.put(URL, 			wbi.url);
				values.put(FILE_PATH, 		wbi.path);
				values.put(TITLE, 			wbi.title);
				values.put(EXT_INFO, 		wbi.extInfo);
				values.put(CERT_CODE, 		wbi.certCode);
				values.put(FILE_ID, 		wbiFileID);
				mDB_Contents.insert(	TABLE_WBI_INFO, 
						"", 
						values);
			}
		}
	}
	
	/**
	 * Replacement is delete-then-insert, so the item order becomes the order of the current list.
	 */
	private void updateWbiInfo(int wbiFileID, ZoneDownloadData data) {
		deleteWbiInfo(wbiFileID);
		addWbiInfo(wbiFileID, data);
	}
	
	private int deleteWbiInfo(int wbiFileID) {
		if (wbiFileID < 0)
			return 0;
		
		int result = mDB_Contents.delete(TABLE_WBI_INFO, 
				FILE_ID + "=?", 
				new String[] {Integer.toString(wbiFileID)});
		
		return result;
	}
	
	private void addSubtitlesInfo(int fileID, ZoneDownloadData data) {
		if (fileID > -1) {
			if (data.arrayListSubtitles != null) {
				for (SubtitlesData subtitlesData : data.arrayListSubtitles) {
					ContentValues values = new ContentValues();
					values.put(SUBTITLES_TITLE, subtitlesData.subtitlesTitle);
					values.put(SUBTITLES_URL, subtitlesData.subtitlesURL);
					values.put(SUBTITLES_PATH, subtitlesData.subtitlesPath);
					values.put(SUBTITLES_CHAR, subtitlesData.subtitlesCharSet);
					values.put(FILE_ID, fileID);
					mDB_Contents.insert(TABLE_SUBTITLES_INFO, "", values);
				}
			}
		}
	}
	
	private void updateSubtitlesInfo(int fileID, ZoneDownloadData data) {
		deleteSubtitlesData(fileID);
		addSubtitlesInfo(fileID, data);
	}
	
	private int deleteSubtitlesData(int fileID) {
		int result = mDB_Contents.delete(TABLE_SUBTITLES_INFO, 
										FILE_ID + "=?", 
										new String[] {Integer.toString(fileID)});
		
		return result;
	}
	
	/**
	 * Inserts only when courseID is not blank. Returns -1 when nothing was written, otherwise the
	 * update count or the new row id.
	 */
	private int addCourseInfo(ZoneDownloadData videoInfoData) {
		if (isCourseInfo(videoInfoData.siteID, videoInfoData.courseID))
			return updateCourseInfo(videoInfoData);
		else {
			if (StringUtil.isNotBlank(videoInfoData.courseID)) {
				ContentValues values = new ContentValues();
				values.put(COURSE_ID, videoInfoData.courseID);
				values.put(COURSE_NAME, videoInfoData.courseName);
				values.put(COURSE_IMAGE_URL, "");
				values.put(COURSE_IMAGE_PATH, videoInfoData.courseImagePath);
				values.put(TEACHER_NAME, videoInfoData.teacherName);
				values.put(COURSE_URL, videoInfoData.courseURL);
				values.put(COURSE_SEQ, videoInfoData.courseSeq);
				values.put(SITE_ID, videoInfoData.siteID);
				values.put(USER_ID, videoInfoData.userID);
				
				int result = (int)mDB_Contents.insert(TABLE_COURSE_INFO, "", values);

				return result;
			}
		}
		return -1;
	}
	
	/**
	 * Unlike the public overload, this one also matches user_id and leaves course_image_url,
	 * site_id and user_id unchanged.
	 */
	private int updateCourseInfo(ZoneDownloadData videoInfoData) {
		if (videoInfoData == null || videoInfoData.courseID == null)
			return -1;
		
		ContentValues values= new ContentValues();
		values.put(COURSE_NAME, videoInfoData.courseName);
		values.put(COURSE_IMAGE_PATH, videoInfoData.courseImagePath);
		values.put(TEACHER_NAME, videoInfoData.teacherName);
		values.put(COURSE_URL, videoInfoData.courseURL);
		values.put(COURSE_SEQ, videoInfoData.courseSeq);
		
		int result = mDB_Contents.update(
							TABLE_COURSE_INFO, 
							values, 
							COURSE_ID + "=? and " + SITE_ID + "=? and " + USER_ID + "=?",
							new String[] {videoInfoData.courseID, videoInfoData.siteID, videoInfoData.userID});
		
		return result;
	}
	
	private int addLMSInfo(int fileID, ZoneDownloadData data) {
		ContentValues values = new ContentValues();
		values.put(LMS_URL, data.lmsURL);
		values.put(LMS_TIME, data.lmsTime);
		values.put(PLAY_CUR_TIME, data.playCurTime);
		values.put(STUDY_TIME, data.studyTime);
		values.put(PROGRESS_TIME, data.progressTime);
		values.put(PROGRESS_RATE, data.progressRate);
		values.put(FILE_ID, fileID);
		int result = (int)mDB_Contents.insert(TABLE_LMS_INFO, "", values);
		return result;
	}
	
	private int updateLMSInfo(int fileID, ZoneDownloadData data) {		
		int result = -1;
		
		Cursor cursor = null;
		ContentValues values;
		
		cursor = mDB_Contents.query( 
				TABLE_LMS_INFO,									
				new String[] {LMS_ID},
				FILE_ID + "=?",
				new String[] {Integer.toString(fileID)},
				null, 
				null, 
				null);
			
		// An existing row keeps its play_cur_time and progress_rate; only the URL, LMS time, study
		// time and progress time are refreshed. Either way the lms_id is returned.
		if (cursor != null && cursor.moveToFirst()) {			
			int lmsID = cursor.getInt(0);			
			cursor.close();
			
			values = new ContentValues();
			values.put(LMS_URL, data.lmsURL);
			values.put(LMS_TIME, data.lmsTime);
			values.put(STUDY_TIME, data.studyTime);
			values.put(PROGRESS_TIME, data.progressTime);
			
			mDB_Contents.update(TABLE_LMS_INFO, 
							values, 
							FILE_ID + "=?",
							new String[] {Integer.toString(fileID)});
			result = lmsID;
		}
		else {
			values = new ContentValues();
			values.put(LMS_URL, data.lmsURL);
			values.put(LMS_TIME, data.lmsTime);
			values.put(PLAY_CUR_TIME, data.playCurTime);
			values.put(STUDY_TIME, data.studyTime);
			values.put(PROGRESS_TIME, data.progressTime);
			values.put(PROGRESS_RATE, data.progressRate);
			values.put(FILE_ID, fileID);
			result = (int)mDB_Contents.insert(TABLE_LMS_INFO, "", values);
		}
		
		return result;
	}
	
	private void addBookmarkInfo(int fileID, ArrayList<BookmarkData> arrayBookmarkData) {
		for (BookmarkData bookmarkData : arrayBookmarkData) {
			addBookmarkData(fileID, bookmarkData);
		}
	}
	
	/**
	 * A bookmark is identified by file and start time. Saving the same time again overwrites the
	 * title instead of adding a second row.
	 */
	public void addBookmarkData(int fileID, BookmarkData bookmarkData) {
		Cursor cursor = mDB_Contents.query(	TABLE_BOOKMARK_INFO,											
				new String[] {BOOKMARK_TIME},
				FILE_ID + "=? and " + BOOKMARK_TIME + "=?",
				new String[] {Integer.toString(fileID), bookmarkData.startTime},
				null, null, null);
		boolean isBookMark;
		if (cursor != null && cursor.moveToFirst()) {
			cursor.close();
			isBookMark = true;
		}
		else
			isBookMark = false;
		
		ContentValues values = new ContentValues();
		values.put(BOOKMARK_TITLE, bookmarkData.title);
		values.put(BOOKMARK_TIME, bookmarkData.startTime);
		values.put(FILE_ID, fileID);
		
		if (isBookMark) {
			mDB_Contents.update(TABLE_BOOKMARK_INFO, 
					values,
					FILE_ID + "=? and " + BOOKMARK_TIME + "=?",
					new String[] {Integer.toString(fileID), bookmarkData.startTime});
		}
		else {
			mDB_Contents.insert(
					TABLE_BOOKMARK_INFO,
					"",
					values
					);
		}
	}

	/**
	 * Removes every bookmark of that file with the same start time.
	 */
	public void deleteBookmarkData(int fileID, BookmarkData bookmarkData) {
		Cursor cursor = mDB_Contents.query(	TABLE_BOOKMARK_INFO,											
			new String[] {BOOKMARK_TIME},
			FILE_ID + "=? and " + BOOKMARK_TIME + "=?",
			new String[] {Integer.toString(fileID), bookmarkData.startTime},
			null, null, null);
		boolean isBookMark;
		if (cursor != null && cursor.moveToFirst()) {
			cursor.close();
			isBookMark = true;
		}
		else {
			isBookMark = false;
		}
		
		if (isBookMark) {
			mDB_Contents.delete(	TABLE_BOOKMARK_INFO, 
									FILE_ID + "=? and " + BOOKMARK_TIME + "=?", 
									new String[] {Integer.toString(fileID), bookmarkData.startTime});
		}
	}

	private int deleteBookmarkByFileID(int fileID) {
		int result = mDB_Contents.delete(	TABLE_BOOKMARK_INFO, 
											FILE_ID + "=?", 
											new String[] {Integer.toString(fileID)});

		return result;
	}
	
	private int deleteLMSInfo(int fileID) {
		int result = mDB_Contents.delete(	TABLE_LMS_INFO, 
										FILE_ID + "=?", 
										new String[] {Integer.toString(fileID)});
		
		return result;
	}
	
	private int deleteFileInfo(int fileID) {
		int result = mDB_Contents.delete(TABLE_FILE_INFO, 
								FILE_ID + "=?", 
								new String[] {Integer.toString(fileID)});
		
		return result;
	}
	
	private CertificateInfo getCertInfo(String certCode) {
		LibZoneDRM libZoneDRM = new LibZoneDRM(context);
		CertificateInfo result = libZoneDRM.getLocalCertificate(certCode);
		
		return result;
	}
	
	/**
	 * Clears the table before the insert, so there is at most one latest entry, always with id 0.
	 * Play date is stored as epoch milliseconds in text.
	 */
	public int addLatestInfo(ZonePlayerData data) {
		mDB_Contents.execSQL("DELETE FROM " + TABLE_LATEST_INFO);
		ContentValues values = new ContentValues();
		
		values.put(LATEST_INFO_ID, 	"0");
		values.put(SITE_ID, 		data.siteID);
		values.put(USER_ID, 		data.userID);
		values.put(MRL, 			data.mrl);
		values.put(PLAY_TITLE, 		data.playTitle);
		
		values.put(COURSE_ID, 		"");
		values.put(COURSE_NAME, 	"");
		values.put(LECTURE_ID, 		"");
		values.put(LECTURE_NAME, 	"");
		values.put(IS_LOCAL, 		"");
		values.put(FILE_ID, 		"");
		
		values.put(PLAY_DATE, 		Long.toString(System.currentTimeMillis()));
		
		int result = (int)mDB_Contents.insert(TABLE_LATEST_INFO, "", values);
		
		return result;
	}
	
	public Cursor getLatestInfo() {
		Cursor result = mDB_Contents.rawQuery("SELECT * FROM " + TABLE_LATEST_INFO + " WHERE " + LATEST_INFO_ID + " = " + "'0'", null);
		return result;
	}
	
	/**
	 * Writes the given id, index and time back into downloadRequestData before storing it.
	 * Subtitles and bookmarks are stored as their list's toString() text. Both lists must be
	 * non-null.
	 */
	public synchronized int addDownloadReqInfo(ZoneDownloadReqData downloadRequestData, int downloadID, int downloadIndex, long downloadTime) {
		ContentValues values= new ContentValues();
		downloadRequestData.downloadID = downloadID;
		downloadRequestData.downloadIndex = downloadIndex;
		downloadRequestData.downloadTime = downloadTime;
		values.put(DOWNLOAD_ID, 					downloadRequestData.downloadID);
		
		values.put(SITE_ID, 						downloadRequestData.siteID);
		values.put(SITE_NAME, 						downloadRequestData.siteName);
		values.put(USER_ID, 						downloadRequestData.userID);
		values.put(PID, 							downloadRequestData.pID);
		values.put(IS_WBI, 							downloadRequestData.isWbi);
		values.put(WBI_START_INDEX, 				Integer.toString(downloadRequestData.wbiStartIndex));
		values.put(FILE_NAME, 						downloadRequestData.fileName);
		values.put(FILE_PATH, 						downloadRequestData.filePath);
		values.put(FILE_ID, 						downloadRequestData.fileID);
		values.put(LMS_ID, 							downloadRequestData.lmsID);
		values.put(FILE_SIZE, 						downloadRequestData.fileSize);
		values.put(VIDEO_QUALITY, 					downloadRequestData.videoQuality);
		values.put(VIDEO_QUALITY_NAME, 				downloadRequestData.videoQualityName);
		values.put(IS_CERT, 						downloadRequestData.isCert);
		values.put(DURATION_TIME, 					downloadRequestData.durationTime);
		values.put(USER_KEY, 						downloadRequestData.userKey);
		values.put(ETC_INFO, 						downloadRequestData.etcInfo);
		values.put(EXT_INFO, 						downloadRequestData.extInfo);
		values.put(CREATE_TIME, 					downloadRequestData.createTime);
		values.put(COURSE_ID, 						downloadRequestData.courseID);
		values.put(COURSE_NAME, 					downloadRequestData.courseName);
		values.put(COURSE_IMAGE_URL, 				downloadRequestData.courseImageURL);
		values.put(TEACHER_NAME, 					downloadRequestData.teacherName);
		values.put(LECTURE_ID, 						downloadRequestData.lectureID);
		values.put(LECTURE_NAME, 					downloadRequestData.lectureName);
		values.put(LECTURE_IMAGE_URL, 				downloadRequestData.lectureImageURL);
		values.put(COURSE_URL, 						downloadRequestData.courseURL);
		values.put(COURSE_SEQ, 						downloadRequestData.courseSeq);
		values.put(LECTURE_SEQ, 					downloadRequestData.lectureSeq);
		
		values.put(SUBTITLES_STRING, 				downloadRequestData.arrayListSubtitles.toString());
		
		values.put(DRM_URL, 						downloadRequestData.drmURL);
		values.put(DRM_TIME, 						downloadRequestData.drmTime);
		values.put(DRM_ID, 							downloadRequestData.drmID);
		values.put(IS_DRM_AUTH, 					downloadRequestData.isDrmAuth);
		
		values.put(LIMIT_USE_TIME, 					downloadRequestData.limitUseTime);
		values.put(USE_LIMIT_MESSAGE, 				downloadRequestData.useLimitMessage);
		
		values.put(CERT_START_TIME, 				downloadRequestData.certStartTime);
		values.put(CERT_END_TIME, 					downloadRequestData.certEndTime);

		values.put(LMS_URL, 						downloadRequestData.lmsURL);
		values.put(LMS_TIME, 						downloadRequestData.lmsTime);
		values.put(PLAY_CUR_TIME, 					downloadRequestData.playCurTime);
		values.put(STUDY_TIME, 						downloadRequestData.studyTime);
		values.put(PROGRESS_TIME, 					downloadRequestData.progressTime);
		
		values.put(BOOKMARK_STRING, 				downloadRequestData.arrayListBookmark.toString());
		
		values.put(DOWN_URL, 						downloadRequestData.downURL);
		values.put(DOWNLOAD_INDEX, 					downloadRequestData.downloadIndex);
		values.put(DOWNLOAD_STATUS, 				downloadRequestData.downloadStatus);
		values.put(DOWNLOAD_RESULT, 				downloadRequestData.downloadResult);
		values.put(DOWNLOAD_LOCATION,				downloadRequestData.downloadLocation);
		values.put(DOWNLOAD_MSG, 					downloadRequestData.downloadMsg);
		values.put(DOWNLOAD_TIME, 					downloadRequestData.downloadTime);

		values.put(DOWNLOAD_SIZE, 					downloadRequestData.downloadSize);
		values.put(DOWNLOAD_WBI_ITEM_SIZE,			downloadRequestData.wbiItemSize);
		values.put(DOWNLOAD_WBI_CURRENT_ITEM,		downloadRequestData.wbiCurrentItem);
		int result = 0;
		
		result = (int)mDB_DownloadRequest.insert(TABLE_DOWNLOAD_REQ_INFO, "", values);
		

		return result;
	}
	
	public int getDownloadReqInfoCount() {
		int result = 0;
		Cursor cursor = mDB_DownloadRequest.rawQuery("SELECT " + DOWNLOAD_ID + " FROM " + TABLE_DOWNLOAD_REQ_INFO, null);
		if (cursor != null) {
			result = cursor.getCount();
			cursor.close();
		}
		
		return result;
	}

	/**
	 * The ids are sorted ascending and the last one is read, so this is the highest download_id,
	 * or -1 when the table is empty.
	 */
	public int getLastIndexDownloadReq() {
		int result = -1;
		Cursor cursor = mDB_DownloadRequest.rawQuery("SELECT " + DOWNLOAD_ID + " FROM " + TABLE_DOWNLOAD_REQ_INFO + 
				" ORDER BY " + DOWNLOAD_ID + " ASC", null);		
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToLast();
			result = cursor.getInt(0);
			cursor.close();
		}
		
		return result;
	}
	
	public boolean existDownloadReqInfo(ZoneDownloadReqData data) {
		Cursor cursor;
		
		if (data.wbiArrayList != null && data.wbiArrayList.size() > 0) {
			cursor = mDB_DownloadRequest.query(TABLE_DOWNLOAD_REQ_INFO, 
					new String[] {SITE_ID, USER_ID}, 
					SITE_ID + "=? and " + 
					USER_ID + "=? and " + 
					COURSE_ID + "=? and " + 
					LECTURE_ID + "=?",
					new String[] {data.siteID, data.userID, data.courseID, data.lectureID},
					null,
					null,
					null);
		}
		else {
			cursor = mDB_DownloadRequest.query(TABLE_DOWNLOAD_REQ_INFO, 
					new String[] {SITE_ID, USER_ID}, 
					SITE_ID + "=? and " + 
					USER_ID + "=? and " + 
					COURSE_ID + "=? and " + 
					FILE_NAME + "=? and " + 
					VIDEO_QUALITY + "=?",
					new String[] {data.siteID, data.userID, data.courseID, data.fileName, data.videoQuality},
					null,
					null,
					null);
		}
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		}
		else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}
	
	/**
	 * Requests come back ordered by download_index. Subtitles and bookmarks are returned as the
	 * stored text, not rebuilt into lists.
	 */
	public ArrayList<ZoneDownloadReqData> getDownloadReqInfo() {
		ArrayList<ZoneDownloadReqData> result = new ArrayList<ZoneDownloadReqData>();

		Cursor cursor = mDB_DownloadRequest.query(TABLE_DOWNLOAD_REQ_INFO, 
											null, 
											null,
											null,
											null,
											null,
											DOWNLOAD_INDEX + " ASC");
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ZoneDownloadReqData data = new ZoneDownloadReqData();				
				data.downloadID = cursor.getInt(0);
				data.siteID = cursor.getString(1);
				data.siteName = cursor.getString(2);
				data.userID = cursor.getString(3);
				data.pID = cursor.getString(4);
				data.isWbi = cursor.getString(5);
				try {
					data.wbiStartIndex = Integer.parseInt(cursor.getString(6));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				data.fileName = cursor.getString(7);
				data.filePath = cursor.getString(8);
				data.fileID = cursor.getInt(9);
				data.lmsID = cursor.getInt(10);
				data.fileSize = cursor.getLong(11);
				data.videoQuality = cursor.getString(12);
				data.videoQualityName = cursor.getString(13);
				data.isCert = (byte)cursor.getInt(14);
				data.durationTime = cursor.getString(15);
				data.userKey	= cursor.getString(16);
				data.etcInfo = cursor.getString(17);
				data.extInfo = cursor.getString(18);
				data.createTime = cursor.getLong(19);
				data.courseID = cursor.getString(20);
				data.courseName = cursor.getString(21);
				data.courseImageURL = cursor.getString(22);
				data.teacherName = cursor.getString(23);
				data.lectureID = cursor.getString(24);
				data.lectureName = cursor.getString(25);
				data.lectureImageURL = cursor.getString(26);
				data.courseURL = cursor.getString(27);
				data.courseSeq = cursor.getInt(28);
				data.lectureSeq = cursor.getInt(29);
				
				data.jsonStringSubtitles = cursor.getString(30);
				
				data.drmURL = cursor.getString(31);
				data.drmTime = cursor.getString(32);
				data.drmID = cursor.getString(33);
				data.isDrmAuth = (byte)cursor.getInt(34);
				data.limitUseTime = cursor.getInt(35);
				data.useLimitMessage = cursor.getString(36);
				
				data.certStartTime = cursor.getLong(37);
				data.certEndTime = cursor.getLong(38);
				
				data.lmsURL = cursor.getString(39);
				data.lmsTime = cursor.getString(40);
				data.playCurTime = cursor.getString(41);
				data.studyTime = cursor.getString(42);
				data.progressTime = cursor.getString(43);
				
				data.jsonStringBookmark = cursor.getString(44);
				
				data.downURL = cursor.getString(45);
				data.downloadIndex = cursor.getInt(46);
				data.downloadStatus = cursor.getInt(47);
				data.downloadResult = cursor.getInt(48);
				data.downloadLocation = cursor.getInt(49);
				data.downloadMsg = cursor.getString(50);
				data.downloadTime = cursor.getLong(51);				

				data.downloadSize = cursor.getLong(52);
				data.wbiItemSize = cursor.getInt(53);
				data.wbiCurrentItem = cursor.getInt(54);
				
				result.add(data);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return result;
	}
	
	public void deleteAllDownloadReq() {
		mDB_DownloadRequest.execSQL("DELETE FROM " + TABLE_DOWNLOAD_REQ_INFO);
	}
	
	public int deleteDownloadReq(int downloadRequestIndex) {
		int result = mDB_DownloadRequest.delete(
				TABLE_DOWNLOAD_REQ_INFO,
				DOWNLOAD_ID + "=?",
				new String[] {Integer.toString(downloadRequestIndex)}
				);
		
		return result;
	}
	
	/**
	 * The result is the sum of the inserted row ids, with -1 added for each failed insert, so it
	 * is not a row count. data.wbiArrayList must be non-null.
	 */
	public synchronized int addWbiDownloadReqInfo(int downloadID, ZoneDownloadReqData data) {
		int result = 0;
		for (Wbi wbi : data.wbiArrayList) {
			ContentValues values = new ContentValues();
			values.put(DOWNLOAD_ID,	downloadID);
			values.put(ID,				wbi.id);
			values.put(URL, 			wbi.url);
			values.put(FILE_PATH,		wbi.path);
			values.put(TITLE, 			wbi.title);
			values.put(EXT_INFO, 		wbi.extInfo);
			values.put(CERT_CODE, 		wbi.certCode);
			result += mDB_DownloadRequest.insert(TABLE_WBI_DOWNLOAD_REQ_INFO, "", values);
		}
		
		return result;
	}
	
	public ArrayList<Wbi> getWbiDownloadReqInfo(int downloadId) {
		ArrayList<Wbi> result = new ArrayList<Wbi>();
		
		Cursor cursor = mDB_DownloadRequest.query(TABLE_WBI_DOWNLOAD_REQ_INFO, 
				null, 
				DOWNLOAD_ID + "=?",
				new String[] {String.valueOf(downloadId)},
				null,
				null, 
				null); 
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Wbi wbi = new Wbi();
				wbi.id					= cursor.getString(1);
				wbi.url					= cursor.getString(2);
				wbi.path				= cursor.getString(3);
				wbi.title				= cursor.getString(4);
				wbi.extInfo				= cursor.getString(5);
				wbi.certCode			= cursor.getString(6);
				
				result.add(wbi);
			} while (cursor.moveToNext());
			cursor.close();
		}
		
		return result;
	}
	
	public void deleteAllWbiDownloadReq() {
		mDB_DownloadRequest.execSQL("DELETE FROM " + TABLE_WBI_DOWNLOAD_REQ_INFO);
	}
	
	public int deleteWbiDownloadReq(int downloadRequestIndex) {
		int result = mDB_DownloadRequest.delete(
				TABLE_WBI_DOWNLOAD_REQ_INFO,
				DOWNLOAD_ID + "=?",
				new String[] {Integer.toString(downloadRequestIndex)}
				);
		
		return result;
	}
	
	/**
	 * dbName must be one of the two file names exactly; any other value returns null. The caller
	 * owns and must close the returned cursor.
	 */
	public Cursor rawQuery(String dbName, String queryString, String[] selectionArgs) {
		if (StringUtil.equals(dbName, DB_CONTENTS)) {
			return mDB_Contents.rawQuery(queryString, selectionArgs);
		}
		else if (StringUtil.equals(dbName, DB_DOWNLOAD_REQUEST)) {
			return mDB_DownloadRequest.rawQuery(queryString, selectionArgs);
		}
		
		return null;
	}
	
	private class ContentsDatabaseHelper extends SQLiteOpenHelper {
		
		ContentsDatabaseHelper(Context context) { 
			super(context, DB_CONTENTS, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {	
			createTableSiteInfo(db);
			createTableFileInfo(db);
			createTableSubtitlesInfo(db);
			createTableCourseInfo(db);
			createTableWbiInfo(db);
			createTableLMSInfo(db);
			createTableBookmarkInfo(db);
			
			createTableLatestInfo(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from version 4 to 5 is handled here; any other pair of versions leaves
			// the schema as it is. The step rebuilds file_info in three moves: rename the old
			// table, create the new one, then copy the rows across.
			if (newVersion == 5 && oldVersion == 4) {
				db.execSQL("BEGIN TRANSACTION;");
				db.execSQL("ALTER TABLE " + TABLE_FILE_INFO + " RENAME TO " + TABLE_FILE_INFO + "_old;");
				createTableFileInfo(db);
				
				// file_id is copied explicitly so that the subtitles_info, lms_info, bookmark_info
				// and wbi_info rows still point at the same files. is_wbi, wbi_start_index and
				// last_time are not in the copy list, so those columns are NULL in every migrated
				// row.
				db.execSQL("INSERT INTO " + TABLE_FILE_INFO + " ("
						+ FILE_ID + ", "
						+ SITE_ID + ", "
						+ USER_ID + ", "
						+ FILE_NAME + ", "
						+ FILE_PATH + ", "
						+ FILE_SIZE + ", "
						+ VIDEO_QUALITY + ", "
						+ VIDEO_QUALITY_NAME + ", "
						+ IS_CERT + ", "
						+ CERT_START_TIME + ", "
						+ CERT_END_TIME + ", "
						+ CREATE_TIME + ", "
						+ DURATION_TIME + ", "
						+ EXT_INFO + ", "
						+ COURSE_ID + ", "
						+ LECTURE_ID + ", "
						+ LECTURE_NAME + ", "
						+ LECTURE_IMAGE_PATH + ", "
						+ LECTURE_SEQ + ", "
						+ LECTURE_ALL_SEQ + ", "
						+ DRM_URL + ", "
						+ DRM_TIME + ", "
						+ LMS_ID + ", "
						+ PID + ", "
						+ DRM_ID + ", "
						+ IS_DRM_AUTH + ", "
						+ LIMIT_USE_TIME + ", "
						+ USE_LIMIT_MESSAGE
						+ ")"
						+ " SELECT "
						+ FILE_ID + ", "
						+ SITE_ID + ", "
						+ USER_ID + ", "
						+ FILE_NAME + ", "
						+ FILE_PATH + ", "
						+ FILE_SIZE + ", "
						+ VIDEO_QUALITY + ", "
						+ VIDEO_QUALITY_NAME + ", "
						+ IS_CERT + ", "
						+ CERT_START_TIME + ", "
						+ CERT_END_TIME + ", "
						+ CREATE_TIME + ", "
						+ DURATION_TIME + ", "
						+ EXT_INFO + ", "
						+ COURSE_ID + ", "
						+ LECTURE_ID + ", "
						+ LECTURE_NAME + ", "
						+ LECTURE_IMAGE_PATH + ", "
						+ LECTURE_SEQ + ", "
						+ LECTURE_ALL_SEQ + ", "
						+ DRM_URL + ", "
						+ DRM_TIME + ", "
						+ LMS_ID + ", "
						+ PID + ", "
						+ DRM_ID + ", "
						+ IS_DRM_AUTH + ", "
						+ LIMIT_USE_TIME + ", "
						+ USE_LIMIT_MESSAGE
						+ " FROM " + TABLE_FILE_INFO + "_old;");
				
				// The old table is dropped only after the copy, so a failure before this line
				// leaves file_info_old in place.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE_INFO + "_old;");
				db.execSQL("COMMIT;");
			}
		}


		@Override
		public SQLiteDatabase getWritableDatabase() {
			// If the normal open fails, the file is opened directly instead. If that also fails,
			// SQLiteDatabase.create(null) gives an in-memory database, and nothing written to it
			// survives the process.
			try {
				return super.getWritableDatabase();
			} catch (SQLiteException e) {
				SQLiteDatabase result;
				try {
					result = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_CONTENTS), null);
				} catch (SQLiteException e1) {
					Lib.log("SQLite database could not be created! zone.player contents db cannot be saved.");
					result = SQLiteDatabase.create(null);
				}
				
				// A version of 0 marks a database that was never initialised, so it gets the full
				// onCreate. Any other mismatch goes through onUpgrade. Both run inside one
				// transaction with setVersion, so the version is stamped only if the schema step
				// completes.
				int version = result.getVersion();
				if (version != DB_VERSION) {
					result.beginTransaction();
					try {
						if (version == 0) {
							onCreate(result);
						} else {
							onUpgrade(result, version, DB_VERSION);
						}
						result.setVersion(DB_VERSION);
						result.setTransactionSuccessful();
					} finally {
						result.endTransaction();
					}
				}
				return result;
			}
		}
		
		private void createTableSiteInfo(SQLiteDatabase db) {
			// site_id is not declared unique; addSiteInfo checks for an existing row before
			// inserting, so each site appears once.
			db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_SITE_INFO + " ("
						+ SITE_ID + 			" VARCHAR(256)  NOT NULL, "
						+ SITE_NAME + 			" TEXT, "
						+ SITE_INFO + 			" TEXT, "
						+ SITE_IMAGE_PATH + 	" TEXT, "
						+ SITE_SEQ + 			" INTEGER);");
		}
		
		private void createTableFileInfo(SQLiteDatabase db) {
			// Every "SELECT *" reader of file_info uses fixed positions from this order: 0
			// file_id, 3 is_wbi, 4 wbi_start_index, 24 lms_id, 30 last_time. New columns must go
			// at the end, or all those readers must be renumbered.
			db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_FILE_INFO + " ("
					+ FILE_ID + 				" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ SITE_ID + 				" VARCHAR(256), "
					+ USER_ID + 				" TEXT, "
					+ IS_WBI + 					" TEXT, "
					+ WBI_START_INDEX + 		" TEXT, "
					+ FILE_NAME + 				" TEXT, "
					+ FILE_PATH + 				" TEXT, "
					+ FILE_SIZE + 				" BIGINT, "
					+ VIDEO_QUALITY + 			" TEXT, "
					+ VIDEO_QUALITY_NAME + 		" TEXT, "
					+ IS_CERT + 				" SMALLINT, "
					+ CERT_START_TIME + 		" BIGINT, "
					+ CERT_END_TIME + 			" BIGINT, "
					+ CREATE_TIME + 			" BIGINT, "
					+ DURATION_TIME + 			" TEXT, "
					+ EXT_INFO + 				" TEXT, "
					+ COURSE_ID + 				" TEXT, "
					+ LECTURE_ID + 				" TEXT, "
					+ LECTURE_NAME + 			" TEXT, "
					+ LECTURE_IMAGE_PATH + 		" TEXT, "
					+ LECTURE_SEQ + 			" INTEGER, "
					+ LECTURE_ALL_SEQ + 		" INTEGER, "
					+ DRM_URL + 				" TEXT, "
					+ DRM_TIME + 				" TEXT, "
					+ LMS_ID + 					" INTEGER, "
					+ PID + 					" TEXT, "
					+ DRM_ID + 					" TEXT, "
					+ IS_DRM_AUTH + 			" SMALLINT, "
					+ LIMIT_USE_TIME + 			" INTEGER, "
					+ USE_LIMIT_MESSAGE + 		" TEXT, "
					+ LAST_TIME + 				" BIGINT);");
		}
		
		private void createTableSubtitlesInfo(SQLiteDatabase db) {
			db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_SUBTITLES_INFO + " ("
					+ SUBTITLES_ID + 			" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ SUBTITLES_TITLE + 		" TEXT, "
					+ SUBTITLES_URL + 			" TEXT, "
					+ SUBTITLES_PATH + 			" TEXT, "
					+ SUBTITLES_CHAR + 			" TEXT, "
					+ FILE_ID + 				" INTEGER NOT NULL);");
		}
		
		private void createTableCourseInfo(SQLiteDatabase db) {
			// There is no primary key. A course is looked up by site_id + course_id, or by site_id
			// + user_id + course_id. getAllCourseInfo depends on this column order and skips
			// position 2 (course_image_url).
			db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_COURSE_INFO + " ("
					+ COURSE_ID + 				" TEXT NOT NULL, "
					+ COURSE_NAME + 			" TEXT, "
					+ COURSE_IMAGE_URL + 		" TEXT, "
					+ COURSE_IMAGE_PATH + 		" TEXT, "
					+ TEACHER_NAME + 			" TEXT, "
					+ COURSE_URL + 				" TEXT, "
					+ COURSE_SEQ + 				" INTEGER, "
					+ SITE_ID + 				" VARCHAR(256), "
					+ USER_ID + 				" TEXT);");
		}
		
		private void createTableWbiInfo(SQLiteDatabase db) {
			// Readers use positions 0 id, 2 file_path, 3 title, 4 ext_info and 5 cert_code.
			// Position 1 (url) is not read back, and file_id is the last column.
			db.execSQL( "CREATE TABLE IF NOT EXISTS " + TABLE_WBI_INFO + " (" +
					ID + 					" TEXT, " +
					URL + 					" TEXT, " +
					FILE_PATH + 			" TEXT, " +
					TITLE + 				" TEXT, " +
					EXT_INFO + 				" TEXT, " +
					CERT_CODE + 			" TEXT, " + 
					FILE_ID + 				" INTEGER);");
		}
		
		private void createTableLMSInfo(SQLiteDatabase db) {
			// Positions 0 lms_id through 6 progress_rate are read by "SELECT *" in the detail
			// queries. One row per file is expected, and readers take only the first match.
			db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_LMS_INFO + " ("
					+ LMS_ID + 					" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ LMS_URL + 				" TEXT, "
					+ LMS_TIME + 				" TEXT, "
					+ PLAY_CUR_TIME + 			" TEXT, "
					+ STUDY_TIME + 				" TEXT, "
					+ PROGRESS_TIME + 			" TEXT, "
					+ PROGRESS_RATE + 			" INTEGER, "
					+ FILE_ID + 				" INTEGER NOT NULL);");
		}
		
		private void createTableBookmarkInfo(SQLiteDatabase db) {
			// Bookmark readers use position 1 for the title and 2 for the time. bookmark_time and
			// file_id together identify a bookmark, but only in code, not by a constraint.
			db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_BOOKMARK_INFO + " ("
					+ BOOKMARK_ID + 			" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ BOOKMARK_TITLE + 			" TEXT, "
					+ BOOKMARK_TIME + 			" TEXT, "
					+ FILE_ID + 				" INTEGER NOT NULL);");
		}
		
		private void createTableLatestInfo(SQLiteDatabase db) {
			// latest_info_id is always written as 0, so the table holds a single row for the
			// last-played media.
			db.execSQL(	"CREATE TABLE IF NOT EXISTS " + TABLE_LATEST_INFO + " ("
					+ LATEST_INFO_ID + 			" INTEGER PRIMARY KEY, " 
					+ SITE_ID + 				" TEXT, "
					+ USER_ID + 				" TEXT, " 
					+ MRL + 					" TEXT, " 
					+ PLAY_TITLE + 				" TEXT, " 
					+ COURSE_ID + 				" TEXT, " 
					+ COURSE_NAME + 			" TEXT, " 
					+ LECTURE_ID + 				" TEXT, " 
					+ LECTURE_NAME + 			" TEXT, " 
					+ IS_LOCAL + 				" TEXT, "
					+ FILE_ID + 				" INTEGER, "
					+ PLAY_DATE + 				" TEXT"
					+ ");");
		}
	}

	private class DownloadRequestDataBaseHelper extends SQLiteOpenHelper {
		
		DownloadRequestDataBaseHelper(Context context) {
			super(context, DB_DOWNLOAD_REQUEST, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTableDownloadReqInfo(db);
			createTableWbiDownloadReqInfo(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every version change drops and recreates both request tables, so any pending
			// download requests are discarded on upgrade.
			dropTableDownloadReqInfo(db);
			createTableDownloadReqInfo(db);
			
			dropTableWbiDownloadReqInfo(db);
			createTableWbiDownloadReqInfo(db);
		}


		@Override
		public SQLiteDatabase getWritableDatabase() {
			try {
				return super.getWritableDatabase();
			} catch (SQLiteException e) {
				SQLiteDatabase result;
				try {
					result = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DB_DOWNLOAD_REQUEST), null);
				} catch (SQLiteException e1) {
					Lib.log("SQLite database could not be created! zoneplayer contents db cannot be saved.");
					result = SQLiteDatabase.create(null);
				}
				
				// Same fallback as the contents helper: the file is opened directly, or an
				// in-memory database is used. Version 0 gets onCreate and any other mismatch gets
				// onUpgrade, both in one transaction.
				int version = result.getVersion();
				if (version != DB_VERSION) {
					result.beginTransaction();
					try {
						if (version == 0) {
							onCreate(result);
						} else {
							onUpgrade(result, version, DB_VERSION);
						}
						result.setVersion(DB_VERSION);
						result.setTransactionSuccessful();
					} finally {
						result.endTransaction();
					}
				}
				return result;
			}
		}
		
		
		private void createTableDownloadReqInfo(SQLiteDatabase db) {
			// getDownloadReqInfo reads this table by position (0 = download_id up to 54 =
			// download_wbi_current_item). Adding, removing or reordering a column here means
			// renumbering that reader. download_id has no key or uniqueness constraint.
			String query = "CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD_REQ_INFO + " ("
						+ DOWNLOAD_ID + 					" INTEGER, "
						+ SITE_ID + 						" TEXT, "
						+ SITE_NAME + 						" TEXT, "
						+ USER_ID + 						" TEXT, "
						+ PID + 							" TEXT, "
						+ IS_WBI + 							" TEXT, "
						+ WBI_START_INDEX + 				" TEXT, "
						+ FILE_NAME + 						" TEXT, "
						+ FILE_PATH + 						" TEXT, "
						+ FILE_ID + 						" INTEGER, "
						+ LMS_ID + 							" INTEGER, "
						+ FILE_SIZE + 						" TEXT, "
						+ VIDEO_QUALITY + 					" TEXT, "
						+ VIDEO_QUALITY_NAME + 				" TEXT, "
						+ IS_CERT + 						" TEXT, "
						+ DURATION_TIME + 					" TEXT, "
						+ USER_KEY + 						" TEXT, "
						+ ETC_INFO + 						" TEXT, "
						+ EXT_INFO + 						" TEXT, "
						+ CREATE_TIME + 					" BIGINT, "
						+ COURSE_ID + 						" TEXT, "
						+ COURSE_NAME + 					" TEXT, "
						+ COURSE_IMAGE_URL + 				" TEXT, "
						+ TEACHER_NAME + 					" TEXT, "
						+ LECTURE_ID + 						" TEXT, "
						+ LECTURE_NAME + 					" TEXT, "
						+ LECTURE_IMAGE_URL + 				" TEXT, "
						+ COURSE_URL + 						" TEXT, "
						+ COURSE_SEQ + 						" TEXT, "
						+ LECTURE_SEQ + 					" TEXT, "
						+ SUBTITLES_STRING + 				" TEXT, "
						+ DRM_URL + 						" TEXT, "
						+ DRM_TIME + 						" TEXT, "
						+ DRM_ID + 							" TEXT, "
						+ IS_DRM_AUTH + 					" SMALLINT, "
						+ LIMIT_USE_TIME +					" INTEGER, "
						+ USE_LIMIT_MESSAGE +		 		" TEXT, "
						+ CERT_START_TIME + 				" BIGINT, "
						+ CERT_END_TIME + 					" BIGINT, "
						+ LMS_URL + 						" TEXT, "
						+ LMS_TIME + 						" TEXT, "
						+ PLAY_CUR_TIME + 					" TEXT, "
						+ STUDY_TIME + 						" TEXT, "
						+ PROGRESS_TIME + 					" TEXT, "
						+ BOOKMARK_STRING + 				" TEXT, "
						+ DOWN_URL + 						" TEXT, " 
						+ DOWNLOAD_INDEX + 					" INTEGER, " 
						+ DOWNLOAD_STATUS + 				" INTEGER, " 
						+ DOWNLOAD_RESULT + 				" INTEGER, "
						+ DOWNLOAD_LOCATION + 				" INTEGER, "
						+ DOWNLOAD_MSG + 					" TEXT, " 
						+ DOWNLOAD_TIME + 					" BIGINT, " 
						+ DOWNLOAD_SIZE + 					" BIGINT, " 
						+ DOWNLOAD_WBI_ITEM_SIZE +			" INTEGER, " 
						+ DOWNLOAD_WBI_CURRENT_ITEM +		" INTEGER);";
			db.execSQL(query);
		}
		
		private void dropTableDownloadReqInfo(SQLiteDatabase db) {
			String query = "DROP TABLE IF EXISTS " + TABLE_DOWNLOAD_REQ_INFO + ";";
			db.execSQL(query);
		}
		
		private void createTableWbiDownloadReqInfo(SQLiteDatabase db) {
			// download_id comes first, so getWbiDownloadReqInfo starts reading at position 1.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_WBI_DOWNLOAD_REQ_INFO + " ("
					+ DOWNLOAD_ID	+ 					" INTEGER, "
					+ ID				+ 					" TEXT, " 
					+ URL 				+ 					" TEXT, " 
					+ FILE_PATH 		+ 					" TEXT, "
					+ TITLE 			+ 					" TEXT, " 
					+ EXT_INFO 			+ 					" TEXT, " 
					+ CERT_CODE			+	 				" TEXT);");
		}
		
		private void dropTableWbiDownloadReqInfo(SQLiteDatabase db) {
			String query = "DROP TABLE IF EXISTS " + TABLE_WBI_DOWNLOAD_REQ_INFO + ";";
			db.execSQL(query);
		}
	}
}
