package kr.co.ixtevio.lib.zonedrm;

/**
 * 네이티브 라이브러리에서 읽은 인증서 정보. 날짜는 epoch 초 단위
 */
public class CertificateInfo {
    public long createDate;
    public int accessWay1;
    public int accessWay2;
    public int accessWay3;
    public int accessWay4;
    /**
     * startDate and endDate are in seconds; multiply by 1000 for java.util.Date.
     */
    public long startDate;
    public long endDate;
    public long maxPlayCount;
    public long curPlayCount;
}
