package kr.ixtevio.lib.zoneplayer.data;

/**
 * 재생 소스(화질별 주소와 화질 이름)
 */
public class MrlData {
    public String url;
    public String title;
}
