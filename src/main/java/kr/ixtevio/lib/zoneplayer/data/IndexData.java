package kr.ixtevio.lib.zoneplayer.data;

/**
 * 목차 항목. startTime은 초 단위 문자열
 */
public class IndexData {
    /**
     * Kept as text, so callers parse it before seeking.
     */
    public String startTime;
}
