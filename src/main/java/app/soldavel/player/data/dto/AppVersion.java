package app.soldavel.player.data.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the update check; fields bind to the hyphenated JSON keys.
 */
@SuppressWarnings("unused")
public class AppVersion {

    // 버전 정보
    @SerializedName("last-version")
    public String lastVersion;

    // 업데이트 메시지
    @SerializedName("update-message")
    public String updateMessage;
}
