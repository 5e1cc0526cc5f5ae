/*
 * Checks that a Weibo share registers the app key with the Weibo SSO SDK only on first use,
 * through ShadowWeiboSsoSdk, which records the key it is given. Weibo is not installed, so both
 * shares end in the not-installed error.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GSharePlatformType.SINA_WB_PLATFORM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static java.util.Arrays.asList;

import com.velrizo.gshare.share_media.GShareTextMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * doShareWithVendorSDK to Sina Weibo through the Weibo SDK, as far as it runs here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWeiboSsoSdk.class, instrumentedPackages = "com.weibo.ssosdk")
public class GShareSinaWBShareTest extends GShareTestBase {

    @Test
    public void registersTheAppKeySetAndReportsWeiboNotInstalled() {
        GShareInterface.setSinaWBAppKey("2045436852");
        shareInterface().doShareWithVendorSDK(activity, SINA_WB_PLATFORM, new GShareTextMedia(), listener);
        // The shadow holds the key that was set just before the first share.
        assertEquals("2045436852", ShadowWeiboSsoSdk.appKey);

        // registered once: the next share starts at once
        ShadowWeiboSsoSdk.appKey = null;
        // The key was cleared above, so a null here shows the second share registered nothing.
        shareInterface().doShareWithVendorSDK(activity, SINA_WB_PLATFORM, new GShareTextMedia(), listener);
        assertNull(ShadowWeiboSsoSdk.appKey);
        assertEquals(asList("error SINA_WB_PLATFORM 新浪微博APP未安装。", "error SINA_WB_PLATFORM 新浪微博APP未安装。"), results);
    }
}
