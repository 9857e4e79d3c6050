package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.Wbi;
import kr.ixtevio.lib.zoneplayer.interfaces.ActiveDownload;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadItemListener;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

// DownloadManager6's way: bind, register, setActiveDownload + resumeDownload, wait for valueChanged
@RunWith(RobolectricTestRunner.class)
public class DownloadService4Test {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Served over HTTPS so the app's download path runs through a TLS handshake that checks the
     * certificate's host name.
     */
    private final MockWebServer contents = new MockWebServer();  // HTTPS: lectures, subtitles, course image
    private final MockWebServer site = new MockWebServer();      // the site: info-url and the download callback
    /**
     * Request path to body. A path not in this map is answered 404 and is not recorded in ranges.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Each content request as "path rangeHeader", e.g. "/v/w1.mp4 bytes=1536-". An empty list
     * means no request got past the TLS handshake.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private final List<String> notes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each valueChanged call as {downloadID, downloadResult}. The callback arrives on a binder
     * thread, so this is a blocking queue.
     */
    private final BlockingQueue<int[]> results = new LinkedBlockingQueue<>();
    private volatile boolean slow;
    private volatile int progress;
    private SSLSocketFactory platformFactory;
    private IDownloadService service;
    private ZoneDownloadReqData current;

    private final IDownloadServiceCallback callback = new IDownloadServiceCallback.Stub() {
        @Override
        public void valueChanged(int downloadID, int downloadResult) {
            results.add(new int[] {downloadID, downloadResult});
        }
    };

    // as DownloadManager6's DownloadItemListener keeps the queued item
    private final IDownloadItemListener listener = new IDownloadItemListener.Default() {
        @Override
        public void onUpdateProgress(int downloadID, int wbiMaxCount, int wbiIndex, long fileSize, long downloadSize) {
            // Writes into the item passed to start(). That item must be set before the service
            // reports any progress.
            current.wbiItemSize = wbiMaxCount;
            current.wbiCurrentItem = wbiIndex;
            progress++;
        }

        @Override
        public void onNotifyStatus(int downloadID, int status, int result, String message, int certCode, String certMessage) {
            notes.add(result + ":" + message);
        }
    };

    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * seed);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        // The certificate names only the canonical host name of localhost, not 127.0.0.1. The last
        // test relies on this.
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName(InetAddress.getByName("localhost").getCanonicalHostName()).build();
        contents.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        contents.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                byte[] body = served.get(r.getPath());
                if (body == null) return new MockResponse().setResponseCode(404);
                String range = r.getHeader("Range");
                ranges.add(r.getPath() + " " + range);
                // Keeps only the digits of an open-ended range, so "bytes=1536-" gives 1536. With
                // no Range header, from is 0.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A 206 partial answer only when resuming from a non-zero offset. The body is the
                // tail of the file from that offset.
                MockResponse m = new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                        .setBody(new Buffer().write(body, from, body.length - from));
                // 512 bytes every 50 ms makes the 30000-byte w1.mp4 take about 3 s. That leaves
                // time to stop it partway.
                return slow ? m.throttleBody(512, 50, TimeUnit.MILLISECONDS) : m;
            }
        });
        contents.start();
        site.start();
        served.put("/v/lec1.mp4", bytes(20000, 3));
        served.put("/v/w1.mp4", bytes(30000, 5));
        served.put("/v/w2.mp4", bytes(9000, 7));
        served.put("/sub/L1.ko.smi", "<SAMI><BODY><SYNC Start=0><P>안녕</SAMI>".getBytes("UTF-8"));
        served.put("/img/c1.png", bytes(700, 11));
        // the app's HTTPS connections trust the test server's certificate
        platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This factory is process-wide, so tearDown restores the platform one.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());

        Intent intent = new Intent(context, DownloadService4.class);
        DownloadService4 s = Robolectric.buildService(DownloadService4.class, intent).create().startCommand(0, 1).get();
        service = IDownloadService.Stub.asInterface(s.onBind(intent));
        assertTrue(service.registerCallback(callback));
    }

    @After
    public void tearDown() throws Exception {
        service.unregisterCallback(callback);
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
        contents.shutdown();
        site.shutdown();
    }

    // the host_download link the site's page opens, parsed by the app's parser
    @SuppressWarnings("unchecked")
    private List<ZoneDownloadReqData> request(String siteID) throws Exception {
        // The site ID keys the directory and the database rows, e.g. "S-box" gives "S-box-C". Each
        // test uses its own ID so its files and rows don't match another test's.
        String courseID = siteID + "-C";  // courses are looked up by course ID alone
        JSONObject lecture = new JSONObject().put("course-id", courseID).put("course-name", "기초 수학")
                .put("course-image", contents.url("/img/c1.png").toString()).put("lecture-id", "L1").put("lecture-name", "1강")
                .put("file-name", contents.url("/v/lec1.mp4").toString()).put("video-quality", "H")
                .put("down-url", site.url("/done").toString()).put("ext-info", "x1")
                .put("subtitles-list", new JSONArray().put(new JSONObject().put("subtitles-title", "한국어")
                        .put("subtitles-url", contents.url("/sub/L1.ko.smi").toString()).put("subtitles-charset", "UTF-8")));
        JSONObject wbi = new JSONObject().put("course-id", courseID).put("course-name", "기초 수학")
                .put("course-image", contents.url("/img/c1.png").toString()).put("lecture-id", "L2").put("lecture-name", "2강")
                .put("wbi", new JSONArray()
                        .put(new JSONObject().put("id", "w1").put("url", contents.url("/v/w1.mp4").toString()).put("title", "도입"))
                        .put(new JSONObject().put("id", "w2").put("url", contents.url("/v/w2.mp4").toString()).put("title", "본론")));
        JSONObject cert = new JSONObject().put("course-id", courseID).put("course-name", "기초 수학").put("lecture-id", "L3")
                .put("lecture-name", "3강").put("is-cert", "1").put("file-name", contents.url("/v/lec1.mp4").toString());
        // The first queued answer serves the info-url fetch, the second the download-done
        // callback. The site server answers them in this order.
        site.enqueue(new MockResponse().setBody(new JSONObject().put("code", "1").put("site-id", siteID).put("user-id", "U1")
                .put("site-name", "테스트 학원").put("contents", new JSONArray().put(lecture).put(wbi).put(cert)).toString()));
        site.enqueue(new MockResponse().setBody("ok"));
        Uri uri = new Uri.Builder().scheme(context.getString(R.string.scheme_player)).authority(context.getString(R.string.host_download))
                .appendQueryParameter("info-url", site.url("/info").toString()).appendQueryParameter("data", "course=C1").build();
        // The list follows the contents array: index 0 the plain lecture, 1 the two-part wbi
        // lecture, 2 the certified lecture.
        List<ZoneDownloadReqData> list = (List<ZoneDownloadReqData>) new IntentDataParser(context,
                new Intent(Intent.ACTION_VIEW, uri), (code, message) -> notes.add(code + ":" + message)).parseIntentData();
        // Consumes the /info request so that a later takeRequest returns the /done callback.
        site.takeRequest();
        // IDs 1..n in list order; the {id, result} pairs asserted below depend on them.
        for (int i = 0; i < list.size(); i++) list.get(i).downloadID = i + 1;
        return list;
    }

    private void start(ZoneDownloadReqData req) throws Exception {
        current = req;
        service.setActiveDownload(new ActiveDownload(req, listener));
        service.resumeDownload();
    }

    // runs the main looper (the service's handler, AsyncTask results) until valueChanged, at most ~20 s
    private int[] await() throws InterruptedException {
        // 100 rounds of a 200 ms looper advance plus up to 200 ms of polling, about 20 s of real
        // time at most.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            int[] r = results.poll(200, TimeUnit.MILLISECONDS);
            if (r != null) return r;
        }
        throw new AssertionError("no valueChanged");
    }

    private File dir(String siteID) {
        return new File(ContentFileManager.getInstance(context).getFullDirString(siteID, "U1", siteID + "-C"));
    }

    @Test
    public void lectureAndWbiLectureDownloadIntoTheBox() throws Exception {
        List<ZoneDownloadReqData> list = request("S-box");
        ContentsDatabase2 db = ContentsDatabase2.getInstance(context);

        start(list.get(0));
        assertArrayEquals(new int[] {1, 3}, await());
        // The file is named lectureID_urlBaseName_quality.
        File file = new File(dir("S-box"), "L1_lec1_H.mp4");
        assertArrayEquals(served.get("/v/lec1.mp4"), Files.readAllBytes(file.toPath()));
        assertTrue(progress > 0);
        ZoneDownloadData saved = db.getFileInfoDetail(db.getFileIndexByFilePath(file.getPath()));
        assertEquals("테스트 학원", saved.siteName);
        assertEquals("기초 수학", saved.courseName);
        assertEquals(new File(dir("S-box"), "c1.png").getPath(), saved.courseImagePath);
        assertArrayEquals(served.get("/img/c1.png"), Files.readAllBytes(new File(saved.courseImagePath).toPath()));
        File subtitles = new File(dir("S-box"), "L1.ko.smi");
        assertEquals(subtitles.getPath(), saved.arrayListSubtitles.get(0).subtitlesPath);
        assertArrayEquals(served.get("/sub/L1.ko.smi"), Files.readAllBytes(subtitles.toPath()));
        // the site hears of the finished download
        RecordedRequest done = site.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("S-box", Uri.parse(done.getPath()).getQueryParameter("site-id"));
        assertEquals("/done", Uri.parse(done.getPath()).getPath());

        start(list.get(1));
        assertArrayEquals(new int[] {2, 3}, await());
        ZoneDownloadData wbi = db.getFileInfoDetail(db.getFileIndex("S-box", "U1", "S-box-C", "L2"));
        assertEquals("1", wbi.isWbi);
        assertEquals(2, wbi.wbiArrayList.size());
        for (int i = 0; i < 2; i++) {
            File part = new File(dir("S-box"), "L2_w" + (i + 1) + ".mp4");
            assertEquals(part.getPath(), wbi.wbiArrayList.get(i).path);
            assertArrayEquals(served.get("/v/w" + (i + 1) + ".mp4"), Files.readAllBytes(part.toPath()));
        }
    }

    @Test
    public void stoppedDownloadResumesWithRange() throws Exception {
        ZoneDownloadReqData req = request("S-stop").get(1);
        slow = true;
        start(req);
        // Waits for the first progress report so the stop lands on a partly written first part.
        // Gives up after 100 rounds.
        for (int i = 0; i < 100 && progress == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        service.stopDownload();
        // 2 is what a stopped download reports here; 3 is a finished one.
        assertArrayEquals(new int[] {2, 2}, await());
        File part = new File(dir("S-stop"), "L2_w1.mp4");
        long partial = part.length();
        assertTrue(partial > 0 && partial < 30000);
        // A stopped download leaves no database row for the lecture.
        assertTrue(ContentsDatabase2.getInstance(context).getFileIndex("S-stop", "U1", "S-stop-C", "L2") < 0);

        slow = false;
        start(req);
        assertArrayEquals(new int[] {2, 3}, await());
        // The resume must ask for exactly the bytes not yet on disk.
        assertTrue(ranges.toString(), ranges.contains("/v/w1.mp4 bytes=" + partial + "-"));
        assertArrayEquals(served.get("/v/w1.mp4"), Files.readAllBytes(part.toPath()));
        assertArrayEquals(served.get("/v/w2.mp4"), Files.readAllBytes(new File(dir("S-stop"), "L2_w2.mp4").toPath()));
    }

    @Test
    public void certifiedLectureIsRefusedByTheLicence() throws Exception {
        start(request("S-cert").get(2));

        assertArrayEquals(new int[] {3, 1}, await());
        assertEquals(Arrays.asList("4:인증서 조회", "1:인증오류: (-1)"), notes);
        // Refused before any content request is made.
        assertTrue(ranges.isEmpty());
        assertEquals(-1, ContentsDatabase2.getInstance(context).getFileIndex("S-cert", "U1", "S-cert-C", "L3"));
    }

    @Test
    public void contentsServerWhoseCertificateNamesAnotherHostIsRefused() throws Exception {
        ZoneDownloadReqData req = request("S-host").get(1);
        // the same server by its address: the certificate names only its host name
        for (Wbi wbi : req.wbiArrayList) wbi.url = wbi.url.replace(contents.getHostName(), "127.0.0.1");

        start(req);

        assertArrayEquals(new int[] {2, 1}, await());
        // The handshake fails, so no request reaches the dispatcher.
        assertTrue(ranges.isEmpty());
    }
}
