package kr.ixtevio.lib.zoneplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlUtilTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void get2ReturnsStatusAndBodyWithEncodedQuery() throws Exception {
        server.enqueue(new MockResponse().setBody("\uFEFF{\"code\":\"1\"}"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Test", "yes");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("data", "a b&c");
        params.put("ext-info", "x%20y");

        OkHttpResponse response = HttpUrlUtil.with().get2(server.url("/info?k=v").toString(), headers, params);

        assertEquals(200, response.getHttpStatusCode());
        // the UTF-8 byte-order mark is dropped
        assertEquals("{\"code\":\"1\"}", new String(response.getHttpResponseBody(), StandardCharsets.UTF_8));
        RecordedRequest request = server.takeRequest();
        assertEquals("/info?k=v&data=a+b%26c&ext-info=x%20y", request.getPath());
        assertEquals("yes", request.getHeader("X-Test"));
    }

    @Test
    public void get2ErrorStatusGivesStatusMessage() {
        server.enqueue(new MockResponse().setResponseCode(404));

        OkHttpResponse response = HttpUrlUtil.with().get2(server.url("/missing").toString(), null, null);

        assertEquals(404, response.getHttpStatusCode());
        assertEquals("Client Error", new String(response.getHttpResponseBody()));
    }

    @Test
    public void get2WithoutServerIsNull() throws Exception {
        String url = server.url("/").toString();
        server.shutdown();
        assertNull(HttpUrlUtil.with().get2(url, null, null));
    }
}
