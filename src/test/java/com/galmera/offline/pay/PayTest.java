/*
 * Tests the payment flow from PayImpl.goPayActivity through PayActivity to the result callback.
 * The pay helper passes an OrderModel, builds the PayActivity from the intent that call started,
 * and fetches the URL its WebView loaded straight from the test server, as the web view would.
 * Each test then calls closeWindow with a result and order id, as the page's buttons do. It checks
 * the code, msg and ret captured by the callback, plus the activity and dialog state. setUp
 * completes a handshake first, because the page URL carries Config.TOKEN.
 */
package com.galmera.offline.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.galmera.offline.config.Config;
import com.galmera.offline.gameplus.utils.ResourceFinder;
import com.galmera.offline.impl.GHomeHttp;
import com.galmera.offline.impl.RequestConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import testsupport.Await;
import testsupport.ServerTest;

@RunWith(RobolectricTestRunner.class)
public class PayTest extends ServerTest {
    /**
     * The value mixes '=', '&', a space and a non-ASCII character, so the extend field must pass
     * through the cipher, the server's order record and the returned ret map unchanged.
     */
    private static final String EXTEND = "a=1&b=2 三";
    private Activity game;
    /**
     * Boxed so that null means no result yet. Tests wait for it to become non-null, or assert it
     * is still null where no result may come.
     */
    private Integer code;
    private String msg;
    private Map<String, String> ret;
    private String url;
    private String page;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback is a no-op. Readiness is judged by TOKEN becoming non-empty instead.
        GHomeHttp.handshake(game, map -> { });
        Await.until(() -> !Config.TOKEN.isEmpty());
    }

    /** goPayActivity as the SDK calls it; the PayActivity that it starts, its page fetched as the web view would */
    private PayActivity pay(String orderId, String codeKey) throws Exception {
        // Cleared on every call, because one test runs pay twice and must not read the first
        // result as the second.
        code = null;
        PayImpl.goPayActivity(game, "u1", orderId, "a1", "p1", EXTEND, (c, m, data) -> {
            code = c;
            msg = m;
            ret = data;
        }, new OrderModel("u1", orderId, "a1", "p1", EXTEND, codeKey));
        // getNextStartedActivity returns the intent that goPayActivity started. The WebView is the
        // first child of the content view, and its last loaded URL is the pay page.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        url = shadowOf((WebView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return pay;
    }

    @Test
    public void pageShowsTheSignedOrderFromTheCipher() throws Exception {
        pay("o1", "");
        assertTrue(url, url.startsWith(RequestConstant.getPayWeb() + "?cipher="));
        assertTrue(url, url.contains("&token=" + Config.TOKEN + "&sign="));
        assertTrue(page, page.contains("order o1, product p1, area a1, user u1"));
        assertTrue(page, page.contains("gameplus.closeWindow(0, 'o1')") && page.contains("gameplus.closeWindow(-1, 'o1')"));
        // codekey is stored as an empty string, not dropped, when "" is passed. The TreeMap only
        // copies Map.of so the comparison is plain map equality.
        Map<String, String> expected = new TreeMap<>(Map.of("userid", "u1", "orderid", "o1", "areaid", "a1",
                "productid", "p1", "extend", EXTEND, "codekey", ""));
        assertEquals(expected, server.orders.get("o1").fields);
    }

    @Test
    public void paidOrderEndsWithCodeZeroAndTheOrder() throws Exception {
        // With a null code key, a paid order ends with code 0 and a ret map without codekey, and
        // the activity finishes. getLatestDialog must be non-null here, so a dialog was shown
        // while the order was checked, and it must be dismissed by the end.
        PayActivity pay = pay("o2", null);
        server.markPaid("o2");
        pay.closeWindow(0, "o2");
        Await.until(() -> code != null);
        assertEquals(0, (int) code);
        assertEquals("支付成功。", msg);
        assertEquals(Map.of("orderid", "o2", "areaid", "a1", "productid", "p1", "extend", EXTEND, "userid", "u1"), ret);
        assertTrue(pay.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void paidOrderWithCodeKeyIsScanPay() throws Exception {
        // The same paid flow with a non-empty code key yields -10869638 instead of 0.
        PayActivity pay = pay("o3", "qr1");
        server.markPaid("o3");
        pay.closeWindow(0, "o3");
        Await.until(() -> code != null);
        assertEquals(-10869638, (int) code);
    }

    @Test
    public void cancelledOrNoOrderEndsAtOnce() throws Exception {
        // A result of -1 answers -10869609, and an empty order id answers -10869604. Both come
        // after one looper idle with no server wait, and neither shows a dialog.
        pay("o4", "").closeWindow(-1, "o4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-10869609, (int) code);
        pay("o5", "").closeWindow(0, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-10869604, (int) code);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unpaidOrderWaitsInTheDialogUntilTheReturnButton() throws Exception {
        // For an unpaid order, the dialog's return button starts disabled and grey, labelled with
        // a positive count in parentheses. After ten seconds of looper time it shows the bare
        // label, is clickable and turns red. code is still null until it is clicked, which answers
        // -10869604 and dismisses the dialog.
        pay("o6", "").closeWindow(0, "o6");
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button back = dialog.findViewById(ResourceFinder.getId(game, "gl_pay_check_order_status_return_game_btn_id"));
        assertTrue(back.getText().toString().matches("返回游戏\\([1-9][0-9]*\\)"));
        assertFalse(back.isClickable());
        assertEquals(game.getColor(ResourceFinder.getColorId(game, "btn_grey_disable")), ((ColorDrawable) back.getBackground()).getColor());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("返回游戏", back.getText().toString());
        assertTrue(back.isClickable());
        assertEquals(game.getColor(ResourceFinder.getColorId(game, "btn_red_bg")), ((ColorDrawable) back.getBackground()).getColor());
        assertNull(code);

        back.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-10869604, (int) code);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyWithNoPageBackAsksAndOkFails() throws Exception {
        PayActivity pay = pay("o7", "");
        // The back key is consumed (onKeyDown returns true) and opens a confirmation alert. No
        // result is sent until its positive button is clicked, which answers -10869604 and
        // finishes the activity.
        assertTrue(pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否结束支付返回游戏？", shadowOf(ask).getMessage().toString());
        assertNull(code);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-10869604, (int) code);
        assertTrue(pay.isFinishing());
    }
}
