package app.soldavel.player.data;

import app.soldavel.player.data.dto.AppVersion;
import app.soldavel.player.data.dto.BadgeCount;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * Retrofit service whose calls pass every request value through a query map, so keys must match
 * what the server reads.
 */
public interface APIInterface {

    // 앱버전체크
    @GET("api/coden/updatecheck.asp")
    Call<AppVersion> getAppVersion(@QueryMap Map<String, String> params);

    // 뱃지 카운트 조회
    @GET("api/push/getBadgeCount")
    Call<BadgeCount> getBadgeCount(@QueryMap Map<String, String> params);

}
