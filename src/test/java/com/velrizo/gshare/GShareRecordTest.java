/*
 * Takes screen recording through GShareInterface's static API in the order the library needs:
 * initRecordService, then startRecord, which first asks for any missing storage and audio
 * permissions and then starts the capture-consent activity. After that come onActivityResult with
 * the consent, RecordService starting, and finally stopRecordAndShare or stopRecord. The test
 * builds RecordService itself and hands its binder to bindService. It also passes a proxy
 * projection in the consent intent. Every listener callback lands in results, and the exact order
 * of results is the final check.
 */
package com.velrizo.gshare;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;

import com.velrizo.gshare.record.RecordService;

import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Screen recording through GShareInterface: permissions, the user's consent, the recording
 * service, and sharing the video.
 */
@RunWith(RobolectricTestRunner.class)
public class GShareRecordTest extends GShareTestBase {

    /**
     * This must equal the request code that startRecord uses for the consent activity; both tests
     * assert it and pass it back to onActivityResult.
     */
    private static final int RECORD_REQUEST_CODE = 0xA5;

    /**
     * The answer of the screen capture consent: it carries the projection that the system grants.
     */
    private static Intent consent() {
        // The dynamic proxy answers every IMediaProjection call with true for boolean methods, 0
        // for int methods and null for anything else.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        // Android turns the extra's binder into an IMediaProjection through queryLocalInterface,
        // so returning the proxy here avoids any remote call.
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    @Test
    public void recordsTheScreenAndSharesTheVideoThroughTheChooser() {
        // Mounted storage and already granted permissions let startRecord go straight to the
        // consent request without a permission prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        GShareInterface.initRecordService(activity);
        // The asserts around start and stop show that status 0 means not recording and 1 means
        // recording.
        assertEquals(0, GShareInterface.getRecordStatus());
        GShareInterface.startRecord(listener);
        assertEquals(RECORD_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        // Binding to RecordService now returns the binder of the service built above, so the
        // library talks to that instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordService.class), service.get().onBind(null));
        // The consent result starts RecordService; its start intent is delivered by hand on the
        // next line.
        GShareInterface.onActivityResult(RECORD_REQUEST_CODE, Activity.RESULT_OK, consent());
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Runs the tasks queued on the main looper, so the start callback and the status change
        // happen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, GShareInterface.getRecordStatus());
        String path = GShareInterface.getRecordFilePath();
        // The file is a numbered .mp4 under ScreenRecord in the app's external files dir; the
        // digits themselves are not checked.
        assertTrue(path, path.matches(app.getExternalFilesDir(null).getAbsolutePath() + "/ScreenRecord/\\d+\\.mp4"));

        install("com.tencent.mm");
        GShareInterface.stopRecordAndShare(activity, listener);
        assertEquals(0, GShareInterface.getRecordStatus());
        // Video gets the same two chooser entries as in the system share test.
        assertEquals(asList("微信好友", "QQ好友"), dialogEntries());
        clickDialogEntry("微信好友");
        Intent share = nextSystemShare();
        assertEquals("video/*", share.getType());
        assertEquals("视频分享.", share.getStringExtra(Intent.EXTRA_TEXT));
        // Only the file name, taken from the last slash of the recorded path onward, is compared
        // with the end of the shared URI.
        assertTrue(share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith(path.substring(path.lastIndexOf('/'))));

        // Recording already stopped, so this second stop reports the end-record failure that
        // closes results.
        GShareInterface.stopRecord();
        GShareInterface.free();
        // free unbinds the single service connection that was made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(asList("start record", "end record " + path, "complete WEIXIN_PLATFORM", "end record failed 录屏结束失败"), results);
    }

    @Test
    public void reportsRefusedPermissionsAndConsent() {
        // No permissions are granted here, so the first startRecord asks for both.
        GShareInterface.initRecordService(activity);
        GShareInterface.startRecord(listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(asList(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO), asList(request.requestedPermissions));
        // Denying both permissions reports a start failure and starts no consent activity.
        GShareInterface.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        GShareInterface.startRecord(listener);
        request = shadowOf(activity).getLastRequestedPermission();
        // With storage already granted, only the audio permission is asked for.
        assertEquals(asList(RECORD_AUDIO), asList(request.requestedPermissions));
        GShareInterface.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertEquals(RECORD_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A cancelled consent reports the second start failure. The stopRecord that follows also
        // fails, because nothing is recording.
        GShareInterface.onActivityResult(RECORD_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        GShareInterface.stopRecord();

        assertEquals(0, GShareInterface.getRecordStatus());
        assertEquals(asList("start record failed 存储权限、录音权限请求失败，录屏结束", "start record failed 录屏权限请求失败，录屏结束",
                "end record failed 录屏结束失败"), results);
    }
}
