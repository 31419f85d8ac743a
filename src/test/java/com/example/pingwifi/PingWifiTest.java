/*
 * Tests MainActivity's buttons and ApiConnection by routing their HTTP requests, through the JVM
 * proxy properties, to a loopback HttpServer. Each test builds the activity, creates the server on
 * a free port and points http.proxyHost and http.proxyPort at it. The handler records the Host
 * header and the client port, then blocks on the answer latch before it replies. Launch.tap and
 * Launch.idleUntil click and idle the main looper until a toast or listener result appears.
 * tearDown clears the properties and releases the latch before stopping the server.
 */
package com.example.pingwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Pings go through the JVM's HTTP proxy: a loopback server that answers once answer is counted down. */
@RunWith(RobolectricTestRunner.class)
public class PingWifiTest {

    /**
     * A count of zero lets the handler reply at once; a test that needs a pending ping swaps in a
     * latch of one before calling serve.
     */
    private CountDownLatch answer = new CountDownLatch(0);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String host;
    /**
     * Vector so the handler thread's adds are synchronized.
     */
    private final List<Integer> clientPorts = new Vector<>();
    private HttpServer server;
    private MainActivity activity;
    private TextView txtResult;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        txtResult = activity.findViewById(R.id.txtResult);
        // Port 0 lets the system pick a free port, which the next lines read back for the proxy
        // setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Releases any handler still waiting on the latch so it can send its reply.
        answer.countDown();
        server.stop(0);
    }

    private void serve(int status) {
        // The root context matches every request path sent through the proxy.
        server.createContext("/", exchange -> {
            host = exchange.getRequestHeaders().getFirst("Host");
            clientPorts.add(exchange.getRemoteAddress().getPort());
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of 0 starts a chunked body with no data, and close ends it.
            exchange.sendResponseHeaders(status, 0);
            exchange.close();
        });
        server.start();
    }

    @Test
    public void googleTapWhileHostAnswersSucceeds() throws Exception {
        serve(200);
        assertEquals("成功", Launch.tap(activity, R.id.btnGoogle));
        assertEquals("http://www.google.com\n呼叫成功", txtResult.getText().toString());
        assertEquals("www.google.com", host);
        assertEquals("成功", Launch.tap(activity, R.id.btnGoogle));
        // Equal client ports mean the second tap reused the first tap's socket.
        assertEquals("the answer was closed, so its connection is reused", clientPorts.get(0), clientPorts.get(1));
    }

    @Test
    public void baiduTapWhileNoHostAnswersFails() throws Exception {
        // Starting then stopping leaves nothing listening on the proxy port, so the request fails
        // and the reason after the colon is empty.
        server.start();
        server.stop(0);
        assertEquals("失敗", Launch.tap(activity, R.id.btnBaidu));
        assertEquals("http://www.baidu.com\n失敗原因：", txtResult.getText().toString());
    }

    @Test
    public void tapWhilePingRunsAsksToWait() throws Exception {
        answer = new CountDownLatch(1);
        serve(200);
        // No idling here, so the Google ping stays blocked on the latch while the Baidu tap gets
        // the wait toast.
        activity.findViewById(R.id.btnGoogle).performClick();
        assertEquals("等待網頁回應，請稍候...", Launch.tap(activity, R.id.btnBaidu));
        // Cleared so the wait below ends on the Google ping's own toast, not the wait toast.
        ShadowToast.reset();
        answer.countDown();
        Launch.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("http://www.google.com\n呼叫成功", txtResult.getText().toString());
        assertEquals("成功", Launch.tap(activity, R.id.btnBaidu));
        assertEquals("http://www.baidu.com\n呼叫成功", txtResult.getText().toString());
    }

    @Test
    public void testConnectionReportsAnyAnswerAsSuccessAndIoFailureAsEmptyError() throws Exception {
        List<String> results = new ArrayList<>();
        ApiConnection.OnTestConnectionListener listener = new ApiConnection.OnTestConnectionListener() {
            public void onRequestSuccess(String timeInterval) { results.add(onMain() + "success " + timeInterval); }
            public void onRequestFail(String error) { results.add(onMain() + "fail " + error); }
            public void onNetworkOrServerFailed(String error) { results.add("network " + error); }
            private String onMain() { return Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: "; }
        };
        // A 500 still counts as success, and the missing "off main: " prefix shows the callback
        // ran on the main looper.
        serve(500);
        ApiConnection.init(activity.getApplicationContext());
        ApiConnection.setPinUrl("http://www.google.com");
        ApiConnection.testConnection(listener);
        Launch.idleUntil(() -> results.size() == 1);
        assertTrue(results.get(0), results.get(0).matches("success \\d+"));
        // With the server stopped, the next call fails on I/O and reports an empty error through
        // onRequestFail.
        server.stop(0);
        ApiConnection.testConnection(listener);
        Launch.idleUntil(() -> results.size() == 2);
        assertEquals("fail ", results.get(1));
    }
}
