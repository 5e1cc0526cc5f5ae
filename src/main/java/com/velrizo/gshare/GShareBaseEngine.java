/*
 * Subclasses wrap one platform's share SDK: each receives its platform's configuration, then the
 * media to send, and reports the outcome through the listener. isInstall and onActivityResult have
 * defaults, so a minimal engine implements only onCreate and share.
 */
package com.velrizo.gshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velrizo.gshare.listener.GShareListener;
import com.velrizo.gshare.share_media.GShareBaseMedia;

/**
 * 三方平台SDK分享引擎的基类。GShareInterface 每次分享前以当前平台配置调用 onCreate，再调用 share。
 */
public abstract class GShareBaseEngine {

    /**
     * Engines that can tell whether their platform app is installed override this.
     */
    public boolean isInstall() {
        // An engine that does not override this is treated as not installed.
        return false;
    }

    /**
     * GShareInterface.onActivityResult hands every result to every engine. Engines whose SDK
     * answers through activity results override this.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * platform comes from GSharePlatformConfig.getPlatform; cast it to the matching subclass to
     * read its app ID or app key.
     */
    public abstract void onCreate(Context context, GSharePlatformConfig.GSharePlatform platform);

    public abstract void share(Activity activity, GShareBaseMedia shareMedia, GShareListener listener);
}
