package kr.ixtevio.lib.zoneplayer.data;

/**
 * 전송 대기 중인 학습(LMS) 기록 한 건. 시간 값은 초 단위
 */
public class LMSDTO {
    /**
     * Row key in lms_send_info. Insert leaves it out and the database assigns it; select fills it
     * and delete uses it.
     */
    private int lmsID;
    private String playMode;
    private String siteId;
    private String userId;
    private String courseId;
    private String lectureId;
    private String lmsUrl;
    /**
     * Text, unlike the three int times below.
     */
    private String lmsTime;
    private String extInfo;
    private int durationTime;
    /**
     * Stored in column play_cur_time, not current_time.
     */
    private int currentTime;
    private int progressTime;
    private String normalTime;
    private String rateTime;
    private String bookmarkList;
    private String rate;
    private String videoQuality;
    private String subtitlesTitle;
    private String deviceInfo;
    private String endTimeStamp;

    public int getLmsID() {
        return lmsID;
    }

    /**
     * Only rows read back through select carry a real id. A value set before insert is never
     * stored.
     */
    public void setLmsID(int lmsID) {
        this.lmsID = lmsID;
    }

    public String getPlayMode() {
        return playMode;
    }

    public void setPlayMode(String playMode) {
        this.playMode = playMode;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getLectureId() {
        return lectureId;
    }

    public void setLectureId(String lectureId) {
        this.lectureId = lectureId;
    }

    public String getLmsUrl() {
        return lmsUrl;
    }

    public void setLmsUrl(String lmsUrl) {
        this.lmsUrl = lmsUrl;
    }

    public String getLmsTime() {
        return lmsTime;
    }

    public void setLmsTime(String lmsTime) {
        this.lmsTime = lmsTime;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }

    public int getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(int durationTime) {
        this.durationTime = durationTime;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public int getProgressTime() {
        return progressTime;
    }

    public void setProgressTime(int progressTime) {
        this.progressTime = progressTime;
    }

    public String getNormalTime() {
        return normalTime;
    }

    public void setNormalTime(String normalTime) {
        this.normalTime = normalTime;
    }

    public String getRateTime() {
        return rateTime;
    }

    public void setRateTime(String rateTime) {
        this.rateTime = rateTime;
    }

    public String getBookmarkList() {
        return bookmarkList;
    }

    public void setBookmarkList(String bookmarkList) {
        this.bookmarkList = bookmarkList;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
    }

    public String getSubtitlesTitle() {
        return subtitlesTitle;
    }

    public void setSubtitlesTitle(String subtitlesTitle) {
        this.subtitlesTitle = subtitlesTitle;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getEndTimeStamp() {
        return endTimeStamp;
    }

    public void setEndTimeStamp(String endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }
}
