package kr.ixtevio.lib.zoneplayer;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;

@RunWith(RobolectricTestRunner.class)
public class IMGApplicationTest {

    @Test
    public void startsWithDrmServerAndContentsDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(app instanceof IMGApplication);
        // Robolectric runs IMGApplication.onCreate before the test body, so the server must
        // already be up here.
        assertTrue(IMGApplication.mZoneHttpDStart);
        // 로컬 DRM 서버가 그 포트에서 연결을 받는다
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), IMGApplication.mZoneHttpDPort)) {
            assertTrue(socket.isConnected());
        }
        // onCreate가 연 contents.db에 테이블이 있다
        try (Cursor cursor = ContentsDatabase2.getInstance(app).rawQuery("contents.db", "SELECT count(*) FROM file_info", null)) {
            // count(*) always returns one row, so this only shows that file_info exists.
            assertTrue(cursor.moveToFirst());
        }
    }
}
