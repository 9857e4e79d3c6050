package kr.ixtevio.lib.zoneplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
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
    public void get2SendsWhatHttpUrlUtilSendsAndReturnsStatusAndBody() throws Exception {
        server.enqueue(new MockResponse().setBody("\uFEFF{\"code\":\"1\"}"));
        // This second response is for the HttpUrlUtil reference call.
        server.enqueue(new MockResponse().setBody("{}"));
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Test", "yes");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("data", "a b&c");
        params.put("ext-info", "x%20y");
        String url = server.url("/info?k=v").toString();

        OkHttpResponse response = HttpUtil.with().get2(url, headers, params);
        // Both calls return before the next starts, so the recorded requests arrive in call order.
        HttpUrlUtil.with().get2(url, headers, params);

        assertEquals(200, response.getHttpStatusCode());
        assertEquals("{\"code\":\"1\"}", new String(response.getHttpResponseBody(), StandardCharsets.UTF_8));
        // The first recorded request is from HttpUtil; the second is the reference from
        // HttpUrlUtil.
        RecordedRequest sent = server.takeRequest();
        RecordedRequest reference = server.takeRequest();
        assertEquals("/info?k=v&data=a+b%26c&ext-info=x%20y", sent.getPath());
        assertEquals(reference.getPath(), sent.getPath());
        assertEquals(reference.getHeader("X-Test"), sent.getHeader("X-Test"));
    }

    @Test
    public void getAsyncDeliversStatusAndBodyUnderResultKey() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setBody("ok"));
        HandlerThread thread = new HandlerThread("http-util-test");
        thread.start();
        final CountDownLatch done = new CountDownLatch(1);
        final int[] status = new int[1];
        final SimpleHttpResponse[] result = new SimpleHttpResponse[1];
        // The handler runs on its own thread, so delivery doesn't depend on the test thread, which
        // blocks in await.
        Handler handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The status arrives in arg1, and the response is parcelled under
                // "http-util.async.result".
                status[0] = msg.arg1;
                result[0] = msg.getData().getParcelable("http-util.async.result");
                done.countDown();
            }
        };

        HttpUtil.with().getAsync(handler, server.url("/lms").toString(), null, null);

        // The 10 s bound makes a lost message fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        thread.quit();
        assertEquals(201, status[0]);
        assertEquals("ok", result[0].getHttpResponseBodyAsString());
    }
}
