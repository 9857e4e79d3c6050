package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Thumbnail files of downloaded lectures: files/thumbnail/<site id>/<last path segment of the URL>.
 */
public class ThumbnailFileManager {

    public static File createThumbnailFile(Context context, String siteID, String url) {
        File dir = new File(new File(context.getFilesDir(), "thumbnail"), safeName(siteID, "site"));
        // Creates any missing parent folders. If the folder already exists, this does nothing.
        dir.mkdirs();
        // A URL with no path segment gives null here, so the file is named "thumbnail".
        return new File(dir, safeName(Uri.parse(url).getLastPathSegment(), "thumbnail"));
    }

    public static boolean deleteThumbnailFile(File file) {
        return file != null && file.delete();
    }

    // only a plain name, so neither the id nor the URL can point outside the folder
    private static String safeName(String name, String fallback) {
        // String.valueOf turns null into "null", which is why the blank check looks at the
        // original name. Example: "a/../x.jpg" becomes "x.jpg".
        String n = new File(String.valueOf(name)).getName();
        return StringUtil.isBlank(name) || n.isEmpty() || n.equals(".") || n.equals("..") ? fallback : n;
    }
}
