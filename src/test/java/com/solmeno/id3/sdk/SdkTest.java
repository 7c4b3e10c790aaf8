/*
 * Robolectric tests of how the app's Application sets up ID3Sdk, and of how the SDK reports failed
 * calls. A MockWebServer listens on the port named by SDKConfig.API_TCP_PORT. Each test either
 * queues one JSON reply or shuts the server down, then calls awaitError, which runs the main
 * looper until the call's error callback delivers an ApiException. Tests then check its code and,
 * where relevant, the request path or the SDKListener callbacks.
 */
package com.solmeno.id3.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.solmeno.id3.sdk.service.ApiException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pl.solrora.ysh2.base.app;

/** The SDK as the app starts it (ID3Sdk.init from the Application) and the rules its calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start(SDKConfig.API_TCP_PORT);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void applicationInitialisesSdkFromManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof app);
        // Checks both the API and the MQ addresses that SDKConfig holds; each points at the
        // loopback host.
        assertEquals("http://127.0.0.1:8091", SDKConfig.API_URL);
        assertEquals("127.0.0.1:3010", SDKConfig.MQ_URI);
    }

    @Test
    public void failedRetCodeReachesErrorAsApiException() {
        // The reply is well-formed JSON but carries retCode 20101, and that code must arrive as
        // the ApiException's code.
        server.enqueue(new MockResponse().setBody("{\"retCode\":\"20101\",\"retMsg\":\"wrong password\"}"));
        ApiException e = awaitError(ID3Sdk.getInstance().doRequestLogin("a@b.pl", "secret1"));
        assertEquals("20101", e.getCode());
        assertEquals("/userCenter/user/login", takePath());
    }

    @Test
    public void reLoginCodeCallsDidNeedReLogin() {
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of each SDKListener method invoked, so the test needs
        // no real implementation of the interface.
        ID3Sdk.getInstance().setSDKListener((SDKListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SDKListener.class}, (proxy, method, args) -> calls.add(method.getName())));
        server.enqueue(new MockResponse().setBody("{\"retCode\":\"20002\",\"retMsg\":\"token invalid\"}"));
        ID3Sdk.getInstance().setToken("expired", "refresh");
        ApiException e = awaitError(ID3Sdk.getInstance().doRequestGetUserInfo());
        assertEquals("20002", e.getCode());
        // Runs any tasks still queued on the main looper before checking which callbacks were
        // recorded.
        ShadowLooper.idleMainLooper();
        assertTrue(calls.contains("didNeedReLogin"));
    }

    @Test
    public void unreachableServerReachesErrorAsApiException() throws Exception {
        // With the server gone the request cannot connect; the test asks only for some code other
        // than 20000.
        server.shutdown();
        ApiException e = awaitError(ID3Sdk.getInstance().doRequestLogin("a@b.pl", "secret1"));
        assertTrue(e.getCode() != null && !"20000".equals(e.getCode()));
    }

    private String takePath() {
        try {
            // Waits at most one second; if no request arrived, takeRequest returns null and
            // getPath throws.
            return server.takeRequest(1, TimeUnit.SECONDS).getPath();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static ApiException awaitError(com.solmeno.id3.sdk.service.ApiObservable<?> observable) {
        AtomicReference<ApiException> error = new AtomicReference<>();
        observable.error(error::set).subscribe();
        // Stops as soon as the error callback has set the reference; each round runs 20 ms of
        // looper time and then sleeps 20 ms of real time.
        for (int i = 0; i < 500 && error.get() == null; i++) { // 10 s, the clock in step with real time
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("no error reached the app", error.get() != null);
        return error.get();
    }
}
