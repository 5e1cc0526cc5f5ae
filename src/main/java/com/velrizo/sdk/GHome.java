/*
 * The game's entry into the platform: it sets up the secure channel, signs in a guest, reads
 * configs, fetches area tickets, pays, runs extension commands and draws a floating icon. There is
 * one shared instance, and every call answers through an IGHomeApi.Callback with a code, 0 for
 * success, a message and a string map. initialize has to finish first, because it fixes the app id
 * and opens the session that the secure requests use, and the area from loginArea goes into later
 * requests through Config. Share results from activity callbacks are passed on to GShareInterface.
 */
package com.velrizo.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galmera.offline.config.Config;
import com.galmera.offline.gameplus.callback.Callback;
import com.galmera.offline.gameplus.callback.GetDataCallback;
import com.galmera.offline.gameplus.utils.JsonUtils;
import com.galmera.offline.gameplus.utils.ManifestUtil;
import com.galmera.offline.impl.ErrorCodeUtil;
import com.galmera.offline.impl.GHomeHttp;
import com.galmera.offline.pay.OrderModel;
import com.galmera.offline.pay.PayCallback;
import com.galmera.offline.pay.PayImpl;
import com.velrizo.gshare.GShareInterface;
import com.velrizo.sdk.common.IGHomeApi;

import java.util.HashMap;
import java.util.Map;

/**
 * The platform SDK's entry for the game: sign-in, configs, tickets, pay and extension commands,
 * each answered through an IGHomeApi.Callback.
 */
public class GHome {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static GHome instance;

    private Activity mActivity;
    /**
     * Set by a successful login and cleared by logout; pay sends whatever value it holds, null
     * included.
     */
    private String mUserId;
    /**
     * Created on the first showFloatIcon that shows the icon, and removed by destroy.
     */
    private View mFloatIcon;

    public static GHome getInstance() {
        if (instance == null) {
            instance = new GHome();
        }
        return instance;
    }

    public void create(Activity activity) {
        mActivity = activity;
        // Forgets any icon, so the next show builds a new one for this activity.
        mFloatIcon = null;
        ManifestUtil.init(activity);
    }

    /**
     * The game id is the app id of every request; code 0 once the secure session stands.
     */
    public void initialize(Activity activity, String gameId, final IGHomeApi.Callback callback) {
        // Set before the handshake so that it is already in place when the handshake and later
        // requests run.
        Config.APP_ID = gameId;
        GHomeHttp.handshake(activity, new Callback() {
            @Override
            public void callback(Map<?, ?> map) {
                if (map != null && "0".equals(map.get("code"))) {
                    callback.callback(0, "", null);
                } else {
                    // A missing reply gives -10869601 and a reply whose code is not "0" gives
                    // -10869602; the message for either comes from ErrorCodeUtil.
                    String code = map == null ? "-10869601" : "-10869602";
                    callback.callback(Integer.parseInt(code), ErrorCodeUtil.getMessageByErrorCode(code, ""), null);
                }
            }
        });
    }

    /**
     * A secure post whose decrypted data, a JSON object, is the callback's map.
     */
    private void request(Activity activity, String path, Map<String, String> params, final IGHomeApi.Callback callback) {
        // The path is added to Config.DOMAIN, so callers pass only the path, such as
        // "/v1/user/ticket".
        GHomeHttp.postSecurity(this, activity, Config.DOMAIN + path, params, new GetDataCallback() {
            @Override
            public void callback(int code, String message, String data) {
                // Only code 0 parses the data, so on failure the callback gets a null map and must
                // not read it.
                callback.callback(code, message, code == 0 ? JsonUtils.getMapFromJsonString(data) : null);
            }
        });
    }

    /**
     * Guest sign-in by this device.
     */
    public void login(Activity activity, final IGHomeApi.Callback callback) {
        request(activity, "/v1/user/guestlogin", new HashMap<String, String>(), new IGHomeApi.Callback() {
            @Override
            public void callback(int code, String msg, Map<String, String> data) {
                if (code == 0) {
                    // Stored before the caller hears of the result, so pay made from inside the
                    // callback already sees the id.
                    mUserId = data.get("userid");
                }
                callback.callback(code, msg, data);
            }
        });
    }

    public void logout(Activity activity, IGHomeApi.Callback callback) {
        // Local only: no server call is made, and GHomeHttp.reset clears the channel state, so the
        // answer is always 0 at once.
        mUserId = null;
        GHomeHttp.reset();
        callback.callback(0, "", null);
    }

    public void getProductConfig(Activity activity, IGHomeApi.Callback callback) {
        request(activity, "/v1/config/product", new HashMap<String, String>(), callback);
    }

    public void getAreaConfig(Activity activity, IGHomeApi.Callback callback) {
        request(activity, "/v1/config/area", new HashMap<String, String>(), callback);
    }

    /**
     * A ticket of the signed-in player for the game's area, as GameSDK.login takes it.
     */
    public void getTicket(Activity activity, String gameId, String areaId, IGHomeApi.Callback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("gameid", gameId);
        params.put("areaid", areaId);
        request(activity, "/v1/user/ticket", params, callback);
    }

    public void pay(Activity activity, String orderId, String areaId, String productId, String extend, final IGHomeApi.Callback callback) {
        // The same fields go both to the order model and as separate arguments to the pay
        // activity.
        OrderModel order = new OrderModel(mUserId, orderId, areaId, productId, extend, "");
        PayImpl.goPayActivity(activity, mUserId, orderId, areaId, productId, extend, new PayCallback() {
            @Override
            public void callback(int code, String msg, Map<String, String> data) {
                callback.callback(code, msg, data);
            }
        }, order);
    }

    /**
     * EXTEND_COMMAND_EXIT_PAGE asks the player whether to leave: yes 0, no -10869613. Any other
     * command goes with its data to the platform server.
     */
    public void doExtend(Activity activity, int command, final Map<String, String> data, final IGHomeApi.Callback callback) {
        if (command == IGHomeApi.EXTEND_COMMAND_EXIT_PAGE) {
            // The dialog cannot be cancelled, so only its two buttons can close it and exactly one
            // answer is sent, carrying the caller's data unchanged.
            new AlertDialog.Builder(activity)
                    .setMessage("确定要退出游戏吗？")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.callback(0, "", data);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.callback(-10869613, ErrorCodeUtil.getMessageByErrorCode("-10869613", ""), data);
                        }
                    })
                    .show();
            return;
        }
        // Copies the data so that the added "command" key never changes the caller's map; null
        // data sends only the command.
        Map<String, String> params = data == null ? new HashMap<String, String>() : new HashMap<>(data);
        params.put("command", String.valueOf(command));
        request(activity, "/v1/extend", params, callback);
    }

    /**
     * The platform's floating icon over the activity, shown or hidden; position 0 is the top left,
     * 1 the top right.
     */
    public void showFloatIcon(Activity activity, boolean show, int position) {
        if (mFloatIcon == null) {
            if (!show) {
                return;
            }
            // 48 dp in pixels: on a screen of density 2.0 the square is 96 px.
            int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
            mFloatIcon = new View(activity);
            mFloatIcon.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
            // position is read only when the icon is created, so a later call with another
            // position does not move it.
            activity.addContentView(mFloatIcon, new FrameLayout.LayoutParams(size, size,
                    Gravity.TOP | (position == 1 ? Gravity.RIGHT : Gravity.LEFT)));
        }
        // GONE also frees the icon's space in the layout, unlike INVISIBLE.
        mFloatIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void destroy(Activity activity) {
        if (mFloatIcon != null) {
            ((ViewGroup) mFloatIcon.getParent()).removeView(mFloatIcon);
            mFloatIcon = null;
        }
        mActivity = null;
    }

    /**
     * The area that every later request carries.
     */
    public void loginArea(Activity activity, String areaId, String extend) {
        // Only the area is stored, in Config; no request is made here.
        Config.AREA_ID = areaId;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Lets the share SDKs receive the results of the screens they opened.
        GShareInterface.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        GShareInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void resume(Activity activity) {
    }

    public void pause(Activity activity) {
    }

    public void stop(Activity activity) {
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }
}
