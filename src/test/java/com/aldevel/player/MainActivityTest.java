package com.aldevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowToast;

import app.soldavel.player.fragments.DownloadManager6;
import app.soldavel.player.fragments.HomeFragment;
import app.soldavel.player.fragments.SettingsPlayerFragment;
import app.soldavel.player.fragments.SiteFragment;
import app.soldavel.player.utils.FirebaseMessagingService;
import app.soldavel.player.utils.PreferenceUtil;
import app.soldavel.player.widgets.CustomWebLayout;
import app.soldavel.player.widgets.Util;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The activity as the launcher starts it. LMS records are sent to a local MockWebServer in place
 * of the real endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        StartApp.installProviders();
        // with notifications allowed, onResume takes the push topics, which asks Google's servers
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // the app's statics outlive one test here, as they would outlive one activity
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        MainActivity.setWebViewState(null);
        Util.dismissSnack();
        final LMSProvider provider = new LMSProvider(context);
        // Deletes every LMS record kept from an earlier test, so each test starts with only the
        // records it inserts.
        provider.get(null, kept -> kept.forEach(provider::delete));
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths under /lms/ok are answered "OK" and everything else "fail". Only records
                // answered OK are expected to leave the store.
                return new MockResponse().setBody(request.getPath().startsWith("/lms/ok") ? "OK" : "fail");
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test fails before it builds the activity.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private MainActivity link(String host, String url) {
        Uri.Builder uri = new Uri.Builder().scheme(context.getString(R.string.scheme_player)).authority(host);
        // Left out when null, as for the close link, which carries no url.
        if (url != null) uri.appendQueryParameter("url", url);
        // Delivered to the activity already running, the same as a link opened while the app is in
        // front.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, uri.build()));
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 250 × 20 ms = 5 s. The work runs off the main thread and posts back, so
        // the looper is idled after each sleep.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when the condition was still false once the 5 s ran out.
        assertTrue(done.getAsBoolean());
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String shownUrl(MainActivity activity) {
        WebView webView = ((CustomWebLayout) screen(activity).getView()).getWebView();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static LMSDTO lms(String url) {
        LMSDTO dto = new LMSDTO();
        dto.setPlayMode("end");
        dto.setSiteId("S1");
        dto.setUserId("U1");
        dto.setCourseId("C1");
        dto.setLmsUrl(url);
        return dto;
    }

    @Test
    public void startsOnHomeAndSendsKeptLmsRecords() throws Exception {
        // One record the server accepts and one it refuses.
        LMSDBHelper.with(context).insert(lms(server.url("/lms/ok").toString()));
        LMSDBHelper.with(context).insert(lms(server.url("/lms/refused").toString()));

        MainActivity activity = start();

        assertTrue(screen(activity) instanceof HomeFragment);
        assertEquals(context.getString(R.string.url_home), shownUrl(activity));
        assertNotNull(activity.findViewById(R.id.iv_settings));
        assertNotNull(FirebaseMessaging.getInstance());
        assertTrue(highlighted(activity, R.id.iv_home));
        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        RecordedRequest second = server.takeRequest(5, TimeUnit.SECONDS);
        // Both records carry user U1, so the order they arrive in does not matter. A second
        // request shows both were sent.
        assertNotNull(second);
        assertEquals("U1", first.getRequestUrl().queryParameter("user-id"));
        final List<LMSDTO> kept = new ArrayList<>();
        // The accepted record is removed asynchronously. Wait until only the refused record is
        // left.
        waitFor(() -> {
            kept.clear();
            new LMSProvider(context).get(null, kept::addAll);
            return kept.size() == 1;
        });
        assertTrue(kept.get(0).getLmsUrl().endsWith("/lms/refused"));
    }

    @Test
    public void keptLmsRecordWithoutUrlDoesNotStopTheOthers() throws Exception {
        // A record with an empty url goes in first. The record after it must still be sent.
        LMSDBHelper.with(context).insert(lms(""));
        LMSDBHelper.with(context).insert(lms(server.url("/lms/ok").toString()));
        start();
        RecordedRequest sent = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(sent);
        assertEquals("/lms/ok", sent.getRequestUrl().encodedPath());
    }

    @Test
    public void coldStartFromALinkThatOpensNoScreenShowsHome() throws Exception {
        // This link opens no screen of its own, so a cold start from it still lands on home, and
        // it stores the user id.
        Uri registration = new Uri.Builder().scheme(context.getString(R.string.scheme_player))
                .authority(context.getString(R.string.host_push_registration)).appendQueryParameter("user-id", "kim").build();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, registration)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(controller.get()) instanceof HomeFragment);
        assertTrue(highlighted(controller.get(), R.id.iv_home));
        assertEquals("kim", PreferenceUtil.getInstance(context).getString("user-id", ""));
    }

    private static boolean highlighted(MainActivity activity, int id) {
        View item = activity.findViewById(id);
        // Highlight means a ColorDrawable background in gray_900. The cast fails if the item's
        // background is any other kind of drawable.
        return ((ColorDrawable) item.getBackground()).getColor() == activity.getColor(R.color.gray_900);
    }

    @Test
    public void startsOnTheDownloadBoxWithoutNetwork() throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // No active network: start on the download box and send no LMS records.
        shadowOf(cm).setActiveNetworkInfo(null);
        LMSDBHelper.with(context).insert(lms(server.url("/lms/ok").toString()));

        MainActivity activity = start();

        assertTrue(screen(activity) instanceof SiteFragment);
        assertTrue(highlighted(activity, R.id.iv_download));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void bottomBarShowsEachScreenHighlighted() throws Exception {
        MainActivity activity = start();
        int[] items = {R.id.iv_play_list, R.id.iv_download, R.id.iv_settings, R.id.iv_home};
        // The play list item shows HomeFragment loaded with the play list URL. Home brings back
        // the home URL.
        Class<?>[] screens = {HomeFragment.class, SiteFragment.class, SettingsPlayerFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(items[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[i], screen(activity).getClass());
            for (int other : items) assertEquals(other == items[i], highlighted(activity, other));
            if (i == 0) assertEquals(context.getString(R.string.url_play_list), shownUrl(activity));
        }
        assertEquals(context.getString(R.string.url_home), shownUrl(activity));
    }

    @Test
    public void backFromTheBoxShowsThePlayListLeft() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.iv_play_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the shadow WebView keeps no history of its own: the page loaded is entered as a WebView would
        shadowOf(((CustomWebLayout) screen(activity).getView()).getWebView()).pushEntryToHistory(shownUrl(activity));
        activity.findViewById(R.id.iv_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Back from the download box returns to the web screen, still on the play list and with
        // that item highlighted.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen(activity) instanceof HomeFragment);
        assertEquals(context.getString(R.string.url_play_list), shownUrl(activity));
        assertTrue(highlighted(activity, R.id.iv_play_list));
    }

    @Test
    public void linksToTheRunningApp() throws Exception {
        start();
        Uri registration = new Uri.Builder().scheme(context.getString(R.string.scheme_player))
                .authority(context.getString(R.string.host_push_registration)).appendQueryParameter("user-id", "kim").build();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, registration));
        assertEquals("kim", PreferenceUtil.getInstance(context).getString("user-id", ""));
        assertEquals(context.getString(R.string.message_welcome_user, "kim"), ShadowToast.getTextOfLatestToast());

        // The browse host hands the url to an outside browser rather than loading it in the app.
        MainActivity activity = link(context.getString(R.string.host_browse), "https://example.org/notice");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/notice", browser.getDataString());

        link(context.getString(R.string.host_new_webview), "https://example.org/event");
        // The extra web layer added over view_main is found by tag 10001.
        View layer = activity.findViewById(R.id.view_main).findViewWithTag(10001);
        assertEquals("https://example.org/event", shadowOf(((CustomWebLayout) layer).getWebView()).getLastLoadedUrl());
        link(context.getString(R.string.host_close_webview), null);
        assertNull(activity.findViewById(R.id.view_main).findViewWithTag(10001));

        link(context.getString(R.string.host_start_view), "https://example.org/start");
        assertEquals("https://example.org/start", shownUrl(activity));
        link(context.getString(R.string.host_new_webview), "https://example.org/event");
        // Loads the url in the main screen and removes the extra layer.
        link(context.getString(R.string.host_move_parent_webview), "https://example.org/parent");
        assertEquals("https://example.org/parent", shownUrl(activity));
        assertNull(activity.findViewById(R.id.view_main).findViewWithTag(10001));
    }

    @Test
    public void downloadLinkReachesTheDownloadScreen() throws Exception {
        MainActivity activity = start();
        // From here every path, /info included, answers the same course JSON. Its file-name points
        // back at this server.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return new MockResponse().setBody(new JSONObject().put("code", "1").put("site-id", "S9")
                            .put("user-id", "U9").put("site-name", "테스트 학원")
                            .put("contents", new JSONArray().put(new JSONObject().put("course-id", "C9")
                                    .put("course-name", "기초 수학").put("lecture-id", "L9").put("lecture-name", "1강")
                                    .put("file-name", server.url("/l9.mp4").toString()))).toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Uri download = new Uri.Builder().scheme(context.getString(R.string.scheme_player))
                .authority(context.getString(R.string.host_download))
                .appendQueryParameter("info-url", server.url("/info").toString()).build();

        // DownloadRequestActivity finishes itself at once and starts the main activity. That
        // intent is handed to the running activity.
        DownloadRequestActivity request = Robolectric.buildActivity(DownloadRequestActivity.class,
                new Intent(Intent.ACTION_VIEW, download)).setup().get();
        assertTrue(request.isFinishing());
        controller.newIntent(shadowOf(request).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen(activity) instanceof DownloadManager6);
        assertEquals("/info", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().encodedPath());
        final ViewGroup rows = activity.findViewById(R.id.layout_download);
        // Rows are filled after the info request answers off the main thread.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("1강", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_lecture_seq_name)).getText().toString());
        // The pending request is cleared once it has been handed over.
        assertEquals("", DownloadRequestActivity.getDownloadReq(context));
    }

    // the push service gets a message, its notification is tapped
    private void receiveAndTap(String messageId, String command, String param) {
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId(messageId)
                        .addData("command", command).addData("param", param).build());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // Clears the posted notifications, so the next message again yields exactly one.
        manager.cancelAll();
        // The intent saved in the notification's PendingIntent is what a tap would deliver.
        controller.newIntent(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushMessageTappedOpensItsPage() throws Exception {
        MainActivity activity = start();

        receiveAndTap("0:1716%ab", "open_webview", "https://example.org/push");
        assertEquals("https://example.org/push", shownUrl(activity));
        assertEquals("01716", PreferenceUtil.getInstance(context).getString("recv-message-id", ""));

        receiveAndTap("0:1717%ab", "open_browser", "https://example.org/news");
        assertEquals("https://example.org/news", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("0:1717%ab", PreferenceUtil.getInstance(context).getString("recv-message-id", ""));
    }

    @Test
    public void backOnHomeAsksBeforeFinishing() throws Exception {
        MainActivity activity = start();
        // The first back on home only shows a snackbar. The activity keeps running.
        activity.onBackPressed();
        assertTrue(Util.isSnack());
        assertFalse(activity.isFinishing());

        String close = context.getString(R.string.close);
        ArrayList<View> found = new ArrayList<>();
        // Finds the snackbar's close action by its text, and clicks only the views whose text
        // matches exactly.
        activity.getWindow().getDecorView().findViewsWithText(found, close, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (close.contentEquals(((TextView) view).getText())) view.performClick();
        }
        assertTrue(activity.isFinishing());
    }
}
