package app.soldavel.player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevel.player.MainActivity;
import com.aldevel.player.R;
import com.aldevel.player.StartApp;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.soldavel.player.components.SiteAdapter;
import app.soldavel.player.widgets.ItemTouchHelperCallback;
import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.LMSDTO;
import kr.ixtevio.lib.zoneplayer.data.LMSProvider;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

// The download box from the bottom bar's download button, on lectures recorded the way DownloadService4 records them.
@RunWith(RobolectricTestRunner.class)
public class DownloadBoxTest {
    /**
     * One day in seconds, the unit certEndTime is kept in, so offsets are added to
     * System.currentTimeMillis() / 1000 and never to milliseconds.
     */
    private static final long DAY = 24 * 60 * 60;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentsDatabase2 db = ContentsDatabase2.getInstance(context);
    private final ContentFileManager files = ContentFileManager.getInstance(context);
    private final MockWebServer drm = new MockWebServer();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ZoneDownloadReqData l1, l2, l3, l4;

    @Before
    public void setUp() throws Exception {
        StartApp.installProviders();
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // CURRENT_ID is static and outlives an activity, so it is reset for every test to start
        // from the home screen.
        MainActivity.CURRENT_ID = MainActivity.ID_HOME;
        drm.start();
        // Each test sees only the four lectures below; the counts of two sites and two courses
        // rely on this.
        db.emptyDatabase();
        long now = System.currentTimeMillis() / 1000;
        l1 = record("S1", "C1", "L1", now + 30 * DAY - 3600, null);  // 29 whole days left, shown as 31 (days + 2)
        l2 = record("S1", "C1", "L2", now - 3 * DAY, drm.url("/drm").toString());  // certificate has ended
        l3 = record("S1", "C2", "L3", now - 3 * DAY, null);                          // expired course
        // The only lecture of S2, with 30 days left and a DRM url, so site position 1 is the DRM
        // case.
        l4 = record("S2", "C3", "L4", now + 30 * DAY, drm.url("/drm").toString());
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // Every test starts on the site list of the download box.
        activity.findViewById(R.id.iv_download).performClick();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        drm.shutdown();
    }

    // a downloaded lecture as DownloadService4 saves it: its file under the course folder, then addFileInfo
    private ZoneDownloadReqData record(String site, String course, String lecture, long certEnd, String drmUrl) {
        ZoneDownloadReqData req = new ZoneDownloadReqData();
        req.siteID = site;
        req.siteName = site + " 학원";
        // The sequence is the ID's second character as a digit: "S1" gives 1. Only one-digit IDs
        // give distinct values.
        req.siteSeq = site.charAt(1) - '0';
        req.userID = "u1";
        req.courseID = course;
        req.courseName = course + " 과목";
        req.courseSeq = course.charAt(1) - '0';
        req.teacherName = "김" + course;
        req.lectureID = lecture;
        req.lectureName = lecture + " 강의";
        req.lectureSeq = lecture.charAt(1) - '0';
        // isCert is 1 exactly when a DRM url is given.
        req.isCert = (byte) (drmUrl == null ? 0 : 1);
        req.certEndTime = certEnd;
        req.drmURL = drmUrl;
        req.fileName = "http://127.0.0.1/v/" + lecture + ".mp4";
        File dir = files.makeSubDirectory(site, req.userID, course);
        req.filePath = files.makeFile(dir, lecture, files.parseFileName(req.fileName, false), null, false).getPath();
        db.addFileInfo(req);
        return req;
    }

    // switchFragmentDelay waits 200 ms
    private void idle() {
        // 300 ms leaves a 100 ms margin over that delay; a shorter step can leave the new screen
        // not yet shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Background work runs in real time: at most 250 rounds of 20 ms (about 5 s), draining the
     * main looper after each sleep so posted results get handled. The test fails if the condition
     * never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private RecyclerView list(int id) {
        idle();
        return activity.findViewById(id);
    }

    private View row(int listId, int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out; list() idles first
        // so layout has happened.
        return list(listId).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void open(int listId, int position) {
        row(listId, position).performClick();
        idle();
    }

    private void longPress(int listId, int position, int button) {
        row(listId, position).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void siteOpensItsCoursesAndBackReturns() {
        RecyclerView sites = list(R.id.rv_site);
        assertEquals(2, sites.getAdapter().getItemCount());
        assertEquals("S1 학원", text(row(R.id.rv_site, 0), R.id.tv_site_name));
        open(R.id.rv_site, 0);

        assertTrue(screen() instanceof CourseFragment);
        assertEquals(2, list(R.id.rv_course).getAdapter().getItemCount());
        View c1 = row(R.id.rv_course, 0);
        assertEquals("C1 과목", text(c1, R.id.tv_course_name));
        assertEquals("김C1", text(c1, R.id.tv_teacher));
        // C1 is the course of L1, whose remaining time is shown as 31.
        assertTrue(text(c1, R.id.tv_end_time).contains("31"));

        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof SiteFragment);
    }

    @Test
    public void courseOpensItsLecturesUnlessExpired() {
        open(R.id.rv_site, 0);
        // Position 1 is C2, whose certificate ended three days ago, so it shows a toast and stays
        // on the course list.
        open(R.id.rv_course, 1);
        assertEquals(context.getString(R.string.message_cannot_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof CourseFragment);

        open(R.id.rv_course, 0);
        assertTrue(screen() instanceof LectureFragment);
        assertEquals("C1 과목", ((TextView) activity.findViewById(R.id.tv_course_name)).getText().toString());
        assertEquals("김C1", ((TextView) activity.findViewById(R.id.tv_teacher)).getText().toString());
        RecyclerView lectures = list(R.id.rv_lecture);
        assertEquals(2, lectures.getAdapter().getItemCount());
        assertEquals("L2 강의", text(row(R.id.rv_lecture, 1), R.id.tv_lecture_name));

        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof CourseFragment);
        assertEquals(2, list(R.id.rv_course).getAdapter().getItemCount());
    }

    private ZonePlayerData played() {
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(context.getString(R.string.scheme_player), play.getScheme());
        assertEquals(context.getString(R.string.host_download_play), play.getData().getHost());
        assertEquals(context.getPackageName(), play.getPackage());
        return (ZonePlayerData) new IntentDataParser(context, play).parseIntentData();
    }

    @Test
    public void lectureStartsThePlayerUnlessItsCertificateEnded() {
        open(R.id.rv_site, 0);
        open(R.id.rv_course, 0);
        // Position 1 is L2. Its ended certificate is caught before its DRM url is called: no
        // request reaches the server and no player starts.
        open(R.id.rv_lecture, 1);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.dialog_message_invalid_cert_term),
                shadowOf(notice).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, drm.getRequestCount());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        open(R.id.rv_lecture, 0);
        ZonePlayerData data = played();
        assertEquals("S1", data.siteID);
        assertEquals(String.valueOf(l1.fileID), data.fileID);
        assertEquals("L1 강의", data.playTitle);
        // A lecture without DRM plays straight from its file path.
        assertEquals("file://" + l1.filePath, data.arrayListMrl.get(0).url);
    }

    @Test
    public void drmLectureIsAuthorisedAtItsDrmUrlFirst() throws Exception {
        // Answers are used in order, one per tap: code 0 refuses and its message is shown, code 1
        // lets the player start.
        drm.enqueue(new MockResponse().setBody("{\"code\":\"0\",\"message\":\"다른 기기\"}"));
        drm.enqueue(new MockResponse().setBody("{\"code\":\"1\"}"));
        open(R.id.rv_site, 1);
        open(R.id.rv_course, 0);

        open(R.id.rv_lecture, 0);
        // The request is sent off the main thread, so the test waits for it for up to 5 s.
        RecordedRequest auth = drm.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/drm", auth.getRequestUrl().encodedPath());
        assertEquals("S2", auth.getRequestUrl().queryParameter("site-id"));
        assertEquals("u1", auth.getRequestUrl().queryParameter("user-id"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "다른 기기".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(activity).getNextStartedActivity());

        open(R.id.rv_lecture, 0);
        // peek leaves the intent in place for played() to take.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        ZonePlayerData data = played();
        assertEquals(2, drm.getRequestCount());
        assertEquals(String.valueOf(l4.fileID), data.fileID);
        assertEquals("http://localhost:" + IMGApplication.mZoneHttpDPort + l4.filePath, data.arrayListMrl.get(0).url);
    }

    @Test
    public void deletingTheLastLectureReturnsToCourses() throws Exception {
        open(R.id.rv_site, 0);
        open(R.id.rv_course, 0);
        // The negative button keeps both lectures.
        longPress(R.id.rv_lecture, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list(R.id.rv_lecture).getAdapter().getItemCount());

        longPress(R.id.rv_lecture, 0, DialogInterface.BUTTON_POSITIVE);
        // Deletion runs in the background, so the list is polled until it shrinks.
        waitFor(() -> list(R.id.rv_lecture).getAdapter().getItemCount() == 1);
        assertFalse(new File(l1.filePath).exists());
        assertEquals(1, db.getAllFileInfoDetail("S1", "C1", false).size());

        longPress(R.id.rv_lecture, 0, DialogInterface.BUTTON_POSITIVE);
        // Removing the last lecture leaves the lecture screen. C1 is still listed, so the course
        // count stays 2.
        waitFor(() -> screen() instanceof CourseFragment);
        assertFalse(new File(l2.filePath).exists());
        assertTrue(db.getAllFileInfoDetail("S1", "C1", false).isEmpty());
        assertEquals(2, list(R.id.rv_course).getAdapter().getItemCount());
    }

    @Test
    public void courseIsDeletedWithItsLectures() throws Exception {
        // C1's lectures deleted on the lecture screen: C1 stays listed without lectures, before C2
        db.deleteFileInfoDetail(l1);
        db.deleteFileInfoDetail(l2);
        open(R.id.rv_site, 0);
        // Position 1 is C2, which holds L3.
        longPress(R.id.rv_course, 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list(R.id.rv_course).getAdapter().getItemCount());

        longPress(R.id.rv_course, 1, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list(R.id.rv_course).getAdapter().getItemCount() == 1);
        assertFalse(new File(l3.filePath).exists());
        assertTrue(db.getFileInfoByCourseID("S1", "", "C2").isEmpty());
        assertEquals(1, db.getCourseInfoDataBySiteID("S1").size());
        assertEquals("C1", db.getCourseInfoDataBySiteID("S1").get(0).courseID);
    }

    @Test
    public void siteIsDeletedWithItsCoursesOnlyWhenConfirmed() throws Exception {
        longPress(R.id.rv_site, 0, DialogInterface.BUTTON_NEGATIVE);
        // Gives any background deletion time to run before checking that nothing was removed.
        Thread.sleep(300);
        idle();
        assertEquals(2, list(R.id.rv_site).getAdapter().getItemCount());
        assertTrue(new File(l1.filePath).exists());

        longPress(R.id.rv_site, 0, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list(R.id.rv_site).getAdapter().getItemCount() == 1);
        // All three S1 files go, while L4 under S2 stays.
        for (ZoneDownloadReqData gone : new ZoneDownloadReqData[] {l1, l2, l3}) assertFalse(new File(gone.filePath).exists());
        assertTrue(db.getCourseInfoDataBySiteID("S1").isEmpty());
        assertTrue(db.getFileInfoBySiteID("S1").isEmpty());
        assertEquals(1, db.getAllSiteInfo().size());
        assertEquals("S2 학원", text(row(R.id.rv_site, 0), R.id.tv_site_name));
        assertTrue(new File(l4.filePath).exists());
    }

    @Test
    public void draggedSiteOrderIsKept() throws Exception {
        RecyclerView sites = list(R.id.rv_site);
        // one drag step, as ItemTouchHelper calls its callback while the handle is dragged
        new ItemTouchHelperCallback().onMove(sites, sites.findViewHolderForAdapterPosition(1), sites.findViewHolderForAdapterPosition(0));
        idle();
        assertEquals("S2 학원", text(row(R.id.rv_site, 0), R.id.tv_site_name));

        // the moved row opens its own site; leaving the screen saves the order, coming back reads it
        open(R.id.rv_site, 0);
        assertEquals("C3 과목", text(row(R.id.rv_course, 0), R.id.tv_course_name));
        // The order is saved in the background once the screen is left, so the database is polled.
        waitFor(() -> {
            ArrayList<SiteInfoData> saved = db.getAllSiteInfo();
            return saved.get(0).siteID.equals("S2") && saved.get(1).siteID.equals("S1");
        });
        // row() idles, so the site list is shown again before it is read.
        activity.onBackPressed();
        assertEquals("S2 학원", text(row(R.id.rv_site, 0), R.id.tv_site_name));
    }

    // a tapped link (a notification) takes the app to the web home while the box screen still works
    private void leave() {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.scheme_player) + "://"
                + context.getString(R.string.host_start_view) + "?url=https://example.org/")));
        idle();
    }

    private void deleteFirstAndLeave(int listId) throws Exception {
        longPress(listId, 0, DialogInterface.BUTTON_POSITIVE);
        leave();
        // The deletion's progress dialog is still dismissed after the box screen has been
        // replaced.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("progress-dialog") == null);
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void siteDeletionEndsAfterTheScreenIsLeft() throws Exception {
        deleteFirstAndLeave(R.id.rv_site);
        assertTrue(db.getFileInfoBySiteID("S1").isEmpty());
    }

    @Test
    public void courseDeletionEndsAfterTheScreenIsLeft() throws Exception {
        open(R.id.rv_site, 0);
        deleteFirstAndLeave(R.id.rv_course);
        assertTrue(db.getFileInfoByCourseID("S1", "", "C1").isEmpty());
    }

    // the lecture screen of com.aldevel.player.fragments (a copy of LectureFragment) for a course, as the course screen links it
    private void showTwin(String site, String course) {
        Bundle bundle = new Bundle();
        // The lecture screen reads its course from an "intent" argument holding a lecture-list
        // link with site-id and course-id.
        bundle.putParcelable("intent", new Intent(Intent.ACTION_VIEW, Uri.parse("zoneplayer://lecture-list?site-id=" + site + "&course-id=" + course)));
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, com.aldevel.player.fragments.LectureFragment.getInstance(bundle)).commitNow();
        idle();
    }

    @Test
    public void lectureDeletionEndsAfterTheScreenIsLeft() throws Exception {
        open(R.id.rv_site, 0);
        open(R.id.rv_course, 0);
        deleteFirstAndLeave(R.id.rv_lecture);
        assertFalse(new File(l1.filePath).exists());

        showTwin("S1", "C1");
        // The same deletion, made on the lecture screen of the other package.
        deleteFirstAndLeave(R.id.rv_lecture);
        assertFalse(new File(l2.filePath).exists());
    }

    @Test
    public void drmAnswerArrivingAfterTheScreenIsLeftIsDropped() throws Exception {
        // One delayed non-JSON answer for each screen. Each arrives 300 ms later, after leave()
        // has replaced the screen that asked.
        drm.enqueue(new MockResponse().setBody("busy").setBodyDelay(300, TimeUnit.MILLISECONDS));
        drm.enqueue(new MockResponse().setBody("busy").setBodyDelay(300, TimeUnit.MILLISECONDS));
        open(R.id.rv_site, 1);
        open(R.id.rv_course, 0);
        open(R.id.rv_lecture, 0);
        drm.takeRequest(5, TimeUnit.SECONDS);
        leave();
        showTwin("S2", "C3");
        open(R.id.rv_lecture, 0);
        drm.takeRequest(5, TimeUnit.SECONDS);
        leave();
        // 40 rounds of 25 ms give the delayed answers about 1 s of real time.
        for (int i = 0; i < 40; i++) {  // both answers come and are handled
            Thread.sleep(25);
            idle();
        }
        // Neither answer started the player.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lectureScreenWithoutItsCourseLinkOpensEmpty() throws Exception {
        open(R.id.rv_site, 0);
        open(R.id.rv_course, 0);
        // the activity goes and the app starts again on the screen it was on (its statics kept)
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        activity = controller.setup().get();
        assertTrue(screen() instanceof LectureFragment);
        // The restored lecture screen has no course link and lists nothing.
        assertEquals(0, list(R.id.rv_lecture).getAdapter().getItemCount());

        // A lecture screen with no arguments at all is empty too.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new com.aldevel.player.fragments.LectureFragment()).commitNow();
        assertEquals(0, list(R.id.rv_lecture).getAdapter().getItemCount());
    }

    @Test
    public void keptLmsRecordsAreSentPastOneWithoutUrl() throws Exception {
        drm.enqueue(new MockResponse().setBody("ok"));
        // The first record has an empty URL, the second points at the server's /lms path. The
        // empty one must not stop the second from being sent.
        for (String url : new String[] {"", drm.url("/lms").toString()}) {
            LMSDTO dto = new LMSDTO();
            dto.setCourseId("C1");
            dto.setLmsUrl(url);
            LMSDBHelper.with(context).insert(dto);
        }
        open(R.id.rv_site, 0);
        open(R.id.rv_course, 0);
        new Thread(((LectureFragment) screen())::requestSavedLmsData).start();  // as its LmsSendTask runs it
        waitFor(() -> "학습 정보 전송을 완료했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // Only the record with a URL caused a request.
        assertEquals("/lms", drm.takeRequest(1, TimeUnit.SECONDS).getRequestUrl().encodedPath());
        LMSProvider provider = new LMSProvider(context);
        // Deletes every LMS record the provider still returns.
        provider.get(null, kept -> kept.forEach(provider::delete));
    }

    @Test
    public void siteInsertedBeforeOthersGetsItsOwnSelectionFlag() {
        SiteAdapter sites = (SiteAdapter) list(R.id.rv_site).getAdapter();
        sites.setSelectAll();
        sites.addItem(0, new SiteInfoData());
        // The inserted site starts unselected, and the two existing sites keep their selection.
        assertEquals(List.of(false, true, true), sites.getSelected());
    }
}
