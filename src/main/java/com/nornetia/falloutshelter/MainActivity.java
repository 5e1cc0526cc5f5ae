/*
 * Connects a Unity game to the GHome and GameSDK libraries. Unity calls the public methods, most
 * of which post work to the UI thread and call the matching SDK method. Each result comes back
 * asynchronously as a JSON string built by CallbackToJson and sent with UnitySendMessage to the
 * object named in UnityCallbackObj. Every lifecycle override calls super and then forwards the
 * event to GHome, and pause and resume also hide and show the floating icon. Several calls store
 * their arguments in shared fields (m_gameId, m_areaId and the pay fields), which the posted
 * runnables read later.
 */
package com.nornetia.falloutshelter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.velrizo.sdk.GHome;
import com.velrizo.sdk.common.IGHomeApi;
import com.galmera.offline.gameplus.callback.GameSDKCallback;
import com.galmera.offline.gameplus.utils.ManifestUtil;
import com.galmera.offline.singlegame.GameSDK;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Name of the Unity GameObject that receives every UnitySendMessage below. Each result goes to
     * a named method on it, such as GHLoginCallback.
     */
    private static String UnityCallbackObj = "ghome_unity_message_receiver";

    private final static String LOG_TAG = "com.nornetia.falloutshelter";

    /**
     * Set in onCreate and passed to every GHome and GameSDK call, so all bridge methods need
     * onCreate to have run first.
     */
    private Activity m_activity;
    /**
     * Application context, used only by IsNetworkAvailable.
     */
    private Context m_context;

    /**
     * JSON keys that CallbackToJson writes for the result code, the message and the nested data
     * object.
     */
    private static String CODE      = "code";
    private static String MESSAGE   = "msg";
    private static String DATA      = "data";

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult only checks the grants
     * when a result carries this code.
     */
    private static final int APP_REQUEST_CODE           = 0x1;

    public static final int EVENT_ACCOUNT_LOGOUT        = 0x1;	// 账号退出事件
    public static final int EVENT_GAME_FORCE_CLOSE      = 0x2;	// 游戏强退事件
    public static final int EVENT_ACCOUNT_CHANGED       = 0x3;    // 账号切换事件

    /**
     * Turns an SDK callback into one JSON object with code, msg and a nested data object that
     * holds each map entry as a string. A null map still produces an empty data object, so (0,
     * "ok", null) gives code 0, msg "ok" and data {}. On JSONException it returns an empty string,
     * and callers still forward that string to Unity.
     */
    String CallbackToJson(int code, String msg, Map<String, String> data) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(CODE, code);
            jsonObject.put(MESSAGE, msg);
            JSONObject dataObject = new JSONObject();
            if(null != data) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    dataObject.put(entry.getKey(), entry.getValue());
                }
            }
            jsonObject.put(DATA, dataObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void
    onCreate(Bundle savedInstanceState)
    {
        // super runs first so the Unity player is set up before the SDK is created against this
        // activity.
        super.onCreate(savedInstanceState);
        m_activity = this;
        m_context = this.getApplicationContext();

        // Creates the GHome singleton for this activity. The lifecycle forwards and the API calls
        // below all go through the same getInstance().
        GHome.getInstance().create(m_activity);
    }

    @Override
    protected void
    onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GHome.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GHome.getInstance().pause(m_activity);
        // Posted to the UI thread and paired with showFloatIcon in onResume, so the icon is
        // visible only while the activity is in the foreground.
        hideFloatIcon();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // GHome sees every permission result, including requests it made itself. The check below
        // reacts only to APP_REQUEST_CODE.
        GHome.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);

        if (APP_REQUEST_CODE == requestCode) {
            boolean bAllPermissionOpen = true;

            // Stops at the first denial. An empty grantResults array, which Android delivers when
            // the request is interrupted, leaves the flag true, so no toast appears.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    bAllPermissionOpen = false;
                    break;
                }
            }

            if (bAllPermissionOpen == false) {
                // Warns that some permissions are off and that the game may not run properly. The
                // game still continues.
                Toast.makeText(m_activity, "部分权限未开启,游戏可能不能正常运行", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GHome.getInstance().onRestart(m_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GHome.getInstance().resume(m_activity);
        // Shows the floating icon again on each resume.
        showFloatIcon();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GHome.getInstance().onStart(m_activity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GHome.getInstance().stop(m_activity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        GHome.getInstance().onWindowFocusChanged(this, hasFocus);
    }

    private boolean Is4399Package() {
        String packageName = getPackageName();
        Log.d(LOG_TAG, "packageName: " + packageName);

        return packageName.equals("com.nornetia.falloutshelter.m4399");
    }

    private boolean IsBiliPackage() {
        String packageName = getPackageName();
        Log.d(LOG_TAG, "packageName: " + packageName);

        return packageName.equals("com.nornetia.falloutshelter.bilibili");
    }

    /////////////////////////////////////////////////////////////////////////////////
    // IntegratedPlatform sdk job

    public void CheckRequestGamePermission(int rst) {
        // Runtime permissions exist only from API 23 (M), so on older devices this does nothing.
        // The fixed list is filtered, and only the permissions that are neither granted nor
        // flagged for a rationale are requested under APP_REQUEST_CODE.
        Log.d(LOG_TAG, "CheckRequestGamePermission, SDK version: " + android.os.Build.VERSION.SDK_INT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = GetAllPermissionNeeded(rst);
            List<String> permissionsShowApply = new ArrayList<>();

            // Walks the list backwards so that remove(i) never shifts an index not yet visited. A
            // permission with a rationale flag is dropped from the request and listed for the
            // toast instead. For example, with storage granted and audio denied without a
            // rationale, only RECORD_AUDIO is requested.
            for (int i = permissionsNeeded.size() - 1; i >= 0; --i) {
                String permission = permissionsNeeded.get(i);
                Boolean shouldShowRequest = false;

                int grantRst = checkSelfPermission(permission);
                shouldShowRequest = shouldShowRequestPermissionRationale(permission);

                Log.d(LOG_TAG, "Permission :" + permission + ", check rst: " + grantRst + ", showRequest: " + shouldShowRequest);
                if (grantRst == PackageManager.PERMISSION_GRANTED || shouldShowRequest == true) {
                    permissionsNeeded.remove(i);
                }

                if (shouldShowRequest == true) {
                    permissionsShowApply.add(permission);
                }
            }

            Log.d(LOG_TAG, "CheckRequestGamePermission permissionsNeeded " + permissionsNeeded.size());

            // The rationale toast appears only when at least one other permission still needs
            // requesting. If every missing permission wants a rationale, nothing is shown or
            // requested.
            if (permissionsNeeded.size() > 0) {

                if (permissionsShowApply.size() > 0) {
                    // Asks the user to enable permissions manually, then appends each permission
                    // name after ", ".
                    String toastText = "保证游戏正常运行,请手动打开权限 ";
                    for (int i = 0; i < permissionsShowApply.size(); ++i) {
                        toastText += ", " + permissionsShowApply.get(i);
                    }
                    Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
                }

                String[] arrayPermission = new String[permissionsNeeded.size()];
                permissionsNeeded.toArray(arrayPermission);

                Log.d(LOG_TAG, "request permissions :" + Arrays.toString(arrayPermission));

                requestPermissions(arrayPermission, APP_REQUEST_CODE);
            }
        }
    }
    /**
     * Returns a new mutable list on each call, holding external storage write and audio recording.
     * CheckRequestGamePermission removes entries from it in place.
     */
    private static List<String> GetAllPermissionNeeded(int rst) {
        List<String> res = new ArrayList<String>();
        res.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        res.add(Manifest.permission.RECORD_AUDIO);
        return res;
    }

    public void Initalize(String gameId) {
        // Stored in a field so the runnable can read it on the UI thread. GetTicket overwrites the
        // same field.
        m_gameId = gameId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "GHome run Initalize");
                GHome.getInstance().initialize(m_activity, m_gameId, new IGHomeApi.Callback() {
                    @Override
                    public void callback(int i, String msg, Map<String, String> map) {
                        String json = CallbackToJson(i, msg, map);
                        Log.i(LOG_TAG, "InitResult. code: " + i + ", msg: " + json);

                        UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHInitializeCallback", json);

                        // A negative code closes the activity, but only after Unity has been sent
                        // the result. Zero and positive codes keep the game running.
                        if (i != 0 && i < 0) {
                            finish();
                        }
                    }
                });
            }
        });
    }

    public void GetChannelCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The two channel values are nested as a JSON string under data.channelcode, so
                // Unity has to parse data a second time. A JSONException only prints a stack
                // trace, and in that case Unity gets no GHGetChannelCodeCallback.
                String superChannel = ManifestUtil.getApplicationSuperChannel();
                String subChannel = ManifestUtil.getApplicationChannel();

                try {
                    JSONObject channelObj = new JSONObject();
                    channelObj.put("superChannel", superChannel);
                    channelObj.put("subChannel", subChannel);

                    Map<String, String> dataMap = new HashMap<>();
                    dataMap.put("channelcode", channelObj.toString());

                    String json = CallbackToJson(0, "ok", dataMap);
                    Log.i(LOG_TAG, "GetChannelCode: " + json);
                    UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHGetChannelCodeCallback", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts GHome login. Depending on the package name and the result code, the callback may
     * close the activity instead of reporting to Unity.
     */
    public void Login() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().login(m_activity, new IGHomeApi.Callback() {
                    @Override
                    public void callback(int i, String msg, Map<String, String> map) {
                        // Non-zero codes go through ordered checks. On the first package name any
                        // failure closes the activity. On the second, only the code compared in
                        // that branch does. The last branch shows msg and closes for packages not
                        // already caught. Every other failure, and every success, reaches Unity as
                        // GHLoginCallback.
                        if (i != 0) {
                            if (Is4399Package()) {
                                Log.i(LOG_TAG, "4399 package, exit. LoginResultCode: " + i);
                                finish();
                                return;
                            } else if (IsBiliPackage() && i == -10869608) {
                                Log.i(LOG_TAG, "bilibili package, exit. LoginResultCode: " + i);
                                finish();
                                return;
                            } else if (i == -10869602) {
                                Log.i(LOG_TAG, "Exit! . LoginResultCode: " + i + ",msg: " + msg);
                                Toast.makeText(m_activity, msg, Toast.LENGTH_LONG).show();
                                finish();
                                return;
                            }
                        }

                        String json = CallbackToJson(i, msg, map);
                        Log.i(LOG_TAG, "LoginResult: " + json);
                        UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHLoginCallback", json);
                    }
                });
            }
        });
    }

    /**
     * Logs out through GHome and relays every result code, success or failure, as
     * GHLogoutCallback.
     */
    public void Logout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().logout(m_activity, new IGHomeApi.Callback() {
                    @Override
                    public void callback(int i, String msg, Map<String, String> map) {
                        String json = CallbackToJson(i, msg, map);
                        Log.i(LOG_TAG, "LogoutResult: " + json);
                        UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHLogoutCallback", json);
                    }
                });
            }
        });
    }

    /**
     * Fetches the product configuration and relays every result as GHGetProductConfigCallback.
     */
    public void GetProductConfig() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().getProductConfig(m_activity, new IGHomeApi.Callback() {
                    @Override
                    public void callback(int i, String msg, Map<String, String> map) {
                        String json = CallbackToJson(i, msg, map);
                        Log.i(LOG_TAG, "GetAreaResult: " + json);
                        UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHGetProductConfigCallback", json);
                    }
                });
            }
        });
    }

    /**
     * Fetches the area configuration and relays every result as GHGetAreaConfigCallback.
     */
    public void GetAreaConfig() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().getAreaConfig(m_activity, new IGHomeApi.Callback() {
                    @Override
                    public void callback(int i, String msg, Map<String, String> map) {
                        String json = CallbackToJson(i, msg, map);
                        Log.i(LOG_TAG, "GetAreaResult: " + json);
                        UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHGetAreaConfigCallback", json);
                    }
                });
            }
        });
    }

    /**
     * These fields are shared across calls: m_gameId with Initalize, and m_areaId with Pay and
     * LoginArea. Each public call writes them on the caller's thread, and the posted runnable
     * reads whatever value is current when it runs.
     */
    private String m_gameId;
    private String m_areaId;
    /**
     * Requests a ticket for the given game and area and relays it as GHGetTicketCallback.
     */
    public void GetTicket(String gameId, String areaId) {
        this.m_gameId = gameId;
        this.m_areaId = areaId;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().getTicket(m_activity, m_gameId, m_areaId, new IGHomeApi.Callback() {
                    @Override
                    public void callback(int i, String msg, Map<String, String> map) {
                        String json = CallbackToJson(i, msg, map);
                        Log.i(LOG_TAG, "GetTicketResult: " + json);
                        UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHGetTicketCallback", json);
                    }
                });
            }
        });
    }

    /**
     * These fields hold Pay's arguments until the UI-thread runnable passes them to GHome.pay.
     */
    private String m_orderId;
    private String m_productId;
    private String m_extend;
    /**
     * Stores every argument in a field, including areaId in the shared m_areaId, then starts
     * payment and relays the result as GHPayCallback.
     */
    public void Pay(String orderId, String areaId, String productId, String extend) {
        this.m_orderId = orderId;
        this.m_areaId = areaId;
        this.m_productId = productId;
        this.m_extend = extend;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().pay(m_activity, m_orderId, m_areaId, m_productId, m_extend, new IGHomeApi.Callback() {
                    @Override
                    public void callback(int i, String msg, Map<String, String> map) {
                        String json = CallbackToJson(i, msg, map);
                        Log.i(LOG_TAG, "LogoutResult: " + json);
                        UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHPayCallback", json);
                    }
                });
            }
        });
    }

    /**
     * Uses GameSDK rather than GHome to request undelivered order information, and relays the
     * result as GHPayCheckOrderCallback.
     */
    public void PayCheckOrder() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameSDK.getInstance().requestUndeliveredOrderInfo(m_activity, new GameSDKCallback() {
                    @Override
                    public void callback(int i, String msg, Map<String, String> map) {
                        String json = CallbackToJson(i, msg, map);
                        Log.i(LOG_TAG, "PayCheckOrderResult: " + json);
                        UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHPayCheckOrderCallback", json);
                    }
                });
            }
        });
    }

    /**
     * Unlike most bridge methods, this calls GHome directly on the calling thread. An empty name
     * sends null data, and any other name sends a single entry mapping name to extendData. A null
     * name throws at equals.
     */
    public void ExitGame(String name, String extendData) {
        Map<String, String> data = new HashMap<String,String>();
        if(name.equals("")){
            data = null;
        } else {
            data.put(name, extendData);
        }
        GHome.getInstance().doExtend(m_activity, IGHomeApi.EXTEND_COMMAND_EXIT_PAGE, data, new IGHomeApi.Callback() {
            @Override
            public void callback(int i, String msg, Map<String, String> map) {
                Log.i(LOG_TAG, "IGHomeApi.EXTEND_COMMAND_EXIT_PAGE: " + i);
                // Only code 0 and the one other code compared here are forwarded. Any other result
                // is only logged, and Unity gets no GHDoExtendExitGameCallback.
                if (i == 0 || i == -10869613) {
                    String json = CallbackToJson(i, msg, map);
                    Log.i(LOG_TAG, "GHDoExtendExitGameCallback: " + json);
                    UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHDoExtendExitGameCallback", json);
                }
            }
        });
    }

    /**
     * Runs on the calling thread and builds the data map. If both name and extendData are empty,
     * data is null. If only name is empty, data is {"data": extendData}. Otherwise it is {name:
     * type, "data": extendData}, so ("vip", "level", "3") gives vip=level and data=3. A name of
     * "data" has its type overwritten by extendData.
     */
    public void DoExtend(final int command, String name, String type, String extendData) {
        Map<String, String> data = new HashMap<String,String>();
        if(name.equals("")){
            if(extendData.equals("")){
                data = null;
            } else {
                data.put("data", extendData);
            }
        } else {
            data.put(name, type);
            data.put("data", extendData);
        }

        GHome.getInstance().doExtend(m_activity, command, data, new IGHomeApi.Callback() {
            @Override
            public void callback(int i, String msg, Map<String, String> map) {
                // Uses the same filter as ExitGame: only the two accepted codes reach Unity as
                // GHDoExtendCallback.
                if(i == 0 || i == -10869613) {
                    String json = CallbackToJson(i, msg, map);
                    Log.i(LOG_TAG, "GetAreaResult: " + json);
                    UnityPlayer.UnitySendMessage(UnityCallbackObj, "GHDoExtendCallback", json);
                }
            }
        });
    }

    /**
     * Public, so Unity can call it as well as onResume. It is always posted to the UI thread.
     */
    public void showFloatIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().showFloatIcon(m_activity, true, 0);
            }
        });
    }

    /**
     * The same GHome call as showFloatIcon, with the visibility flag set to false.
     */
    public void hideFloatIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().showFloatIcon(m_activity, false, 0);
            }
        });
    }

    /**
     * Runs only when called explicitly, because this activity does not override onDestroy to call
     * it.
     */
    public void Destroy(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().destroy(m_activity);
            }
        });
    }

    /**
     * Updates the shared m_areaId and reports the area to GHome with an empty third argument. No
     * callback is registered, so Unity gets no reply.
     */
    public void LoginArea(String areaid){
        m_areaId = areaid;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GHome.getInstance().loginArea(m_activity, m_areaId, "");
            }
        });
    }

    /**
     * The one-element array lets the anonymous callback write a result that the method can return.
     * The method returns true only if the callback ran with code 0 before the return statement,
     * and returns false if it has not run by then.
     */
    public boolean IsNetworkAvailable() {
        final boolean[] available = {false};
        GameSDK.getInstance().isNetworkAvailable(m_context, new GameSDKCallback() {
            @Override
            public void callback(int i, String msg, Map<String, String> map) {
                available[0] = (i == 0);
            }
        });
        return available[0];
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to GHome after the Unity player has handled it.
        GHome.getInstance().onActivityResult(m_activity, requestCode, resultCode, data);
    }

    /////////////////////////////////////////////////////////////////////////////////
}
