package kr.ixtevio.lib.zoneplayer.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HttpUrlUtil's GET on okhttp3: same query string, same headers, same results.
 */
public class HttpUtil {
    public static final String ASYNC_HTTP_RESULT = "http-util.async.result";

    private static HttpUtil httpUtil;
    private final OkHttpClient client;

    private HttpUtil() {
        // Timeouts are read once, when the singleton is built; later changes do not reach this
        // client.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(HttpUrlUtil.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(HttpUrlUtil.getReadTimeout(), TimeUnit.MILLISECONDS);
        try {
            // the platform default trust store, as in CustomHTTPClient; host names are verified
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());
                    builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tm);
                    // Only the first X509TrustManager is used.
                    break;
                }
            }
        } catch (Exception e) {
            // On failure the client is still built, with OkHttp's own TLS defaults.
            e.printStackTrace();
        }
        client = builder.build();
    }

    /**
     * One client for the process, so every call shares its connection pool.
     */
    public static synchronized HttpUtil with() {
        if (httpUtil == null) {
            httpUtil = new HttpUtil();
        }
        return httpUtil;
    }

    /**
     * Returns null when the URL is bad or no HTTP answer came; an error status (400 and up)
     * carries the status message as its body, as HttpUrlUtil.get2 does.
     */
    public OkHttpResponse get2(String baseUrl, Map<String, String> headers, Map<String, String> params) {
        Request request = buildRequest(baseUrl, headers, params);
        if (request == null) return null;
        // Closing the response releases the connection; the body is read into memory before that.
        try (Response response = client.newCall(request).execute()) {
            return new OkHttpResponse(response.code(), readBody(response), null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the handler a Message with arg1 = HTTP status (-1 when no answer came) and the
     * SimpleHttpResponse under ASYNC_HTTP_RESULT in its data.
     */
    public void getAsync(final Handler handler, String baseUrl, Map<String, String> headers, Map<String, String> params) {
        Request request = buildRequest(baseUrl, headers, params);
        if (request == null) {
            // No data bundle is attached, so ASYNC_HTTP_RESULT is absent whenever arg1 is -1.
            handler.sendMessage(handler.obtainMessage(0, -1, 0));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // This runs on an OkHttp thread; the handler carries the result to its own looper.
                handler.sendMessage(handler.obtainMessage(0, -1, 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    Message msg = handler.obtainMessage(0, r.code(), 0);
                    Bundle data = new Bundle();
                    data.putParcelable(ASYNC_HTTP_RESULT, new SimpleHttpResponse(r.code(), readBody(r), null));
                    msg.setData(data);
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    // A body that fails to read after a status arrived is reported like no answer
                    // at all, as -1.
                    onFailure(call, e);
                }
            }
        });
    }

    private static Request buildRequest(String baseUrl, Map<String, String> headers, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        if (params != null) {
            // joined to an existing query with '&'; "ext-info" comes already encoded
            boolean firstParameter = !baseUrl.contains("?");
            if (firstParameter) url.append("?");
            for (String key : params.keySet()) {
                if (!firstParameter) url.append("&");
                url.append(key).append("=");
                url.append(StringUtil.equals("ext-info", key) ? params.get(key) : StringCodec.urlencode(params.get(key)));
                firstParameter = false;
            }
        }
        try {
            // url() throws IllegalArgumentException on a malformed URL or an unknown scheme. That
            // is turned into null here.
            Request.Builder builder = new Request.Builder().url(url.toString());
            if (headers != null) {
                for (String key : headers.keySet()) {
                    // header() replaces any earlier value under the same name.
                    builder.header(key, headers.get(key));
                }
            }
            return builder.build();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    // the body without a leading UTF-8 byte-order mark, or the status message on an error status
    private static byte[] readBody(Response response) throws IOException {
        // On an error status the body is not read. The message is encoded with the platform
        // default charset.
        if (response.code() >= 400) return response.message().getBytes();
        byte[] body = response.body().bytes();
        // EF BB BF is the UTF-8 byte-order mark; dropping it keeps parsers from seeing it as text.
        if (body.length >= 3 && (body[0] & 0xff) == 0xef && (body[1] & 0xff) == 0xbb && (body[2] & 0xff) == 0xbf) {
            return Arrays.copyOfRange(body, 3, body.length);
        }
        return body;
    }
}
