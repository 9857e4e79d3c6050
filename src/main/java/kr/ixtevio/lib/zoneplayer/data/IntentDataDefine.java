package kr.ixtevio.lib.zoneplayer.data;

/**
 *  Intent에 사용되는 변수값
 */
public interface IntentDataDefine {
	/** 인터페이스 타입 */
	public static final String INTERFACE_CHARSET = "UTF-8";
	
	/** bundle class */
	public static final String DATA                 = "data";
	/**
	 * Extra keys are plain strings; sender and receiver must use the same constant or the lookup
	 * returns nothing.
	 */
	public static final String NEXT_DATA            = "next-data";
	public static final String PREV_DATA            = "prev-data";
	public static final String INDEX_LIST           = "index-list";
	
	public final static String WBI_START_INDEX      = "wbi-start-index";
	
	/**
	 * Error codes sit in the negative range near minus one thousand, apart from the result codes
	 * in BaseInterface.
	 */
	public static final int ERROR_DATA           = -1003;
	public static final int ERROR_INFO_URL       = -1002;
	public static final int ERROR_INTENT         = -1001;
	
	public static final String CERT_CODE			= "cert-code";
	public static final String CERT_END_TIME		= "cert-end-time";
	public static final String CERT_START_TIME		= "cert-start-time";
	
	public static final String COURSE_ID			= "course-id";
	public static final String COURSE_NAME			= "course-name";
	public static final String COURSE_SEQ			= "course-seq";
	
	public static final String LECTURE_ID			= "lecture-id";
	public static final String LECTURE_NAME			= "lecture-name";
	public static final String LECTURE_SEQ			= "lecture-seq";
	
	/**
	 * Status codes travel as strings, so compare with equals rather than by numeric value.
	 */
	public static final String CODE_FAIL_1			= "-1";
	public static final String CODE_FALSE			= "0";
	/**
	 * Same text as BaseInterface.TRUE, so either constant matches a true flag.
	 */
	public static final String CODE_TRUE			= "1";
	public static final String CONTENTS				= "contents";
	public static final String DEVICE_ID			= "device-id";
	public static final String DEVICE_MODEL			= "device-model";
	public static final String DEVICE_OS			= "device-os";
	public static final String DOWN_URL				= "down-url";
	public static final String END_TIME				= "end-time";
	public static final String ETC_INFO				= "etc-info";
	public static final String FILE_NAME			= "file-name";
	public static final String FILE_ID				= "file-id";
	public static final String ID					= "id";
	public static final String INFO_URL				= "info-url";
	public static final String PLAY_TITLE			= "play-title";
	public static final String SITE_ID				= "site-id";
	public static final String SITE_NAME			= "site-name";
	public static final String START_TIME			= "start-time";
	public static final String TEACHER_NAME			= "teacher-name";
	public static final String TITLE				= "title";
	public static final String USER_ID				= "user-id";
	public static final String USER_KEY				= "user-key";
	public static final String MESSAGE				= "message";
	public static final String COURSE_IMAGE			= "course-image";
	public static final String VIDEO_QUALITY		= "video-quality";
	public static final String VIDEO_QUALITY_NAME	= "video-quality-name";
	public static final String APP_VERSION			= "app-version";
	public static final String OS_VERSION			= "os-version";
	public static final String MODE					= "mode";
	public static final String REQ_VERSION			= "req-version";
	public static final String DRM_TIME				= "drm-time";
	public static final String PROGRESS_TIME		= "progress-time";
	public static final String CODE					= "code";
	public static final String URL					= "url";
	public static final String STATUS				= "status";
	
	/** LMS 관련 */
	public static final String LMS_URL				= "lms-url";
	public static final String DRM_URL				= "drm-url";
	public static final String LMS_TIME				= "lms-time";
	
	public static final String RATE		= "rate";
	public static final String TIME		= "time";
	
	public static final String PLAY_CUR_TIME		= "play-cur-time";
	public static final String DURATION_TIME		= "duration-time";
	public static final String NORMAL_TIME			= "normal-time";
	public static final String RATE_TIME			= "rate-time";
	public static final String PLAY					= "play";
	public static final String TIME_STAMP			= "time-stamp";
	
	public final static String SUBTITLES_PATH		= "subtitles-path";
	public final static String SUBTITLES_TITLE		= "subtitles-title";
	public final static String SUBTITLES_URL		= "subtitles-url";
	public final static String SUBTITLES_CHARSET	= "subtitles-charset";
	public final static String SUBTITLES_LIST		= "subtitles-list";
	
	
	/** WBI */
	public final static String WBI		= "wbi";
	
	
	/**
	 * Plural key for the whole list of media locations, singular for one item.
	 */
	public final static String MRLS					= "mrls";
	public final static String MRL						= "mrl";
	
	// Bookmark
	public final static String BOOKMARK_LIST		= "bookmark-list";
	
	public final static String EXT_INFO		= "ext-info";
	 public static final String IS_CERT 			= "is-cert";
	 
	 

	/**
	 * Mode values are case-sensitive strings compared against the MODE extra.
	 */
	public final static String MODE_DRM = "DRM";
	public final static String MODE_STREAMING = "STREAMING";
	
	
	 /**
	  * Playback event names sent with status reports.
	  */
	 public final static String CLOSE = "close";
	 public final static String END = "end";
	 public final static String START = "start";
 }
