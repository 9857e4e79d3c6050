package kr.ixtevio.lib.zoneplayer.data;

/**
 * 다운로드함의 사이트 정보. siteSeq는 목록 정렬 순서
 */
public class SiteInfoData {
    public String siteID;
    public String siteName;
    public String siteInfo;
    public String siteImagePath;
    public int siteSeq;
}
