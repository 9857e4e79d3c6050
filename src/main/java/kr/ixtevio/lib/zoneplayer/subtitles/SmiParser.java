package kr.ixtevio.lib.zoneplayer.subtitles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

/**
 * SAMI (.smi) reader for both subtitle engines: &lt;SYNC Start=ms&gt; blocks with one &lt;P Class=LANG&gt;
 * per language. A text lasts until the next SYNC holding that language; empty text or &amp;nbsp; clears.
 */
public class SmiParser {
    private static final Pattern SYNC = Pattern.compile("<sync\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * At most 15 digits, so Long.parseLong in parse cannot overflow. Quotes are optional.
     */
    private static final Pattern START = Pattern.compile("start\\s*=\\s*[\"']?(\\d{1,15})", Pattern.CASE_INSENSITIVE);
    private static final Pattern P = Pattern.compile("<p\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern CLASS = Pattern.compile("class\\s*=\\s*[\"']?([\\w-]+)", Pattern.CASE_INSENSITIVE);
    // in the head: .KRCC { Name: Korean; lang: ko-KR; }
    private static final Pattern STYLE = Pattern.compile("\\.([\\w-]+)\\s*\\{([^}]*)\\}");
    private static final Pattern NAME = Pattern.compile("name\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Strips only comments and p, sync, body and sami tags. Others, such as br or font, stay in
     * the HTML text.
     */
    private static final Pattern NOISE = Pattern.compile("<!--.*?-->|</?(p|sync|body|sami)\\b[^>]*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static class Language {
        public final String key;
        public final String name;
        public final ArrayList<SmiData> syncs = new ArrayList<>();

        Language(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    // the languages in the order their first text appears, each with its SYNCs in time order
    public static ArrayList<Language> parse(InputStream in, String charset) throws IOException {
        // null becomes an IOException, which load turns into no language.
        byte[] bytes = SimpleHttpResponse.readBytesFromInputStream(in);
        if (bytes == null) throw new IOException("unreadable SMI stream");
        String smi = decode(bytes, charset);

        Matcher sync = SYNC.matcher(smi);
        boolean more = sync.find();
        Map<String, String> names = new HashMap<>();
        // Styles are read only before the first SYNC. When there is no SYNC, the whole text is
        // read.
        Matcher style = STYLE.matcher(smi.substring(0, more ? sync.start() : smi.length()));
        while (style.find()) {
            Matcher name = NAME.matcher(style.group(2));
            if (name.find()) {
                // Upper-cased to match the class keys from addBlock. ".krcc { Name: Korean; }"
                // maps KRCC to "Korean".
                names.put(style.group(1).toUpperCase(Locale.ROOT), name.group(1).trim());
            }
        }

        LinkedHashMap<String, Language> languages = new LinkedHashMap<>();
        while (more) {
            Matcher start = START.matcher(sync.group(1));
            int from = sync.end();
            // Finds the next SYNC first, so this block ends where it starts.
            more = sync.find();
            // A SYNC without a numeric Start is skipped together with its text.
            if (start.find()) {
                addBlock(languages, names, Long.parseLong(start.group(1)), smi.substring(from, more ? sync.start() : smi.length()));
            }
        }
        for (Language language : languages.values()) {
            // Collections.sort is stable, so SYNCs with equal times keep their file order.
            Collections.sort(language.syncs, new Comparator<SmiData>() {
                @Override
                public int compare(SmiData a, SmiData b) {
                    return Long.compare(a.getTime(), b.getTime());
                }
            });
        }
        return new ArrayList<>(languages.values());
    }

    private static void addBlock(Map<String, Language> languages, Map<String, String> names, long time, String block) {
        Matcher p = P.matcher(block);
        boolean more = p.find();
        if (!more) {
            // no P: the text (or the clearing) goes to every language so far
            ArrayList<String> keys = new ArrayList<>(languages.keySet());
            // With no language yet, the text goes under the empty key.
            if (keys.isEmpty()) keys.add("");
            for (String key : keys) {
                add(languages, names, key, time, block);
            }
        }
        while (more) {
            Matcher c = CLASS.matcher(p.group(1));
            // A P without a class goes under the empty key.
            String key = c.find() ? c.group(1).toUpperCase(Locale.ROOT) : "";
            int from = p.end();
            more = p.find();
            add(languages, names, key, time, block.substring(from, more ? p.start() : block.length()));
        }
    }

    private static void add(Map<String, Language> languages, Map<String, String> names, String key, long time, String html) {
        // Runs of whitespace collapse to one space: "a \n  b" gives "a b".
        String text = NOISE.matcher(html).replaceAll("").replaceAll("\\s+", " ").trim();
        // "&nbsp" in any case, with or without ";", counts as blank.
        if (text.replaceAll("(?i)&nbsp;?", "").trim().isEmpty()) {
            text = "";
        }
        Language language = languages.get(key);
        if (language == null) {
            // A language is created only on its first non-empty text. A leading clear creates
            // none, and the list keeps first-text order.
            if (text.isEmpty()) return;
            language = new Language(key, names.containsKey(key) ? names.get(key) : key);
            languages.put(key, language);
        }
        language.syncs.add(new SmiData(time, text));
    }

    private static String decode(byte[] bytes, String charset) {
        try {
            // IllegalArgumentException also covers illegal and unsupported charset names.
            if (StringUtil.isNotBlank(charset)) return new String(bytes, Charset.forName(charset.trim()));
        } catch (IllegalArgumentException e) {
            // a name this system does not know: guessed as below
        }
        // FF FE or FE FF at the start is a UTF-16 byte order mark. UTF_16 reads it to choose the
        // byte order.
        if (bytes.length >= 2 && ((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe
                || (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)) {
            return new String(bytes, StandardCharsets.UTF_16);
        }
        try {
            // A strict decoder throws on bad bytes instead of replacing them, which is what sends
            // non-UTF-8 files to the fallback.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            // Korean SAMI files without a BOM are mostly EUC-KR
            return new String(bytes, Charset.forName("EUC-KR"));
        }
    }
}
