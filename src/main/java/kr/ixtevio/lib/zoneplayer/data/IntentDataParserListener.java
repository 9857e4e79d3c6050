package kr.ixtevio.lib.zoneplayer.data;

/**
 * IntentDataParser가 파싱 오류나 서버 메시지를 알리는 콜백
 */
public interface IntentDataParserListener {
    void onParseMessage(int code, String message);
}
