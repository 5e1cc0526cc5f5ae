/*
 * Runs the GET, POST and PUT request classes against a local HTTP server whose status and body
 * each test sets, and records which of onSuccess or onFailure each request calls. A JSON reply
 * succeeds when its code is non-zero and nextAction is not "0", while any other JSON code, a
 * missing nextAction or a non-object body fails. A raw PUT or a download goes only by the HTTP
 * status. The GHomeHttp tests check the form encoding, the headers and the shared connection
 * timeouts.
 */
package com.galmera.offline.gameplus.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galmera.offline.impl.GHomeHttp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.Await;

/** The rules by which the request classes turn a response into onSuccess or onFailure. */
@RunWith(RobolectricTestRunner.class)
public class GLRequestTest {
    private HttpServer server;
    private String url;
    /**
     * The test sets these and the server thread reads them, hence volatile.
     */
    private volatile int status;
    private volatile String body;
    /**
     * Filled by the server thread with what the last request sent.
     */
    private volatile String requestBody;
    private volatile String requestArea;
    /**
     * Each entry is {kind, code, data}; every helper removes the entry it reads, so tests never
     * see an earlier result.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which then goes into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requestBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requestArea = ex.getRequestHeaders().getFirst("X-AREA");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, used when the test body is
            // empty.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x";
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Timeouts are shared by all connections, so the values changed by
        // setTimeoutAppliesToNewConnections are put back for the other tests.
        GHomeHttp.setTimeout(15000, 15000);
    }

    private void answer(int status, String body) {
        this.status = status;
        this.body = body;
    }

    private void success(int code, Map<?, ?> data) {
        results.add(new Object[]{"success", code, data});
    }

    private void failure(Map<?, ?> data) {
        results.add(new Object[]{"failure", null, data});
    }

    private Object[] get(boolean download) {
        // The download writes the body into a fixed file in the temp directory.
        String path = new File(System.getProperty("java.io.tmpdir"), "glrequest.bin").getPath();
        (download ? new GLGetRequest(null, null, url, true, path) {
            protected void onSuccess(int code, Map<?, ?> data) { success(code, data); }
            protected void onFailure(Map<?, ?> data) { failure(data); }
        } : new GLGetRequest(null, url) {
            protected void onSuccess(int code, Map<?, ?> data) { success(code, data); }
            protected void onFailure(Map<?, ?> data) { failure(data); }
        }).run();
        return results.remove(0);
    }

    private Object[] post() {
        new GLPostRequest(null, url, "a=1", null) {
            protected void onSuccess(int code, Map<?, ?> data) { success(code, data); }
            protected void onFailure(Map<?, ?> data) { failure(data); }
        }.run();
        // The POST result arrives on another thread, so this waits until it has been recorded.
        Await.until(() -> !results.isEmpty());
        return results.remove(0);
    }

    private Object[] put(boolean json) throws Exception {
        File file = File.createTempFile("put", ".bin");
        // json picks whether the reply is read as a JSON reply or judged only by its HTTP status.
        new GLPutRequest(null, new HashMap<String, String>(), url, file.getPath(), json) {
            protected void onSuccess(int code, Map<?, ?> data) { success(code, data); }
            protected void onFailure(Map<?, ?> data) { failure(data); }
        }.run();
        return results.remove(0);
    }

    @Test
    public void codeAndNextAction() throws Exception {
        // Code 1001 with nextAction "2" is a success in all three request kinds, and the parsed
        // code comes back as an int.
        answer(200, "{\"code\":\"1001\",\"nextAction\":\"2\"}");
        assertEquals(1001, get(false)[1]);
        assertEquals(1001, post()[1]);
        assertEquals(1001, put(true)[1]);

        // Code 5 with nextAction "0" fails, and the failure map still carries the reply's message.
        answer(200, "{\"code\":\"5\",\"nextAction\":\"0\",\"message\":\"m\"}");
        Object[] result = get(false);
        assertEquals("failure", result[0]);
        assertEquals("m", ((Map<?, ?>) result[2]).get("message"));
        assertEquals("failure", post()[0]);
        assertEquals("failure", put(true)[0]);

        // Without nextAction a non-zero code fails as well.
        answer(200, "{\"code\":\"5\"}");
        assertEquals("failure", get(false)[0]);
    }

    @Test
    public void nonJsonBodies() throws Exception {
        // An array and text that is not JSON both fail with a null map.
        answer(200, "[1]");
        result(get(false), "failure", null);
        result(post(), "failure", null);
        result(put(true), "failure", null);
        answer(200, "{oops}");
        result(get(false), "failure", null);
    }

    /**
     * Checks the kind, then either a null map or the code inside the map.
     */
    private void result(Object[] result, String kind, Object code) {
        assertEquals(kind, result[0]);
        if (code == null) {
            assertNull(result[2]);
        } else {
            assertEquals(code, ((Map<?, ?>) result[2]).get("code"));
        }
    }

    @Test
    public void rawPutNeedsPutflag() throws Exception {
        // A raw PUT succeeds with the HTTP status as its code and the body under "data"; a 401
        // fails with "401" as a string.
        answer(201, "stored");
        Object[] result = put(false);
        assertEquals(201, result[1]);
        assertEquals("stored", ((Map<?, ?>) result[2]).get("data"));
        answer(401, "no");
        result(put(false), "failure", "401");
        // A file that cannot be read fails with code "-1" before any reply is judged.
        Map<?, ?> missing = (Map<?, ?>) put(false, "/no/such/file")[2];
        assertEquals("-1", missing.get("code"));
    }

    private Object[] put(boolean json, String path) {
        // Only onFailure is recorded here, since the missing file fails before any upload.
        new GLPutRequest(null, null, url, path, json) {
            protected void onFailure(Map<?, ?> data) { failure(data); }
        }.run();
        return results.remove(0);
    }

    @Test
    public void downloadNeedsDownflag() {
        // A download succeeds on status 200 whatever the body holds, and a 404 fails with "404".
        answer(200, "{\"raw\":1}");
        Object[] result = get(true);
        assertEquals(200, result[1]);
        answer(404, "gone");
        result(get(true), "failure", "404");
    }

    @Test
    public void gHomeHttpPostSendsTheCallersHeadersAndAnEncodedForm() {
        answer(200, "{\"code\":\"0\"}");
        Map<String, String> headers = new HashMap<>();
        // Caller headers are sent as they are; the server reads this one back into requestArea.
        headers.put("X-AREA", "7");
        Map<String, String> form = new HashMap<>();
        form.put("Note", "a&b=c d");
        form.put("id", "1");
        GHomeHttp.post(null, RuntimeEnvironment.getApplication(), url, headers, form, (code, message, data) -> success(code, data));
        Await.until(() -> !results.isEmpty());
        assertEquals(0, results.remove(0)[1]);
        assertEquals("7", requestArea);
        // Form keys are lower-cased, so "Note" becomes "note", and values are URL-encoded: "&" as
        // %26, "=" as %3D and a space as "+".
        assertEquals("id=1&note=a%26b%3Dc+d", requestBody);
    }

    @Test
    public void setTimeoutAppliesToNewConnections() throws Exception {
        // Connect and read timeouts in milliseconds, taken by every connection opened afterwards.
        GHomeHttp.setTimeout(1234, 5678);
        HttpURLConnection conn = HttpConnecter.open(null, url, "GET");
        assertEquals(1234, conn.getConnectTimeout());
        assertEquals(5678, conn.getReadTimeout());
    }
}
