package kr.ixtevio.lib.zoneplayer.network;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.soldavel.player.data.APIInterface;
import app.soldavel.player.data.dto.AppVersion;
import app.soldavel.player.data.dto.BadgeCount;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class CustomHTTPClientTest {
    private MockWebServer server;
    private APIInterface api;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Retrofit resolves the interface's relative paths against this base URL, so it must end
        // in a slash.
        api = CustomHTTPClient.getRetrofit(server.url("/").toString()).create(APIInterface.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void appVersionReadsHyphenatedKeys() throws Exception {
        // The keys are hyphenated, unlike AppVersion's field names, so this checks the JSON name
        // mapping and not only the field names.
        server.enqueue(new MockResponse().setBody("{\"last-version\":\"2.1.0\",\"update-message\":\"업데이트\"}"));
        Map<String, String> params = new HashMap<>();
        params.put("app-version", "1.0");

        AppVersion version = api.getAppVersion(params).execute().body();

        assertEquals("2.1.0", version.lastVersion);
        assertEquals("업데이트", version.updateMessage);
        RecordedRequest request = server.takeRequest();
        // The query string is built from the map, so the path must carry exactly the one parameter
        // put in.
        assertEquals("/api/coden/updatecheck.asp?app-version=1.0", request.getPath());
    }

    @Test
    public void badgeCountReadsCount() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"badgeCount\":7}"));
        Map<String, String> params = new HashMap<>();
        params.put("user-id", "u1");

        BadgeCount count = api.getBadgeCount(params).execute().body();

        assertEquals(7, count.badgeCount);
        // Each test starts its own server, so this request is the only one recorded.
        assertEquals("/api/push/getBadgeCount?user-id=u1", server.takeRequest().getPath());
    }
}
