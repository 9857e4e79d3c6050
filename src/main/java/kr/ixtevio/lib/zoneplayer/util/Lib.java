package kr.ixtevio.lib.zoneplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Lib {
    private static final String TAG = "zoneplayer";
    private static final String KEY_DEVICE_UUID = "device-uuid";

    public static void log(String msg) {
        // String.valueOf keeps a null message from reaching Log.d.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void toaster(Context context, int resId) {
        toaster(context, resId, Toast.LENGTH_SHORT);
    }

    public static void toaster(Context context, int resId, int duration) {
        if (context == null) return;
        toaster(context, context.getString(resId), duration);
    }

    public static void toaster(Context context, String msg) {
        toaster(context, msg, Toast.LENGTH_SHORT);
    }

    // Callers run on worker threads too, so the toast is shown from the main looper.
    public static void toaster(Context context, final String msg, final int duration) {
        if (context == null) return;
        // The application context keeps a finished Activity from being held by a pending toast.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, duration).show();
            }
        };
        // A toast needs a looper thread; on the main thread it shows at once, otherwise it is
        // posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    // Made once from ANDROID_ID (random when there is none) and kept, so it stays the same.
    public static synchronized String getDeviceUUID(Context context) {
        // synchronized so two first calls in the process cannot create and store two different
        // ids.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = sp.getString(KEY_DEVICE_UUID, null);
        if (uuid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // nameUUIDFromBytes always maps the same ANDROID_ID to the same UUID. The random one
            // is only as lasting as the stored preference.
            uuid = (StringUtil.isBlank(androidId) ? UUID.randomUUID()
                    : UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8))).toString();
            sp.edit().putString(KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    public static String getOsName() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A null versionName becomes "", which isLowerReqVersion reads as version 0.
            return name == null ? "" : name;
        } catch (Exception e) {
            log(e.toString());
            return "";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isRunningProcess(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (StringUtil.equals(info.processName, processName)) return true;
        }
        return false;
    }

    /** true on a real device, false when the build markers show an emulator. */
    public static boolean checkVirtual() {
        return !(Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT) || Build.PRODUCT.startsWith("sdk")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu"));
    }

    /** "hh:mm:ss"; negative times get a leading '-'. */
    public static String millisToString(long millis) {
        long s = Math.abs(millis) / 1000;
        // Hours are not capped: 90,061,000 ms gives "25:01:01". A time of -500 gives "-00:00:00".
        return String.format(Locale.US, "%s%02d:%02d:%02d", millis < 0 ? "-" : "", s / 3600, s / 60 % 60, s % 60);
    }

    /** Whole minutes and seconds ("83:05"); negative times get a leading '-'. */
    public static String millisToStringWithoutHour(long millis) {
        long s = Math.abs(millis) / 1000;
        // Minutes run past 59: 3,600,000 ms gives "60:00".
        return String.format(Locale.US, "%s%02d:%02d", millis < 0 ? "-" : "", s / 60, s % 60);
    }

    /** Rounds to two decimals. */
    public static float formatFloat(float value) {
        // 0.456f gives 0.46. The result is the nearest float, not an exact decimal.
        return Math.round(value * 100f) / 100f;
    }

    // Rates move in 0.1 steps and the text is read back with Float.parseFloat, hence Locale.US.
    public static String formatRateString(float value) {
        // 1.5f gives "1.5". Any other locale could write "1,5", which parseFloat rejects.
        return String.format(Locale.US, "%.1f", value);
    }

    /** true when the app's version is below reqVersion, comparing dotted numbers part by part. */
    public static boolean isLowerReqVersion(Context context, String reqVersion) {
        // Missing parts count as 0, so "1.2" equals "1.2.0". Parts compare as numbers: "1.10" is
        // not lower than "1.9".
        String[] app = getAppVersionName(context).split("\\.");
        String[] req = reqVersion.split("\\.");
        for (int i = 0; i < Math.max(app.length, req.length); i++) {
            long a = versionPart(app, i);
            long r = versionPart(req, i);
            if (a != r) return a < r;
        }
        return false;
    }

    private static long versionPart(String[] parts, int i) {
        if (i >= parts.length) return 0;
        // Letters are dropped, so "0-beta" reads as 0. Digits too long for a long also read as 0.
        String digits = parts[i].replaceAll("[^0-9]", "");
        try {
            return digits.isEmpty() ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The admin code for one device: 8 digits from a SHA-256 of the base code and the device id. */
    public static String getAdminCode(String deviceUUID, String code) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((code + ":" + deviceUUID).getBytes(StandardCharsets.UTF_8));
            // The first four hash bytes as an unsigned number, 0 to 4,294,967,295. The remainder
            // keeps eight digits: 4,294,967,295 gives "94967295", 42 gives "00000042".
            long value = ((hash[0] & 0xffL) << 24) | ((hash[1] & 0xffL) << 16) | ((hash[2] & 0xffL) << 8) | (hash[3] & 0xffL);
            return String.format(Locale.US, "%08d", value % 100000000L);
        } catch (Exception e) {
            log(e.toString());
            return null;
        }
    }
}
