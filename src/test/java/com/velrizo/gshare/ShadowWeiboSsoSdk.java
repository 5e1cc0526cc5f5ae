/*
 * A Robolectric shadow for the Weibo sign-on class. It gives the class's static initializer and
 * constructor empty bodies, records the app key that initConfig receives, and answers a visitor
 * login at once with an empty info object.
 */
package com.velrizo.gshare;

import com.weibo.ssosdk.VisitorLoginListener;
import com.weibo.ssosdk.WeiboSsoSdk;
import com.weibo.ssosdk.WeiboSsoSdkConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Weibo SDK's sign-on part loads an Android-only native library; this shadow does nothing in
 * its place and keeps the app key that the SDK configures it with.
 */
@Implements(className = "com.weibo.ssosdk.WeiboSsoSdk", isInAndroidSdk = false)
public class ShadowWeiboSsoSdk {

    /**
     * Static and never cleared here, so it holds the key from the latest initConfig in this JVM.
     */
    static String appKey;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected static boolean initConfig(WeiboSsoSdkConfig config) {
        appKey = config.getAppKey(false);
        return true;
    }

    @Implementation
    protected void visitorLogin(VisitorLoginListener listener) {
        // The listener runs synchronously, before visitorLogin returns.
        listener.handler(new WeiboSsoSdk.VisitorLoginInfo());
    }
}
