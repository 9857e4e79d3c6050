package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default SharedPreferences.
 */
public class ConfigurationManager {
    /**
     * These strings are the stored names; renaming one loses the values already saved under it.
     */
    private static final String DECODER_MODE = "decoder-mode";
    private static final String ROTATION = "rotation";
    private static final String FAST_SEEK_TIME = "fast-seek-time";
    private static final String PAUSE_PROGRESS = "pause-progress";
    private static final String PAUSE_WBI_INDEX = "pause-wbi-index";
    private static final String PLAYER_BRIGHTNESS = "player-brightness";
    private static final String PLAY_RATE = "play-rate";
    private static final String WINDOW_PLAYER = "window-player";
    private static final String USE_SUBTITLES = "use-subtitles";
    private static final String SUBTITLES_TRACK = "subtitles-track";
    /**
     * The permission-like flags below all default to false until something sets them.
     */
    private static final String ALLOW_DATA_NETWORK = "allow-data-network";
    private static final String ALLOW_CAPTURE = "allow-capture";
    private static final String ALLOW_MIRACAST = "allow-miracast";
    private static final String ALLOW_RATE_4X = "allow-rate-4x";
    private static final String ALLOW_NON_DRM_AUTH = "allow-non-drm-auth";
    private static final String IS_ADMIN = "is-admin";
    private static final String DEBUG = "debug";
    private static final String PLAY_END_ALERT = "play-end-alert";
    private static final String USE_DOWNLOAD_NOTIFICATION = "use-download-notification";
    private static final String USE_EXT_SD_CARD = "use-ext-sd-card";
    private static final String HEADSET_DETECT = "headset-detect";
    private static final String RESTORE_HARDWARE_SETTINGS = "restore-hardware-settings";
    private static final String SCREEN_OFF_PLAY = "screen-off-play";
    private static final String HOME_KEY_CLOSE = "home-key-close";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static boolean get(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    private static void set(Context context, String key, boolean value) {
        // apply writes to disk later, but a get right after already sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void set(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    // 0: MediaPlayer (MediaPlayer2Activity), 1: ExoPlayer (ExoPlayer2Activity), as CustomPlayer dispatches
    public static int getDecoderMode(Context context) {
        return prefs(context).getInt(DECODER_MODE, 0);
    }

    public static void setDecoderMode(Context context, int mode) {
        set(context, DECODER_MODE, mode);
    }

    // 0: unspecified, 1: sensor landscape, 2: sensor portrait
    public static int getRotation(Context context) {
        return prefs(context).getInt(ROTATION, 0);
    }

    public static void setRotation(Context context, int rotation) {
        set(context, ROTATION, rotation);
    }

    // seconds, 5 to 60
    public static int getFastSeekTime(Context context) {
        // The setter stores the value as given; nothing here holds it to 5 to 60.
        return prefs(context).getInt(FAST_SEEK_TIME, 10);
    }

    public static void setFastSeekTime(Context context, int seconds) {
        set(context, FAST_SEEK_TIME, seconds);
    }

    // seconds; 0 means no saved position
    public static long getPauseProgress(Context context) {
        // Stored with putLong. Reading this key with getInt would throw ClassCastException, so
        // both sides must stay long.
        return prefs(context).getLong(PAUSE_PROGRESS, 0);
    }

    public static void setPauseProgress(Context context, long seconds) {
        prefs(context).edit().putLong(PAUSE_PROGRESS, seconds).apply();
    }

    public static int getPauseWbiIndex(Context context) {
        return prefs(context).getInt(PAUSE_WBI_INDEX, 0);
    }

    public static void setPauseWbiIndex(Context context, int index) {
        set(context, PAUSE_WBI_INDEX, index);
    }

    /**
     * def is returned until a brightness has been saved.
     */
    public static float getPlayerBrightness(Context context, float def) {
        return prefs(context).getFloat(PLAYER_BRIGHTNESS, def);
    }

    public static void setPlayerBrightness(Context context, float brightness) {
        prefs(context).edit().putFloat(PLAYER_BRIGHTNESS, brightness).apply();
    }

    public static float getPlayRate(Context context) {
        // 1.0f is normal speed.
        return prefs(context).getFloat(PLAY_RATE, 1.0f);
    }

    public static void setPlayRate(Context context, float rate) {
        prefs(context).edit().putFloat(PLAY_RATE, rate).apply();
    }

    /**
     * No setter here; the value comes from another writer of the same preferences or from the
     * default.
     */
    public static boolean getWindowPlayer(Context context) {
        return get(context, WINDOW_PLAYER, false);
    }

    public static boolean getUseSubtitles(Context context) {
        return get(context, USE_SUBTITLES, true);
    }

    public static void setUseSubtitles(Context context, boolean use) {
        set(context, USE_SUBTITLES, use);
    }

    // true: subtitles2 MediaTimeTrack, false: MultiSmiTrack
    public static boolean getSubtitlesTrack(Context context) {
        // Defaults to MediaTimeTrack. There is no setter in this class.
        return get(context, SUBTITLES_TRACK, true);
    }

    public static boolean getAllowDataNetwork(Context context) {
        return get(context, ALLOW_DATA_NETWORK, false);
    }

    public static void setAllowDataNetwork(Context context, boolean allow) {
        set(context, ALLOW_DATA_NETWORK, allow);
    }

    public static boolean getAllowCapture(Context context) {
        return get(context, ALLOW_CAPTURE, false);
    }

    public static void setAllowCapture(Context context, boolean allow) {
        set(context, ALLOW_CAPTURE, allow);
    }

    public static boolean getAllowMiracast(Context context) {
        return get(context, ALLOW_MIRACAST, false);
    }

    public static void setAllowMiracast(Context context, boolean allow) {
        set(context, ALLOW_MIRACAST, allow);
    }

    public static boolean getAllowRate4x(Context context) {
        return get(context, ALLOW_RATE_4X, false);
    }

    public static void setAllowRate4x(Context context, boolean allow) {
        set(context, ALLOW_RATE_4X, allow);
    }

    public static boolean getAllowNonDRMAuth(Context context) {
        return get(context, ALLOW_NON_DRM_AUTH, false);
    }

    public static void setAllowNonDRMAuth(Context context, boolean allow) {
        set(context, ALLOW_NON_DRM_AUTH, allow);
    }

    public static boolean getIsAdmin(Context context) {
        return get(context, IS_ADMIN, false);
    }

    public static void setIsAdmin(Context context, boolean admin) {
        set(context, IS_ADMIN, admin);
    }

    public static boolean getDebug(Context context) {
        return get(context, DEBUG, false);
    }

    public static void setDebug(Context context, boolean debug) {
        set(context, DEBUG, debug);
    }

    public static boolean getPlayEndAlert(Context context) {
        return get(context, PLAY_END_ALERT, true);
    }

    public static void setPlayEndAlert(Context context, boolean alert) {
        set(context, PLAY_END_ALERT, alert);
    }

    public static boolean getUseDownloadNotification(Context context) {
        return get(context, USE_DOWNLOAD_NOTIFICATION, true);
    }

    public static void setUseDownloadNotification(Context context, boolean use) {
        set(context, USE_DOWNLOAD_NOTIFICATION, use);
    }

    public static boolean getUseExtSDCard(Context context) {
        return get(context, USE_EXT_SD_CARD, false);
    }

    public static void setUseExtSDCard(Context context, boolean use) {
        set(context, USE_EXT_SD_CARD, use);
    }

    // pause on unplugged headset / becoming noisy
    public static boolean getHeadsetDetect(Context context) {
        return get(context, HEADSET_DETECT, true);
    }

    public static boolean getRestoreHardwareSettings(Context context) {
        return get(context, RESTORE_HARDWARE_SETTINGS, false);
    }

    public static void setRestoreHardwareSettings(Context context, boolean restore) {
        set(context, RESTORE_HARDWARE_SETTINGS, restore);
    }

    /**
     * Read-only here, like getHomeKeyClose below.
     */
    public static boolean getScreenOffPlay(Context context) {
        return get(context, SCREEN_OFF_PLAY, false);
    }

    public static boolean getHomeKeyClose(Context context) {
        return get(context, HOME_KEY_CLOSE, false);
    }
}
