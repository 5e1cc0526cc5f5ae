/*
 * Contract of the single-game SDK: initialization, login and logout, a network check, award and
 * order reporting, save-data upload and download, and lookup of undelivered orders. Every
 * operation answers through a GameSDKCallback instead of a return value.
 */
package com.galmera.offline.singlegame;

import android.app.Activity;
import android.content.Context;

import com.galmera.offline.gameplus.callback.GameSDKCallback;

import java.util.List;

public interface GameSDKInterface {
    void initialize(Activity activity, String appId, GameSDKCallback callback);

    void login(Context context, String appid, String areaid, String groupid, String ticket, GameSDKCallback callback);

    void logout(GameSDKCallback callback);

    void isNetworkAvailable(Context context, GameSDKCallback callback);

    void reportAwardResult(Context context, List<String> orderidlist, GameSDKCallback callback);

    void reportOrderResult(Context context, List<String> orderidlist, GameSDKCallback callback);

    void requestAwardInfo(Context context, GameSDKCallback callback);

    void uploadSavedata(Context context, String upfilepath, GameSDKCallback callback);

    void downloadSavedata(Context context, GameSDKCallback callback);

    void requestUndeliveredOrderInfo(Context context, GameSDKCallback callback);
}
