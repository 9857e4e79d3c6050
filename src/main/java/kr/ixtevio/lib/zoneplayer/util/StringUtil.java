package kr.ixtevio.lib.zoneplayer.util;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(String str) {
        // Whitespace only counts as blank, because trim drops every character up to U+0020.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean contains(String str, String search) {
        return str != null && search != null && str.contains(search);
    }

    public static boolean startsWith(String str, String prefix) {
        return str != null && prefix != null && str.startsWith(prefix);
    }

    public static String lowerCase(String str) {
        // Uses the device's default locale.
        return str == null ? null : str.toLowerCase();
    }

    public static String replaceChars(String str, String search, String replacement) {
        // If any argument is null, str comes back unchanged. Every literal occurrence is replaced,
        // with no regex.
        return str == null || search == null || replacement == null ? str : str.replace(search, replacement);
    }
}
