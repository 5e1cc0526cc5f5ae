/*
 * Drives MainActivity through its public methods the way the game engine calls them. Results are
 * read back from log entries tagged "Unity" of the form "ghome_unity_message_receiver.<method>
 * <json>". unity() scans forward from seen, so each message is consumed once and in order. Other
 * tests cover the pay flow through PayActivity, the exit dialog, the floating icon's lifecycle,
 * permission toasts, and forwarding results to the GShare recording library.
 */
package com.nornetia.falloutshelter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galmera.offline.gameplus.callback.GameSDKCallback;
import com.galmera.offline.impl.ErrorCodeUtil;
import com.galmera.offline.pay.PayActivity;
import com.galmera.offline.singlegame.GameSDK;
import com.velrizo.gshare.GShareInterface;
import com.velrizo.gshare.listener.GShareRecordListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import testsupport.Await;
import testsupport.ServerTest;

/** MainActivity called as Unity calls it, answered through UnitySendMessage. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Index of the first "Unity" log item not yet consumed. It jumps past the matched item, so
     * unmatched messages logged before it are skipped and never read later.
     */
    private int seen;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The next message that reached the game's method, as JSON */
    private JSONObject unity(final String method) throws Exception {
        // The trailing space keeps one callback name from matching a longer name that starts with
        // the same text.
        final String prefix = "ghome_unity_message_receiver." + method + " ";
        final String[] message = new String[1];
        Await.until(() -> {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
            for (int i = seen; i < items.size(); i++) {
                if (items.get(i).msg.startsWith(prefix)) {
                    seen = i + 1;
                    message[0] = items.get(i).msg.substring(prefix.length());
                    return true;
                }
            }
            return false;
        });
        return new JSONObject(message[0]);
    }

    private JSONObject initAndLogin() throws Exception {
        activity.Initalize("g1");
        assertEquals(0, unity("GHInitializeCallback").getInt("code"));
        // The login data object is returned so callers can read userid.
        activity.Login();
        JSONObject login = unity("GHLoginCallback");
        assertEquals(0, login.getInt("code"));
        return login.getJSONObject("data");
    }

    @Test
    public void initializeLoginAndLogout() throws Exception {
        assertTrue(initAndLogin().getString("userid").length() > 0);
        // Logout keeps the activity running, but GetTicket then answers 1001 until Login succeeds
        // again.
        activity.Logout();
        assertEquals(0, unity("GHLogoutCallback").getInt("code"));
        assertFalse(activity.isFinishing());
        activity.GetTicket("g1", "3");
        assertEquals(1001, unity("GHGetTicketCallback").getInt("code"));
        activity.Login();
        assertEquals(0, unity("GHLoginCallback").getInt("code"));
        activity.GetTicket("g1", "3");
        assertEquals(0, unity("GHGetTicketCallback").getInt("code"));
    }

    @Test
    public void refusedInitializeFinishes() throws Exception {
        // With the server stopped, initializing answers -10869601 and also finishes the activity.
        server.stop();
        activity.Initalize("g1");
        assertEquals(-10869601, unity("GHInitializeCallback").getInt("code"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedLoginShowsItsMessageAndFinishes() throws Exception {
        // After this entry joins the server's banned list, Login toasts the message ErrorCodeUtil
        // gives for -10869602 and finishes, and nothing reaches the Unity log.
        server.bannedDevices.add("");
        activity.Login();
        Await.until(() -> activity.isFinishing());
        assertEquals(ErrorCodeUtil.getMessageByErrorCode("-10869602", ""), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void channelCode() throws Exception {
        activity.GetChannelCode();
        // channelcode is itself a JSON string inside the data object, so it is parsed a second
        // time.
        JSONObject channel = new JSONObject(unity("GHGetChannelCodeCallback").getJSONObject("data").getString("channelcode"));
        assertEquals("10", channel.getString("superChannel"));
        assertEquals("1001", channel.getString("subChannel"));
    }

    @Test
    public void configsTicketAndArea() throws Exception {
        initAndLogin();
        // After LoginArea("7"), later requests carry an X-AREA header of 7, read from the server's
        // last headers after GetProductConfig. A ticket obtained here is 32 characters long.
        activity.LoginArea("7");
        activity.GetProductConfig();
        assertTrue(unity("GHGetProductConfigCallback").getJSONObject("data").getString("productlist").contains("p1"));
        assertEquals("7", server.lastHeaders.get("X-AREA"));
        activity.GetAreaConfig();
        assertTrue(unity("GHGetAreaConfigCallback").getJSONObject("data").getString("arealist").contains("area 2"));
        activity.GetTicket("g1", "7");
        JSONObject ticket = unity("GHGetTicketCallback");
        assertEquals(0, ticket.getInt("code"));
        assertEquals(32, ticket.getJSONObject("data").getString("ticket").length());
    }

    /** Pays an order through the page that PayActivity loads, as its button would */
    private void pay(String orderId, boolean paid) throws Exception {
        activity.Pay(orderId, "1", "p1", "x");
        // Idling the main looper lets Pay start PayActivity before the started intent is read. The
        // page is fetched only so the server sees it, and its body is discarded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
        if (paid) {
            server.markPaid(orderId);
        }
        // 0 after markPaid plays a finished payment. -1 plays a cancel, which answers -10869609.
        pay.closeWindow(paid ? 0 : -1, orderId);
    }

    @Test
    public void payAndCheckOrder() throws Exception {
        initAndLogin();
        pay("o1", true);
        JSONObject result = unity("GHPayCallback");
        assertEquals(0, result.getInt("code"));
        assertEquals("o1", result.getJSONObject("data").getString("orderid"));
        pay("o2", false);
        assertEquals(-10869609, unity("GHPayCallback").getInt("code"));

        activity.GetTicket("g1", "1");
        String ticket = unity("GHGetTicketCallback").getJSONObject("data").getString("ticket");
        // Starts at 1 so the wait below ends only when the direct GameSDK login, using the ticket
        // from GetTicket, answers 0. PayCheckOrder then lists the paid order o1.
        final int[] login = {1};
        GameSDK.getInstance().login(activity, "g1", "1", "", ticket, new GameSDKCallback() {
            @Override
            public void callback(int code, String message, Map<String, String> data) {
                login[0] = code;
            }
        });
        Await.until(() -> login[0] == 0);
        activity.PayCheckOrder();
        JSONObject orders = unity("GHPayCheckOrderCallback");
        assertEquals(0, orders.getInt("code"));
        assertTrue(orders.getJSONObject("data").getString("orderList").contains("\"o1\""));
    }

    /**
     * Clicks the given button on the most recent AlertDialog, which ExitGame opened.
     */
    private void answerExitDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
    }

    @Test
    public void exitGameAndExtend() throws Exception {
        // The positive button answers 0 and returns the second ExitGame argument as "reason". The
        // negative button answers -10869613.
        activity.ExitGame("reason", "back key");
        answerExitDialog(DialogInterface.BUTTON_POSITIVE);
        JSONObject exit = unity("GHDoExtendExitGameCallback");
        assertEquals(0, exit.getInt("code"));
        assertEquals("back key", exit.getJSONObject("data").getString("reason"));
        activity.ExitGame("", "");
        answerExitDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-10869613, unity("GHDoExtendExitGameCallback").getInt("code"));

        activity.Initalize("g1");
        unity("GHInitializeCallback");
        // The command number comes back as a string with the kind, and the payload reaches the
        // server under "data" for that command. Empty kind and payload leave the server's record
        // for the command empty.
        activity.DoExtend(7, "kind", "share", "payload");
        JSONObject extend = unity("GHDoExtendCallback").getJSONObject("data");
        assertEquals("7", extend.getString("command"));
        assertEquals("share", extend.getString("kind"));
        assertEquals("payload", server.commands.get("7").get("data"));
        activity.DoExtend(8, "", "", "");
        assertEquals("8", unity("GHDoExtendCallback").getJSONObject("data").getString("command"));
        assertTrue(server.commands.get("8").isEmpty());
    }

    @Test
    public void floatIconFollowsResumeAndPauseUntilDestroy() {
        // The floating icon is the last child of the content view. Pause sets it to GONE and
        // resume to VISIBLE, and Destroy, once the looper idles, removes it from its parent.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View icon = content.getChildAt(content.getChildCount() - 1);
        assertEquals(View.VISIBLE, icon.getVisibility());
        controller.pause();
        assertEquals(View.GONE, icon.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, icon.getVisibility());
        activity.Destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, icon.getParent());
    }

    @Test
    public void networkAvailability() {
        // Robolectric starts with an active network. Clearing it makes IsNetworkAvailable return
        // false.
        assertTrue(activity.IsNetworkAvailable());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(activity.IsNetworkAvailable());
    }

    @Test
    public void permissionsAreAskedAndADenialToasts() {
        // Asks for storage and audio recording together. One denial in the result is enough to
        // show the toast.
        activity.CheckRequestGamePermission(0);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("部分权限未开启,游戏可能不能正常运行", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsReachTheShareLibrary() {
        final List<String> failures = new java.util.ArrayList<>();
        // startRecord requests the same two permissions. When both are denied, the listener's
        // start failure must fire, so MainActivity must forward the permission result to the
        // library. Once they are granted, startRecord launches a consent activity for result, and
        // cancelling it produces a second failure message.
        GShareInterface.initRecordService(activity);
        GShareRecordListener listener = new GShareRecordListener() {
            public void onStartRecordSuccess() { }
            public void onStartRecordFailed(String msg) { failures.add(msg); }
            public void onEndRecordSuccess(String path) { }
            public void onEndRecordFailed(String msg) { }
        };
        GShareInterface.startRecord(listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("存储权限、录音权限请求失败，录屏结束", failures.get(0));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        GShareInterface.startRecord(listener);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("录屏权限请求失败，录屏结束", failures.get(1));
    }
}
