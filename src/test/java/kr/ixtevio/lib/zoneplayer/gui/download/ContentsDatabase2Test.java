package kr.ixtevio.lib.zoneplayer.gui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.data.SubtitlesData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

@RunWith(RobolectricTestRunner.class)
public class ContentsDatabase2Test {

    @Test
    public void downloadedLectureIsListedInBoxAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        ContentFileManager files = ContentFileManager.getInstance(context);
        ContentsDatabase2 db = ContentsDatabase2.getInstance(context);

        ZoneDownloadReqData req = new ZoneDownloadReqData();
        req.siteID = "site-db";
        req.siteName = "사이트";
        req.userID = "user1";
        req.courseID = "course-db";
        req.courseName = "과목";
        req.lectureID = "L01";
        req.lectureName = "1강";
        // The query string in the URL is there to test how parseFileName(..., false) builds the
        // stored name.
        req.fileName = "http://127.0.0.1/v/lecture01.mp4?t=1";
        req.videoQuality = "720";
        SubtitlesData sub = new SubtitlesData();
        sub.subtitlesTitle = "한국어";
        sub.subtitlesURL = "http://127.0.0.1/v/lecture01.ko.vtt";
        req.arrayListSubtitles.add(sub);
        BookmarkData mark = new BookmarkData();
        mark.title = "요점";
        mark.startTime = "90";
        req.arrayListBookmark.add(mark);

        // getContentDataRandomAccessFile, getSubtitlesData, then the DB save of DownloadAsyncTask
        File dirFile = files.makeSubDirectory(req.siteID, req.userID, req.courseID);
        File file = files.makeFile(dirFile, req.lectureID, files.parseFileName(req.fileName, false), req.videoQuality, false);
        req.filePath = file.getPath();
        // The subtitle path is set before addFileInfo so the database stores it. It is read back
        // after the record is reloaded.
        sub.subtitlesPath = new File(dirFile, "lecture01.ko.vtt").getPath();
        // A negative index means no record has this path yet, so a leftover from earlier runs
        // would fail here.
        assertTrue(db.getFileIndexByFilePath(req.filePath) < 0);
        int fileID = db.addFileInfo(req);
        assertTrue(fileID > 0);
        // Adding the file info also creates an LMS record for the new file.
        assertTrue(db.getLMSIDofCurrentFileID() > 0);

        boolean siteListed = false;
        for (SiteInfoData site : db.getAllSiteInfo())
            siteListed |= site.siteID.equals("site-db") && "사이트".equals(site.siteName);
        assertTrue(siteListed);
        assertEquals(1, db.getFileInfoBySiteID("site-db").size());
        ArrayList<CourseInfoData> courses = db.getCourseInfoDataBySiteID("site-db");
        assertEquals(1, courses.size());
        assertEquals("과목", courses.get(0).courseName);
        assertEquals(1, db.getFileInfoByCourseID("site-db", "", "course-db").size());

        ArrayList<ZoneDownloadData> lectures = db.getAllFileInfoDetail("site-db", "course-db", false);
        assertEquals(1, lectures.size());
        // The listed fileID must fetch the full detail, including the subtitle paths and bookmarks
        // saved with it.
        ZoneDownloadData lecture = db.getFileInfoDetail(lectures.get(0).fileID);
        assertEquals(req.filePath, lecture.filePath);
        assertEquals("1강", lecture.lectureName);
        assertEquals(sub.subtitlesPath, lecture.arrayListSubtitles.get(0).subtitlesPath);
        assertEquals("90", lecture.arrayListBookmark.get(0).startTime);

        // LectureFragment's delete: the file, then the records
        assertTrue(files.deleteFile(lecture.filePath));
        // One record is removed.
        assertEquals(1, db.deleteFileInfoDetail(lecture));
        assertFalse(new File(req.filePath).exists());
        assertTrue(db.getAllFileInfoDetail("site-db", "course-db", false).isEmpty());
        // A missing record comes back as an object whose fileID is -1, not as null.
        assertEquals(-1, db.getFileInfoDetail(fileID).fileID);
    }
}
