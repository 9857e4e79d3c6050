package app.soldavel.player.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevel.player.DownloadRequestActivity;
import com.aldevel.player.MainActivity;
import com.aldevel.player.R;
import com.google.firebase.provider.FirebaseInitProvider;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.soldavel.player.widgets.CustomDialog;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadService;
import kr.ixtevio.lib.zoneplayer.interfaces.IDownloadServiceCallback;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

// The download queue as a host_download link reaches it: site (info-url) and lecture files on loopback servers,
// DownloadService4 bound to the screen the way Android binds it.
@RunWith(RobolectricTestRunner.class)
public class DownloadManager6Test {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer contents = new MockWebServer();  // HTTPS: the lecture files
    private final MockWebServer site = new MockWebServer();      // info-url (HttpUtil trusts only the platform's CAs)
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Synchronized because the dispatcher adds entries on the server's threads while the test
     * reads them.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private final ContentsDatabase2 db = ContentsDatabase2.getInstance(context);
    /**
     * Volatile because the dispatcher reads it on a server thread.
     */
    private volatile boolean slow;
    private long siteDelay;  // ms before the site's answer comes
    private final ContentFileManager files = ContentFileManager.getInstance(context);
    private final String root = files.mIntSDCardPath;
    private SSLSocketFactory platformFactory;
    private IDownloadService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String siteID;

    @Before
    public void setUp() throws Exception {
        // The certificate names localhost's canonical host name, which is the host in
        // contents.url(), so host name checks pass.
        HeldCertificate cert = new HeldCertificate.Builder()
                .addSubjectAlternativeName(InetAddress.getByName("localhost").getCanonicalHostName()).build();
        contents.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        contents.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                byte[] body = served.get(r.getPath());
                if (body == null) return new MockResponse().setResponseCode(404);
                String range = r.getHeader("Range");
                // A "bytes=N-" range is read as its start by keeping only its digits:
                // "bytes=12345-" gives 12345. Both 0 and no header give the whole body with a 200.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // Records each path with its resume offset, so tests can assert the exact sequence
                // of requests.
                asked.add(r.getPath() + (from > 0 ? " from " + from : ""));
                MockResponse m = new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                        .setBody(new Buffer().write(body, from, body.length - from));
                // At 1024 bytes per 100 ms, lec1 (40000 bytes) takes about 4 s and lec2 (80000)
                // about 8 s. This leaves time to act during a download.
                return slow ? m.throttleBody(1024, 100, TimeUnit.MILLISECONDS) : m;
            }
        });
        contents.start();
        site.start();
        // Connections on the default factory then trust only the test certificate. The platform
        // factory is put back in tearDown.
        platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        for (int i = 1; i <= 2; i++) {
            // lec1 is 40000 bytes and lec2 is 80000. The fill j * (i + 2) differs per file, so a
            // misplaced or mixed-up byte fails the comparison.
            byte[] b = new byte[40000 * i];
            for (int j = 0; j < b.length; j++) b[j] = (byte) (j * (i + 2));
            served.put("/v/lec" + i + ".mp4", b);
        }
        // A new site ID for each test keeps files and rows left by other tests from matching.
        siteID = "S" + System.nanoTime();

        // the app's statics outlive one test here, as they outlive one activity in the app
        ((List<?>) field("mListDownloadReq").get(null)).clear();
        ((List<?>) field("mListListener").get(null)).clear();
        field("mService").set(null, null);
        field("mRegistered").set(null, false);
        DownloadManager6.mActiveDownload = null;
        // TEMP_TIME_STAMP is reset so the first link is not treated as a repeat.
        MainActivity.TEMP_TIME_STAMP = 0;
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        // Clears queued requests so getDownloadReqInfoCount starts at 0.
        db.deleteAllDownloadReq();
        db.deleteAllWbiDownloadReq();

        Intent intent = new Intent(context, DownloadService4.class);
        // The service is created, started and bound by hand. bindService then hands the screen
        // this same binder.
        IBinder binder = Robolectric.buildService(DownloadService4.class, intent).create().startCommand(0, 1).get().onBind(intent);
        service = IDownloadService.Stub.asInterface(binder);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, DownloadService4.class), binder);

        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.aldevel.player.firebaseinitprovider");
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        idle(0);
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // the service's callback list is static, the screen's callback stays in it after unbinding
        service.unregisterCallback((IDownloadServiceCallback) field("mCallback").get(null));
        // Undoes the path change made by the no-space test.
        files.mIntSDCardPath = root;
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
        contents.shutdown();
        site.shutdown();
    }

    private static Field field(String name) throws Exception {
        Field f = DownloadManager6.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // runs the main looper (handlers, AsyncTask results) until done, at most 300 rounds (15 s and more)
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    // the site's page opens a host_download link for these lectures (lec1.mp4, lec2.mp4 ...)
    private void link(int... lectures) throws Exception {
        JSONArray list = new JSONArray();
        for (int i : lectures) {
            // All lectures share one course, siteID + "-C", and so one folder.
            list.put(new JSONObject().put("course-id", siteID + "-C").put("course-name", "기초 수학")
                    .put("lecture-id", "L" + i).put("lecture-name", i + "강")
                    .put("file-name", contents.url("/v/lec" + i + ".mp4").toString()).put("video-quality", "H"));
        }
        site.enqueue(new MockResponse().setBody(new JSONObject().put("code", "1").put("site-id", siteID).put("user-id", "U1")
                .put("site-name", "테스트 학원").put("contents", list).toString()).setBodyDelay(siteDelay, TimeUnit.MILLISECONDS));
        Uri uri = new Uri.Builder().scheme(context.getString(R.string.scheme_player)).authority(context.getString(R.string.host_download))
                .appendQueryParameter("info-url", site.url("/info").toString()).build();
        controller.pause();  // the link's activity comes on top, then hands the request on
        DownloadRequestActivity request = Robolectric.buildActivity(DownloadRequestActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // The request activity's next started intent is delivered to the paused main activity,
        // which then resumes.
        controller.newIntent(shadowOf(request).getNextStartedActivity()).resume();
        idle(0);
    }

    private ViewGroup rows() {
        return activity.findViewById(R.id.layout_download);
    }

    private View row(int i, int id) {
        return rows().getChildAt(i).findViewById(id);
    }

    private File file(int lecture) {
        String dir = files.getFullDirString(siteID, "U1", siteID + "-C");
        // The file name is the lecture ID, the URL's file name and the quality: lecture 1 gives
        // "L1_lec1_H.mp4".
        return new File(dir, "L" + lecture + "_lec" + lecture + "_H.mp4");
    }

    private boolean inBox(int lecture) {
        // A negative index means the box has no record of the lecture.
        return db.getFileIndex(siteID, "U1", siteID + "-C", "L" + lecture) >= 0;
    }

    // the dialog now showing: its CustomDialog id and message
    private int dialogId() {
        // -1 means no CustomDialog is showing. If several are attached, the last one found wins.
        int id = -1;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CustomDialog) id = f.getArguments().getInt("id");
        }
        return id;
    }

    private String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(0);
    }

    @Test
    public void twoLecturesAreQueuedAndDownloadedOneAfterTheOther() throws Exception {
        slow = true;
        link(1, 2);

        waitFor(() -> rows().getChildCount() == 2);
        assertEquals(30, dialogId());
        assertEquals(context.getString(R.string.message_add_download_0, "2", "2"), dialogMessage());
        assertEquals(2, db.getDownloadReqInfoCount());
        // the first starts by itself and its row shows the progress; the second waits
        waitFor(() -> ((ProgressBar) row(0, R.id.pb_progress)).getProgress() > 0);
        assertTrue(((TextView) row(0, R.id.tv_rate)).getText().toString().endsWith("%"));
        // Only lec1 has been requested, so the second item is still waiting.
        assertEquals(Collections.singletonList("/v/lec1.mp4"), asked);
        // The progress notification is posted under id 4098, and its content intent is used later
        // to return to the screen.
        Notification progress = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(4098);
        assertEquals(context.getString(R.string.notification_channel_id), progress.getChannelId());
        assertNotNull(progress.contentIntent);

        slow = false;
        waitFor(() -> rows().getChildCount() == 0);
        assertEquals(List.of("/v/lec1.mp4", "/v/lec2.mp4"), asked);
        for (int i = 1; i <= 2; i++) {
            assertArrayEquals(served.get("/v/lec" + i + ".mp4"), Files.readAllBytes(file(i).toPath()));
            assertTrue(inBox(i));
        }
        assertEquals(0, db.getDownloadReqInfoCount());
        idle(2000);
        // All notifications are gone once the queue is empty.
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void pauseAndResumeFromTheRow() throws Exception {
        slow = true;
        link(1);
        waitFor(() -> rows().getChildCount() == 1 && ((ProgressBar) row(0, R.id.pb_progress)).getProgress() > 0);

        row(0, R.id.iv_pause_resume).performClick();
        waitFor(() -> DownloadManager6.mActiveDownload == null);
        long partial = file(1).length();
        // The partial file is non-empty and shorter than lec1's 40000 bytes, and it is not yet in
        // the box.
        assertTrue(partial > 0 && partial < 40000);
        assertFalse(inBox(1));
        assertEquals(1, rows().getChildCount());

        slow = false;
        idle(4000);  // the row takes no second tap within 4 s
        row(0, R.id.iv_pause_resume).performClick();
        waitFor(() -> rows().getChildCount() == 0);
        // The resume asks from the partial length, so the server answers 206 with only the rest.
        assertEquals(List.of("/v/lec1.mp4", "/v/lec1.mp4 from " + partial), asked);
        assertArrayEquals(served.get("/v/lec1.mp4"), Files.readAllBytes(file(1).toPath()));
        assertTrue(inBox(1));
    }

    @Test
    public void longPressDeletesAQueuedItemAndTheActiveOneAfterConfirming() throws Exception {
        slow = true;
        link(1, 2);
        waitFor(() -> rows().getChildCount() == 2 && ((ProgressBar) row(0, R.id.pb_progress)).getProgress() > 0);

        rows().getChildAt(1).performLongClick();
        idle(0);
        assertEquals(29, dialogId());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows().getChildCount());
        assertEquals("1강", ((TextView) row(0, R.id.tv_lecture_seq_name)).getText().toString());
        assertEquals(1, db.getDownloadReqInfoCount());

        // The active row is asked about twice, first with dialog 29 and then 27, before it is
        // deleted.
        rows().getChildAt(0).performLongClick();
        idle(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(27, dialogId());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, rows().getChildCount());
        waitFor(() -> DownloadService4.getActiveDownload() == null);
        assertFalse(file(1).exists());
        assertFalse(inBox(1));
        assertEquals(0, db.getDownloadReqInfoCount());
        // lec2 was deleted while queued, so it was never requested.
        assertEquals(List.of("/v/lec1.mp4"), asked);
    }

    @Test
    public void queueSurvivesLeavingTheScreenAndComingBack() throws Exception {
        slow = true;
        link(1, 2);
        waitFor(() -> rows().getChildCount() == 2 && ((ProgressBar) row(0, R.id.pb_progress)).getProgress() > 0);

        activity.findViewById(R.id.iv_home).performClick();
        idle(0);
        assertEquals(2, db.getDownloadReqInfoCount());
        // The queue stays in the database after the screen is left.
        assertNull(activity.findViewById(R.id.layout_download));

        // back through the progress notification
        Notification progress = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(4098);
        controller.newIntent(shadowOf(progress.contentIntent).getSavedIntent());
        idle(0);
        assertEquals(2, rows().getChildCount());
        assertEquals("2강", ((TextView) row(1, R.id.tv_lecture_seq_name)).getText().toString());
        int shown = ((ProgressBar) row(0, R.id.pb_progress)).getProgress();
        // Rising progress shows that the new screen gets the service's updates.
        waitFor(() -> ((ProgressBar) row(0, R.id.pb_progress)).getProgress() > shown);

        slow = false;
        waitFor(() -> rows().getChildCount() == 0);
        assertTrue(inBox(1) && inBox(2));
        assertEquals(0, db.getDownloadReqInfoCount());
    }

    @Test
    public void lectureAlreadyOnTheDeviceIsRefused() throws Exception {
        link(1);
        waitFor(() -> inBox(1) && rows().getChildCount() == 0);

        MainActivity.TEMP_TIME_STAMP = 0;  // a later request, not a repeat within the screen's one-second guard
        link(1);
        waitFor(() -> dialogId() == 30 && dialogMessage().equals(context.getString(R.string.dialog_already_exist)));
        idle(2000);
        assertEquals(0, rows().getChildCount());
        assertEquals(0, db.getDownloadReqInfoCount());
        // No second download was made.
        assertEquals(List.of("/v/lec1.mp4"), asked);
    }

    @Test
    public void withoutSpaceOrNetworkTheItemDoesNotStartAndTheUserIsTold() throws Exception {
        files.mIntSDCardPath = new File(root, "absent").getPath();  // a storage with no free space
        link(1);
        waitFor(() -> dialogId() == 31);
        assertEquals(context.getString(R.string.dialog_message_unusable_space), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        files.mIntSDCardPath = root;

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network means no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        row(0, R.id.iv_pause_resume).performClick();
        idle(2000);
        assertEquals(33, dialogId());
        assertEquals(context.getString(R.string.message_no_network), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);  // retry, still without network
        idle(2000);
        assertEquals(33, dialogId());
        // Nothing was requested while storage or network was missing.
        assertTrue(asked.isEmpty());
        assertEquals(1, rows().getChildCount());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Retry now that the network is back.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows().getChildCount() == 0);
        assertTrue(inBox(1));
    }

    // the downloading row is long-pressed; the download ends while the question is open
    private void downloadAndLongPress() throws Exception {
        slow = true;
        link(1);
        waitFor(() -> rows().getChildCount() == 1 && ((ProgressBar) row(0, R.id.pb_progress)).getProgress() > 0);
        rows().getChildAt(0).performLongClick();
        idle(0);
        assertEquals(29, dialogId());
    }

    @Test
    public void deleteConfirmedAfterTheItemFinishedKeepsItInTheBox() throws Exception {
        downloadAndLongPress();
        waitFor(() -> rows().getChildCount() == 0);
        // The confirmation arrives after the download has completed.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(inBox(1) && file(1).exists());
    }

    @Test
    public void stopAndDeleteConfirmedAfterTheItemFinishedKeepsItInTheBox() throws Exception {
        downloadAndLongPress();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(27, dialogId());  // the active one is asked about again
        waitFor(() -> rows().getChildCount() == 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(inBox(1) && file(1).exists());
    }

    @Test
    public void leavingBeforeTheSiteAnswersStillQueuesAndDownloads() throws Exception {
        // The site's answer comes 500 ms later, after the home tap has left the screen.
        siteDelay = 500;
        link(1);
        activity.findViewById(R.id.iv_home).performClick();
        idle(0);
        waitFor(() -> inBox(1) && DownloadService4.getActiveDownload() == null);
        assertEquals(Collections.singletonList("/v/lec1.mp4"), asked);
    }
}
