package kr.ixtevio.lib.zoneplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.Headers;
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
        // The body starts with a UTF-8 byte-order mark.
        server.enqueue(new MockResponse().setBody("\uFEFF{\"code\":\"1\"}"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Test", "yes");
        // Insertion order matters, because the parameters are appended in map order to match the
        // expected path.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("data", "a b&c");
        params.put("ext-info", "x%20y");

        OkHttpResponse response = HttpUrlUtil.with().get2(server.url("/info?k=v").toString(), headers, params);

        assertEquals(200, response.getHttpStatusCode());
        // the UTF-8 byte-order mark is dropped
        assertEquals("{\"code\":\"1\"}", new String(response.getHttpResponseBody(), StandardCharsets.UTF_8));
        RecordedRequest request = server.takeRequest();
        // The existing k=v is kept. "a b&c" becomes a+b%26c, while the already-encoded "x%20y" is
        // sent unchanged rather than as x%2520y.
        assertEquals("/info?k=v&data=a+b%26c&ext-info=x%20y", request.getPath());
        assertEquals("yes", request.getHeader("X-Test"));
    }

    @Test
    public void get2ErrorStatusGivesStatusMessage() {
        server.enqueue(new MockResponse().setResponseCode(404));

        OkHttpResponse response = HttpUrlUtil.with().get2(server.url("/missing").toString(), null, null);

        assertEquals(404, response.getHttpStatusCode());
        // An error status gives its reason phrase as the body; MockWebServer's phrase for 404 is
        // "Client Error".
        assertEquals("Client Error", new String(response.getHttpResponseBody()));
    }

    @Test
    public void get2WithoutServerIsNull() throws Exception {
        String url = server.url("/").toString();
        server.shutdown();
        // A failed connection gives null rather than throwing.
        assertNull(HttpUrlUtil.with().get2(url, null, null));
    }

    @Test
    public void get2ErrorStatusWithoutReasonGivesEmptyBody() {
        // This status line has no reason phrase, so the body is an empty array, not null.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 500"));

        OkHttpResponse response = HttpUrlUtil.with().get2(server.url("/info").toString(), null, null);

        assertEquals(500, response.getHttpStatusCode());
        assertEquals(0, response.getHttpResponseBody().length);
    }

    @Test
    public void get2BodyCutOffByTimeoutIsNull() {
        // The 12-byte body pauses 1 s after every 4 bytes, far past the 300 ms read timeout.
        server.enqueue(new MockResponse().setBody("{\"code\":\"1\"}").throttleBody(4, 1, TimeUnit.SECONDS));
        // The timeout is static and shared, so it is restored in finally for the other tests.
        int readTimeout = HttpUrlUtil.getReadTimeout();
        HttpUrlUtil.setReadTimeout(300);
        try {
            assertNull(HttpUrlUtil.with().get2(server.url("/info").toString(), null, null));
        } finally {
            HttpUrlUtil.setReadTimeout(readTimeout);
        }
    }

    @Test
    public void postFileEndsLastPartRightBeforeClosingBoundary() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        File file = File.createTempFile("note", ".txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> params = new HashMap<>();
        params.put("file", file);

        HttpUrlUtil.with().post(server.url("/up").toString(), null, params);

        RecordedRequest request = server.takeRequest();
        String boundary = request.getHeader("Content-Type").split("boundary=")[1];
        // The file content must be followed by a single CRLF and then the closing boundary, with
        // no blank line between them.
        assertTrue(request.getBody().readUtf8().endsWith("\r\n\r\nabc\r\n--" + boundary + "--\r\n"));
    }

    @Test
    public void responseWithHeadersSerializes() throws Exception {
        okhttp3.Response response = new okhttp3.Response.Builder()
                .request(new okhttp3.Request.Builder().url(server.url("/")).build()).protocol(okhttp3.Protocol.HTTP_1_1)
                .code(200).message("OK").headers(Headers.of("X-Test", "yes"))
                .body(okhttp3.ResponseBody.create(null, "ok")).build();

        // The test passes only if nothing in the wrapper, including the headers, makes writeObject
        // throw NotSerializableException.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new OkHttpResponse(response));
    }

    @Test
    public void legacyResponseSerializes() throws Exception {
        com.squareup.okhttp.Response response = new com.squareup.okhttp.Response.Builder()
                .request(new com.squareup.okhttp.Request.Builder().url(server.url("/").toString()).build())
                .protocol(com.squareup.okhttp.Protocol.HTTP_1_1).code(200)
                .body(com.squareup.okhttp.ResponseBody.create(null, "ok")).build();

        // This is the same check for the wrapper around the older com.squareup.okhttp response.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new OkHttp1Response(response));
    }
}
