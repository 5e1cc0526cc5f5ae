/*
 * Robolectric tests that call doShareWithVendorSDK for each platform and media type and check what
 * leaves the app. They check the activities started on the application or the activity, the
 * chooser's entries, the JPEG files written to the external files directory, and the listener
 * events collected in results. The QQ and WeChat cases also play the other side. They feed an
 * activity result back through GShareInterface.onActivityResult, or a WeChat response intent into
 * the app's entry activity, so each expected results list fixes both the events and their order.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GSharePlatformType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKMusicMedia;
import com.velrizo.gshare.share_media.GShareVendorSDKVideoMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * doShareWithVendorSDK: the platform SDKs, the fallback to the system share, the chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class GShareVendorShareTest extends GShareTestBase {

    /**
     * Web page media with a URL, title and description; the chooser offers this type to QQ and
     * Qzone as well as to WeChat and Weibo.
     */
    private static GShareWebMedia web() {
        GShareWebMedia media = new GShareWebMedia();
        media.setWebPageUrl("https://game.example/event");
        media.setTitle("避难所活动");
        media.setDescription("快来领奖");
        return media;
    }

    /**
     * The url may be remote or a local path. In the chooser test a remote URL is offered to the
     * WeChat pair only, and a file under the external files directory to Weibo only.
     */
    private static GShareVendorSDKVideoMedia video(String url) {
        GShareVendorSDKVideoMedia media = new GShareVendorSDKVideoMedia();
        media.setVideoUrl(url);
        return media;
    }

    /**
     * The intent WeChat sends with a share response to the app's entry, its package + ".wxapi.WXEntryActivity".
     */
    private Intent weChatResponse(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        // Only a failed send carries an error text, which the listener's error then shows after
        // the code, as in "weixin share error (-3):failed".
        resp.errStr = errCode == BaseResp.ErrCode.ERR_SENT_FAILED ? "failed" : null;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The wrapper reports WeChat's package name, so the SDK marks the intent as sent from
        // WeChat. The start itself still lands on app, where Robolectric records it instead of
        // launching anything.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The recorded intent is taken back and given the WeChat message token before it is
        // delivered to the entry.
        return shadowOf(app).getNextStartedActivity().putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    }

    /**
     * Counts only names made of digits plus .jpg: 1234.jpg counts, while clip.mp4 or a1.jpg do
     * not.
     */
    private List<String> jpegsSaved() {
        List<String> names = new ArrayList<>();
        for (String name : app.getExternalFilesDir(null).list()) {
            if (name.matches("\\d+\\.jpg")) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void fallsBackToTheSystemShareWhenTheAppIdIsUnset() {
        // WeChat is installed but no WeChat app id is set. The share is expected to go to WeChat's
        // image activity through the system share, save one JPEG and still report complete.
        install("com.tencent.mm");
        shareInterface().doShareWithVendorSDK(activity, WEIXIN_PLATFORM, vendorImage(), listener);

        Intent share = nextSystemShare();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        assertEquals("image/*", share.getType());
        assertEquals("看我的基地", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, jpegsSaved().size());
        assertEquals(asList("complete WEIXIN_PLATFORM"), results);
    }

    @Test
    public void sharesToQQAndQzoneThroughTheQQSdk() {
        // The first share runs before QQ is installed and yields the not-installed error that
        // heads the expected results.
        GShareInterface.setQQAppID("1101");
        shareInterface().doShareWithVendorSDK(activity, QQ_PLATFORM, web(), listener);
        install("com.tencent.mobileqq");
        shareInterface().doShareWithVendorSDK(activity, QQ_PLATFORM, web(), listener);
        // The stub Tencent starts QQ for a result, with request code 10103 for QQ and 10104 for
        // Qzone, carrying the share bundle plus the app id set above.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10103, started.requestCode);
        assertEquals("com.tencent.mobileqq", started.intent.getPackage());
        assertEquals(1, started.intent.getIntExtra("req_type", 0));
        assertEquals("https://game.example/event", started.intent.getStringExtra("targetUrl"));
        assertEquals("1101", started.intent.getStringExtra("appid"));
        // The result goes back through GShareInterface to the listener: RESULT_OK becomes
        // complete, and RESULT_CANCELED with null data below becomes cancel.
        GShareInterface.onActivityResult(10103, Activity.RESULT_OK, new Intent());

        shareInterface().doShareWithVendorSDK(activity, QZONE_PLATFORM, web(), listener);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10104, started.requestCode);
        assertEquals(1, started.intent.getStringArrayListExtra("imageUrl").size());
        GShareInterface.onActivityResult(10104, Activity.RESULT_CANCELED, null);

        assertEquals(asList("error QQ_PLATFORM 腾讯QQ未安装。", "open QQ_PLATFORM", "complete QQ_PLATFORM",
                "open QZONE_PLATFORM", "cancel QZONE_PLATFORM"), results);
    }

    @Test
    public void weChatSharesThroughTheWeChatSdkAndHearsItsResponses() throws Exception {
        installWeChat();
        GShareInterface.setWXAppID("wx5e1c0b");
        GShareTextMedia text = new GShareTextMedia();
        text.setText("一起来玩");
        shareInterface().doShareWithVendorSDK(activity, WEIXIN_PLATFORM, text, listener);
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        Intent response = weChatResponse(BaseResp.ErrCode.ERR_OK);
        // targetActivity is set only when the resolved manifest entry is an activity-alias, so
        // this lookup needs the entry declared that way.
        ActivityInfo entryInfo = app.getPackageManager().resolveActivity(response, 0).activityInfo;
        ActivityController<? extends Activity> entry =
                Robolectric.buildActivity(Class.forName(entryInfo.targetActivity).asSubclass(Activity.class), response).setup();
        // After setup has handled the first response, the entry is already finishing.
        assertTrue(entry.get().isFinishing());
        entry.newIntent(weChatResponse(BaseResp.ErrCode.ERR_USER_CANCEL));
        entry.newIntent(weChatResponse(BaseResp.ErrCode.ERR_SENT_FAILED));

        assertEquals(asList("open WEIXIN_PLATFORM", "complete WEIXIN_PLATFORM", "cancel WEIXIN_PLATFORM",
                "error WEIXIN_PLATFORM weixin share error (-3):failed"), results);
    }

    @Test
    public void chooserOffersThePlatformsWhoseSdkTakesTheMedia() {
        GShareTextMedia text = new GShareTextMedia();
        // With no install or app id set in this test, the list changes with the media type alone.
        // Text goes to the WeChat pair and Weibo.
        shareInterface().doShareWithVendorSDK(activity, SDK_CHOOSE_PLATFORM, text, listener);
        assertEquals(asList("微信好友", "微信朋友圈", "新浪微博"), dialogEntries());
        shareInterface().doShareWithVendorSDK(activity, SDK_CHOOSE_PLATFORM, web(), listener);
        assertEquals(asList("微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博"), dialogEntries());
        shareInterface().doShareWithVendorSDK(activity, SDK_CHOOSE_PLATFORM, new GShareVendorSDKMusicMedia(), listener);
        assertEquals(asList("微信好友", "微信朋友圈", "QQ好友"), dialogEntries());
        shareInterface().doShareWithVendorSDK(activity, SDK_CHOOSE_PLATFORM, video("https://game.example/clip.mp4"), listener);
        assertEquals(asList("微信好友", "微信朋友圈"), dialogEntries());
        shareInterface().doShareWithVendorSDK(activity, SDK_CHOOSE_PLATFORM, video(new File(app.getExternalFilesDir(null), "clip.mp4").getPath()), listener);
        assertEquals(asList("新浪微博"), dialogEntries());
    }

    @Test
    public void chooserSavesTheImageAndSharesToThePlatformClicked() {
        // With QQ installed, image media offers QQ friends but not Qzone, and the save button
        // writes a JPEG before any platform is picked.
        install("com.tencent.mobileqq");
        shareInterface().doShareWithVendorSDK(activity, SDK_CHOOSE_PLATFORM, vendorImage(), listener);
        assertEquals(asList("微信好友", "微信朋友圈", "QQ好友", "新浪微博"), dialogEntries());
        dialogView("gshare_dialog_save").performClick();
        assertEquals(1, jpegsSaved().size());

        clickDialogEntry("QQ好友");
        Intent share = nextSystemShare();
        assertEquals("com.tencent.mobileqq", share.getComponent().getPackageName());
        assertEquals("image/*", share.getType());
        assertEquals(asList("complete QQ_PLATFORM"), results);
    }
}
