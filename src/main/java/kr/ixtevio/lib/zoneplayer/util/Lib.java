package kr.ixtevio.lib.zoneplayer.util;

import android.util.Log;

public class Lib {
    private static final String TAG = "zoneplayer";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
