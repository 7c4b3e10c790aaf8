/*
 * Builds Retrofit instances for the cloud REST API, either over plain HTTP or over HTTPS, against
 * the base URLs in SDKConfig. Both paths share one private OkHttpClient factory that sets the
 * timeouts and one private Retrofit factory that plugs in the shared Gson from JSONUtils and the
 * RxJava2 call adapter, so API interface methods can return Flowable. The HTTPS path takes that
 * timed client and adds a TLS socket factory from CertificateUtils that trusts only the
 * certificates of a single BKS trust store.
 */
package com.solmeno.id3.sdk.service;

import android.content.Context;

import com.solmeno.id3.R;
import com.solmeno.id3.sdk.SDKConfig;
import com.solmeno.id3.sdk.utils.CertificateUtils;
import com.solmeno.id3.sdk.utils.JSONUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the cloud API: Gson bodies, Flowable calls.
 */
public class RetrofitBuilder {

    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /**
     * Plain HTTP on SDKConfig.API_URL.
     *
     * @param timeoutSeconds connect/read/write timeout; 0 or less for the default
     */
    public static Retrofit build(int timeoutSeconds) {
        // Example: build(0) and build(-1) both get 30-second connect, read and write timeouts
        // through client.
        return build(SDKConfig.API_URL, client(timeoutSeconds));
    }

    /**
     * HTTPS on SDKConfig.API_HTTPS_URL. The server is trusted through the runtime trust store of
     * CertificateUtils when one was supplied, else through the bundled R.raw.publickey store.
     */
    public static Retrofit buildHttps(int timeoutSeconds, Context context) {
        try {
            // A trust store file supplied in the app's files dir wins over the bundled one; null
            // means none was supplied.
            byte[] cas = CertificateUtils.getServerTrustedCertificate();
            InputStream truststore;
            String password;
            if (cas != null) {
                truststore = new ByteArrayInputStream(cas);
                password = "CERT_KEYSTORE_PASSWORD";
            } else {
                truststore = context.getResources().openRawResource(R.raw.publickey);
                password = "KEYSTORE_PASSWORD";
            }
            // getTrustManager closes the stream itself, so neither branch closes it here.
            X509TrustManager trustManager = CertificateUtils.getTrustManager(truststore, password);
            // newBuilder keeps the timeouts of the plain client and only adds the TLS settings.
            OkHttpClient client = client(timeoutSeconds).newBuilder()
                    .sslSocketFactory(CertificateUtils.getSSLSocketFactory(trustManager), trustManager)
                    .build();
            return build(SDKConfig.API_HTTPS_URL, client);
        } catch (Exception e) {
            // Any failure here, such as a store that will not load with its password, surfaces as
            // this unchecked exception, so callers declare nothing.
            throw new IllegalStateException("HTTPS trust store cannot be loaded", e);
        }
    }

    private static OkHttpClient client(int timeoutSeconds) {
        // Example: -5 or 0 gives 30 seconds, while 10 gives 10 seconds for each of the three
        // timeouts.
        int timeout = timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS;
        return new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }

    private static Retrofit build(String baseUrl, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(JSONUtils.gson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
