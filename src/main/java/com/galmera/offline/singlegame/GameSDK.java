/*
 * Singleton client for a game backend that handles login, reward and order reporting, and
 * save-file upload and download over HTTP. login copies userid, gtoken and docurl from the server
 * reply into instance fields, and later calls read them. The report and info requests need a
 * non-empty gtoken, and the save-file calls need a non-empty docurl, so login must succeed first;
 * logout clears these fields. Each network call is handed to GLRequestExecutor.doAsync as an
 * anonymous request whose onSuccess and onFailure answer through the GameSDKCallback, so the
 * public method returns before the result arrives.
 */
package com.galmera.offline.singlegame;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galmera.offline.gameplus.callback.GameSDKCallback;
import com.galmera.offline.gameplus.utils.CacheDirectoryUtils;
import com.galmera.offline.gameplus.utils.EncoderUtil;
import com.galmera.offline.gameplus.utils.GLRequestExecutor;
import com.galmera.offline.gameplus.utils.IMEIUtil;
import com.galmera.offline.gameplus.utils.JsonUtils;
import com.galmera.offline.gameplus.utils.ManifestUtil;
import com.galmera.offline.gameplus.utils.log.ConsoleAdapter;
import com.galmera.offline.gameplus.utils.log.Log;
import com.galmera.offline.gameplus.utils.network.GLGetRequest;
import com.galmera.offline.gameplus.utils.network.GLPostRequest;
import com.galmera.offline.gameplus.utils.network.GLPutRequest;
import com.galmera.offline.gameplus.utils.network.Http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GameSDK implements GameSDKInterface {

	static String TAG = "GameSDK";

	/**
	 * Session values written only in login's onSuccess and cleared by logout; the other methods
	 * use gtoken and docurl to check whether a user is logged in.
	 */
	String userid;
	String gtoken;
	private String areaId;
	private String groupId;
	String docurl;
	private String appId;
	private String version_gameapp;
	private String version_sdk;

	/**
	 * Shared instance that holds the session state; it is created lazily by getInstance.
	 */
	private static GameSDK instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call, so
	 * session fields persist between calls.
	 */
	public static GameSDK getInstance() {
		if (instance == null) {
			instance = new GameSDK();
		}
		return instance;
	}
	
	@Override
	public void initialize(Activity activity, String appId, GameSDKCallback callback) {
		Log.addAdapter(new ConsoleAdapter(0));
		Log.info(TAG, "initialize start");
		// A null or empty appId is rejected with code -1 and the stored appId is left unchanged;
		// otherwise the value is stored and code 0 is reported right away, with no network call.
		if (appId != null && !appId.equals("")) {
			this.appId = appId;
			callback.callback(0, "initialize success.", null);
			Log.info(TAG, "initialize success");
		} else {
			Log.info(TAG, "initialize -> appId do not exit.");
			callback.callback(-1, "appId do not exit.", null);
		}
	}

	@Override
	public void login(Context context, String appid, String areaid, String groupid, String ticket,
					  GameSDKCallback callback) {
		Log.info(TAG, "login start");
		// login takes its own appid and stores it, so it does not depend on initialize having run;
		// an empty appid yields -2, unlike the -1 the other guards use.
		if (appid != null && !appid.equals("")) {
			appId = appid;
			areaId = areaid;
			groupId = groupid;
			version_gameapp = ManifestUtil.getApkVersionCode(context);
			// Fixed SDK version string that is sent in the login query alongside the app's
			// manifest version code.
			version_sdk = "1.0.0.1";
			String deviceid = IMEIUtil.getDeviceIdAndroidId(context);
			StringBuilder stringBuilder = new StringBuilder();
			// Only the ticket goes through EncoderUtil.encode; the other values are appended as
			// they are. groupid is stored but not sent. The result looks like
			// LOGIN_URL?ticket=<encoded>&appid=<appid>&areaid=<areaid>&deviceid=<id>&version_gameapp=<code>&version_sdk=1.0.0.1.
			stringBuilder.append(Config.LOGIN_URL).append("?").append("ticket=").append(EncoderUtil.encode(ticket)).append("&").
					append("appid=").append(appid).append("&").append("areaid=").append(areaid).append("&").
					append("deviceid=").append(deviceid).append("&").append("version_gameapp=").
					append(version_gameapp).append("&").append("version_sdk=").append(version_sdk);
			String url = stringBuilder.toString();
			Log.info(TAG, "login url->" + url);
			// The request runs asynchronously, so userid, gtoken and docurl stay unset until
			// onSuccess runs; calling another method straight after login returns can still hit
			// the not-logged-in branch.
			GLRequestExecutor.doAsync(new GLGetRequest(context,null, url) {
				
				@Override
				protected void onSuccess(int code, Map<?, ?> data) {
					super.onSuccess(code, data);
					Log.info(TAG, "login success callback->code = " + code + "data = " + data.toString());
					// The reply's "data" entry is a JSON string; it is parsed into a flat map, the
					// three session fields are read from it, and the whole parsed map is passed to
					// the caller.
					Map<String, String> map = JsonUtils.getMapFromJsonString(((HashMap<String, String>) data).get("data"));
					userid = map.get("userid");
					gtoken = map.get("gtoken");
					docurl = map.get("docurl");
					callback.callback(code, "login success", map);
				}

				@Override
				protected void onFailure(Map<?, ?> data) {
					super.onFailure(data);
					// Defaults used when the failure map is null or lacks a key; "code" arrives as
					// a String and is parsed to an int.
					int errorCode = -1;
					String errorMsg = "login fail";
					if (data != null) {
						if (data.containsKey("code")) {
							errorCode = Integer.parseInt((String) data.get("code"));
						}
						if (data.containsKey("message")) {
							errorMsg = (String) data.get("message");
						}
					}
					// The raw failure map is forwarded to the caller as is, and it may be null.
					callback.callback(errorCode, errorMsg, (Map<String, String>) data);
					Log.info(TAG, "login success callback->errorCode = " + errorCode + "errorMsg = " + errorMsg
							+ ",data=" + ((data == null) ? "null" : data.toString()));
				}
			});
		} else {
			callback.callback(-2, "appid is empty,please initialize appid", null);
			Log.info(TAG, "login ->appid is empty,please initialize appid");
		}
	}

	/**
	 * Clears the login and app identifiers so every gtoken- or docurl-guarded method answers -1
	 * until the next login. groupId and the version fields are kept. It always reports code 0.
	 */
	@Override
	public void logout(GameSDKCallback callback) {
		userid = null;
		areaId = null;
		appId = null;
		gtoken = null;
		docurl = null;
		callback.callback(0, "logout success!", null);
		Log.info(TAG, "logout success ");

	}

	/**
	 * Runs synchronously: the callback fires before the method returns, with a map whose single
	 * "networkState" key is "WiFi", "WWAN" or "noNetwork".
	 */
	@Override
	public void isNetworkAvailable(Context context, GameSDKCallback callback) {
		Log.info(TAG, "isNetworkAvailable start");
		Map<String, String> networkMap = new HashMap<String, String>();
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			// Falls through to "noNetwork" when there is no ConnectivityManager, no active
			// network, or the network is not connected.
			if (netInfo != null && netInfo.isConnected()) {
				if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
					// Any connected type other than TYPE_WIFI, such as mobile data, is reported as
					// "WWAN".
					String networkState = (netInfo.getType() == ConnectivityManager.TYPE_WIFI) ? "WiFi" : "WWAN";
					networkMap.put("networkState", networkState);
					callback.callback(0, "Network Is Available", networkMap);
					Log.info(TAG, "isNetworkAvailable networkState->" + networkMap);
					return;
				}
			}
		}
		networkMap.put("networkState", "noNetwork");
		callback.callback(-1, "Network Is Not Available", networkMap);
		Log.info(TAG, "isNetworkAvailable networkState->Network Is Not Available");
	}


	@Override
	public void reportAwardResult(Context context, List<String> orderidlist, GameSDKCallback callback) {
		Log.info(TAG, "reportAwardResult start ");
		// gtoken stands for a logged-in session here; without it the caller gets -1 and no request
		// is made.
		if (gtoken != null && !gtoken.equals("")) {
			// The order ids are serialised to one JSON string by JsonUtils.getJsonFromList under
			// the field name "orderId" and sent as the single orderList parameter.
			String orderList = JsonUtils.getJsonFromList("orderId", orderidlist);

			// A TreeMap keeps the keys sorted, so iterating it to build the body visits appId,
			// gtoken, orderList in that order.
			TreeMap<String, String> postParams = new TreeMap<>();
			postParams.put("gtoken", gtoken);
			postParams.put("appId", appId);
			postParams.put("orderList", orderList);
			String postBody = Http.getHttpPostStr(postParams);
			Log.info(TAG, "reportAwardResult start run GLPostRequest-> url=" + Config.REPORT_AWARD_RESULT_URL
					+ ",postStr=" + ((postParams == null) ? "null" : postParams.toString()));
			GLRequestExecutor.doAsync(new GLPostRequest(context, Config.REPORT_AWARD_RESULT_URL,
					postBody, null) {
				@Override
				protected void onSuccess(int code, Map<?, ?> data) {
					super.onSuccess(code, data);
					Log.info(TAG, "reportAwardResult GLPostRequest success callback->code=" +
							code + ",data=" + ((data == null) ? "null" : data.toString()));
					// The server's code and raw response map are passed straight to the caller.
					callback.callback(code, "request success", (Map<String, String>) data);
				}

				@Override
				protected void onFailure(Map<?, ?> data) {
					super.onFailure(data);
					int errorCode = -1;
					String errorMsg = "request failed";
					if (data != null) {
						if (data.containsKey("code")) {
							errorCode = Integer.parseInt((String) data.get("code"));
						}
						if (data.containsKey("message")) {
							errorMsg = (String) data.get("message");
						}
					}
					callback.callback(errorCode, errorMsg, (Map<String, String>) data);
					Log.info(TAG, "reportAwardResult GLPostRequest failed callback->data="
							+ ((data == null) ? "null" : data.toString()));
				}

			});
			// Logged once the request is queued, not when it finishes.
			Log.info(TAG, "reportAwardResult finished");
		} else {
			callback.callback(-1, "user not login,please login before any operation", null);
			Log.info(TAG, "reportAwardResult ->appid is empty,please initialize appid");
		}
	}

	@Override
	public void reportOrderResult(Context context, List<String> orderidlist, GameSDKCallback callback) {
		Log.info(TAG, "reportOrderResult start ");
		if (gtoken != null  && !gtoken.equals("")) {
			String orderList = JsonUtils.getJsonFromList("orderId", orderidlist);
			TreeMap<String, String> postParams = new TreeMap<>();
			postParams.put("gtoken", gtoken);
			postParams.put("appId", appId);
			postParams.put("orderList", orderList);
			String postBody = Http.getHttpPostStr(postParams);
			Log.info(TAG, "reportOrderResult start run GLPostRequest-> url=" + Config.REPORT_ORDER_RESULT_URL
					+ ",postStr=" + postBody);
			GLRequestExecutor.doAsync(new GLPostRequest(context, null, Config.REPORT_ORDER_RESULT_URL,
					postBody, null) {
				@Override
				protected void onFailure(Map<?, ?> data) {
					super.onFailure(data);
					int errorCode = -1;
					String errorMsg = "request failed";
					if (data != null) {
						if (data.containsKey("code")) {
							errorCode = Integer.parseInt((String) data.get("code"));
						}
						if (data.containsKey("message")) {
							errorMsg = (String) data.get("message");
						}
					}
					callback.callback(errorCode, errorMsg, (Map<String, String>) data);
					Log.info(TAG, "reportOrderResult GLPostRequest failed callback->data="
							+ ((data == null) ? "null" : data.toString()));
				}

				@Override
				protected void onSuccess(int code, Map<?, ?> data) {
					super.onSuccess(code, data);
					callback.callback(code, "request success", (Map<String, String>) data);
					Log.info(TAG, "reportOrderResult GLPostRequest success callback->code=" + code+ ",data=" +
							((data == null) ? "null" : data.toString()));
				}
			});
			Log.info(TAG, "reportOrderResult finished");
		} else {
			callback.callback(-1, "user not login,please login before any operation", null);
			Log.info(TAG, "reportOrderResult ->appid is empty,please initialize appid");
		}
	}


	@Override
	public void requestAwardInfo(Context context, GameSDKCallback callback) {
		Log.info(TAG, "requestAwardInfo start ");
		if (gtoken != null && !gtoken.equals("")) {
			TreeMap<String, String> awardinfo = new TreeMap<>();
			awardinfo.put("gtoken", gtoken);
			awardinfo.put("appId", appId);
			awardinfo.put("areaId", areaId);
			awardinfo.put("platform", "1");
			// The same encoder used for POST bodies builds the query string from the sorted keys
			// appId, areaId, gtoken, platform, with platform fixed to "1".
			String url = Config.REQUEST_AWARDINFO_URL + "?" + Http.getHttpPostStr(awardinfo);
			Log.info(TAG, "requestAwardInfo start run GLGetRequest-> url=" + url);
			GLRequestExecutor.doAsync(new GLGetRequest(context, url) {

				@Override
				protected void onSuccess(int code, Map<?, ?> data) {
					super.onSuccess(code, data);
					Log.info(TAG, "requestAwardInfo GLGetRequest success callback->code=" + code + ",data="
							+ ((data == null) ? "null" : data.toString()));
					// On success the caller always gets code 0 and a map whose "orderList" key
					// holds the "productList" value taken from the reply's JSON "data" string; if
					// "data" is missing, the map is empty.
					Map<String, String> orderList = new HashMap<>();
					if (data != null && data.containsKey("data")) {
						String jsonData = JsonUtils.getValue((String) data.get("data"), "productList");
						orderList.put("orderList", jsonData);
					}
					callback.callback(0, "request success", orderList);
				}

				@Override
				protected void onFailure(Map<?, ?> data) {
					super.onFailure(data);
					int errorCode = -1;
					String errorMsg = "request failed";
					if (data != null) {
						if (data.containsKey("code")) {
							errorCode = Integer.parseInt((String) data.get("code"));
						}
						if (data.containsKey("message")) {
							errorMsg = (String) data.get("message");
						}
					}
					callback.callback(errorCode, errorMsg, (Map<String, String>) data);
					Log.info(TAG, "requestAwardInfo GLGetRequest failed callback->data="
							+ ((data == null) ? "null" : data.toString()));

				}
			});
			Log.info(TAG, "requestAwardInfo finished");
		} else {
			callback.callback(-1, "user not login,please login before any operation", null);
			Log.info(TAG, "requestAwardInfo ->appid is empty,please initialize appid");
		}
	}


	@Override
	public void uploadSavedata(Context context, String upfilepath, GameSDKCallback callback) {
		Log.info(TAG, "uploadSavedata start ");
		if (docurl != null && !docurl.equals("")) {
			Map<String, String> head = new HashMap<>();
			head.put("X-Auth-Token", gtoken);
			Log.info(TAG, "uploadSavedata start run GLGetRequest-> header=" + head.toString()
					+ ",docurl=" + docurl + ",filePath=" + upfilepath);
			// PUT of the file at upfilepath to docurl; the final false is passed through to
			// GLPutRequest unchanged.
			GLRequestExecutor.doAsync(new GLPutRequest(context, head,
					docurl, upfilepath, false) {
				@Override
				protected void onSuccess(int code, Map<?, ?> data) {
					super.onSuccess(code, data);
					// Success is reported as 0 whatever code the server returned.
					callback.callback(0, "file upload success", (Map<String, String>) data);
					Log.info(TAG, "uploadSavedata  GLPutRequest success callback->code=" +
							code + ",data=" + ((data == null) ? "null" : data.toString()));
				}

				@Override
				protected void onFailure(Map<?, ?> data) {
					super.onFailure(data);
					int errorCode = -1;
					String errorMsg = "file upload failed";
					if (data != null) {
						if (data.containsKey("code")) {
							errorCode = Integer.parseInt((String) data.get("code"));
						}
						if (data.containsKey("message")) {
							errorMsg = (String) data.get("message");
						}
					}
					callback.callback(errorCode, errorMsg,
							(data == null) ? null : (Map<String, String>) data);
					Log.info(TAG, "uploadSavedata  GLPutRequest onFailure callback->errorCode="
							+ errorCode + ",errorMsg=" + errorMsg);
				}
			});
			Log.info(TAG, "uploadSavedata finished");
		} else {
			callback.callback(-1, "user not login,please login before any operation", null);
			Log.info(TAG, "uploadSavedata -> user not login,please login before any operation");
		}
	}

	@Override
	public void downloadSavedata(Context context, GameSDKCallback callback) {
		Log.info(TAG, "downloadSavedata start ");
		Map<String, String> head = new HashMap<>();
		head.put("X-Auth-Token", gtoken);
		// The header and cache path are built before the login check, so the cache directory is
		// looked up even when the call ends in the not-logged-in branch.
		String savePath = CacheDirectoryUtils.getCacheDirectory(context, "data").getPath();
		if (docurl != null && !docurl.equals("")) {
			Log.info(TAG, "downloadSavedata start run GLGetRequest-> header=" + head.toString()
					+ ",docurl=" + docurl + ",downfilepath=" + savePath);
			GLRequestExecutor.doAsync(new GLGetRequest(context, head,
					docurl, false, savePath) {
				@Override
				protected void onSuccess(int code, Map<?, ?> data) {
					super.onSuccess(code, data);
					// The response map is cast to a HashMap and gets an added "filePath" entry
					// with the folder the file was saved into, so the caller knows where to read
					// it.
					Map<String, String> dataTemp = (HashMap<String, String>) data;
					dataTemp.put("filePath", savePath);
					callback.callback(0, "down success", dataTemp);
					Log.info(TAG, "downloadSavedata  GLGetRequest success callback->code=" +
							code + ",data=" + ((data == null) ? "null" : data.toString()));
				}

				@Override
				protected void onFailure(Map<?, ?> data) {
					super.onFailure(data);
					int errorCode = -1;
					String errorMsg = "down fail";
					if (data != null) {
						if (data.containsKey("code")) {
							errorCode = Integer.parseInt((String) data.get("code"));
						}
						if (data.containsKey("message")) {
							errorMsg = (String) data.get("message");
						}
					}
					callback.callback(errorCode, errorMsg, (data == null) ?
							null : (Map<String, String>) data);
					Log.info(TAG, "downloadSavedata  GLGetRequest onFailure callback->errorCode="
							+ errorCode + ",errorMsg=" + errorMsg);

				}
			});
			Log.info(TAG, "downloadSavedata finished");
		} else {
			callback.callback(-1, "user not login,please login before any operation", null);
			Log.info(TAG, "downloadSavedata -> user not login,please login before any operation");
		}
	}

	@Override
	public void requestUndeliveredOrderInfo(Context context, GameSDKCallback callback) {
		Log.info(TAG, "requestUndeliveredOrderInfo start ");
		if (gtoken != null && !gtoken.equals("")) {
			TreeMap<String, String> undeliveredOrderInfo = new TreeMap<>();
			undeliveredOrderInfo.put("gtoken", gtoken);
			undeliveredOrderInfo.put("appId", appId);
			undeliveredOrderInfo.put("areaId", areaId);
			undeliveredOrderInfo.put("platform", "1");
			String url = Config.REQUEST_UNDELIVERED_ORDERINFO_URL + "?" + Http.getHttpPostStr(undeliveredOrderInfo);
			Log.info(TAG, "requestUndeliveredOrderInfo start run GLGetRequest-> url=" + url);
			GLRequestExecutor.doAsync(new GLGetRequest(context, url) {
				@Override
				protected void onSuccess(int code, Map<?, ?> data) {
					super.onSuccess(code, data);
					Map<String, String> orderList = new HashMap<>();
					if (data != null && data.containsKey("data")) {
						String jsonData = JsonUtils.getValue((String) data.get("data"), "productList");
						orderList.put("orderList", jsonData);
					}
					// Code 0 is reported even if the server's code differs; an empty map means the
					// reply had no "data" entry.
					callback.callback(0, "request success", orderList);
					Log.info(TAG, "requestUndeliveredOrderInfo GLGetRequest success callback->code="
							+ code + ",data=" + ((data == null) ? "null" : data.toString()));
				}

				@Override
				protected void onFailure(Map<?, ?> data) {
					super.onFailure(data);
					int errorCode = -1;
					String errorMsg = "request failed";
					if (data != null) {
						if (data.containsKey("code")) {
							errorCode = Integer.parseInt((String) data.get("code"));
						}
						if (data.containsKey("message")) {
							errorMsg = (String) data.get("message");
						}
					}
					callback.callback(errorCode, errorMsg, (Map<String, String>) data);
					Log.info(TAG, "requestUndeliveredOrderInfo GLGetRequest onFailure callback->errorCode="
							+ errorCode + ",errorMsg=" + errorMsg + ",data=" + ((data == null) ?
							"null" : data.toString()));

				}
			});
			Log.info(TAG, "requestUndeliveredOrderInfo finished");
		} else {
			callback.callback(-1, "user not login,please login before any operation", null);
			Log.info(TAG, "requestUndeliveredOrderInfo -> user not login,please login before any operation");
		}
	}

}
