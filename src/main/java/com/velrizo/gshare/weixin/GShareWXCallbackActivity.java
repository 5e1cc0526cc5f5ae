/*
 * A bare activity that WeChat opens with a share result. It passes the intent to GShareInterface
 * and closes at once, so the user never sees a screen.
 */
package com.velrizo.gshare.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velrizo.gshare.GShareInterface;

/**
 * 微信回调页：微信把分享结果发到这里，交给 GShareInterface 处理后关闭。
 */
public class GShareWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GShareInterface.onCreateWXEntryActivity(this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that the handler, which reads getIntent, sees this result and
        // not the first one.
        setIntent(intent);
        GShareInterface.onNewIntentWXEntryActivity(this);
        finish();
    }
}
