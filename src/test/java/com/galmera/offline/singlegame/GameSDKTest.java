/*
 * Tests the GameSDK singleton: initialize, login by ticket, logout, the network check, award and
 * undelivered-order lists, and uploading and downloading save data. callback appends {code,
 * message, data} to answers, and answer waits for and removes the oldest entry. ticket gets a real
 * ticket by a guest login followed by a ticket request for game g1, area 1, both through
 * GHomeHttp.postSecurity. login hands that ticket to sdk.login and asserts code 0. Calls that need
 * a user must follow login, and after logout they answer -1.
 */
package com.galmera.offline.singlegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Context;

import com.galmera.offline.config.Config;
import com.galmera.offline.gameplus.callback.GameSDKCallback;
import com.galmera.offline.gameplus.callback.GetDataCallback;
import com.galmera.offline.impl.GHomeHttp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.PlatformServer;
import testsupport.Await;
import testsupport.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class GameSDKTest extends ServerTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One shared instance, so its state, such as userid, is whatever earlier calls left it.
     */
    private final GameSDK sdk = GameSDK.getInstance();
    private final List<Object[]> answers = new ArrayList<>();
    private final GameSDKCallback callback = new GameSDKCallback() {
        @Override
        public void callback(int code, String message, Map<String, String> data) {
            answers.add(new Object[]{code, message, data});
        }
    };

    private Object[] answer() {
        Await.until(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> data(Object[] answer) {
        // answer[2] is the data map given to GameSDKCallback. The cast is unchecked but matches
        // the callback's declared type.
        return (Map<String, String>) answer[2];
    }

    /** A ticket as the platform issues it to a signed-in player, for game g1 and area 1 */
    private String ticket() throws Exception {
        // A one-element array lets the anonymous callback store the result. It is set back to null
        // between the two requests, so the second wait ends only on the ticket answer. The guest
        // login answer is only waited for, never read.
        final String[] data = new String[1];
        GetDataCallback cb = new GetDataCallback() {
            @Override
            public void callback(int code, String message, String json) {
                data[0] = json;
            }
        };
        GHomeHttp.postSecurity(null, context, Config.DOMAIN + "/v1/user/guestlogin", new HashMap<String, String>(), cb);
        Await.until(() -> data[0] != null);
        data[0] = null;
        Map<String, String> params = new HashMap<>();
        params.put("gameid", "g1");
        params.put("areaid", "1");
        GHomeHttp.postSecurity(null, context, Config.DOMAIN + "/v1/user/ticket", params, cb);
        Await.until(() -> data[0] != null);
        return new JSONObject(data[0]).getString("ticket");
    }

    private Map<String, String> login() throws Exception {
        sdk.login(context, "g1", "1", "", ticket(), callback);
        Object[] answer = answer();
        assertEquals(0, answer[0]);
        return data(answer);
    }

    @Test
    public void initializeNeedsAnAppId() {
        // The activity is built but not set up. initialize answers 0 for a non-empty app id and -1
        // for an empty one.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        sdk.initialize(activity, "g1", callback);
        assertEquals(0, answer()[0]);
        sdk.initialize(activity, "", callback);
        assertEquals(-1, answer()[0]);
    }

    @Test
    public void loginByTicketAndLogout() throws Exception {
        Map<String, String> user = login();
        // The login data's docurl points at the test server, and sdk.userid is set to the returned
        // userid.
        assertTrue(user.get("docurl").startsWith(server.getBase()));
        assertEquals(user.get("userid"), sdk.userid);

        sdk.logout(callback);
        assertEquals(0, answer()[0]);
        sdk.requestAwardInfo(context, callback);
        assertEquals(-1, answer()[0]);
        sdk.uploadSavedata(context, "x", callback);
        assertEquals(-1, answer()[0]);
    }

    @Test
    public void loginRefusals() throws Exception {
        // An empty game id is refused locally with -2. A forged ticket gets the server's 1001
        // "invalid ticket". A genuine ticket for g1 presented under another game id is also
        // refused with 1001.
        sdk.login(context, "", "1", "", "t", callback);
        assertEquals(-2, answer()[0]);
        sdk.login(context, "g1", "1", "", "forged", callback);
        Object[] answer = answer();
        assertEquals(1001, answer[0]);
        assertEquals("invalid ticket", answer[1]);
        sdk.login(context, "other-game", "1", "", ticket(), callback);
        assertEquals(1001, answer()[0]);
    }

    /**
     * Sets the shadowed active network, or removes it when not connected, then asks the SDK. The
     * caller reads the resulting answer.
     */
    private void network(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED) : null);
        sdk.isNetworkAvailable(context, callback);
    }

    @Test
    public void isNetworkAvailable() {
        network(ConnectivityManager.TYPE_WIFI, true);
        // Wi-Fi reports "WiFi" and mobile reports "WWAN". With no active network the answer is
        // code -1, with "noNetwork" still given in the data map.
        assertEquals("WiFi", data(answer()).get("networkState"));
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("WWAN", data(answer()).get("networkState"));
        network(ConnectivityManager.TYPE_WIFI, false);
        Object[] answer = answer();
        assertEquals(-1, answer[0]);
        assertEquals("noNetwork", data(answer).get("networkState"));
    }

    @Test
    public void awardsAreListedUntilReported() throws Exception {
        // orderList is a JSON array string, so the id is matched with its quotes. Reporting the
        // award removes it, and the list becomes "[]".
        String userId = login().get("userid");
        server.grantAward(userId, "a1");
        sdk.requestAwardInfo(context, callback);
        assertTrue(data(answer()).get("orderList").contains("\"a1\""));
        sdk.reportAwardResult(context, Collections.singletonList("a1"), callback);
        assertEquals(0, answer()[0]);
        sdk.requestAwardInfo(context, callback);
        assertEquals("[]", data(answer()).get("orderList"));
    }

    @Test
    public void paidOrdersAreUndeliveredUntilReported() throws Exception {
        String userId = login().get("userid");
        Map<String, String> fields = new HashMap<>();
        fields.put("userid", userId);
        fields.put("productid", "p1");
        // The order is put straight into the server unpaid, so it is not listed. It appears only
        // after markPaid and disappears once reported.
        server.orders.put("o1", new PlatformServer.Order(fields));
        sdk.requestUndeliveredOrderInfo(context, callback);
        assertEquals("[]", data(answer()).get("orderList"));
        server.markPaid("o1");
        sdk.requestUndeliveredOrderInfo(context, callback);
        assertTrue(data(answer()).get("orderList").contains("\"o1\""));
        sdk.reportOrderResult(context, Arrays.asList("o1"), callback);
        assertEquals(0, answer()[0]);
        sdk.requestUndeliveredOrderInfo(context, callback);
        assertEquals("[]", data(answer()).get("orderList"));
    }

    @Test
    public void saveDataRoundTrip() throws Exception {
        login();
        // Includes 0 and 200 (a negative signed byte) so the round trip must keep raw bytes, not
        // text. An upload of a missing path answers -1, and the download's filePath must hold
        // exactly these bytes.
        byte[] bytes = {1, 2, 3, 0, (byte) 200};
        File file = new File(context.getFilesDir(), "save.bin");
        Files.write(file.toPath(), bytes);
        sdk.uploadSavedata(context, file.getPath(), callback);
        assertEquals(0, answer()[0]);
        sdk.uploadSavedata(context, file.getPath() + ".missing", callback);
        assertEquals(-1, answer()[0]);

        sdk.downloadSavedata(context, callback);
        Object[] answer = answer();
        assertEquals(0, answer[0]);
        assertArrayEquals(bytes, Files.readAllBytes(new File(data(answer).get("filePath")).toPath()));
    }
}
