package kr.ixtevio.lib.zoneplayer.subtitles;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.ixtevio.lib.zoneplayer.util.HttpUtil;
import kr.ixtevio.lib.zoneplayer.util.OkHttpResponse;

/**
 * Subtitle files of a streamed lecture, kept in cache/subtitles while it plays.
 */
public class SubtitlesFileManager {
    private static final String CACHE_DIR = "subtitles";

    private final Context mContext;

    public SubtitlesFileManager(Context context) {
        mContext = context;
    }

    // one file per URL
    public File createCacheFile(Context context, String url) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        dir.mkdirs();
        // Different URLs share a file when their hash codes match, and a null URL is hashed as
        // "null". A hash of -1 gives "subtitles_ffffffff".
        return new File(dir, "subtitles_" + Integer.toHexString(String.valueOf(url).hashCode()));
    }

    // 0 when saved; else the HTTP status, or -1 when no answer came or the file could not be written
    public int getSubtitlesFile(String url, File file) {
        OkHttpResponse response = HttpUtil.with().get2(url, null, null);
        if (response == null) return -1;
        int status = response.getHttpStatusCode();
        // Any status outside 2xx is handed back as is, so the caller can tell 0 from every
        // failure.
        if (status < 200 || status >= 300) return status;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(response.getHttpResponseBody());
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void deleteCacheFile() {
        // listFiles gives null when the directory was never made. Only the files in it are
        // removed; the directory stays.
        File[] files = new File(mContext.getCacheDir(), CACHE_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
