/*
 * Runs HttpRequest end to end against a JDK HttpServer on the loopback address, with OwnerActivity
 * as the request's owner so that each callback can be inspected. setUp starts the server with
 * three contexts, opens the screen through Robolectric and stores a session whose id the requests
 * then carry. Each test issues one request with its own request code, waits in await until a
 * callback has set done, and then checks the recorded code, thread, data or error. tearDown stops
 * the server, and the next setUp binds a fresh port.
 */
package cn.soltera.app.android.marshmallow_home.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.ui.MyActivity;

import com.google.gson.JsonObject;
import com.lczmlc.marshmallow_home.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * HttpRequest through a screen (a MyActivity) against a loopback server: a form post that
 * carries the session and succeeds, an HTTP error, and a reply with code 401 that ends the session.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /** A screen that records what reaches it past MyActivity's callbacks. */
    public static class OwnerActivity extends MyActivity {
        /**
         * Starts at -1 so that a callback that never ran cannot match the request codes 7, 3 and 5
         * used by the tests.
         */
        int code = -1;
        Object data;
        Exception error;
        boolean done;
        boolean handled;
        boolean onMainThread;

        @Override
        public boolean onHttpSuccess(HttpRequest.HttpResult result, Object response) {
            // The code and thread are recorded before MyActivity's own handling runs. Its return
            // value is kept in handled, which the 401 test expects to be false.
            finish(result);
            handled = super.onHttpSuccess(result, response);
            data = response;
            return handled;
        }

        @Override
        public boolean onHttpFailure(HttpRequest.HttpResult result, Exception exception) {
            finish(result);
            handled = super.onHttpFailure(result, exception);
            error = exception;
            return handled;
        }

        private void finish(HttpRequest.HttpResult result) {
            code = result.getRequestCode();
            // True only when the callback is delivered on the main looper's thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done = true;
        }
    }

    private HttpServer server;
    private String base;
    private OwnerActivity owner;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base. A backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Echoes what the client sent as JSON with code 200: the method, the sessionId header and
        // the raw body text.
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 200);
            reply.addProperty("method", exchange.getRequestMethod());
            reply.addProperty("session", exchange.getRequestHeaders().getFirst("sessionId"));
            reply.addProperty("body", body.toString(StandardCharsets.UTF_8));
            send(exchange, 200, reply.toString());
        });
        // The HTTP status is 200 but the body carries code 401, so the session ends on the body's
        // code rather than on the HTTP status.
        server.createContext("/expired", exchange -> send(exchange, 200, "{\"code\":401,\"msg\":\"expired\"}"));
        server.createContext("/missing", exchange -> send(exchange, 404, "{}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        owner = Robolectric.buildActivity(OwnerActivity.class).setup().get();
        StorageUtil.putSession(new LoginSession("session-1", new UserInfoBean(), 9));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sends the exact length as Content-Length before writing. Closing the body stream ends the
     * exchange.
     */
    private static void send(com.sun.net.httpserver.HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void await() {
        MqttTestSupport.await(() -> owner.done, "the callback");
    }

    @Test
    public void formPostCarriesSessionAndSucceedsWithParsedJsonOnMainThread() throws Exception {
        new HttpRequest(owner).post(base + "/echo", Collections.singletonMap("envName", "My home"), 7);
        await();
        assertEquals(7, owner.code);
        assertTrue(owner.onMainThread);
        assertTrue(owner.handled);
        JSONObject reply = (JSONObject) owner.data;
        assertEquals("POST", reply.getString("method"));
        // The form body is URL-encoded, so the space in "My home" arrives as '+'.
        assertEquals("envName=My+home", reply.getString("body"));
        assertEquals("session-1", reply.getString("session"));
    }

    @Test
    public void httpErrorStatusGoesToFailure() throws Exception {
        new HttpRequest(owner).get(base + "/missing", 3);
        await();
        assertEquals(3, owner.code);
        assertTrue(owner.onMainThread);
        assertNotNull(owner.error);
    }

    @Test
    public void reply401EndsSessionAndStopsTheScreen() throws Exception {
        new HttpRequest(owner).get(base + "/expired", 5);
        await();
        assertEquals(5, owner.code);
        assertFalse(owner.handled);
        assertNull(AppSession.getSessionId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_session_expired),
                ShadowToast.getTextOfLatestToast());
    }
}
