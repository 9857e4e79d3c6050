package kr.ixtevio.lib.zoneplayer.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class IntentDataParserTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each listener call lands here as "code:message", so tests can compare the exact sequence and
     * codes.
     */
    private final List<String> messages = new ArrayList<>();
    private final IntentDataParserListener listener = new IntentDataParserListener() {
        @Override
        public void onParseMessage(int code, String message) {
            messages.add(code + ":" + message);
        }
    };
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, so request counts start at zero.
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    // the web page's link: zoneplayer://<host>?info-url=...&data=...
    private Object parseFetched(String host, String reply) {
        server.enqueue(new MockResponse().setBody(reply));
        Uri uri = new Uri.Builder().scheme(context.getString(R.string.scheme_player)).authority(host)
                .appendQueryParameter("info-url", server.url("/info").toString())
                .appendQueryParameter("data", "lecture=7&k=a b").build();
        return new IntentDataParser(context, new Intent(Intent.ACTION_VIEW, uri), listener).parseIntentData();
    }

    /**
     * There are two entries, and English is second. Assertions that read get(1) expect English.
     */
    private static JSONArray subtitles() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("subtitles-title", "한국어").put("subtitles-url", "http://127.0.0.1/ko.smi").put("subtitles-charset", "EUC-KR"))
                .put(new JSONObject().put("subtitles-title", "English").put("subtitles-url", "http://127.0.0.1/en.smi").put("subtitles-charset", "UTF-8"));
    }

    @Test
    public void playLinkFetchesLectureWithDeviceFacts() throws Exception {
        String reply = new JSONObject().put("code", "1").put("site-id", "S1").put("user-id", "U1")
                .put("lms-url", server.url("/lms").toString()).put("lms-time", "60")
                .put("drm-url", server.url("/drm").toString()).put("drm-time", "300")
                .put("mrls", new JSONArray()
                        .put(new JSONObject().put("url", "http://127.0.0.1/hd.mp4").put("title", "고화질"))
                        .put(new JSONObject().put("url", "http://127.0.0.1/sd.mp4").put("title", "일반")))
                .put("prev-data", "lecture=6").put("next-data", "lecture=8")
                .put("play-title", "1강 소개").put("subtitles-list", subtitles())
                .put("play-cur-time", "30").put("progress-time", "120")
                .put("bookmark-list", new JSONArray()
                        .put(new JSONObject().put("title", "정의").put("time", "15"))
                        .put(new JSONObject().put("title", "예제").put("time", "95")))
                .put("ext-info", "x1").toString();

        // parseIntentData returns Object. The "player" host yields ZonePlayerData.
        ZonePlayerData data = (ZonePlayerData) parseFetched("player", reply);

        RecordedRequest request = server.takeRequest();
        // The recorded path carries the query, and Uri.parse decodes its parameters.
        Uri sent = Uri.parse(request.getPath());
        assertEquals("/info", sent.getPath());
        // The value comes back whole, "&" and space included, so it was forwarded as a single
        // encoded parameter.
        assertEquals("lecture=7&k=a b", sent.getQueryParameter("data"));
        assertEquals("Android", sent.getQueryParameter("device-os"));
        // Device values vary by host, so only the id's presence and the other names are checked.
        assertTrue(sent.getQueryParameter("device-id").length() > 0);
        assertTrue(sent.getQueryParameterNames().containsAll(Arrays.asList("device-model", "os-version", "app-version")));
        assertTrue(messages.isEmpty());
        assertEquals("S1", data.siteID);
        assertEquals("U1", data.userID);
        assertEquals(server.url("/lms").toString(), data.lmsURL);
        assertEquals(server.url("/drm").toString(), data.drmURL);
        // the players parse these as numbers
        assertEquals(60, Integer.parseInt(data.lmsTime.trim()));
        assertEquals(300, Integer.parseInt(data.drmTime.trim()));
        assertEquals(120L, Long.parseLong(data.progressTime));
        assertEquals(30L, Long.parseLong(data.playCurTime));
        // The reply has no wbi key, so isWbi stays false.
        assertFalse(data.isWbi);
        assertEquals(2, data.arrayListMrl.size());
        assertEquals("http://127.0.0.1/sd.mp4", data.arrayListMrl.get(1).url);
        assertEquals("고화질", data.arrayListMrl.get(0).title);
        assertEquals("lecture=6", data.prevData);
        assertEquals("lecture=8", data.nextData);
        assertEquals("1강 소개", data.playTitle);
        assertEquals(2, data.arrayListSubtitles.size());
        SubtitlesData en = data.arrayListSubtitles.get(1);
        // The subtitle id is the list position counted from 0, so the second entry is 1. Bookmark
        // index works the same way.
        assertEquals(1, en.subtitlesID);
        assertEquals("English", en.subtitlesTitle);
        assertEquals("http://127.0.0.1/en.smi", en.subtitlesURL);
        assertEquals("UTF-8", en.subtitlesCharSet);
        assertEquals(2, data.arrayListBookmark.size());
        assertEquals(1, data.arrayListBookmark.get(1).index);
        assertEquals("예제", data.arrayListBookmark.get(1).title);
        // The bookmark time stays the reply's string: "95", not a number.
        assertEquals("95", data.arrayListBookmark.get(1).startTime);
        assertEquals("x1", data.extInfo);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadLinkListsEachContentWithTheSiteFacts() throws Exception {
        JSONObject video = new JSONObject().put("course-id", "C1").put("course-name", "기초 수학")
                .put("course-image", "http://127.0.0.1/c1.png").put("teacher-name", "김선생")
                .put("lecture-id", "L1").put("lecture-name", "1강").put("course-seq", "3").put("lecture-seq", "1")
                .put("is-cert", "1").put("cert-start-time", "1700000000000").put("cert-end-time", "1800000000000")
                .put("drm-url", "http://127.0.0.1/drm").put("drm-time", "300")
                .put("lms-url", "http://127.0.0.1/lms").put("lms-time", "60")
                .put("down-url", "http://127.0.0.1/done").put("file-name", "http://127.0.0.1/l1.mp4")
                .put("video-quality", "H").put("duration-time", "600").put("play-cur-time", "0").put("progress-time", "0")
                .put("subtitles-list", subtitles()).put("ext-info", "x2");
        JSONObject wbi = new JSONObject().put("course-id", "C1").put("course-name", "기초 수학")
                .put("lecture-id", "L2").put("lecture-name", "2강")
                .put("wbi", new JSONArray()
                        .put(new JSONObject().put("id", "w1").put("url", "http://127.0.0.1/w1.mp4").put("title", "도입"))
                        .put(new JSONObject().put("id", "w2").put("url", "http://127.0.0.1/w2.mp4").put("title", "본론")))
                .put("wbi-start-index", "1");
        String reply = new JSONObject().put("code", "1").put("site-id", "S1").put("user-id", "U1")
                .put("site-name", "테스트 학원").put("contents", new JSONArray().put(video).put(wbi)).toString();

        // The "download" host yields one ZoneDownloadReqData per contents entry, in reply order.
        ArrayList<ZoneDownloadReqData> list = (ArrayList<ZoneDownloadReqData>) parseFetched("download", reply);

        // A download link also forwards data to info-url before the list is built.
        assertEquals("lecture=7&k=a b", Uri.parse(server.takeRequest().getPath()).getQueryParameter("data"));
        assertTrue(messages.isEmpty());
        assertEquals(2, list.size());
        ZoneDownloadReqData first = list.get(0);
        // The site id, user id and site name come from the top level of the reply and are copied
        // into each content.
        assertEquals("S1", first.siteID);
        assertEquals("U1", first.userID);
        assertEquals("테스트 학원", first.siteName);
        assertEquals("기초 수학", first.courseName);
        assertEquals("http://127.0.0.1/c1.png", first.courseImageURL);
        assertEquals("L1", first.lectureID);
        assertEquals("1강", first.lectureName);
        // String fields become numbers here. "3" becomes 3, and "1800000000000" becomes
        // 1800000000000L.
        assertEquals(3, first.courseSeq);
        assertEquals(1, first.isCert);
        assertEquals(1800000000000L, first.certEndTime);
        assertEquals("http://127.0.0.1/l1.mp4", first.fileName);
        assertEquals("http://127.0.0.1/done", first.downURL);
        assertEquals("H", first.videoQuality);
        // no quality name in the reply: the app's label for the plain stream
        assertEquals(context.getString(R.string.normal), first.videoQualityName);
        assertEquals("600", first.durationTime);
        assertEquals(2, first.arrayListSubtitles.size());
        assertEquals("http://127.0.0.1/en.smi", first.arrayListSubtitles.get(1).subtitlesURL);
        assertEquals(2, new JSONArray(first.jsonStringSubtitles).length());
        assertEquals("x2", first.extInfo);
        ZoneDownloadReqData second = list.get(1);
        // isWbi is the string "1" here, unlike ZonePlayerData's boolean. This entry has no
        // is-cert, so isCert is 0.
        assertEquals("1", second.isWbi);
        assertEquals(0, second.isCert);
        assertEquals(2, second.wbiArrayList.size());
        assertEquals("w2", second.wbiArrayList.get(1).id);
        assertEquals("http://127.0.0.1/w2.mp4", second.wbiArrayList.get(1).url);
        // "1" is read as index 1.
        assertEquals(1, second.wbiStartIndex);
    }

    @Test
    public void downloadPlayLinkAsLectureFragmentWritesIt() throws Exception {
        ZoneDownloadData d = new ZoneDownloadData();
        d.siteID = "S1"; d.courseID = "C1"; d.lectureID = "L1"; d.userID = "U1"; d.fileID = 12;
        d.lmsURL = "http://127.0.0.1/lms?a=1&b=2"; d.lmsTime = "60"; d.drmURL = "http://127.0.0.1/drm"; d.drmTime = "300";
        d.isWbi = "0"; d.videoQualityName = "고화질"; d.lectureName = "1강 100% 이해 + 예제";
        d.playCurTime = "45"; d.progressTime = "90"; d.extInfo = "x3";
        for (String lang : new String[] {"ko", "en"}) {
            SubtitlesData s = new SubtitlesData();
            s.subtitlesURL = "http://127.0.0.1/" + lang + ".smi";
            s.subtitlesPath = "/sdcard/L1/" + lang + ".smi";
            s.subtitlesCharSet = "UTF-8";
            s.subtitlesTitle = lang;
            d.arrayListSubtitles.add(s);
        }
        for (String t : new String[] {"15", "95"}) {
            BookmarkData b = new BookmarkData();
            b.title = "북마크 " + t;
            b.startTime = t;
            d.arrayListBookmark.add(b);
        }
        // The space in the path must survive encoding and come back unchanged.
        String contentsPath = "http://localhost:8080/L1 file.mp4";

        // LectureFragment.startPlayIntent, non-WBI branch
        JSONObject jsonQuery = new JSONObject();
        jsonQuery.put("code", "1");
        jsonQuery.put("site-id", d.siteID);
        jsonQuery.put("course-id", d.courseID);
        jsonQuery.put("lecture-id", d.lectureID);
        jsonQuery.put("user-id", d.userID);
        jsonQuery.put("file-id", d.fileID);
        jsonQuery.put("lms-url", d.lmsURL);
        jsonQuery.put("lms-time", d.lmsTime);
        jsonQuery.put("drm-url", d.drmURL);
        jsonQuery.put("drm-time", d.drmTime);
        JSONArray jsonMrlList = new JSONArray();
        JSONObject jsonMrl = new JSONObject();
        jsonMrl.put("url", contentsPath);
        jsonMrl.put("title", d.videoQualityName);
        jsonMrlList.put(jsonMrl);
        jsonQuery.put("mrls", jsonMrlList);
        jsonQuery.put("play-title", d.lectureName);
        JSONArray jsonSubtitList = new JSONArray();
        for (SubtitlesData si : d.arrayListSubtitles) {
            JSONObject jsonSubt = new JSONObject();
            jsonSubt.put("subtitles-url", si.subtitlesURL);
            jsonSubt.put("subtitles-path", si.subtitlesPath);
            jsonSubt.put("subtitles-charset", si.subtitlesCharSet);
            jsonSubt.put("subtitles-title", si.subtitlesTitle);
            jsonSubtitList.put(jsonSubt);
        }
        jsonQuery.put("subtitles-list", jsonSubtitList);
        jsonQuery.put("play-cur-time", d.playCurTime);
        jsonQuery.put("progress-time", d.progressTime);
        JSONArray jsonBookmarkList = new JSONArray();
        for (BookmarkData bi : d.arrayListBookmark) {
            JSONObject jsonBookmark = new JSONObject();
            jsonBookmark.put("title", bi.title);
            jsonBookmark.put("time", bi.startTime);
            jsonBookmarkList.put(jsonBookmark);
        }
        jsonQuery.put("bookmark-list", jsonBookmarkList);
        jsonQuery.put("ext-info", d.extInfo);
        // The whole JSON is URL-encoded and set as the raw query with no key. The parser must read
        // the query itself as JSON. So "%" and "+" in the title, and "&" in lms-url, come back
        // intact.
        String strQuery = URLEncoder.encode(jsonQuery.toString(), "UTF-8");
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(context.getString(R.string.scheme_player))
                .authority(context.getString(R.string.host_download_play))
                .encodedQuery(strQuery);
        // This goes through Intent.parseUri, as the fragment's link does before the parser sees
        // it.
        Intent intent = Intent.parseUri(builder.build().toString(), Intent.URI_INTENT_SCHEME);

        ZonePlayerData data = (ZonePlayerData) new IntentDataParser(context, intent, listener).parseIntentData();

        // A download-play link carries its data, so no request is made.
        assertEquals(0, server.getRequestCount());
        assertTrue(messages.isEmpty());
        assertEquals("S1", data.siteID);
        assertEquals("U1", data.userID);
        // fileID is put as the int 12 and read back as the string "12".
        assertEquals("12", data.fileID);
        assertEquals("http://127.0.0.1/lms?a=1&b=2", data.lmsURL);
        assertEquals(60, Integer.parseInt(data.lmsTime.trim()));
        assertEquals("http://127.0.0.1/drm", data.drmURL);
        assertFalse(data.isWbi);
        assertEquals(1, data.arrayListMrl.size());
        assertEquals(contentsPath, data.arrayListMrl.get(0).url);
        assertEquals("고화질", data.arrayListMrl.get(0).title);
        assertEquals("1강 100% 이해 + 예제", data.playTitle);
        assertEquals(2, data.arrayListSubtitles.size());
        assertEquals("/sdcard/L1/en.smi", data.arrayListSubtitles.get(1).subtitlesPath);
        assertEquals("http://127.0.0.1/en.smi", data.arrayListSubtitles.get(1).subtitlesURL);
        assertEquals(45L, Long.parseLong(data.playCurTime));
        assertEquals(90L, Long.parseLong(data.progressTime));
        assertEquals(2, data.arrayListBookmark.size());
        assertEquals("95", data.arrayListBookmark.get(1).startTime);
        assertEquals("북마크 95", data.arrayListBookmark.get(1).title);
        assertEquals("x3", data.extInfo);
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        // the server refuses with its own message
        assertNull(parseFetched("player", "{\"code\":\"0\",\"message\":\"수강 기간이 아닙니다.\"}"));
        // a reply without the media list
        assertNull(parseFetched("player", "{\"code\":\"1\",\"site-id\":\"S1\",\"user-id\":\"U1\",\"play-title\":\"1강\"}"));
        // a link with a host the parser does not know
        Uri unknown = Uri.parse("zoneplayer://course-list?info-url=" + Uri.encode(server.url("/info").toString()));
        // The unknown host is refused before any fetch, so only the first two parses reach the
        // server.
        assertNull(new IntentDataParser(context, new Intent(Intent.ACTION_VIEW, unknown), listener).parseIntentData());

        assertEquals(2, server.getRequestCount());
        // The server's refusal, reply code "0", reaches the listener as code 1 with the server's
        // own message.
        assertEquals(Arrays.asList("1:수강 기간이 아닙니다.", "-1003:no mrl", "-1001:no intent uri"), messages);
    }

    @Test
    public void downloadPlayLinkWithoutLectureReachesTheListener() {
        Uri uri = new Uri.Builder().scheme(context.getString(R.string.scheme_player))
                .authority(context.getString(R.string.host_download_play)).build();

        // With no query at all, the parser returns null and reports a -1003 code. Only that prefix
        // is checked.
        assertNull(new IntentDataParser(context, new Intent(Intent.ACTION_VIEW, uri), listener).parseIntentData());
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("-1003:"));
    }

    /**
     * Only url is set on each item, which is all toArray and indexOf read below.
     */
    private static WbiSimpleList wbiList(String... urls) {
        WbiSimpleList list = new WbiSimpleList();
        for (String url : urls) {
            Wbi wbi = new Wbi();
            wbi.url = url;
            list.add(wbi);
        }
        return list;
    }

    @Test
    public void wbiListGivesItsUrls() {
        // toArray gives the URLs, not Wbi objects, in insertion order.
        assertArrayEquals(new String[] {"http://127.0.0.1/w1.mp4", "http://127.0.0.1/w2.mp4"},
                wbiList("http://127.0.0.1/w1.mp4", "http://127.0.0.1/w2.mp4").toArray());
    }

    @Test
    public void wbiListFindsItemByUrl() {
        WbiSimpleList list = wbiList("http://127.0.0.1/w1.mp4", "http://127.0.0.1/w2.mp4");
        // Items are found by URL string, and a URL not in the list gives -1.
        assertEquals(1, list.indexOf("http://127.0.0.1/w2.mp4"));
        assertEquals(-1, list.indexOf("http://127.0.0.1/w3.mp4"));
    }
}
