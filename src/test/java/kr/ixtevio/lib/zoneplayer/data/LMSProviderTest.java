package kr.ixtevio.lib.zoneplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ixtevio.lib.zoneplayer.gui.download.LMSDBHelper;

@RunWith(RobolectricTestRunner.class)
public class LMSProviderTest {

    @Test
    public void savedLmsRecordIsListedAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        LMSDTO dto = new LMSDTO();
        dto.setLmsID(-1);
        dto.setPlayMode("end");
        dto.setSiteId("site");
        dto.setUserId("user");
        dto.setCourseId("course-lms");
        dto.setLectureId("L1");
        dto.setLmsUrl("http://127.0.0.1/lms");
        dto.setDurationTime(600);
        dto.setCurrentTime(125);
        dto.setEndTimeStamp("2024-01-02 03:04:05");
        // The insert must return a positive row id.
        assertTrue(LMSDBHelper.with(context).insert(dto) > 0);

        final List<LMSDTO> all = new ArrayList<>();
        final List<LMSDTO> ofCourse = new ArrayList<>();
        final List<LMSDTO> ofOther = new ArrayList<>();
        LMSProvider provider = new LMSProvider(context);
        // A null first argument lists every record. To filter by course, the callback comes first
        // and the course id second.
        provider.get(null, all::addAll);                    // MainActivity
        provider.get(ofCourse::addAll, "course-lms");       // LectureFragment
        provider.get(ofOther::addAll, "another-course");

        // These lists are read right after the calls, so get must deliver its results before
        // returning.
        LMSDTO back = ofCourse.get(0);
        assertEquals(1, ofCourse.size());
        assertTrue(ofOther.isEmpty());
        // The new record is the last one in the unfiltered list.
        assertEquals(back.getLmsID(), all.get(all.size() - 1).getLmsID());
        assertEquals("end", back.getPlayMode());
        assertEquals(125, back.getCurrentTime());
        assertEquals("2024-01-02 03:04:05", back.getEndTimeStamp());

        provider.delete(back);
        ofCourse.clear();
        provider.get(ofCourse::addAll, "course-lms");
        // After delete, the record no longer shows under its course.
        assertTrue(ofCourse.isEmpty());
    }
}
