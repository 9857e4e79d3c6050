package app.soldavel.player.data.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target holding only the result code, kept as a string.
 */
@SuppressWarnings("unused")
public class ServerResponse {

    // (리턴) 오류 코드 (0: 오류)
    @SerializedName("code")
    public String code;
}
