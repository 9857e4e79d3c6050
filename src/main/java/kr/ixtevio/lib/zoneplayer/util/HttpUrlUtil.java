package kr.ixtevio.lib.zoneplayer.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpUrlUtil {
    public static final int READ_BUFFER_SIZE = 8192;
    public static final int BYTES_BUFFER_INITIAL_SIZE = 32768; // 32k
    public static final int FILE_BUFFER_SIZE = 8192;

    private static HttpUrlUtil httpUrlUtil;
    /**
     * Timeouts and the cache flag are static, so changing them affects every request made
     * afterwards from any caller.
     */
    private static int connectionTimeoutMillis = 5000;
    private static int readTimeoutMillis = 5000;
    private static boolean useCaches;
    private static String setCookie;

    public static final String ASYNC_HTTP_TASK_ID = "httputil.async.task.id";
    public static final String ASYNC_HTTP_RESULT = "httputil.async.result";
    public static final int ASYNC_METHOD_GET = 1;
    public static final int ASYNC_METHOD_POST = 2;
    public static final int ASYNC_METHOD_POSTBYTES = 4;

    private HttpUrlUtil() {

    }

    /**
     * Lazily creates a single shared instance; the check is not synchronized.
     */
    public static HttpUrlUtil with() {
        if (httpUrlUtil == null) {
            httpUrlUtil = new HttpUrlUtil();
        }
        return httpUrlUtil;
    }

    public static void setConnectionTimeout(int connectionTimeoutMillis) {
        HttpUrlUtil.connectionTimeoutMillis = connectionTimeoutMillis;
    }

    public static int getConnectionTimeout() {
        return HttpUrlUtil.connectionTimeoutMillis;
    }

    public static void setReadTimeout(int readTimeoutMillis) {
        HttpUrlUtil.readTimeoutMillis = readTimeoutMillis;
    }

    public static int getReadTimeout() {
        return HttpUrlUtil.readTimeoutMillis;
    }
    
    public static void setUseCaches(boolean useCaches) {
    	HttpUrlUtil.useCaches = useCaches;
    }

    public static boolean getUseCaches() {
    	return HttpUrlUtil.useCaches;
    }

    /**
     * Returns null when the connection cannot be set up or no HTTP status was received; otherwise
     * the result holds the status code and body.
     */
    public OkHttpResponse get2(String baseUrl, Map<String, String> headers, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        if (params != null) {
            boolean firstParameter = true;
            // If baseUrl already has a query string, the parameters are joined to it with '&'
            // instead of opening a new one with '?'.
            if (baseUrl.contains("?")) {
                firstParameter = false;
            } else {
                url.append("?");
            }
            for (String key : params.keySet()) {
                if (!firstParameter) url.append("&");
                url.append(key);
                url.append("=");
                // The "ext-info" value is appended as given, without URL encoding, so the caller
                // must pass it already encoded; every other value is encoded here.
                if (StringUtil.equals("ext-info", key)) {
                    url.append(params.get(key));
                } else {
                    url.append(StringCodec.urlencode(params.get(key)));
                }
                firstParameter = false;
            }
        }

        HttpURLConnection urlConnection = null;
        try {
            if (url.toString().startsWith("https://")) {
                // Replaces the process-wide default socket factory with one built on the platform
                // default trust managers, so every later HttpsURLConnection is affected, not just
                // this one.
                installDefaultTlsContext();
                HttpsURLConnection https = (HttpsURLConnection)(new URL(url.toString())).openConnection();
                urlConnection = https;
                // Delegates to the default verifier, so hostname checking behaves as it would with
                // no verifier set.
                https.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            } else {
                urlConnection = (HttpURLConnection) (new URL(url.toString())).openConnection();
            }
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(HttpUrlUtil.getUseCaches());
            urlConnection.setConnectTimeout(HttpUrlUtil.getConnectionTimeout());
            urlConnection.setReadTimeout(HttpUrlUtil.getReadTimeout());
        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return null;
        }

        // Headers are set after the method, cache and timeouts and before the connection is opened
        // by getInputStream; request properties cannot be changed once connected.
        if (headers != null) {
            for (String key : headers.keySet()) {
                urlConnection.setRequestProperty(key, headers.get(key));
            }
        }

        try {
            InputStream inputStream = urlConnection.getInputStream();
            byte[] body = readBytesFromInputStream(inputStream);
            inputStream.close();
            // a body cut off by a dropped connection or a timeout is no answer
            if (body == null) return null;
            return new OkHttpResponse(urlConnection.getResponseCode(), body, null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // An error status such as 404 makes getInputStream throw; the response code is
                // still readable here and is returned with the status message (empty when the
                // status line has none) as the body. A code of -1 means no valid HTTP response, so
                // the result is null.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == -1) return null;
                return new OkHttpResponse(responseCode, Objects.toString(urlConnection.getResponseMessage(), "").getBytes(), null);
            } catch (IOException e1) {
                e.printStackTrace();
            }
        } finally {
            // Runs on every exit path, including the early null returns, so getCookie() reflects
            // the most recent request made by any method, or null if that response had no
            // Set-Cookie header.
            setCookie = urlConnection.getHeaderField("Set-Cookie");
            urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Values in params may be File objects, sent as multipart file parts, or any other object,
     * sent as text. Returns null when setup or writing fails.
     */
    public SimpleHttpResponse post(String baseUrl, Map<String, String> headers, Map<String, Object> params) {

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection)(new URL(baseUrl)).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(HttpUrlUtil.getUseCaches());
            urlConnection.setConnectTimeout(HttpUrlUtil.getConnectionTimeout());
            urlConnection.setReadTimeout(HttpUrlUtil.getReadTimeout());
        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return null;
        }

        if (headers != null) {
            for (String key : headers.keySet()) {
                urlConnection.setRequestProperty(key, headers.get(key));
            }
        }

        // With null params no body is written, and the POST is sent with no content.
        if (params != null) {
            boolean readyMultiPart = false;
            for (String key : params.keySet()) {
                // Any File value switches the whole body to multipart; every value must be
                // non-null, or getClass() throws a NullPointerException.
                if (params.get(key).getClass() == File.class) {
                    readyMultiPart = true;
                    break;
                }
            }

            try {
                DataOutputStream os;
                if (readyMultiPart) {
                    // The boundary comes from the current time in milliseconds; the part contents
                    // are not checked for it, so a value holding the same text would break the
                    // message.
                    String boundary = "__boundary_" + Calendar.getInstance().getTimeInMillis() + "__";
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
                    os = new DataOutputStream(urlConnection.getOutputStream());
                    for (String key : params.keySet()) {
                        // Each part starts with "--boundary" on its own line, and the loop writes
                        // a CRLF after the content of each part.
                        os.writeBytes("--" + boundary + "\r\n");
                        Object object = params.get(key);
                        if (object.getClass() == File.class) {
                            File file = (File) object;
                            os.writeBytes("Content-Disposition: form-data; name=\""+key+"\"; filename=\"" + file.getName() + "\"\r\n");
                            os.writeBytes("Content-Type: " + SimpleHttpResponse.getMimeType(file) + "\r\n\r\n");
                            FileInputStream fs = new FileInputStream(file);
                            byte[] buff = new byte[FILE_BUFFER_SIZE];
                            int readSize;
                            try {
                                while((readSize = fs.read(buff, 0, buff.length)) > 0) {
                                    os.write(buff, 0, readSize);
                                }
                            } finally {
                                fs.close();
                            }
                        } else {
                            os.writeBytes("Content-Disposition: form-data; name=\""+key+"\"\r\n");
                            os.writeBytes("Content-Type: text/plain\r\n\r\n");
                            // Non-file values are written with writeBytes, which keeps only the
                            // low byte of each char, so non-Latin-1 text will not arrive intact.
                            os.writeBytes(object.toString());
                        }
                        os.writeBytes("\r\n");
                    }
                    // The closing delimiter is "--boundary--", right after the last part's CRLF.
                    os.writeBytes("--" + boundary + "--\r\n");
                } else {
                    // Keys and values are both URL-encoded; values are turned into text with
                    // toString().
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    os = new DataOutputStream(urlConnection.getOutputStream());
                    StringBuffer sb = new StringBuffer();
                    for (String key : params.keySet()) {
                        if (sb.length() > 0) {
                            sb.append("&");
                        }
                        sb.append(StringCodec.urlencode(key));
                        sb.append("=");
                        sb.append(StringCodec.urlencode(params.get(key).toString()));
                    }
                    os.writeBytes(sb.toString());
                }
                os.flush();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
                urlConnection.disconnect();
                return null;
            }
        }

        try {
            InputStream inputStream = urlConnection.getInputStream();
            byte[] body = SimpleHttpResponse.readBytesFromInputStream(inputStream);
            inputStream.close();
            // Unlike get2, the success result carries all response headers; the error result has
            // none.
            return new SimpleHttpResponse(urlConnection.getResponseCode(), body, urlConnection.getHeaderFields());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == -1) return null;
                return new SimpleHttpResponse(responseCode, Objects.toString(urlConnection.getResponseMessage(), "").getBytes(), null);
            } catch (IOException e1) {
                e.printStackTrace();
            }
        } finally {
            setCookie = urlConnection.getHeaderField("Set-Cookie");
            urlConnection.disconnect();
        }
        return null;
    }

    /**
     * 지정된 URL의 body에 바이트 배열을 송신한다.
     * 타임아웃 시간을 변경하려면 {@link #setConnectionTimeout(int)}, {@link #setReadTimeout(int)}가 사용된다.
     * @param baseUrl 요청, 송신할 URL 주소
     * @param headers 송신할 헤더 데이터. null을 지정할 수 있다.
     * @param body body에 기록할 바이트 배열
     * @param contentType 송신할 MIME 데이터 타입
     * @return 요청에 대한 응답. 요청에 실패시에는 null을 반환할 수 있으므로 주의가 필요하다.
     */
    public SimpleHttpResponse postBytes(String baseUrl, Map<String, String> headers, byte[] body, String contentType) {

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection)(new URL(baseUrl)).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(HttpUrlUtil.getUseCaches());
            urlConnection.setConnectTimeout(HttpUrlUtil.getConnectionTimeout());
            urlConnection.setReadTimeout(HttpUrlUtil.getReadTimeout());
            urlConnection.setRequestProperty("Content-Type", contentType);
            // Content-Length is taken from body.length; a null body throws here, and the method
            // returns null.
            urlConnection.setRequestProperty("Content-Length", String.valueOf(body.length));
        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            return null;
        }

        // Caller headers are applied last, so they override the Content-Type and Content-Length
        // set above.
        if (headers != null) {
            for (String key : headers.keySet()) {
                urlConnection.setRequestProperty(key, headers.get(key));
            }
        }

        try {
            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            os.write(body);
            os.flush();
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            urlConnection.disconnect();
            return null;
        }

        try {
            InputStream inputStream = urlConnection.getInputStream();
            byte[] responseBody = SimpleHttpResponse.readBytesFromInputStream(inputStream);
            inputStream.close();
            return new SimpleHttpResponse(urlConnection.getResponseCode(), responseBody, urlConnection.getHeaderFields());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == -1) return null;
                return new SimpleHttpResponse(responseCode, Objects.toString(urlConnection.getResponseMessage(), "").getBytes(), null);
            } catch (IOException e1) {
                e.printStackTrace();
            }
        } finally {
            setCookie = urlConnection.getHeaderField("Set-Cookie");
            urlConnection.disconnect();
        }
        return null;
    }


    private byte[] readBytesFromInputStream(InputStream inputStream) {
        try {
            org.apache.http.util.ByteArrayBuffer buffer = new org.apache.http.util.ByteArrayBuffer(BYTES_BUFFER_INITIAL_SIZE);

            byte[] buff = new byte[READ_BUFFER_SIZE];
            int readSize;
            int skipBytes;
            boolean skipBom = true;

            // skip a UTF-8 BOM at the start of the stream
            while ((readSize = inputStream.read(buff, 0, buff.length)) > 0) {
                // Only the first chunk read is checked for the EF BB BF byte-order mark; if the
                // stream delivers fewer than 3 bytes in that first read, no BOM is stripped, even
                // if the later bytes complete one.
                if (skipBom) {
                    skipBytes = 0;
                    if (readSize >= 3) {
                        if ((buff[0] & 0x00ff) == 0x00ef && (buff[1] & 0x00ff) == 0x00bb && (buff[2] & 0x00ff) == 0x00bf) {
                            skipBytes = 3;
                            readSize -= 3;
                        }
                    }
                    skipBom = false;
                } else {
                    skipBytes = 0;
                }
                // When a BOM was found, skipBytes is 3 and readSize was already reduced by 3, so a
                // first read of 100 bytes appends bytes 3..99 (97 bytes).
                buffer.append(buff, skipBytes, readSize);
            }
            return buffer.toByteArray();
        } catch (Exception e) {
            Lib.log(e.toString());
        }
        return null;
    }

    /**
     * Returns -1 when the length is unknown or the connection fails. The method is the default
     * GET, and the body is never read.
     */
    public static int getFileSizeAtURL(URL url) {
        int filesize = -1;
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            filesize = conn.getContentLength();
            conn.disconnect();
        } catch (Exception e) {
            Lib.log(e.toString());
        }
        return filesize;
    }

    public static final String getCookie() {
        return HttpUrlUtil.setCookie;
    }


    // for https: installs a TLS context using the platform's default trust managers
    private static void installDefaultTlsContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch(Exception e) {
            e.printStackTrace();
        }

    }
}
