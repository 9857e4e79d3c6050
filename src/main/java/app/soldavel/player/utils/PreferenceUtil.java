package app.soldavel.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App values (user id, push choice) kept in the default SharedPreferences.
 */
public class PreferenceUtil {
    private final SharedPreferences prefs;

    private PreferenceUtil(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // No cached instance: the framework already caches the preferences, and a static one would outlive its context.
    public static PreferenceUtil getInstance(Context context) {
        return new PreferenceUtil(context);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk later, so a getString right after sees
        // the new value.
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
