package kr.ixtevio.lib.zoneplayer.data;

/**
 * 인터페이스 변수 및 상수 정의
 */
public interface BaseInterface 
{
	/**
	 * Result codes are compared as plain ints, so any other value reads as a failure distinct from
	 * the unknown-error code.
	 */
	int RESULT_CODE_OK 				= 0;
	int RESULT_CODE_UNKNOWN_ERROR 	= -9999;
	
	String TRUE						= "1";
	
	int NOTIFICATION_ID 			= 4098;
	
	/** Activity Dialog Enum */
	int DIALOG_NETWORK_WARNING 		= 1;
	int	DIALOG_FINISH_YES_NO 		= 2;
	int DIALOG_END_REACHED 			= 3;
	int DIALOG_ERROR_FINISH 		= 4;
	int DIALOG_CONTINUE_YES_NO 		= 5;
	int DIALOG_BOOKMARK_LIST 		= 6;
	int DIALOG_NETWORK_CHANGE 		= 7;
	int DIALOG_UPDATE_YES_NO 		= 8;
	int DIALOG_MEDIA_ERROR 			= 9;
	int DIALOG_DATA_INFO_ERROR 		= 10;
	int DIALOG_NETWORK_FAIL 		= 11;
	int DIALOG_MIRACAST_DETECT		= 12;
	
	int DIALOG_DOWNLOAD_DELETE_ALL	= 13;
	int DIALOG_DOWNLOAD_CANCEL_ITEM = 14;
	
	int DIALOG_DOWNLOAD_DELETE_ITEM	= 16;
	int DIALOG_DOWNLOAD_COMPLETE	= 17;
	int DIALOG_DOWNLOAD_CANCEL		= 18;
	
	int DIALOG_NO_DOWNLOAD_CONTENTS	= 19;
	int DIALOG_INVALID_CERT_TERM	= 20;
	/**
	 * Rooting detection and the DRM error share the value 21, so a switch on dialog IDs cannot
	 * hold both as separate cases.
	 */
	int DIALOG_ROOTING_DETECT		= 21;
	int DIALOG_DRM_ERROR			= 21;
	
	int DIALOG_GO_FOLDER			= 22;
	int DIALOG_NO_DOWNLOAD			= 23;
	int DIALOG_PLAY_ALERT			= 24;
	
	int DIALOG_NO_EXT_SDCARD		= 25;
	
	int DIALOG_DETECT_CAPTURE		= 26;
	
	int DIALOG_CONFIRM_DELETE_ACTIVE_DOWNLOAD = 27;
	int DIALOG_CONFIRM_DELETE_ALL	= 28;
	int DIALOG_CONFIRM_DELETE_ITEM	= 29;
	int DIALOG_DOWNLOAD_COUNT	= 30;

	
	int DIALOG_UNUSABLE_SPACE							= 31;
	int DIALOG_EXIST_ACTIVE_DOWNLOAD			= 32;
	int DIALOG_NO_NETWORK						= 33;
	int DIALOG_MEDIA_MOUNT_ERROR		= 34;
	
	int DIALOG_NOT_MATCHING_LOCATION	= 35;
	int DIALOG_REMOVE_JUNK_FILE		= 36;
	int DIALOG_NO_JUNK_FILE				= 37;
	int DIALOG_DOWNLOAD_STATUS		= 38;
	int DIALOG_NO_SELECT					=39;
	
	int DIALOG_PERMISSION_OVERLAY_INFO	= 40;
	int DIALOG_PERMISSION_NEED					= 41;
	int DIALOG_OVERLAY_PERMISSION			= 42;
	int DIALOG_USE_TIME_LIMIT = 43;

	/**
	 * Upper bound on how many bookmarks a list keeps; raising it changes how many entries a saved
	 * list may hold.
	 */
	int MAX_LIST_BOOKMARK = 20;

	/**
	 * Retry delay in milliseconds, so five retries span about 25 seconds of waiting.
	 */
	int DELAY_RETRY = 5000;
	int MAX_RETRY = 5;

	String	HEADER_KEY_PLAYER = "player";
	String	HEADER_VALUE_PLAYER = "zoneplayer";
}
