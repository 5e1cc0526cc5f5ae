/*
 * Stand-in for the QQ SDK's Tencent: shareToQQ / shareToQzone start QQ's package with the share's
 * params (request codes 10103 / 10104) and remember the listener; onActivityResultData reports the
 * activity result for those codes to it, once: RESULT_OK complete (with the "result" extra),
 * RESULT_CANCELED cancel, any other code an error.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    private static final String QQ_PACKAGE_NAME = "com.tencent.mobileqq";
    private static final int REQUEST_QQ_SHARE = 10103;
    private static final int REQUEST_QZONE_SHARE = 10104;

    private static boolean sIsPermissionGranted = false;
    private static IUiListener sShareListener;

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    /** The host app's confirmation that the user agreed to its privacy terms; until then no instance is made. */
    public static void setIsPermissionGranted(boolean isGranted) {
        sIsPermissionGranted = isGranted;
    }

    /**
     * context and authorities are ignored in this stub, unlike the QQ SDK, which uses them when it
     * creates the instance.
     */
    public static Tencent createInstance(String appId, Context context, String authorities) {
        return sIsPermissionGranted ? new Tencent(appId) : null;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QZONE_SHARE);
    }

    private void share(Activity activity, Bundle params, IUiListener listener, int requestCode) {
        sShareListener = listener;
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE_NAME).putExtras(params);
        intent.putExtra("appid", mAppId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener target = listener != null ? listener : sShareListener;
        if ((requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) || target == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            target.onComplete(data == null ? null : data.getStringExtra("result"));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
        } else {
            target.onError(new UiError(resultCode, "share failed", null));
        }
        sShareListener = null;
        return true;
    }
}
