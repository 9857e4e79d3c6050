package kr.ixtevio.lib.zoneplayer.gui.download;

/**
 * 다운로드 관련 클래스들이 구현하는 표식 인터페이스
 */
public interface DownloadInterface {
}
