package kr.ixtevio.lib.zoneplayer.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The process-wide in-memory bitmap cache, sized to an eighth of the app's memory class.
 */
public class BitmapCache {
    private static BitmapCache instance;
    private final LruCache<String, Bitmap> cache;

    private BitmapCache(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClassMb = am == null ? 16 : am.getMemoryClass();
        // The limit is in bytes, matching sizeOf. A memory class of 256 MB gives 32 MB; the 16 MB
        // fallback gives 2 MB.
        cache = new LruCache<String, Bitmap>(memoryClassMb * 1024 * 1024 / 8) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no Activity.
            instance = new BitmapCache(context.getApplicationContext());
        }
        return instance;
    }

    public void clear() {
        cache.evictAll();
    }
}
