package kr.ixtevio.lib.zoneplayer.gui.video;

import static kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivityTest.MEDIA;
import static kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivityTest.mrl;
import static kr.ixtevio.lib.zoneplayer.gui.video.MediaPlayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.lib.zoneplayer.popup.ExoPopupPlayerView;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.widget.MediaButtonIntentReceiver;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The player's feature controls, on MediaPlayerActivityTest's fixture (loopback server, shadow player). */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerFeaturesTest {
    /**
     * The activity test serves as the fixture. setUp and tearDown delegate to it, so each test
     * gets a fresh server, fresh queues and a fresh shadow player.
     */
    private final MediaPlayerActivityTest f = new MediaPlayerActivityTest();
    private ActivityController<MediaPlayerActivity> controller;
    private MediaPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        f.setUp();
    }

    @After
    public void tearDown() throws Exception {
        f.tearDown();
    }

    /**
     * Opens the activity and blocks until the shadow player is playing. Afterwards playback sits
     * at about 1.1 s of looper time.
     */
    private void play(Intent intent) throws Exception {
        controller = f.open(MediaPlayerActivity.class, intent);
        activity = controller.get();
        f.waitFor(f::playing);
        // the bookmark and part lists are filled a second after playback starts
        idle(1100);
    }

    private void play(JSONObject lecture) throws Exception {
        f.info = lecture.toString();
        play(new Intent(Intent.ACTION_VIEW, f.playerLink()));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int id) {
        tap(activity.findViewById(id));
    }

    /**
     * This is the most recently shown popup, whichever control opened it, so callers must open the
     * popup first.
     */
    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    // a row of the shown popup's list, bound by its adapter
    private View row(int list, int position, int part) {
        ListView view = popup().getContentView().findViewById(list);
        // A null convertView makes the adapter bind a new row that carries the click listeners of
        // the shown list.
        return view.getAdapter().getView(position, null, view).findViewById(part);
    }

    // an entry of the more menu; returns the dialog it opens
    private AlertDialog menu(int entry) {
        // The more button reopens the menu popup each time, so each call starts from a fresh menu.
        press(R.id.player_more);
        tap(popup().getContentView().findViewById(entry));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // a streamed source the shadow player plays
    private static String media(String name) {
        String url = "http://127.0.0.1/media/" + name;
        // Registers the length and a 100 ms prepare delay so the shadow player accepts this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(MediaPlayerActivityTest.DURATION, 100));
        return url;
    }

    private int position() {
        return f.player.getCurrentPosition();
    }

    private void waitForSource(String url) throws InterruptedException {
        // Playing alone is not enough, because after a switch the old source may still be playing.
        // The data source must match too.
        f.waitFor(() -> f.playing() && DataSource.toDataSource(url).equals(shadowOf(f.player).getDataSource()));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String string(int id, Object... args) {
        return f.context.getString(id, args);
    }

    @Test
    public void bookmarksAddListJumpDeleteAndDownloadedOnesKeptInContentsDb() throws Exception {
        // the downloaded lecture as DownloadService saved it, with two bookmarks
        ZoneDownloadReqData saved = new ZoneDownloadReqData();
        saved.siteID = "S1";
        saved.userID = "U1";
        saved.courseID = "C1";
        saved.lectureID = "L1";
        saved.fileName = "l1.mp4";
        JSONArray marks = new JSONArray();
        for (String time : new String[] {"30", "120"}) {
            BookmarkData mark = new BookmarkData();
            mark.title = "요점";
            mark.startTime = time;
            saved.arrayListBookmark.add(mark);
            marks.put(new JSONObject().put("title", mark.title).put("time", time));
        }
        ContentsDatabase2 db = ContentsDatabase2.getInstance(f.context);
        // The row id becomes the lecture's file-id, which ties the player's bookmarks to this
        // saved entry.
        int fileId = db.addFileInfo(saved);
        play(f.downloadPlayLink(f.lecture().put("file-id", String.valueOf(fileId))
                .put("mrls", new JSONArray().put(mrl(f.localMedia("l1.mp4")))).put("bookmark-list", marks)));

        // Playback is at about 1 s, so this adds a third bookmark at "1".
        press(R.id.player_bookmark);
        assertEquals(string(R.string.toast_message_add_bookmark), toast());
        // A second press within the same second is refused as a duplicate.
        press(R.id.player_bookmark);
        assertEquals(string(R.string.toast_message_already_bookmark), toast());
        // Presses one second apart add 2 to 18. The two saved marks, the one at 1 s and seventeen
        // more make the limit of 20, so the eighteenth press, at 19 s, is refused.
        for (int i = 0; i < 18; i++) {
            idle(1000);
            press(R.id.player_bookmark);
        }
        assertEquals(string(R.string.toast_message_over_bookmark_max, 20), toast());

        press(R.id.player_bookmark_list);
        assertTrue(popup().isShowing());
        // Row 1 is the saved bookmark at 120 s, since rows keep insertion order.
        tap(row(R.id.list_bookmark, 1, R.id.layout_row));
        // Seeking lands on 120 s within half a second.
        assertEquals(120_000, position(), 500);
        // the bookmark at 1 s, whose second add was refused
        tap(row(R.id.list_bookmark, 2, R.id.iv_delete));
        assertEquals(string(R.string.toast_message_delete_bookmark), toast());

        ArrayList<String> kept = new ArrayList<>();
        // Start times are kept as whole seconds in strings.
        for (BookmarkData mark : db.getFileInfoDetail(fileId).arrayListBookmark) kept.add(mark.startTime);
        assertEquals(19, kept.size());
        assertTrue(kept.contains("120") && kept.contains("18") && !kept.contains("1"));
        // the end report lists the bookmarks left
        f.close(controller);
        HttpUrl end;
        // Start and periodic reports come first. Only the end report carries the final list.
        do {
            end = f.lms.poll(10, TimeUnit.SECONDS).getRequestUrl();
        } while (!"end".equals(end.queryParameter("mode")));
        // The list is in insertion order, not time order, so 2 to 18 follow 120.
        assertEquals("30,120,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18", end.queryParameter("bookmark-list"));
    }

    @Test
    public void subtitlesFollowPlaybackSwitchOffAndOnAndChangeLanguage() throws Exception {
        String smi = "<SAMI><HEAD><STYLE><!-- .KRCC { Name:한국어; } .ENCC { Name:English; } --></STYLE></HEAD><BODY>\n"
                + "<SYNC Start=1000><P Class=KRCC>안녕하세요<P Class=ENCC>Hello\n"
                + "<SYNC Start=4000><P Class=KRCC>둘째<P Class=ENCC>Second\n</BODY></SAMI>";
        // Only /smi is served here. Every other request still reaches the fixture's dispatcher.
        Dispatcher served = f.server.getDispatcher();
        f.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return request.getPath().equals("/smi") ? new MockResponse().setBody(smi) : served.dispatch(request);
            }
        });
        play(f.lecture().put("subtitles-list", new JSONArray().put(
                new JSONObject().put("subtitles-title", "자막").put("subtitles-url", f.server.url("/smi").toString()))));
        // The first sync is at 1000 ms and shows the Korean class, the first one in the style
        // block.
        f.waitFor(() -> text(activity, R.id.subtitles_view).equals("안녕하세요"));
        // From about 1 s, three more seconds pass the 4000 ms sync.
        idle(3000);
        assertEquals("둘째", text(activity, R.id.subtitles_view));

        menu(R.id.layout_subtitles);
        // Row 1 is English, the style block's second class. The current cue is redrawn at once.
        tap(row(R.id.list_subtitles_lang, 1, R.id.layout_row));
        assertEquals("Second", text(activity, R.id.subtitles_view));
        Switch onOff = popup().getContentView().findViewById(R.id.sw_subtitles_on_off);
        // Each toggle both shows or hides the view and stores the choice in ConfigurationManager.
        tap(onOff);
        assertEquals(View.GONE, activity.findViewById(R.id.subtitles_view).getVisibility());
        assertFalse(ConfigurationManager.getUseSubtitles(f.context));
        tap(onOff);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subtitles_view).getVisibility());
        assertTrue(ConfigurationManager.getUseSubtitles(f.context));
    }

    @Test
    public void wbiListPlaysTheChosenPartAndPreviousNextMove() throws Exception {
        String[] parts = new String[3];
        JSONArray wbi = new JSONArray();
        for (int i = 0; i < parts.length; i++) {
            parts[i] = media("w" + i + ".mp4");
            wbi.put(new JSONObject().put("url", parts[i]).put("title", (i + 1) + "부"));
        }
        // no wbi-start-index: the lecture starts at the first part
        play(f.lecture().put("wbi", wbi));
        // The title is the part's title followed by its 1-based index and the part count.
        assertEquals("1부(1/3)", text(activity, R.id.player_title));
        waitForSource(parts[0]);

        press(R.id.player_wbi_list);
        PopupWindow list = popup();
        assertTrue(list.isShowing());
        tap(row(R.id.list_wbi, 1, R.id.layout_row));
        waitForSource(parts[1]);
        // Picking a part closes the list.
        assertFalse(list.isShowing());
        assertEquals("2부(2/3)", text(activity, R.id.player_title));

        press(R.id.player_next_skip);
        waitForSource(parts[2]);
        assertEquals("3부(3/3)", text(activity, R.id.player_title));
        // On the last part the next control is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.player_next_skip).getVisibility());
        press(R.id.player_prev_skip);
        waitForSource(parts[1]);
        assertEquals("2부(2/3)", text(activity, R.id.player_title));
    }

    private static JSONArray wbi(String... parts) throws Exception {
        JSONArray wbi = new JSONArray();
        for (int i = 0; i < parts.length; i++) wbi.put(new JSONObject().put("url", parts[i]).put("title", (i + 1) + "부"));
        return wbi;
    }

    @Test
    public void wbiStartIndexBelowZeroStartsAtTheFirstPart() throws Exception {
        String part = media("w0.mp4");
        // The index arrives as a string, and -1 is taken as the first part.
        play(f.lecture().put("wbi", wbi(part, media("w1.mp4"))).put("wbi-start-index", "-1"));
        waitForSource(part);
        assertEquals("1부(1/2)", text(activity, R.id.player_title));
    }

    @Test
    public void returnFromPopupPlaysTheWbiPart() throws Exception {
        String part = media("w0.mp4");
        f.info = f.lecture().put("wbi", wbi(part, media("w1.mp4"))).toString();
        // the popup hands its lecture back to the full-screen player
        MediaPlayerActivity.setContentsData((ZonePlayerData) new IntentDataParser(f.context, new Intent(Intent.ACTION_VIEW, f.playerLink())).parseIntentData());
        // This intent carries no link, so the lecture comes only from setContentsData.
        play(new Intent(ExoPopupPlayerView.ACTION_RETURN_FROM_POPUP));
        waitForSource(part);
        assertEquals("1부(1/2)", text(activity, R.id.player_title));
    }

    @Test
    public void moreMenuQualityDecoderAndSkipTime() throws Exception {
        String hd = media("hd.mp4");
        play(f.lecture().put("mrls", new JSONArray().put(mrl(MEDIA)).put(new JSONObject().put("url", hd).put("title", "고화질"))));
        // Thirty seconds in, so that keeping the position across a quality change can be measured.
        idle(30_000);
        int at = position();

        // Item 1 is the second mrl, the high-quality one.
        shadowOf(menu(R.id.layout_video_quality)).clickOnItem(1);
        waitForSource(hd);
        // Playback resumes within 1.5 s of where it left off.
        assertEquals(at, position(), 1500);
        assertEquals("고화질", ((TextView) popup().getContentView().findViewById(R.id.tv_video_quality)).getText().toString());

        shadowOf(menu(R.id.layout_decoder)).clickOnItem(1);
        assertEquals(1, ConfigurationManager.getDecoderMode(f.context));
        assertEquals(string(R.string.toast_decoder_change), toast());

        // Each row holds an input and its expected toast. 3 is under the 5 s minimum, 61 is over
        // the 60 s maximum, and 30 is accepted with no toast.
        String[][] entries = {{"3", string(R.string.value_5sec_over)}, {"61", string(R.string.value_60sec_under)}, {"30", null}};
        for (String[] entry : entries) {
            // Cleared so that a null toast means this round showed none.
            ShadowToast.reset();
            AlertDialog dialog = menu(R.id.layout_skip_setting);
            ((EditText) shadowOf(dialog).getView()).setText(entry[0]);
            f.click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(entry[1], toast());
        }
        assertEquals(30, ConfigurationManager.getFastSeekTime(f.context));
        at = position();
        press(R.id.player_fast_forward);
        // Fast forward now jumps the stored 30 s.
        assertEquals(at + 30_000, position(), 500);
    }

    @Test
    public void qualityChangeLeavesNoDrmCheckAfterClose() throws Exception {
        String hd = media("hd.mp4");
        play(f.lecture().put("drm-time", "0").put("mrls", new JSONArray().put(mrl(MEDIA)).put(mrl(hd))));
        shadowOf(menu(R.id.layout_video_quality)).clickOnItem(1);
        waitForSource(hd);
        f.close(controller);
        // Drops checks made before the close, so only later ones count.
        f.drm.clear();
        // each start of playback schedules its check 5 s (real time) later
        assertNull(f.drm.poll(7, TimeUnit.SECONDS));
    }

    private static void drag(View view, float x, float dy) {
        float y = view.getHeight() * 0.75f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    @Test
    public void lockBlocksTheDragsThatSetBrightnessAndVolume() throws Exception {
        Settings.System.putInt(f.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        AudioManager audio = (AudioManager) f.context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        play(f.lecture());
        View screen = activity.findViewById(R.id.layout_player);

        press(R.id.player_lock);
        assertEquals(string(R.string.locked), text(activity, R.id.player_info));
        // The right side of the screen drags volume and the left side drags brightness. While
        // locked, neither changes.
        drag(screen, screen.getWidth() * 0.75f, -100);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(R.id.player_lock);
        assertEquals(string(R.string.unlocked), text(activity, R.id.player_info));
        // Unlocking shows the controller again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_controller).getVisibility());

        drag(screen, screen.getWidth() * 0.75f, -100);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);
        drag(screen, screen.getWidth() * 0.25f, -100);
        // Brightness starts from the system's 100 of 255.
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 100 / 255f);
    }

    @Test
    public void shiftUpBrightensFromTheSystemLevel() throws Exception {
        Settings.System.putInt(f.context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        play(f.lecture());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, KeyEvent.META_SHIFT_ON));
        // One shift-up adds 0.06 to the system level, so 100/255 ≈ 0.392 becomes about 0.452.
        assertEquals(100 / 255f + 0.06f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    private static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 160 - spread;
        at[1].x = 160 + spread;
        at[0].y = at[1].y = 350;
        // Two pointers sit on one row at y = 350 and x = 160 ± spread. Their ids differ so they
        // count as two fingers.
        return MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void screenRatioModesAndZoomWithReset() throws Exception {
        play(f.lecture());
        // the size a device's player reports once the video is decoded (the screen is 320x470)
        MediaPlayer.OnVideoSizeChangedListener sized = ReflectionHelpers.getField(f.player, "mOnVideoSizeChangedListener");
        // The shadow player reports no video size, so the listener is called by hand.
        sized.onVideoSizeChanged(f.player, 1280, 720);
        View surface = activity.findViewById(R.id.surface_player);
        int[] modes = {R.string.surface_fit_horizontal, R.string.surface_fit_vertical, R.string.surface_fill,
                R.string.surface_16_9, R.string.surface_4_3, R.string.surface_original, R.string.surface_best_fit};
        // For 1280x720 on a 320x470 screen: fit width gives 320x180 (320·720/1280), fit height
        // gives 836x470 (470·1280/720 = 835.6), 4:3 gives 320x240, and original keeps the decoded
        // size.
        String[] sizes = {"320x180", "836x470", "320x470", "320x180", "320x240", "1280x720", "320x180"};
        for (int i = 0; i < modes.length; i++) {
            // Each press moves to the next mode and names it in the info text.
            press(R.id.player_ratio);
            assertEquals(string(modes[i]) + " " + sizes[i], text(activity, R.id.player_info) + " "
                    + surface.getLayoutParams().width + "x" + surface.getLayoutParams().height);
        }

        View screen = activity.findViewById(R.id.layout_player);
        // A single-finger down comes first. The pinch then opens from 100 to 200 px apart.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 110, 350, 0));
        for (float spread : new float[] {50, 100}) screen.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, spread));
        screen.dispatchTouchEvent(pinch(MotionEvent.ACTION_UP, 100));
        assertEquals("108%", text(activity, R.id.player_zoom_text));
        // 320 × 1.08 = 345.6, rounded to 346.
        assertEquals(346, surface.getLayoutParams().width);
        press(R.id.player_zoom_reset);
        // Reset reports 100% and hides the zoom label.
        assertEquals("100%", text(activity, R.id.player_info));
        assertEquals(320, surface.getLayoutParams().width);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.player_zoom).getVisibility());
    }

    @Test
    public void abRepeatStartEndClearedAndTooShortRefused() throws Exception {
        play(f.lecture());
        idle(1000);
        int start = position();
        // The first press sets the start point at about 2 s.
        press(R.id.player_repeat);
        // An end point right after the start is refused, and the start is kept.
        press(R.id.player_repeat);
        assertEquals(string(R.string.toast_too_short_repeat), toast());
        idle(5000);
        int end = position();
        // The end point, 5 s after the start, is now accepted.
        press(R.id.player_repeat);
        idle(3000);
        // Within 3 s playback has passed the end and looped back to the start.
        assertTrue(position() < end);
        // A further press clears the repeat, so playback runs past the end.
        press(R.id.player_repeat);
        idle(8000);
        assertTrue(position() > end);
    }

    private void mediaKey(int code) {
        // The explicit class makes the broadcast reach the manifest receiver.
        f.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(f.context, MediaButtonIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        // Runs the work the receiver posted to the main looper.
        idle(0);
    }

    @Test
    public void headsetButtonsPlayPauseSkipAndUnpluggingPauses() throws Exception {
        play(f.lecture());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(f.player).getState());
        // The hook key resumes the paused player.
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(f.playing());
        idle(30_000);
        int at = position();
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Next seeks 10 s forward and previous seeks 10 s back.
        assertEquals(at + 10_000, position(), 500);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(at, position(), 500);

        // Audio becoming noisy pauses playback.
        f.context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(f.player).getState());
    }

    @Test
    public void mobileDataWhileStreamingPausesWithAlertAndContinueResumes() throws Exception {
        // Mobile data is not allowed, so switching to it must stop streaming.
        ConfigurationManager.setAllowDataNetwork(f.context, false);
        ConnectivityManager network = (ConnectivityManager) f.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starting on Wi-Fi lets playback begin without the alert.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        play(f.lecture());

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // a device names the type; the shadow leaves the name out
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(network).setActiveNetworkInfo(mobile);
        f.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.player_dialog_network_change), shadowOf(alert).getMessage().toString());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(f.player).getState());
        // The positive button continues, and playback resumes on mobile data.
        f.click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(f.playing());
    }
}
