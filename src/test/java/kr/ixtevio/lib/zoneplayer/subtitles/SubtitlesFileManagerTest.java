package kr.ixtevio.lib.zoneplayer.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesFileManagerTest {

    @Test
    public void downloadsToTheCacheFileAndDeletesItAfterwards() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        // Responses are served in queue order: the first request gets the body, the second gets
        // 404.
        server.enqueue(new MockResponse().setBody("<SAMI><BODY><SYNC Start=0><P>hi</SAMI>"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        String url = server.url("/sub/ko.smi").toString();
        String gone = server.url("/sub/en.smi").toString();
        SubtitlesFileManager manager = new SubtitlesFileManager(context);

        File file = manager.createCacheFile(context, url);
        // 0 means the file was written. A failed download returns the HTTP status itself, as the
        // 404 below shows.
        assertEquals(0, manager.getSubtitlesFile(url, file));
        assertEquals("<SAMI><BODY><SYNC Start=0><P>hi</SAMI>", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(404, manager.getSubtitlesFile(gone, manager.createCacheFile(context, gone)));
        server.shutdown();

        // This deletes the file made by createCacheFile.
        manager.deleteCacheFile();
        assertFalse(file.exists());
    }
}
