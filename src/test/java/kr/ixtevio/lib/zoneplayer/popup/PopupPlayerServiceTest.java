package kr.ixtevio.lib.zoneplayer.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivity;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

// ExoPlayer plays WAV files from the loopback server or the app's files; with no decoder in Robolectric its track is left
// unrendered and the position follows the looper clock, which idleFor moves on.
@RunWith(RobolectricTestRunner.class)
public class PopupPlayerServiceTest {
    /**
     * The lecture length in milliseconds. The WAV is written for DURATION / 1000 = 120 s, and the
     * LMS start report sends it as "120".
     */
    private static final int DURATION = 120_000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The dispatcher runs on MockWebServer's threads, so requests are handed over in blocking
     * queues and read with poll timeouts.
     */
    private final BlockingQueue<RecordedRequest> lms = new LinkedBlockingQueue<>();
    private final BlockingQueue<RecordedRequest> drm = new LinkedBlockingQueue<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MockWebServer server;
    /**
     * These are volatile because tests change them while the dispatcher thread reads them.
     */
    private volatile String info;
    private volatile String drmReply = "{\"code\":\"1\"}";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private String media;
    private MediaPlayer fullScreenPlayer;
    private long handedOver;
    private ServiceController<PopupPlayerService> service;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Order matters: /lms and /drm are matched by prefix before the stored files.
                // Every other path, /info included, gets the current lecture JSON.
                if (path.startsWith("/lms")) {
                    lms.add(request);
                    return new MockResponse().setBody("{\"code\":\"1\"}");
                } else if (path.startsWith("/drm")) {
                    drm.add(request);
                    return new MockResponse().setBody(drmReply);
                } else if (files.containsKey(path)) {
                    return new MockResponse().setBody(new Buffer().write(files.get(path)));
                }
                return new MockResponse().setBody(info);
            }
        });
        server.start();
        // The stored file must exist before lecture() is built, because lecture() reads the media
        // field.
        media = stream("/media/l1.wav", DURATION / 1000);
        // the full-screen player's MediaPlayer is Robolectric's shadow, told the file's length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // This gives the placeholder source a known zero length, so every new MediaPlayer has
        // media info before its real source is set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("none"), new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            shadow.doSetDataSource(DataSource.toDataSource("none"));
            // This always holds the MediaPlayer created last; fullScreenPlaying() checks that one.
            fullScreenPlayer = mp;
        });
        // Streaming over the data network is allowed here; the offline test turns it off again.
        ConfigurationManager.setAllowDataNetwork(context, true);
        // This is the reply for /info. Tests replace it before opening the player link.
        info = lecture().toString();
    }

    @After
    public void tearDown() throws Exception {
        // the popup's timers run on real threads
        if (service != null) service.destroy();
        // close() removes controllers from this list, so no activity is torn down twice.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        server.shutdown();
    }

    private JSONObject lecture() throws Exception {
        return new JSONObject().put("code", "1").put("site-id", "S1").put("user-id", "U1")
                .put("mrls", new JSONArray().put(new JSONObject().put("url", media).put("title", "일반")))
                .put("play-title", "1강 소개").put("ext-info", "x1");
    }

    private JSONObject lectureWithReports() throws Exception {
        // The reports go back to this same server. An LMS period of 10 and a DRM period of 5 give
        // the schedule described in lmsAndDrmReports…
        return lecture().put("lms-url", server.url("/lms").toString()).put("lms-time", "10")
                .put("drm-url", server.url("/drm").toString()).put("drm-time", "5");
    }

    // an A-law WAV of silence, 1000 bytes a second
    private static byte[] wav(int seconds) throws Exception {
        int rate = 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes());
        // The RIFF size counts everything after its own field: 36 header bytes plus the data. For
        // 120 s that is 36 + 120,000 = 120,036.
        le(out, 36 + rate * seconds, 4);
        out.write("WAVEfmt ".getBytes());
        le(out, 16, 4);
        // The format is 6, mono, 1000 samples a second. The byte rate is 1000, 1 byte per block
        // and 8 bits per sample, so one second is exactly 1000 bytes.
        le(out, 6, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write("data".getBytes());
        le(out, rate * seconds, 4);
        // The data bytes are all zero, giving silence of the given length.
        out.write(new byte[rate * seconds]);
        return out.toByteArray();
    }

    private String stream(String path, int seconds) throws Exception {
        files.put(path, wav(seconds));
        // by address: the popup takes http://localhost for the local DRM server of a download
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        // Little-endian; write(int) keeps only the low 8 bits. For example, 1000 becomes E8 03 00
        // 00.
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }

    private Uri playerLink() {
        // The info-url points at /info, which the dispatcher answers with the info field.
        return new Uri.Builder().scheme(context.getString(R.string.scheme_player))
                .authority(context.getString(R.string.host_player))
                .appendQueryParameter("info-url", server.url("/info").toString()).build();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup() runs the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller;
    }

    private void close(ActivityController<?> controller) {
        // remove() returns false once a controller is closed, so it is never destroyed twice.
        if (opened.remove(controller)) controller.pause().stop().destroy();
    }

    // runs the main looper in 100 ms steps of its clock while real threads (tasks, timers) work
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // This is a 20 s real-time limit, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each round moves the clock 100 ms but sleeps only 20 ms, so while waiting the looper
            // clock can run ahead of real time.
            Thread.sleep(20);
        }
    }

    // moves the looper clock on, then lets ExoPlayer's playback thread report the new position
    private void idleFor(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // The playback thread posts its position report during this sleep. The idle() after it
        // runs that report on the main thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ExoPopupPlayerView popup() {
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // This returns the first popup view attached to the window manager, or null once it has
        // been removed.
        for (View view : wm.getViews()) {
            if (view instanceof ExoPopupPlayerView) return (ExoPopupPlayerView) view;
        }
        return null;
    }

    private static boolean playing(ExoPopupPlayerView view) {
        return view != null && view.player != null && view.player.isPlaying();
    }

    private boolean fullScreenPlaying() {
        return fullScreenPlayer != null && shadowOf(fullScreenPlayer).getState() == ShadowMediaPlayer.State.STARTED;
    }

    // the service the app asked for, run as Android would run it
    private ExoPopupPlayerView startedPopup() throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Only a start of PopupPlayerService is accepted. Any other next started service fails
        // here.
        assertEquals(PopupPlayerService.class.getName(), started.getComponent().getClassName());
        // This is start id 1. The second-start test sends start id 2 to the same service.
        service = Robolectric.buildService(PopupPlayerService.class, started).create().startCommand(0, 1);
        waitFor(() -> playing(popup()));
        return popup();
    }

    private void assertStopped() {
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        // Robolectric only records the stop request. Destroying the controller runs onDestroy,
        // after which no popup view may remain attached.
        assertEquals(PopupPlayerService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        service = null;
        assertNull(popup());
    }

    // the full-screen player plays the lecture for 40 s, then its menu's popup item is pressed
    private ExoPopupPlayerView popupFromFullScreen() throws Exception {
        ActivityController<MediaPlayerActivity> controller = open(MediaPlayerActivity.class, new Intent(Intent.ACTION_VIEW, playerLink()));
        waitFor(this::fullScreenPlaying);
        // The lecture plays 40 s of looper time before the hand-over, so the position checked
        // later is well past the start.
        idleFor(40);
        MediaPlayerActivity activity = controller.get();
        activity.findViewById(R.id.player_more).performClick();
        idleFor(1);
        // The position is read after the menu opens and before the popup item is pressed. The
        // popup must continue from it to within 1 s.
        handedOver = fullScreenPlayer.getCurrentPosition();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layout_popup_player).performClick();
        assertTrue(activity.isFinishing());
        close(controller);
        return startedPopup();
    }

    private CustomPlayer windowPlayer(Intent link) {
        // commit() writes synchronously, so the preference is set before CustomPlayer reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("window-player", true).commit();
        CustomPlayer entry = Robolectric.buildActivity(CustomPlayer.class, link).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }

    private ExoPopupPlayerView windowPopup() throws Exception {
        // With the permission already granted, no dialog is shown and CustomPlayer finishes after
        // starting the service.
        ShadowSettings.setCanDrawOverlays(true);
        CustomPlayer entry = windowPlayer(new Intent(Intent.ACTION_VIEW, playerLink()));
        waitFor(entry::isFinishing);
        return startedPopup();
    }

    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0, 1, … in the order the coordinates are given.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, with no meta or button state, a precision of 1 and the
        // touchscreen source.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void touch(View view, int action, float... xy) {
        view.dispatchTouchEvent(event(action, xy));
        // Runs what the touch posted before the caller checks the layout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a spot of the popup with no button under it
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 20, 60);
        touch(view, MotionEvent.ACTION_UP, 20, 60);
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    // odd sizes round the half size down, so the far edges may pass the screen by a pixel
    private static void assertOnScreen(WindowManager.LayoutParams p) {
        assertTrue(p.x >= 0 && p.y >= 0);
        // The bounds are the 320x470 screen plus one pixel.
        assertTrue(p.x + p.width <= 321 && p.y + p.height <= 471);
    }

    @Test
    public void popupButtonOfFullScreenPlayerContinuesTheLectureInThePopup() throws Exception {
        ExoPopupPlayerView view = popupFromFullScreen();

        assertNotNull(view.getWindowToken());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params(view).type);
        assertEquals(Uri.parse(media), view.mediaUri);
        assertEquals(DURATION, view.player.getDuration());
        assertTrue(handedOver > 40_000);
        assertEquals(handedOver, view.player.getCurrentPosition(), 1_000);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void windowPlayerModeNeedsTheOverlayPermissionThenPlaysFullWindow() throws Exception {
        CustomPlayer entry = windowPlayer(new Intent(Intent.ACTION_VIEW, playerLink()));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.player_dialog_overlay_permission), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        assertTrue(entry.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        info = lecture().put("play-cur-time", "30").toString();
        ExoPopupPlayerView view = windowPopup();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(view).width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(view).height);
        assertEquals(30_000, view.player.getCurrentPosition(), 1_000);
    }

    @Test
    public void dragAndPinchKeepThePopupOnScreenAndNotBelowItsDefaultSize() throws Exception {
        ExoPopupPlayerView view = popupFromFullScreen();
        WindowManager.LayoutParams p = params(view);
        // half the longer side of the 320x470 screen, at 0.56 of that high
        assertEquals(235, p.width);
        assertEquals(131, p.height);

        touch(view, MotionEvent.ACTION_DOWN, 20, 60);
        // The drag overshoots by 500 and 600 px, so the popup is clamped to the far corner: x =
        // 320 - 235 = 85, y = 470 - 131 = 339.
        touch(view, MotionEvent.ACTION_MOVE, 520, 660);
        touch(view, MotionEvent.ACTION_UP, 520, 660);
        assertOnScreen(p);
        assertEquals(320 - 235, p.x, 1);
        assertEquals(470 - 131, p.y, 1);
        touch(view, MotionEvent.ACTION_DOWN, 300, 300);
        // A drag of -600 px overshoots the other way and clamps to 0,0.
        touch(view, MotionEvent.ACTION_MOVE, -300, -300);
        touch(view, MotionEvent.ACTION_UP, -300, -300);
        assertEquals(0, p.x);
        assertEquals(0, p.y);

        // Puts pointer index 1 into the action, as Android does for a second finger.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(view, MotionEvent.ACTION_DOWN, 20, 60);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | pointer1, 20, 60, 40, 60);
        // The fingers move from 20 px to 420 px apart, so the width is capped at the 320 px screen
        // width.
        touch(view, MotionEvent.ACTION_MOVE, 20, 60, 440, 60);
        touch(view, MotionEvent.ACTION_POINTER_UP | pointer1, 20, 60, 440, 60);
        touch(view, MotionEvent.ACTION_UP, 20, 60);
        assertEquals(320, p.width);
        assertOnScreen(p);

        touch(view, MotionEvent.ACTION_DOWN, 20, 60);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | pointer1, 20, 60, 440, 60);
        // The fingers end 10 px apart. The shrink stops at the default 235x131, not below it.
        touch(view, MotionEvent.ACTION_MOVE, 20, 60, 30, 60);
        touch(view, MotionEvent.ACTION_POINTER_UP | pointer1, 20, 60, 30, 60);
        touch(view, MotionEvent.ACTION_UP, 20, 60);
        assertEquals(235, p.width);
        assertEquals(131, p.height);
        assertOnScreen(p);
    }

    @Test
    public void tapTogglesControlsAndButtonsPlayPauseSeekAndSkip() throws Exception {
        ExoPopupPlayerView view = windowPopup();
        int[] controls = {R.id.player_header, R.id.view_layout, R.id.player_controller_right, R.id.layout_seek_bar};
        // The first tap shows the controls and the second hides them.
        tap(view);
        for (int id : controls) assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
        tap(view);
        for (int id : controls) assertEquals(View.GONE, view.findViewById(id).getVisibility());

        click(view, R.id.player_play);
        assertFalse(view.player.getPlayWhenReady());
        idleFor(0);
        long paused = view.player.getCurrentPosition();
        idleFor(5);
        // While paused, 5 s of clock must leave the position unchanged.
        assertEquals(paused, view.player.getCurrentPosition());
        click(view, R.id.player_play);
        waitFor(() -> playing(view));

        tap(view);
        View bar = view.findViewById(R.id.player_seek_bar);
        // A tap at mid-bar seeks to half of 120 s, 60 s. Fast forward and rewind then step by 10
        // s.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5);
        waitFor(() -> !view.mBuffering);
        assertEquals(DURATION / 2, view.player.getCurrentPosition(), 1_000);
        click(view, R.id.player_fast_forward);
        waitFor(() -> !view.mBuffering);
        assertEquals(DURATION / 2 + 10_000, view.player.getCurrentPosition(), 1_000);
        click(view, R.id.player_fast_rewind);
        waitFor(() -> !view.mBuffering);
        assertEquals(DURATION / 2, view.player.getCurrentPosition(), 1_000);
    }

    @Test
    public void rateStepsByATenthWithinHalfAndDoubleAndIsSaved() throws Exception {
        ExoPopupPlayerView view = windowPopup();
        TextView rate = view.findViewById(R.id.player_rate);
        // The test expects twelve steps up to end at the 2.0 cap, not past it.
        for (int i = 0; i < 12; i++) click(view, R.id.rate_up);
        assertEquals("X 2.0", rate.getText().toString());
        assertEquals(2.0f, view.player.getPlaybackParameters().speed, 0.001f);
        idleFor(0);
        long from = view.player.getCurrentPosition();
        idleFor(5);
        // At 2x, 5 s of clock moves playback 10 s.
        assertEquals(from + 10_000, view.player.getCurrentPosition(), 500);

        click(view, R.id.rate_down);
        assertEquals("X 1.9", rate.getText().toString());
        // Twenty steps down from 1.9 would pass zero, so the rate must stop at 0.5.
        for (int i = 0; i < 20; i++) click(view, R.id.rate_down);
        assertEquals("X 0.5", rate.getText().toString());
        assertEquals(0.5f, view.player.getPlaybackParameters().speed, 0.001f);

        click(view, R.id.player_finish);
        assertStopped();
        // The rate left on close is the one saved.
        assertEquals(0.5f, ConfigurationManager.getPlayRate(context), 0.01f);
    }

    @Test
    public void backToFullScreenOpensThePlayerAtThePopupPositionAndClosesThePopup() throws Exception {
        ExoPopupPlayerView view = popupFromFullScreen();
        idleFor(20);
        // the furthest point watched, handed back as the limit, is taken once a second of real time
        Thread.sleep(1_500);
        long position = view.player.getCurrentPosition();

        click(view, R.id.player_back);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPlayer2Activity.class.getName(), back.getComponent().getClassName());
        // This action marks the hand-back from the popup. The full-screen player must resume at
        // the popup's position, within 1 s.
        assertEquals(ExoPopupPlayerView.ACTION_RETURN_FROM_POPUP, back.getAction());
        assertStopped();

        open(MediaPlayer2Activity.class, back);
        waitFor(this::fullScreenPlaying);
        assertEquals(DataSource.toDataSource(media), shadowOf(fullScreenPlayer).getDataSource());
        assertEquals(position, fullScreenPlayer.getCurrentPosition(), 1_000);
    }

    @Test
    public void closeRemovesThePopupSendsTheLastLmsReportAndStopsTheService() throws Exception {
        info = lectureWithReports().put("drm-time", "").toString();
        ExoPopupPlayerView view = windowPopup();
        // The start report is taken off the queue first, so the next report polled is the last
        // one.
        assertEquals("start", lms.poll(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("mode"));
        // The LMS timer runs on real time, and this takes well under its 10 s period, so no play
        // report comes between start and end.
        idleFor(15);

        click(view, R.id.player_finish);
        assertStopped();
        HttpUrl last = lms.poll(10, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("end", last.queryParameter("mode"));
        // play-cur-time is in seconds: 15 s of clock, give or take 1.
        assertEquals(15, Integer.parseInt(last.queryParameter("play-cur-time")), 1);
        assertEquals("x1", last.queryParameter("ext-info"));
    }

    @Test
    public void endOfTheLectureOffersReplayFromTheStartOrClose() throws Exception {
        String shortMedia = stream("/media/short.wav", 20);
        info = lecture().put("mrls", new JSONArray().put(new JSONObject().put("url", shortMedia).put("title", "일반"))).toString();
        ExoPopupPlayerView view = windowPopup();

        // The file is 20 s long, so 21 s of clock passes its end.
        idleFor(21);
        waitFor(() -> view.findViewById(R.id.tv_button_0) != null);
        assertEquals(context.getString(R.string.dialog_message_end_reached),
                ((TextView) view.findViewById(R.id.tv_message)).getText().toString());
        click(view, R.id.tv_button_0);
        assertNull(view.findViewById(R.id.tv_button_0));
        waitFor(() -> playing(view));
        // Replay restarts from the beginning, not from the end position.
        assertTrue(view.player.getCurrentPosition() < 2_000);

        idleFor(21);
        waitFor(() -> view.findViewById(R.id.tv_button_1) != null);
        click(view, R.id.tv_button_1);
        assertStopped();
    }

    @Test
    public void lmsAndDrmReportsAsInTheFullScreenPlayer() throws Exception {
        info = lectureWithReports().toString();
        ExoPopupPlayerView view = windowPopup();

        HttpUrl start = lms.poll(10, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("start", start.queryParameter("mode"));
        assertEquals("S1", start.queryParameter("site-id"));
        assertEquals("120", start.queryParameter("duration-time"));
        HttpUrl check = drm.poll(10, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("STREAMING", check.queryParameter("mode"));
        assertEquals("U1", check.queryParameter("user-id"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing(view));

        // both timers' shortest period is 10 s of real time: LMS at 0, 10 s, DRM at 5, 15 s
        idleFor(5);
        HttpUrl play = lms.poll(10, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("play", play.queryParameter("mode"));
        assertTrue(Integer.parseInt(play.queryParameter("play-cur-time")) >= 5);
        // A DRM reply with code 0 must show its message, pause playback and stop the service.
        drmReply = "{\"code\":\"0\",\"message\":\"다른 기기에서 재생 중입니다.\"}";
        waitFor(() -> "다른 기기에서 재생 중입니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(view.player.getPlayWhenReady());
        assertStopped();
    }

    @Test
    public void pauseAndResumeKeepTheLmsReportsGoingWithoutStartingAgain() throws Exception {
        info = lectureWithReports().put("drm-time", "").toString();
        ExoPopupPlayerView view = windowPopup();
        assertEquals("start", lms.poll(10, TimeUnit.SECONDS).getRequestUrl().queryParameter("mode"));

        click(view, R.id.player_play);
        // Pausing and resuming must not send a second start report. The next one is play, within
        // the 10 s real-time period.
        click(view, R.id.player_play);
        assertTrue(playing(view));
        assertEquals("play", lms.poll(15, TimeUnit.SECONDS).getRequestUrl().queryParameter("mode"));
    }

    @Test
    public void restartedDrmReportsReplaceTheEarlierTimer() throws Exception {
        info = lecture().put("drm-url", server.url("/drm").toString()).toString();
        ExoPopupPlayerView view = windowPopup();
        // If the first call's timer were not replaced, a second request would arrive within the 2
        // s checked below.
        view.startDRMSend(1, 10);
        view.startDRMSend(1, 10);
        assertNotNull(drm.poll(10, TimeUnit.SECONDS));
        assertNull(drm.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void closingThePopupStopsTheCaptureCheck() throws Exception {
        ExoPopupPlayerView view = windowPopup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.timerDetectCapture);
        click(view, R.id.player_finish);
        assertStopped();
        // Stopping the popup must clear the capture-check timer, not just leave it idle.
        assertNull(view.timerDetectCapture);
    }

    @Test
    public void secondStartReplacesThePopupAndItsScreenReceiver() throws Exception {
        ExoPopupPlayerView first = windowPopup();
        // A second start on the running service must replace the popup, release the first player
        // and keep a single screen receiver.
        service.startCommand(0, 2);
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        waitFor(() -> wm.getViews().stream().anyMatch(v -> v != first && v instanceof ExoPopupPlayerView && playing((ExoPopupPlayerView) v)));
        assertEquals(1, wm.getViews().stream().filter(v -> v instanceof ExoPopupPlayerView).count());
        assertNull(first.player);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof PopupPlayerService.ScreenStatusReceiver).count());
    }

    @Test
    public void popupMadeWithoutALectureOpensAndClosesEmpty() {
        ExoPopupPlayerView view = new ExoPopupPlayerView(context);
        // A view with no lecture info must still attach to and detach from the window manager.
        view.startPopup();
        assertSame(view, popup());
        view.stopPopup();
        assertNull(popup());
    }

    @Test
    public void downloadedLectureKeepsItsLmsReportsOffline() throws Exception {
        ConfigurationManager.setAllowDataNetwork(context, false);
        // There is no active network and the data network is not allowed, so reports cannot reach
        // the server.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        File file = new File(context.getFilesDir(), "l1.wav");
        Files.write(file.toPath(), wav(DURATION / 1000));
        // the link as LectureFragment.startPlayIntent writes it
        JSONObject query = lectureWithReports().put("course-id", "C1").put("lecture-id", "L1").put("file-id", "3")
                .put("drm-time", "").put("play-cur-time", "").put("progress-time", "")
                .put("mrls", new JSONArray().put(new JSONObject().put("url", Uri.fromFile(file).toString()).put("title", "일반")));
        Uri link = new Uri.Builder().scheme(context.getString(R.string.scheme_player))
                .authority(context.getString(R.string.host_download_play))
                .encodedQuery(URLEncoder.encode(query.toString(), "UTF-8")).build();
        ShadowSettings.setCanDrawOverlays(true);
        // URI_INTENT_SCHEME on a link that is not an intent: URI yields an ACTION_VIEW intent with
        // the link as data.
        CustomPlayer entry = windowPlayer(Intent.parseUri(link.toString(), Intent.URI_INTENT_SCHEME));
        waitFor(entry::isFinishing);
        ExoPopupPlayerView view = startedPopup();
        idleFor(10);

        click(view, R.id.player_finish);
        assertStopped();
        // lms.db may hold other tests' reports: the helper outlives them
        String url = server.url("/lms").toString();
        // At least two rows for this URL must be stored in lms.db, while none reached the server.
        waitFor(() -> LMSDBHelper.with(context).select(null).stream().filter(r -> url.equals(r.getLmsUrl())).count() >= 2);
        assertEquals(0, lms.size());
    }
}
