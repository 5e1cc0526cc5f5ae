/*
 * Runs GHomeHttp against the test server from ServerTest under Robolectric. It covers handshakes
 * that fill Config.TOKEN, encrypted postSecurity calls, plain get, post and postSign, cancelling
 * by tag, and downloads into app storage. Both shared callbacks append a {code, message, data}
 * triple to answers, and awaitAnswer takes these out oldest first, so each test reads its results
 * in the order they arrived. Tests that need a token call handshake first. The counters from
 * GHomeHttp.getResetkeyCount are always checked as a change from a value read just before, never
 * as absolute numbers.
 */
package com.galmera.offline.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.galmera.offline.config.Config;
import com.galmera.offline.gameplus.callback.AbstractHttpCallback;
import com.galmera.offline.gameplus.callback.Callback;
import com.galmera.offline.gameplus.callback.GetDataCallback;
import com.galmera.offline.gameplus.callback.HttpCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.Await;
import testsupport.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class GHomeHttpTest extends ServerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Written to by every callback in this class. Index 0 holds the code as a boxed Integer, so
     * assertEquals(0, answer[0]) compares it as an object.
     */
    private final List<Object[]> answers = new ArrayList<>();

    private final HttpCallback httpCallback = new HttpCallback() {
        @Override
        public void callback(int code, String message, Map<?, ?> data) {
            answers.add(new Object[]{code, message, data});
        }
    };

    private final GetDataCallback dataCallback = new GetDataCallback() {
        @Override
        public void callback(int code, String message, String data) {
            answers.add(new Object[]{code, message, data});
        }
    };

    /**
     * Waits until at least one answer exists, then removes index 0. When several answers are
     * pending, the earliest one is returned and the rest stay queued for the next call.
     */
    private Object[] awaitAnswer() {
        Await.until(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    /**
     * Starts two handshakes back to back, before either can finish, and waits until both callbacks
     * have fired. Each result map must carry the string "0" under "code", not the number, so a
     * caller still waiting on the first handshake must be answered too.
     */
    private void handshake() {
        final List<Map<?, ?>> results = new ArrayList<>();
        Callback cb = new Callback() {
            @Override
            public void callback(Map<?, ?> map) {
                results.add(map);
            }
        };
        GHomeHttp.handshake(context, cb);
        GHomeHttp.handshake(context, cb);
        Await.until(() -> results.size() == 2);
        assertEquals("0", results.get(0).get("code"));
        assertEquals("0", results.get(1).get("code"));
    }

    @Test
    public void handshakeServesQueuedCallersWithOneToken() {
        // Two queued handshake calls must raise the first counter by exactly one, so the second
        // caller is served by the first exchange rather than by an exchange of its own.
        int keys = GHomeHttp.getResetkeyCount()[0];
        handshake();
        assertEquals(keys + 1, GHomeHttp.getResetkeyCount()[0]);
        assertTrue(Config.TOKEN.length() > 0);
    }

    @Test
    public void handshakeFailureReachesEveryCaller() {
        // With the server stopped, the handshake callback still fires exactly once and TOKEN stays
        // empty. A later postSecurity then answers dataCallback with -10869601.
        server.stop();
        final List<Map<?, ?>> results = new ArrayList<>();
        GHomeHttp.handshake(context, new Callback() {
            @Override
            public void callback(Map<?, ?> map) {
                results.add(map);
            }
        });
        Await.until(() -> results.size() == 1);
        assertEquals("", Config.TOKEN);
        GHomeHttp.postSecurity(null, context, RequestConstant.getPayWeb(), new HashMap<String, String>(), dataCallback);
        assertEquals(-10869601, awaitAnswer()[0]);
    }

    @Test
    public void postSecurityAnswersDecryptedData() throws Exception {
        // The data delivered to GetDataCallback is the decrypted response body as a String, parsed
        // here as JSON that must contain a non-empty userid.
        GHomeHttp.postSecurity(null, context, Config.DOMAIN + "/v1/user/guestlogin", new HashMap<String, String>(), dataCallback);
        Object[] answer = awaitAnswer();
        assertEquals(0, answer[0]);
        assertTrue(new JSONObject((String) answer[2]).getString("userid").length() > 0);
    }

    @Test
    public void postSecurityRetriesAfterExpiredToken() throws Exception {
        handshake();
        String oldToken = Config.TOKEN;
        // Once the server rejects the current token, postSecurity must handshake again and resend
        // the request itself. The caller sees only code 0, the token changes, and counter index 2
        // rises by one.
        server.expireToken(oldToken);
        int errors = GHomeHttp.getResetkeyCount()[2];
        Map<String, String> params = new HashMap<>();
        params.put("command", "7");
        // The value holds a space and an ampersand, and the server's answer under "note" must give
        // it back unchanged, so parameters must survive encoding intact.
        params.put("Note", "a b&c");
        GHomeHttp.postSecurity(null, context, Config.DOMAIN + "/v1/extend", params, dataCallback);
        Object[] answer = awaitAnswer();
        assertEquals(0, answer[0]);
        assertEquals("a b&c", new JSONObject((String) answer[2]).getString("note"));
        assertNotEquals(oldToken, Config.TOKEN);
        assertEquals(errors + 1, GHomeHttp.getResetkeyCount()[2]);
    }

    @Test
    public void resetMakesANewKeyAndHandshake() {
        handshake();
        String key = Config.RANDOM_KEY;
        // reset replaces Config.RANDOM_KEY and clears TOKEN. A later handshake must then obtain a
        // fresh token.
        GHomeHttp.reset();
        assertNotEquals(key, Config.RANDOM_KEY);
        assertEquals("", Config.TOKEN);
        handshake();
        assertTrue(Config.TOKEN.length() > 0);
    }

    @Test
    public void getPostAndPostSign() {
        Map<String, String> params = new HashMap<>();
        params.put("orderid", "none");
        // A plain get passes the server's own code and message straight through: 1004 and "order
        // not found" for an unknown order.
        GHomeHttp.get(null, context, Config.DOMAIN + "/v1/gchannel/pay/orderstatus", params, httpCallback);
        Object[] answer = awaitAnswer();
        assertEquals(1004, answer[0]);
        assertEquals("order not found", answer[1]);

        // post with an empty body delivers the parsed response as a Map, whose "data" entry holds
        // the key text. postSign, given an AbstractHttpCallback<String>, delivers the raw JSON
        // string instead.
        GHomeHttp.post(null, context, RequestConstant.getPublickeyUrl(), "", httpCallback);
        answer = awaitAnswer();
        assertEquals(0, answer[0]);
        assertTrue(((String) ((Map<?, ?>) answer[2]).get("data")).contains("key"));

        GHomeHttp.postSign(null, context, RequestConstant.getPublickeyUrl(), null, "", "SIGN", new AbstractHttpCallback<String>() {
            @Override
            public void callback(int code, String message, String data) {
                answers.add(new Object[]{code, message, data});
            }
        }, null, false);
        answer = awaitAnswer();
        assertEquals(0, answer[0]);
        assertTrue(((String) answer[2]).startsWith("{\"key\""));
    }

    @Test
    public void cancelSilencesOnlyTheRequestsItsObjStartedBefore() throws Exception {
        // Two tag-7 requests and one "other" request are in flight when cancel("tag-7") runs, and
        // a new tag-7 request follows it. Exactly two answers must arrive: the "other" key
        // response and the later productlist. Neither earlier tag-7 request may answer, so cancel
        // only affects requests made before it.
        GHomeHttp.postSecurity("tag-7", context, Config.DOMAIN + "/v1/config/area", new HashMap<String, String>(), dataCallback);
        GHomeHttp.post("tag-7", context, RequestConstant.getPublickeyUrl(), "", httpCallback);
        GHomeHttp.post("other", context, RequestConstant.getPublickeyUrl(), "", httpCallback);
        GHomeHttp.cancel("tag-7");
        GHomeHttp.postSecurity("tag-7", context, Config.DOMAIN + "/v1/config/product", new HashMap<String, String>(), dataCallback);
        Await.until(() -> answers.size() == 2);
        // The sleep and the main-looper idle give any late callback from a cancelled request time
        // to land, so the size check would catch it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        String both = String.valueOf(answers.get(0)[2]) + answers.get(1)[2];
        assertTrue(both.contains("key") && both.contains("productlist") && !both.contains("arealist"));
    }

    @Test
    public void downloadSavesTheBodyOrFails() throws Exception {
        // The body is saved under the given name in the app's file stream directory, where it is
        // read back and checked for the text "MIG". A path the server lacks answers -100.
        GHomeHttp.download(null, context, RequestConstant.getPublickeyUrl(), "key.json", httpCallback);
        assertEquals(0, awaitAnswer()[0]);
        File file = context.getFileStreamPath("key.json");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("MIG"));

        GHomeHttp.download(null, context, Config.DOMAIN + "/nothing", "none", httpCallback);
        assertEquals(-100, awaitAnswer()[0]);
    }
}
