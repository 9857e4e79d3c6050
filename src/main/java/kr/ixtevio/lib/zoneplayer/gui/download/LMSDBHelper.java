package kr.ixtevio.lib.zoneplayer.gui.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * 플레이어가 보내지 못한 학습(LMS) 기록을 lms.db에 두었다가 나중에 보낸다.
 * contents.db의 lms_info는 다운로드 파일별 진도라서 따로 둔다.
 */
public class LMSDBHelper extends SQLiteOpenHelper {
    /**
     * Kept apart from contents.db so that pending sends and per-file progress change
     * independently.
     */
    private static final String DB_NAME = "lms.db";
    /**
     * Raising this calls onUpgrade. onCreate does not run again for an existing file, so new
     * columns need code there.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_LMS_SEND = "lms_send_info";
    private static final String LMS_ID = "lms_id";
    private static final String COURSE_ID = "course_id";

    private static LMSDBHelper instance;

    /**
     * One helper per process, so all callers share one open database. Holds the application
     * context only.
     */
    public static synchronized LMSDBHelper with(Context context) {
        if (instance == null)
            instance = new LMSDBHelper(context.getApplicationContext());
        return instance;
    }

    private LMSDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names here must match the strings in insert and select; getColumnIndexOrThrow
        // throws on any mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LMS_SEND + " ("
                + LMS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "play_mode TEXT, site_id TEXT, user_id TEXT, " + COURSE_ID + " TEXT, lecture_id TEXT, "
                + "lms_url TEXT, lms_time TEXT, ext_info TEXT, "
                + "duration_time INTEGER, play_cur_time INTEGER, progress_time INTEGER, "
                + "normal_time TEXT, rate_time TEXT, bookmark_list TEXT, rate TEXT, "
                + "video_quality TEXT, subtitles_title TEXT, device_info TEXT, end_time_stamp TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 새 행의 lms_id, 실패하면 -1 */
    public int insert(LMSDTO dto) {
        // lms_id is left out so AUTOINCREMENT assigns it. dto.getLmsID is ignored here.
        ContentValues values = new ContentValues();
        values.put("play_mode", dto.getPlayMode());
        values.put("site_id", dto.getSiteId());
        values.put("user_id", dto.getUserId());
        values.put(COURSE_ID, dto.getCourseId());
        values.put("lecture_id", dto.getLectureId());
        values.put("lms_url", dto.getLmsUrl());
        values.put("lms_time", dto.getLmsTime());
        values.put("ext_info", dto.getExtInfo());
        values.put("duration_time", dto.getDurationTime());
        values.put("play_cur_time", dto.getCurrentTime());
        values.put("progress_time", dto.getProgressTime());
        values.put("normal_time", dto.getNormalTime());
        values.put("rate_time", dto.getRateTime());
        values.put("bookmark_list", dto.getBookmarkList());
        values.put("rate", dto.getRate());
        values.put("video_quality", dto.getVideoQuality());
        values.put("subtitles_title", dto.getSubtitlesTitle());
        values.put("device_info", dto.getDeviceInfo());
        values.put("end_time_stamp", dto.getEndTimeStamp());
        return (int) getWritableDatabase().insert(TABLE_LMS_SEND, null, values);
    }

    /** courseID가 비어 있으면 모든 기록, 저장한 순서대로 */
    public List<LMSDTO> select(String courseID) {
        boolean all = StringUtil.isBlank(courseID);
        List<LMSDTO> list = new ArrayList<>();
        // courseID is bound as an argument, not joined into the SQL. AUTOINCREMENT never reuses
        // ids, so ascending lms_id is the order of insertion.
        Cursor c = getReadableDatabase().query(TABLE_LMS_SEND, null,
                all ? null : COURSE_ID + "=?", all ? null : new String[] {courseID},
                null, null, LMS_ID + " ASC");
        while (c.moveToNext()) {
            LMSDTO dto = new LMSDTO();
            dto.setLmsID(c.getInt(c.getColumnIndexOrThrow(LMS_ID)));
            dto.setPlayMode(c.getString(c.getColumnIndexOrThrow("play_mode")));
            dto.setSiteId(c.getString(c.getColumnIndexOrThrow("site_id")));
            dto.setUserId(c.getString(c.getColumnIndexOrThrow("user_id")));
            dto.setCourseId(c.getString(c.getColumnIndexOrThrow(COURSE_ID)));
            dto.setLectureId(c.getString(c.getColumnIndexOrThrow("lecture_id")));
            dto.setLmsUrl(c.getString(c.getColumnIndexOrThrow("lms_url")));
            dto.setLmsTime(c.getString(c.getColumnIndexOrThrow("lms_time")));
            dto.setExtInfo(c.getString(c.getColumnIndexOrThrow("ext_info")));
            dto.setDurationTime(c.getInt(c.getColumnIndexOrThrow("duration_time")));
            dto.setCurrentTime(c.getInt(c.getColumnIndexOrThrow("play_cur_time")));
            dto.setProgressTime(c.getInt(c.getColumnIndexOrThrow("progress_time")));
            dto.setNormalTime(c.getString(c.getColumnIndexOrThrow("normal_time")));
            dto.setRateTime(c.getString(c.getColumnIndexOrThrow("rate_time")));
            dto.setBookmarkList(c.getString(c.getColumnIndexOrThrow("bookmark_list")));
            dto.setRate(c.getString(c.getColumnIndexOrThrow("rate")));
            dto.setVideoQuality(c.getString(c.getColumnIndexOrThrow("video_quality")));
            dto.setSubtitlesTitle(c.getString(c.getColumnIndexOrThrow("subtitles_title")));
            dto.setDeviceInfo(c.getString(c.getColumnIndexOrThrow("device_info")));
            dto.setEndTimeStamp(c.getString(c.getColumnIndexOrThrow("end_time_stamp")));
            list.add(dto);
        }
        c.close();
        return list;
    }

    public int delete(int lmsID) {
        // Returns the rows removed: 1, or 0 if the id is already gone.
        return getWritableDatabase().delete(TABLE_LMS_SEND, LMS_ID + "=?", new String[] {Integer.toString(lmsID)});
    }
}
