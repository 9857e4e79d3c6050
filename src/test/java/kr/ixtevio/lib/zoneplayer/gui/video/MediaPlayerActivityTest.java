package kr.ixtevio.lib.zoneplayer.gui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    // never fetched: ShadowMediaPlayer plays what the test registers under this source
    static final String MEDIA = "http://127.0.0.1/media/l1.mp4";
    /**
     * Registered with zero duration so players are never without media info.
     */
    private static final String NO_SOURCE = "none";
    static final int DURATION = 600_000;

    final Context context = RuntimeEnvironment.getApplication();
    final BlockingQueue<RecordedRequest> lms = new LinkedBlockingQueue<>();
    final BlockingQueue<RecordedRequest> drm = new LinkedBlockingQueue<>();
    MockWebServer server;
    volatile String info;
    /**
     * Read on the server's thread, so it is volatile. Tests change it to make the DRM check fail.
     */
    private volatile String drmReply = "{\"code\":\"1\"}";
    private final List<ActivityController<?>> opened = new ArrayList<>();
    MediaPlayer player;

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
                } else if (path.startsWith("/missing")) {
                    return new MockResponse().setResponseCode(404);
                }
                // Every other path, including /info, gets the current info JSON.
                return new MockResponse().setBody(info);
            }
        });
        server.start();
        // 100 is the shadow's preparation delay in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // on a device a player with no source answers 0 (and error -38, which the player ignores);
        // the shadow has no media info until a source is set
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NO_SOURCE), new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            // Each new player starts on the zero-length source, and the test keeps the most
            // recently created one.
            shadow.doSetDataSource(DataSource.toDataSource(NO_SOURCE));
            player = mp;
        });
        // Robolectric's network is mobile data
        ConfigurationManager.setAllowDataNetwork(context, true);
        info = lecture().toString();
    }

    @After
    public void tearDown() throws Exception {
        // Iterates a copy because close removes entries from opened.
        for (ActivityController<?> controller : new ArrayList<>(opened)) close(controller);
        server.shutdown();
    }

    JSONObject lecture() throws Exception {
        return new JSONObject().put("code", "1").put("site-id", "S1").put("user-id", "U1")
                .put("lms-url", server.url("/lms").toString()).put("lms-time", "10")
                .put("drm-url", server.url("/drm").toString()).put("drm-time", "")
                .put("mrls", new JSONArray().put(mrl(MEDIA)))
                .put("play-title", "1강 소개").put("ext-info", "x1");
    }

    static JSONObject mrl(String url) throws Exception {
        return new JSONObject().put("url", url).put("title", "일반");
    }

    Uri playerLink() {
        return new Uri.Builder().scheme(context.getString(R.string.scheme_player))
                .authority(context.getString(R.string.host_player))
                .appendQueryParameter("info-url", server.url("/info").toString())
                .appendQueryParameter("data", "lecture=7").build();
    }

    <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls, Uri link) {
        return open(cls, new Intent(Intent.ACTION_VIEW, link));
    }

    // a downloaded file the shadow player plays
    String localMedia(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        String local = "file://" + file.getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        return local;
    }

    // the link as LectureFragment.startPlayIntent writes it
    Intent downloadPlayLink(JSONObject query) throws Exception {
        // Empty times, so no resume position is offered.
        query.put("course-id", "C1").put("lecture-id", "L1").put("play-cur-time", "").put("progress-time", "");
        Uri link = new Uri.Builder().scheme(context.getString(R.string.scheme_player))
                .authority(context.getString(R.string.host_download_play))
                .encodedQuery(URLEncoder.encode(query.toString(), "UTF-8")).build();
        return Intent.parseUri(link.toString(), Intent.URI_INTENT_SCHEME);
    }

    // closing stops the players' timers, which run on real threads
    void close(ActivityController<?> controller) {
        // remove returns false for a controller already closed, so closing twice is harmless.
        // tearDown relies on this.
        if (opened.remove(controller)) controller.pause().stop().destroy();
        player = null;
        // Keeps getLatestAlertDialog from returning a dialog left by the previous activity.
        ShadowAlertDialog.reset();
    }

    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x) {
        // The touch is at vertical centre, with x measured from the view's left edge.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
    }

    // runs the main looper in 100 ms steps of its clock while real threads (tasks, timers) work
    void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The looper clock moves 100 ms for each 20 ms of real sleep, so it runs about five
            // times ahead of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    boolean playing() {
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playerLinkPlaysFirstMrlWithTitleDurationAndResumePrompt() throws Exception {
        info = lecture().put("mrls", new JSONArray().put(mrl(MEDIA)).put(mrl("http://127.0.0.1/media/hd.mp4")))
                .put("play-cur-time", "90").toString();
        MediaPlayerActivity activity = open(MediaPlayerActivity.class, playerLink()).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("/info", server.takeRequest().getRequestUrl().encodedPath());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("00:01:30부터 이어서 보시겠습니까?", shadowOf(prompt).getMessage().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        // After accepting, playback resumes at or past 90 000 ms.
        waitFor(() -> playing() && player.getCurrentPosition() >= 90_000);

        assertEquals(DataSource.toDataSource(MEDIA), shadowOf(player).getDataSource());
        assertEquals("1강 소개", text(activity, R.id.player_title));
        // DURATION 600 000 ms is ten minutes.
        assertEquals("00:10:00", text(activity, R.id.player_length));
    }

    @Test
    public void downloadedLecturePlaysItsFileAndKeepsLmsReportsOffline() throws Exception {
        String local = localMedia("l1.mp4");
        ConfigurationManager.setAllowDataNetwork(context, false);
        // With data disallowed and no active network the player counts as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MediaPlayerActivity> controller = open(MediaPlayerActivity.class, downloadPlayLink(
                lecture().put("file-id", "3").put("mrls", new JSONArray().put(mrl(local)))));
        waitFor(this::playing);

        assertEquals(DataSource.toDataSource(local), shadowOf(player).getDataSource());
        // Advances playback 30 s, so the kept end report has a current time of at least 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        close(controller);
        // Offline reports are stored in LMSDBHelper, not sent. lms stays empty.
        waitFor(() -> LMSDBHelper.with(context).select(null).size() >= 2);
        List<LMSDTO> kept = LMSDBHelper.with(context).select(null);
        assertEquals("play", kept.get(0).getPlayMode());
        assertEquals("end", kept.get(1).getPlayMode());
        assertEquals(server.url("/lms").toString(), kept.get(1).getLmsUrl());
        assertTrue(kept.get(1).getCurrentTime() >= 30);
        assertEquals(0, lms.size());
    }

    @Test
    public void playPauseSeekBarAndSkipButtons() throws Exception {
        MediaPlayerActivity activity = open(MediaPlayerActivity.class, playerLink()).get();
        waitFor(this::playing);

        activity.findViewById(R.id.player_play).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        activity.findViewById(R.id.player_play).performClick();
        assertTrue(playing());

        View bar = activity.findViewById(R.id.player_seek_bar);
        // Down and up at half the bar's width seeks to DURATION / 2, 300 000 ms, within 500 ms.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DURATION / 2, player.getCurrentPosition(), 500);

        activity.findViewById(R.id.player_fast_forward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fast forward adds 10 000 ms; rewind takes it back.
        assertEquals(DURATION / 2 + 10_000, player.getCurrentPosition(), 500);
        activity.findViewById(R.id.player_fast_rewind).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DURATION / 2, player.getCurrentPosition(), 500);
    }

    @Test
    public void lmsReportsStartPlayAndLastOnClose() throws Exception {
        ActivityController<MediaPlayerActivity> controller = open(MediaPlayerActivity.class, playerLink());
        waitFor(this::playing);

        HttpUrl start = lms.poll(10, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("start", start.queryParameter("mode"));
        assertEquals("S1", start.queryParameter("site-id"));
        // DURATION in seconds.
        assertEquals("600", start.queryParameter("duration-time"));
        assertNotNull(start.queryParameter("time-stamp"));
        // Advances the play clock 20 s, so the next play report has a play-cur-time of at least
        // 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // the timer's shortest period is 10 s of real time
        HttpUrl play = lms.poll(15, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("play", play.queryParameter("mode"));
        assertTrue(Integer.parseInt(play.queryParameter("play-cur-time")) >= 20);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        MediaPlayerActivity activity = controller.get();
        activity.findViewById(R.id.player_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        close(controller);
        HttpUrl last = lms.poll(10, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("end", last.queryParameter("mode"));
        // 20 s plus 10 s of looper time before the finish click.
        assertTrue(Integer.parseInt(last.queryParameter("play-cur-time")) >= 30);
        assertEquals("x1", last.queryParameter("ext-info"));
    }

    @Test
    public void drmAnswerZeroStopsWithDialogAndOneGoesOn() throws Exception {
        // The DRM check runs with a "0" drm-time. The first open gets code "1" and must keep
        // playing; the second gets code "0" and must stop.
        info = lecture().put("drm-time", "0").toString();
        ActivityController<MediaPlayerActivity> controller = open(MediaPlayerActivity.class, playerLink());
        waitFor(this::playing);
        // the first check runs 5 s (real time) after playback starts
        assertNotNull(drm.poll(10, TimeUnit.SECONDS));
        // Lets the reply reach the main looper before checking that playback went on.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        close(controller);

        drmReply = "{\"code\":\"0\",\"message\":\"다른 기기에서 재생 중입니다.\"}";
        open(MediaPlayerActivity.class, playerLink());
        waitFor(this::playing);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("다른 기기에서 재생 중입니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void endAlertOffersReplayFromStart() throws Exception {
        String shortMedia = "http://127.0.0.1/media/short.mp4";
        // 20 s of media, so a 21 s advance passes its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shortMedia), new ShadowMediaPlayer.MediaInfo(20_000, 100));
        info = lecture().put("mrls", new JSONArray().put(mrl(shortMedia))).toString();
        open(MediaPlayerActivity.class, playerLink());
        waitFor(this::playing);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.dialog_message_end_reached), shadowOf(end).getMessage().toString());
        click(end, DialogInterface.BUTTON_POSITIVE);
        waitFor(this::playing);
        // Replay starts from the beginning; under 2 s allows for the time played since.
        assertTrue(player.getCurrentPosition() < 2_000);
    }

    @Test
    public void decoderSettingPicksThePlayerThatPlaysTheLink() throws Exception {
        // the manifest gives both player links to CustomPlayer
        for (int host : new int[] {R.string.host_player, R.string.host_download_play}) {
            Uri link = Uri.parse(context.getString(R.string.scheme_player) + "://" + context.getString(host) + "?x");
            ResolveInfo entry = context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, link), 0);
            assertEquals(CustomPlayer.class.getName(), entry.activityInfo.name);
        }
        Class<?>[] players = {MediaPlayer2Activity.class, ExoPlayer2Activity.class};
        for (int mode = 0; mode < 2; mode++) {
            ConfigurationManager.setDecoderMode(context, mode);
            // Decoder mode 0 must start MediaPlayer2Activity and mode 1 ExoPlayer2Activity,
            // passing the same link on. CustomPlayer then finishes.
            CustomPlayer entry = Robolectric.buildActivity(CustomPlayer.class, new Intent(Intent.ACTION_VIEW, playerLink())).setup().get();
            Intent started = shadowOf(entry).getNextStartedActivity();

            assertTrue(entry.isFinishing());
            assertEquals(players[mode].getName(), started.getComponent().getClassName());
            assertEquals(playerLink(), started.getData());
            ActivityController<? extends MediaPlayerActivity> controller = open(players[mode].asSubclass(MediaPlayerActivity.class), started);
            waitFor(this::playing);
            assertEquals(DataSource.toDataSource(MEDIA), shadowOf(player).getDataSource());
            close(controller);
        }
    }

    @Test
    public void leftPlayerDoesNotStopTheNextLinkThatFails() throws Exception {
        ActivityController<MediaPlayerActivity> left = open(MediaPlayerActivity.class, playerLink());
        waitFor(this::playing);
        left.get().findViewById(R.id.player_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        close(left);

        // info-url is percent-encoded in the query, so the path is matched as "%2Finfo". /missing
        // answers 404.
        open(MediaPlayerActivity.class, Uri.parse(playerLink().toString().replace("%2Finfo", "%2Fmissing")));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Nine seconds of looper time: work left by the closed player must not dismiss this error
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void infoErrorCodeShowsParserMessage() throws Exception {
        // Code "0" with a message is an error from the info server; the dialog shows its message,
        // and OK finishes the activity.
        info = new JSONObject().put("code", "0").put("message", "수강 기간이 아닙니다.").toString();
        MediaPlayerActivity activity = open(MediaPlayerActivity.class, playerLink()).get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("수강 기간이 아닙니다.", shadowOf(error).getMessage().toString());
        click(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
