package kr.ixtevio.lib.zoneplayer.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringCodec {

    /** UTF-8 URL encoding; null stays null. */
    public static String urlencode(String str) {
        if (str == null) return null;
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always provides UTF-8, so this only returns the input unencoded if that somehow
            // fails.
            return str;
        }
    }
}
