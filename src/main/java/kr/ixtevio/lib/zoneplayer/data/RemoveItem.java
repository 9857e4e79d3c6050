package kr.ixtevio.lib.zoneplayer.data;

/**
 * 다운로드 파일을 찾기 위한 키(사이트, 과정, 강의, 확장정보)
 */
public class RemoveItem {
    public String siteID;
    public String courseID;
    public String lectureID;
    /**
     * extInfo is part of the key, so it must match too.
     */
    public String extInfo;
}
