package kr.ixtevio.lib.zoneplayer.network;

/**
 * 인증 서버 응답 본문을 받는 콜백
 */
public interface AuthorizationListener {
    void onAuthorization(String response);
}
