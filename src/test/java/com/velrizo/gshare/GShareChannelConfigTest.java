/*
 * Serves a channel share config from a local PlatformServer and runs initChannelShareEnv against
 * it. Each test then checks which app IDs GSharePlatformConfig holds, and whether a WeChat share
 * goes through the WeChat SDK or through the system share. The server starts before each test and
 * stops after it, and the config is set on the server before any download. The config's defaults
 * fill in the platforms that a channel leaves out. A channel is matched by its id, or by package
 * name when the app's channel is not listed.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GSharePlatformType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;

import com.velrizo.gshare.share_media.GShareTextMedia;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/**
 * initChannelShareEnv against the channel config that the platform server stand-in serves, and
 * the app IDs it sets.
 */
@RunWith(RobolectricTestRunner.class)
public class GShareChannelConfigTest extends GShareTestBase {

    /**
     * Channel 1001 names another package and lists only platform IDs 0 and 2; channel 2002 names
     * this app's package and lists only 1. The asserts map IDs 0, 1 and 2 to WeChat, QQ and Weibo.
     */
    private static final String CONFIG = "{\"default_gshare_infos\":["
            + "{\"platform_id\":0,\"app_id\":\"wxDefault\"},{\"platform_id\":1,\"app_id\":\"qqDefault\"}],"
            + "\"channels_gshare_infos\":["
            + "{\"channel_id\":\"1001\",\"package_name\":\"com.other.game\",\"signature\":\"0f3c\",\"gshare_infos\":["
            + "{\"platform_id\":0,\"app_id\":\"wx1001\"},{\"platform_id\":2,\"app_id\":\"wb1001\"}]},"
            + "{\"channel_id\":\"2002\",\"package_name\":\"com.nornetia.falloutshelter\","
            + "\"signature\":\"2faead694b5eff65585076a0a925f97f\",\"gshare_infos\":["
            + "{\"platform_id\":1,\"app_id\":\"qq2002\"}]}]}";

    private final PlatformServer server = new PlatformServer();
    private String configUrl;

    @Before
    public void startServer() throws Exception {
        // start() returns the server's base URL, and the config path is appended to it.
        configUrl = server.start() + "/share/config";
        server.shareConfig = CONFIG;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Calls initChannelShareEnv and waits for the download it starts.
     */
    private void initChannelShareEnv() throws Exception {
        // Threads alive before the call are recorded, so only threads started by
        // initChannelShareEnv are joined. Each join waits at most 5 seconds, so a stuck download
        // lets the test reach its asserts instead of hanging.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        GShareInterface.initChannelShareEnv(activity, configUrl);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(5000);
            }
        }
    }

    /**
     * Signs the app with the certificate "3082", whose MD5 is 2faead694b5eff65585076a0a925f97f.
     */
    private void signApp() {
        // Replaces the signatures on the package info that the shadow PackageManager holds for
        // this app, so later signature checks read "3082".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};
    }

    private static GShareTextMedia text() {
        GShareTextMedia text = new GShareTextMedia();
        text.setText("一起来玩");
        return text;
    }

    private static String appId(GSharePlatformType platformType) {
        // Reads the ID straight from the platform config, so it reflects both the downloaded
        // config and the setters.
        return GSharePlatformConfig.getPlatform(platformType).m_strAppID;
    }

    @Test
    public void takesTheChannelsAppIdsWithDefaultsForTheRestAndChecksItsSignature() throws Exception {
        shareInterface();
        // Here the app resolves to channel 1001. WeChat and Weibo take that channel's IDs, and QQ,
        // which 1001 lacks, takes the default.
        initChannelShareEnv();
        assertEquals(asList("wx1001", "qqDefault", "wb1001"), asList(appId(WEIXIN_PLATFORM), appId(QQ_PLATFORM), appId(SINA_WB_PLATFORM)));

        // set app IDs: an empty one keeps the ID there was
        GShareInterface.setQQAppID("");
        // The asserts on WEIXIN_CIRCLE and QZONE show that each shares its vendor's ID. The empty
        // QQ ID left qqDefault in place.
        GShareInterface.setWXAppID("wxGame");
        assertEquals(asList("wxGame", "qqDefault"), asList(appId(WEIXIN_CIRCLE_PLATFORM), appId(QZONE_PLATFORM)));

        // the app's signature is not the channel's: WeChat is shared through the system share
        installWeChat();
        // The app now carries the "3082" signature, but the share still goes to the system chooser
        // and reports complete, not open.
        signApp();
        shareInterface().doShareWithVendorSDK(activity, WEIXIN_PLATFORM, text(), listener);
        Intent share = nextSystemShare();
        assertEquals("com.tencent.mm", share.getComponent().getPackageName());
        assertEquals(asList("complete WEIXIN_PLATFORM"), results);
    }

    @Test
    public void fallsBackToThePackageNameForAChannelNotInTheConfig() throws Exception {
        // Channel 3003 is not in the config, so the lookup falls back to the package name, which
        // matches channel 2002.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("APPLICATION_CHANNEL", "3003");
        shareInterface();
        initChannelShareEnv();
        assertEquals(asList("wxDefault", "qq2002"), asList(appId(WEIXIN_PLATFORM), appId(QQ_PLATFORM)));
        // Neither channel 2002 nor the defaults have a Weibo entry, so Weibo's ID stays null.
        assertNull(appId(SINA_WB_PLATFORM));

        // the channel's signature is the MD5 of the app's certificate: WeChat is shared through its SDK
        installWeChat();
        signApp();
        shareInterface().doShareWithVendorSDK(activity, WEIXIN_PLATFORM, text(), listener);
        // WeChat is started directly rather than through a chooser, and the listener hears open
        // instead of complete.
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(asList("open WEIXIN_PLATFORM"), results);
    }
}
