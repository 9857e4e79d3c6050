package kr.co.ixtevio.lib.zonedrm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

@RunWith(RobolectricTestRunner.class)
public class LibZoneDRMTest {

    @Test
    public void licencePathRefuses() {
        LibZoneDRM drm = new LibZoneDRM(RuntimeEnvironment.getApplication());

        // An empty third argument must make saving fail. The result is a nonzero code, a message,
        // and no certificate kept for the path.
        int code = drm.saveCertificate("site", "user", "", "key", "etc", "uuid", "android/35", "lecture.mp4", "/x/lecture.mp4");

        assertNotEquals(0, code);
        assertFalse(StringUtil.isBlank(drm.lastErrorMessage()));
        assertNull(drm.getLocalCertificate("/x/lecture.mp4"));
    }
}
