package app.soldavel.player.data.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Gson target for the badge query; a missing key leaves the count at zero.
 */
@SuppressWarnings("unused")
public class BadgeCount {

    // 뱃지카운트
    @SerializedName("badgeCount")
    public int badgeCount;
}
