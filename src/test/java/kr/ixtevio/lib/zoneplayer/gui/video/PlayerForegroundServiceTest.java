package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PlayerForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<RecordedRequest> lms = new LinkedBlockingQueue<>();
    private final BlockingQueue<RecordedRequest> drm = new LinkedBlockingQueue<>();
    /**
     * Three seconds of audio, which reports give as duration-time "3".
     */
    private final byte[] wav = wav(3);
    private MockWebServer server;
    /**
     * Written by tests and read on the server's thread.
     */
    private volatile String info;
    /**
     * Code 1 means accepted. Tests set code 0 to refuse.
     */
    private volatile String drmReply = "{\"code\":\"1\"}";
    private SimpleExoPlayer player;
    /**
     * Set by the player's listener and read after the service is destroyed.
     */
    private volatile boolean released;
    private ServiceController<PlayerForegroundService> controller;
    /**
     * Each start command needs a new id, as the system would give.
     */
    private int startId;
    // time the full-screen player counted before handing the lecture over
    private float normalTime;

    // 8 kHz 8-bit mono silence
    private static byte[] wav(int seconds) {
        // One byte per sample at 8000 Hz, so 3 s is 24000 bytes, or 24044 with the 44-byte header.
        // Unsigned 8-bit samples of 128 are the midpoint, which is silence.
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 + n, fmt size 16, PCM, one channel, 8000 Hz, byte
        // rate 8000, block align 1, 8 bits, then data size n.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        while (b.hasRemaining()) b.put((byte) 128);
        return b.array();
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/lms")) {
                    lms.add(request);
                    return new MockResponse().setBody("{\"code\":\"1\"}");
                } else if (path.startsWith("/drm")) {
                    drm.add(request);
                    return new MockResponse().setBody(drmReply);
                } else if (path.startsWith("/media")) {
                    return new MockResponse().setBody(new Buffer().write(wav));
                }
                // Any other path, including the info-url, gets the current lecture JSON.
                return new MockResponse().setBody(info);
            }
        });
        server.start();
        // Built only after start, because the URLs need the server's port.
        info = lecture().toString();
    }

    @After
    public void tearDown() throws Exception {
        destroy();
        server.shutdown();
        // LMSDBHelper is a singleton that outlives the test: leave its table empty
        for (LMSDTO kept : LMSDBHelper.with(app).select(null)) LMSDBHelper.with(app).delete(kept.getLmsID());
    }

    private JSONObject lecture() throws Exception {
        // lms-time 10 is the report period in seconds. drm-time is empty here, and tests that need
        // checks set it to "0".
        return new JSONObject().put("code", "1").put("site-id", "S1").put("user-id", "U1")
                .put("lms-url", server.url("/lms").toString()).put("lms-time", "10")
                .put("drm-url", server.url("/drm").toString()).put("drm-time", "")
                .put("mrls", new JSONArray().put(new JSONObject().put("url", server.url("/media/l1.wav").toString()).put("title", "일반")))
                .put("play-title", "1강 소개").put("ext-info", "x1");
    }

    private Uri playerLink() {
        return new Uri.Builder().scheme(app.getString(R.string.scheme_player))
                .authority(app.getString(R.string.host_player))
                .appendQueryParameter("info-url", server.url("/info").toString())
                .appendQueryParameter("data", "lecture=7").build();
    }

    // parses the link as a caller would, plays the lecture's first mrl and hands the player over
    private PlayerForegroundService start(Uri link) throws Exception {
        ZonePlayerData data = (ZonePlayerData) new IntentDataParser(app, Intent.parseUri(link.toString(), Intent.URI_INTENT_SCHEME)).parseIntentData();
        // Time already counted travels with the lecture into the first report.
        data.mNormalTime = normalTime;
        AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector selector = new DefaultTrackSelector(app, factory);
        player = ExoPlayerFactory.newSimpleInstance(app, selector);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                released = true;
            }
        });
        // the shadow AudioTrack takes audio as fast as it comes, so a short lecture repeats to keep playing
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(app, "test"))
                .createMediaSource(Uri.parse(data.arrayListMrl.get(0).url)));
        player.setPlayWhenReady(true);
        // The player is handed over only once ready, so the service starts with a playing player.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);

        new PlayerForegroundService().startService(app, data, 1f, 0, player, factory, selector);
        // The shadow records the start instead of running it, and the controller replays that
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(PlayerForegroundService.class, started).create().startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    // the system's part once the service has asked to stop
    private void destroy() {
        // Can be called twice, since tearDown calls it after tests that already destroyed the
        // service.
        if (controller != null) controller.destroy();
        controller = null;
    }

    // runs the main looper in 100 ms steps of its clock while real threads (player, timers) work
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows twenty seconds of real time, because the player and report timers run on their
        // own threads.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Gives those threads time between looper steps.
            Thread.sleep(20);
        }
    }

    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PlayerForegroundService.NOTIFICATION_ID);
    }

    private View shownView() {
        // Inflates the notification's RemoteViews so its buttons can be clicked.
        return shown().contentView.apply(app, null);
    }

    // a tap in the notification starts the service with the button's intent
    private void tap(int id) {
        shownView().findViewById(id).performClick();
        // Clicking only records the start, which is then fed to the same service so it acts on it.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int icon() {
        return shadowOf(((ImageView) shownView().findViewById(R.id.view_play_pause)).getDrawable()).getCreatedFromResId();
    }

    private boolean stopped() {
        // Consumes the oldest recorded stop, so each call sees a given stop only once.
        Intent stop = shadowOf(app).getNextStoppedService();
        return stop != null && stop.getComponent().getClassName().equals(PlayerForegroundService.class.getName());
    }

    @Test
    public void startsInForegroundWithTheLectureTitle() throws Exception {
        PlayerForegroundService service = start(playerLink());

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("1강 소개", ((TextView) shownView().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void notificationPlayPauseTogglesPlayerAndIcon() throws Exception {
        start(playerLink());
        assertEquals(R.drawable.baseline_pause_circle_outline_white, icon());

        tap(R.id.view_play_pause);
        assertFalse(player.getPlayWhenReady());
        assertEquals(R.drawable.baseline_play_circle_outline_white, icon());
        tap(R.id.view_play_pause);
        assertTrue(player.getPlayWhenReady());
        assertEquals(R.drawable.baseline_pause_circle_outline_white, icon());
    }

    @Test
    public void closeStopsServiceSendsCloseReportAndReleasesPlayer() throws Exception {
        start(playerLink());
        waitFor(() -> player.getCurrentPosition() > 0);

        tap(R.id.view_close);
        // The service asks to stop and removes its notification. Destruction is left to the
        // system.
        assertTrue(stopped());
        assertNull(shown());
        destroy();
        assertTrue(released);
        HttpUrl last;
        do {
            last = lms.poll(10, TimeUnit.SECONDS).getRequestUrl();
        } while (!"end".equals(last.queryParameter("mode")));
        // The duration is that of the 3 s WAV.
        assertEquals("3", last.queryParameter("duration-time"));
        assertEquals("x1", last.queryParameter("ext-info"));
    }

    @Test
    public void lmsReportsReachLmsUrlAndDownloadedLectureKeepsThemOffline() throws Exception {
        start(playerLink());
        // The first report, sent on start, already carries the site and duration.
        HttpUrl first = lms.poll(10, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("start", first.queryParameter("mode"));
        assertEquals("S1", first.queryParameter("site-id"));
        assertEquals("3", first.queryParameter("duration-time"));
        destroy();
        assertEquals("end", lms.poll(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("mode"));

        // offline, a downloaded lecture as LectureFragment.startPlayIntent links it
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File file = new File(app.getFilesDir(), "l1.wav");
        Files.write(file.toPath(), wav);
        // The same fields as the online lecture plus course, lecture and file ids, playing the
        // local copy.
        JSONObject query = lecture().put("course-id", "C1").put("lecture-id", "L1").put("file-id", "3")
                .put("mrls", new JSONArray().put(new JSONObject().put("url", "file://" + file.getPath()).put("title", "일반")));
        start(new Uri.Builder().scheme(app.getString(R.string.scheme_player)).authority(app.getString(R.string.host_download_play))
                .encodedQuery(URLEncoder.encode(query.toString(), "UTF-8")).build());
        String lmsUrl = server.url("/lms").toString();
        // Offline, the start report is stored with its LMS URL instead of being sent.
        waitFor(() -> LMSDBHelper.with(app).select(null).stream().anyMatch(d -> lmsUrl.equals(d.getLmsUrl())));
        destroy();
        // The end report on destroy is stored too, giving at least two rows.
        waitFor(() -> LMSDBHelper.with(app).select(null).stream().filter(d -> lmsUrl.equals(d.getLmsUrl())).count() >= 2);

        LMSDTO kept = LMSDBHelper.with(app).select(null).stream().filter(d -> lmsUrl.equals(d.getLmsUrl())).findFirst().get();
        assertEquals("S1", kept.getSiteId());
        assertEquals(3, kept.getDurationTime());
        // Nothing reached the server while offline.
        assertNull(lms.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void drmAnswerZeroStopsTheService() throws Exception {
        info = lecture().put("drm-time", "0").toString();
        // Code 0 refuses with a message that the service shows as a toast.
        drmReply = "{\"code\":\"0\",\"message\":\"다른 기기에서 재생 중입니다.\"}";
        start(playerLink());
        // the first check runs 5 s (real time) after the start
        assertNotNull(drm.poll(10, TimeUnit.SECONDS));
        waitFor(this::stopped);

        assertEquals("다른 기기에서 재생 중입니다.", ShadowToast.getTextOfLatestToast());
        // A refusal also pauses the player.
        assertFalse(player.getPlayWhenReady());
    }

    @Test
    public void endOfLectureStopsTheService() throws Exception {
        start(playerLink());
        // Without repeat, the 3 s lecture reaches its end.
        player.setRepeatMode(Player.REPEAT_MODE_OFF);

        waitFor(this::stopped);
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    }

    @Test
    public void acceptedReportClearsTheTimeItCarried() throws Exception {
        // This is time the full-screen player counted earlier, and the first report must include
        // it.
        normalTime = 100;
        start(playerLink());
        assertTrue(Float.parseFloat(lms.poll(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("normal-time")) >= 100);
        // the next report, 10 s (real time) later, carries only the time since
        HttpUrl next = lms.poll(15, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("play", next.queryParameter("mode"));
        // Once the server has accepted with code 1, the carried 100 is no longer counted.
        assertTrue(Float.parseFloat(next.queryParameter("normal-time")) < 50);
    }

    @Test
    public void secondStartLeavesNoDrmCheckAfterTheServiceStops() throws Exception {
        info = lecture().put("drm-time", "0").toString();
        start(playerLink());
        // A second start command on the same service, as when a caller starts it again.
        controller.startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
        destroy();
        // each start schedules its check 5 s (real time) later
        assertNull(drm.poll(7, TimeUnit.SECONDS));
    }

    @Test
    public void stickyRestartThatLostTheLectureIsDestroyedCleanly() {
        // As after a process restart, both statics are empty when the service starts. The test
        // passes if create, start and destroy throw nothing.
        ReflectionHelpers.setStaticField(PlayerForegroundService.class, "data", null);
        ReflectionHelpers.setStaticField(PlayerForegroundService.class, "player", null);
        controller = Robolectric.buildService(PlayerForegroundService.class).create().startCommand(0, 1);
        destroy();
    }
}
