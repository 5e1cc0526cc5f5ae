/*
 * Exercises doShareWithSystemPrimal, which builds an ACTION_SEND or ACTION_SEND_MULTIPLE intent
 * for the platform's app and wraps it in a chooser; nextSystemShare unwraps it. A named platform
 * gets an explicit component, or only a package in Weibo's case, and the intent's type and extras
 * follow the media kind. With SDK_CHOOSE_PLATFORM, the library first shows GShareDialog with the
 * platforms that take the media and are enabled, and the clicked entry runs the same share.
 * Failures and cancellation reach the listener as errors or a cancel and start no chooser.
 */
package com.velrizo.gshare;

import static com.velrizo.gshare.GSharePlatformType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static java.util.Arrays.asList;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrizo.gshare.share_media.GShareSystemPrimalImageMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalMusicMedia;
import com.velrizo.gshare.share_media.GShareSystemPrimalVideoMedia;
import com.velrizo.gshare.share_media.GShareTextMedia;
import com.velrizo.gshare.share_media.GShareWebMedia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * doShareWithSystemPrimal: ACTION_SEND straight to each platform app, and through the chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class GShareSystemShareTest extends GShareTestBase {

    /**
     * Files are shared as content URIs under this authority.
     */
    private static final String FILE_PROVIDER = "com.nornetia.falloutshelter.gshare.fileprovider";

    private static GShareTextMedia text() {
        GShareTextMedia media = new GShareTextMedia();
        media.setText("一起来玩");
        return media;
    }

    /**
     * Installs the four platform apps with the default signature, so each direct share finds its
     * target package.
     */
    private void installPlatformApps() {
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        install("com.qzone");
        install("com.sina.weibo");
    }

    @Test
    public void sharesEachMediaKindToEachPlatformApp() throws Exception {
        installPlatformApps();

        GShareSystemPrimalVideoMedia video = new GShareSystemPrimalVideoMedia();
        // The file is written under the app's external files dir and reaches the intent as a
        // FileProvider content URI, not as a file path.
        video.addMediaPath(externalFile("clip.mp4", "mp4").getPath());
        video.setDescription("精彩瞬间");
        shareInterface().doShareWithSystemPrimal(activity, WEIXIN_PLATFORM, video, listener);
        Intent share = nextSystemShare();
        // WeChat friends go to a specific WeChat activity, and WeChat Moments go to a different
        // one in the next share.
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), share.getComponent());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals("精彩瞬间", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(FILE_PROVIDER, stream.getAuthority());

        shareInterface().doShareWithSystemPrimal(activity, WEIXIN_CIRCLE_PLATFORM, systemImage(), listener);
        share = nextSystemShare();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        assertEquals("image/*", share.getType());
        // For Moments, the description travels in the "Kdescription" extra rather than in
        // EXTRA_TEXT.
        assertEquals("看我的基地", share.getStringExtra("Kdescription"));

        GShareSystemPrimalMusicMedia music = new GShareSystemPrimalMusicMedia();
        music.addMediaPath(externalFile("a.mp3", "mp3").getPath());
        // With two paths, one in the external files dir and one in the cache dir, the share
        // becomes ACTION_SEND_MULTIPLE, with both URIs in an EXTRA_STREAM list.
        music.addMediaPath(File.createTempFile("bgm", ".mp3", app.getCacheDir()).getPath());
        shareInterface().doShareWithSystemPrimal(activity, QQ_PLATFORM, music, listener);
        share = nextSystemShare();
        assertEquals("com.tencent.mobileqq", share.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        shareInterface().doShareWithSystemPrimal(activity, QZONE_PLATFORM, text(), listener);
        share = nextSystemShare();
        assertEquals("com.qzone", share.getComponent().getPackageName());
        assertEquals("text/plain", share.getType());
        assertEquals("一起来玩", share.getStringExtra(Intent.EXTRA_TEXT));

        shareInterface().doShareWithSystemPrimal(activity, SINA_WB_PLATFORM, systemImage(), listener);
        share = nextSystemShare();
        // Weibo gets no component, only a package, which leaves the system to pick the activity
        // inside com.sina.weibo.
        assertNull(share.getComponent());
        assertEquals("com.sina.weibo", share.getPackage());
        assertEquals("看我的基地", share.getStringExtra(Intent.EXTRA_TEXT));

        // Each direct share reports complete right away, in call order.
        assertEquals(asList("complete WEIXIN_PLATFORM", "complete WEIXIN_CIRCLE_PLATFORM", "complete QQ_PLATFORM",
                "complete QZONE_PLATFORM", "complete SINA_WB_PLATFORM"), results);
    }

    @Test
    public void reportsWhatCannotBeShared() throws Exception {
        // This runs before any app is installed, so WeChat fails as not installed.
        shareInterface().doShareWithSystemPrimal(activity, WEIXIN_PLATFORM, text(), listener);
        installPlatformApps();
        // Weibo refuses music, an image media with no paths fails because no media was passed, and
        // a null media gets its own message.
        shareInterface().doShareWithSystemPrimal(activity, SINA_WB_PLATFORM, new GShareSystemPrimalMusicMedia(), listener);
        shareInterface().doShareWithSystemPrimal(activity, WEIXIN_CIRCLE_PLATFORM, new GShareSystemPrimalImageMedia(), listener);
        shareInterface().doShareWithSystemPrimal(activity, QQ_PLATFORM, null, listener);

        // None of the four failed shares started a chooser.
        assertNull(nextSystemShare());
        assertEquals(asList("error WEIXIN_PLATFORM 微信未安装。", "error SINA_WB_PLATFORM 新浪微博不支持分享音乐",
                "error WEIXIN_CIRCLE_PLATFORM 未传入媒体资源。", "error QQ_PLATFORM 分享出错,因传入的Media为空."), results);
    }

    @Test
    public void chooserOffersThePlatformsThatTakeTheMediaAndSharesToTheOneClicked() throws Exception {
        // No app is installed here, yet every platform that takes images is listed, so the entries
        // depend on the media kind, not on installed apps.
        shareInterface().doShareWithSystemPrimal(activity, SDK_CHOOSE_PLATFORM, systemImage(), listener);
        assertEquals(asList("微信好友", "微信朋友圈", "QQ好友", "QQ空间", "新浪微博"), dialogEntries());
        LinearLayout entries = dialogView("gshare_dialog_platforms");
        // Index 1 of getCompoundDrawables is the top drawable, so the entry shows an icon above
        // its label.
        assertNotNull(((TextView) entries.getChildAt(0)).getCompoundDrawables()[1]);

        // Video narrows the list to two entries, and music narrows it to one.
        shareInterface().doShareWithSystemPrimal(activity, SDK_CHOOSE_PLATFORM, new GShareSystemPrimalVideoMedia(), listener);
        assertEquals(asList("微信好友", "QQ好友"), dialogEntries());
        shareInterface().doShareWithSystemPrimal(activity, SDK_CHOOSE_PLATFORM, new GShareSystemPrimalMusicMedia(), listener);
        assertEquals(asList("QQ好友"), dialogEntries());

        install("com.sina.weibo");
        shareInterface().doShareWithSystemPrimal(activity, SDK_CHOOSE_PLATFORM, text(), listener);
        assertEquals(asList("微信好友", "QQ好友", "QQ空间", "新浪微博"), dialogEntries());
        // Clicking an entry dismisses the dialog and runs the system share for that platform.
        clickDialogEntry("新浪微博");
        assertFalse(latestDialog().isShowing());
        assertEquals("一起来玩", nextSystemShare().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(asList("complete SINA_WB_PLATFORM"), results);
    }

    @Test
    public void chooserCancelsAndRefusesWebPages() throws Exception {
        // Web media fails at once with an error, and no dialog is shown.
        shareInterface().doShareWithSystemPrimal(activity, SDK_CHOOSE_PLATFORM, new GShareWebMedia(), listener);
        assertNull(ShadowDialog.getLatestDialog());

        shareInterface().doShareWithSystemPrimal(activity, SDK_CHOOSE_PLATFORM, systemImage(), listener);
        // The dialog's cancel view dismisses it and reports cancel for SDK_CHOOSE_PLATFORM.
        dialogView("gshare_dialog_cancel").performClick();
        assertFalse(latestDialog().isShowing());
        assertEquals(asList("error SDK_CHOOSE_PLATFORM 系统分享失败，系统分享不支持网页分享", "cancel SDK_CHOOSE_PLATFORM"), results);
    }

    @Test
    public void platformSupportOptionsPickTheChooserEntries() throws Exception {
        shareInterface();
        // The support options are bit flags combined with OR. Only the platforms whose flags are
        // set appear, even though an image would allow all five.
        GShareInterface.setPlatformSupportOptions(GShareInterface.WEIXIN_PLATFORM_SUPPORT_OPTION | GShareInterface.QQ_PLATFORM_SUPPORT_OPTION);
        shareInterface().doShareWithSystemPrimal(activity, SDK_CHOOSE_PLATFORM, systemImage(), listener);
        assertEquals(asList("微信好友", "QQ好友"), dialogEntries());
    }
}
