package kr.ixtevio.lib.zoneplayer.network;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Static helpers for Retrofit instances, plus per-call OkHttp GETs that pick a TLS-configured
 * client for https URLs.
 */
public class CustomHTTPClient {

    /**
     * Timeouts below are in seconds. Only the Retrofit factories apply them; getAsync and get keep
     * the OkHttp defaults.
     */
    final static int CONNECTION_TIME_OUT = 3;
    final static int WRITE_TIME_OUT = 5;
    final static int READ_TIME_OUT = 5;

    public static Retrofit getRetrofit(String base_url) {

        // BODY level logs full request and response bodies, headers included.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(CONNECTION_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .build();


        return new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * Same as getRetrofit but without the logging interceptor, using the platform default trust
     * store.
     */
    public static Retrofit getSSLRetrofit(String base_url) {
        OkHttpClient okHttpClient = getDefaultTrustOkHttpClient().connectTimeout(CONNECTION_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .build();

        return new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * path must be an absolute http or https URL. HttpUrl.parse returns null otherwise, and
     * newBuilder then throws. Null headers or params are skipped.
     */
    public void getAsync(String path, HashMap<String, String> headers, HashMap<String, String> params, Callback callback) {
        HttpUrl.Builder httpBuilder = HttpUrl.parse(path).newBuilder();

        if(params != null) {
            for (String key :
                    params.keySet()) {
                // addQueryParameter percent-encodes both key and value.
                httpBuilder.addQueryParameter(key, params.get(key));
            }
        }

        String url = httpBuilder.build().toString();
        Request.Builder builder = new Request.Builder()
                .url(url);

        if(headers!=null){

            for (String key :
                    headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }

        Request request = builder.build();

        // A new client is built for every call, so no connection pool is shared between calls.
        OkHttpClient.Builder client = null;

        if(StringUtil.startsWith(path, "https://")) {
            client = getDefaultTrustOkHttpClient();
        } else {
            client = new OkHttpClient.Builder();
        }

        client.build().newCall(request).enqueue(callback);
    }

    /**
     * Blocking GET. Returns null when the call throws IOException. Otherwise the caller owns the
     * Response and must close it.
     */
    public Response get(String path, HashMap<String,String> headers, HashMap<String, String> params){

        HttpUrl.Builder httpBuilder = HttpUrl.parse(path).newBuilder();

        if(params != null) {
            for (String key :
                    params.keySet()) {
                httpBuilder.addQueryParameter(key, params.get(key));
            }
        }

        String url = httpBuilder.build().toString();
        Request.Builder builder = new Request.Builder()
                .url(url);

        if(headers!=null){
            for (String key :
                    headers.keySet()) {
                builder.addHeader(key, headers.get(key));
            }
        }
        Request request = builder.build();

        OkHttpClient.Builder client = null;

        if(StringUtil.startsWith(path, "https://")) {
            client = getDefaultTrustOkHttpClient();
        } else {
            client = new OkHttpClient.Builder();
        }

        Response response = null;
        try {
            response = client.build().newCall(request).execute();
        } catch (IOException exception){
            exception.printStackTrace();
        }

        return response;
    }

    private static OkHttpClient.Builder getDefaultTrustOkHttpClient() {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA certificates.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            // Takes the first X509 manager. The builder's sslSocketFactory needs that exact
            // instance alongside the factory.
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (trustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }

            // install the platform default trust manager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, new SecureRandom());

            // Create an ssl socket factory with the default trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            // Delegates to OkHttp's own verifier, so hostname checks match a default client.
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
                }
            });

            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
