/*
 * Runs screen recording for one host activity through static state, so initRecordService must be
 * called first to store the activity. startRecord checks storage and microphone permissions and
 * either requests the missing ones or goes straight to doStart, which asks the system for
 * screen-capture consent. The host must forward onRequestPermissionsResult and onActivityResult
 * here. Once consent arrives, the consent Intent, output path and even screen size are passed to
 * RecordService, which is both started and bound. stopRecord stops the bound service and reports
 * the file path or a failure to the listener, and getRecordStatus exposes the state as an ordinal.
 */
package com.velrizo.gshare.record;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velrizo.gshare.listener.GShareRecordListener;
import com.velrizo.gshare.util.GShareLogUtils;

import java.io.File;

public class GRecordEngine {
    private static String TAG = "GRecordEngine";
    /**
     * All fields are static, so there is one recording session per process and a later
     * initRecordService replaces the activity every call uses.
     */
    private static Activity mActivity;
    private static MediaProjectionManager projectionManager;
    /**
     * The four request codes differ from each other so the forwarded results can be told apart and
     * matched to the request that caused them.
     */
    private static final int RECORD_REQUEST_CODE = 0xA5;
    private static final int STORAGE_REQUEST_CODE = 0xA7;
    private static final int AUDIO_REQUEST_CODE = 0xA9;
    private static final int AUDIO_STORAGE_REQUEST_CODE = 0xAB;
    /**
     * Package-visible; becomes RECORDING on consent, STOPRECORDING only while stopRecord runs, and
     * IDLE when stopRecord returns.
     */
    static RecordStatus mStatus = RecordStatus.IDLE;
    /**
     * Set only when the bind connects, so a stopRecord made before that reports failure without
     * reaching the service.
     */
    private static RecordService mRecordService;
    private static ServiceConnection mConnection;
    static GShareRecordListener mListener;
    private static String outFilePath;
    /**
     * Read by RecordService for the virtual display density; set on consent before the service is
     * started.
     */
    public static int densityDpi;



    public static void destroyRecordService() {
        // Unbinding alone does not end RecordService, because it was also started; it ends through
        // its own stopSelf.
        if (null != mActivity && null != mConnection) {
            mActivity.unbindService(mConnection);
        }
    }

    public static void doStart() {
        // The consent screen's answer comes back through onActivityResult with
        // RECORD_REQUEST_CODE.
        projectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        mActivity.startActivityForResult(captureIntent, RECORD_REQUEST_CODE);
    }

    public static String getRecordFilePath() {
        return outFilePath;
    }

    public static int getRecordStatus() {
        // Callers get the ordinal, so reordering the RecordStatus constants changes the values
        // they see.
        return mStatus.ordinal();
    }

    private static String getSaveDirectory(Context context) {
        String rootDir;
        String result = null;
        // Returns null when storage is not mounted or the directory cannot be made; otherwise the
        // path ends with a slash so a file name can be appended directly.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 创建 项目 目录
            rootDir = context.getExternalFilesDir(null).getAbsolutePath() + "/ScreenRecord/";
            File file = new File(rootDir);
            if (file.exists() || file.mkdirs()) {
                result = rootDir;
                GShareLogUtils.i(TAG, "record video save path: " + rootDir);
            }
        }
        return result;
    }

    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        // Odd pixel counts are lowered by one, e.g. 2341 becomes 2340, so the video size handed to
        // the recorder is even.
        return (height & 1) == 1? height -1: height;
    }

    public static int getScreenWidth() {
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Same even rounding as the height, e.g. 1081 becomes 1080.
        return (width & 1) == 1?width -1:width;
    }

    public static void initRecordService(Activity activity) {
        mActivity = activity;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for the capture request starts recording; the listener hears success and
        // the status turns RECORDING before the service has started.
        if (requestCode == RECORD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (null != mListener) {
                mListener.onStartRecordSuccess();
            }
            mStatus = RecordStatus.RECORDING;
            // 获取屏幕密度
            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            densityDpi = metrics.densityDpi;
            // The service is started only when the consent Intent came back, since RecordService
            // needs it to obtain the projection.
            if (null != data) {
                CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                Intent intent = new Intent(mActivity, RecordService.class);
                intent.putExtra("code", Activity.RESULT_OK);
                intent.putExtra("data", data);
                // e.g. a directory of /x/ScreenRecord/ and a clock reading of 1234 give
                // /x/ScreenRecord/1234.mp4.
                outFilePath = getSaveDirectory(mActivity) + System.currentTimeMillis() + ".mp4";
                GShareLogUtils.i(TAG, "record video outFilePath: " + outFilePath);
                intent.putExtra("path", outFilePath);
                intent.putExtra("width", getScreenWidth());
                intent.putExtra("height", getScreenHeight());
                // From Android 8.0 a background start must use startForegroundService, and
                // RecordService meets that by calling startForeground at the top of
                // onStartCommand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mActivity.startForegroundService(intent);
                } else {
                    mActivity.startService(intent);
                }
                // The same intent both starts and binds the service; the binder hands back the
                // instance so stopRecord can call it directly.
                mConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        RecordService.RecordBinder binder = (RecordService.RecordBinder) service;
                        mRecordService = binder.getRecordService();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                };
                mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
        } else if (requestCode == RECORD_REQUEST_CODE) {
            if (null != mListener) {
                // Reached when the capture consent is refused.
                mListener.onStartRecordFailed("录屏权限请求失败，录屏结束");
            }
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Only the three permission request codes from startRecord are handled, so the host can
        // forward every result here.
        if (requestCode == STORAGE_REQUEST_CODE || requestCode == AUDIO_REQUEST_CODE || requestCode == AUDIO_STORAGE_REQUEST_CODE) {
            // An empty grantResults, as for an interrupted request, counts as not granted.
            boolean hasAllGranted = grantResults.length > 0;
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    hasAllGranted = false;
                }
                String permission = permissions[i];
                // 存储权限
                if (TextUtils.equals(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                   if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                       stringBuilder.append("存储权限");
                   }
                } else if(TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
                    // 录音权限
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if(stringBuilder.length() > 0) {
                            stringBuilder.append("、");
                        }
                        stringBuilder.append("录音权限");
                    }
                }

            }
            if (hasAllGranted) {
                // Once everything is granted the flow continues to the capture consent request.
                doStart();
            } else {
                if (null != mListener) {
                    mListener.onStartRecordFailed(stringBuilder + "请求失败，录屏结束");
                }
            }
        }
    }

    public static void startRecord(GShareRecordListener listener) {
        mListener = listener;
        // Both are required before recording: the recorder captures the microphone and writes
        // under external storage.
        boolean hasStoragePermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasAudioPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // Each combination of missing permissions uses its own request code;
        // onRequestPermissionsResult treats the three alike.
        if (hasStoragePermission && hasAudioPermission) {
            // 开始录屏
            doStart();
        }else if (!hasStoragePermission && !hasAudioPermission) {
            // 2个权限都需要 则 都请求
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, AUDIO_STORAGE_REQUEST_CODE);
        } else if (!hasStoragePermission) {
            // 只需要存储权限 则 请求存储权限
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        } else {
            // 只需要录音权限 则 请求录音权限
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST_CODE);
        }
    }

    public static boolean stopRecord() {
        // STOPRECORDING is visible only during this call; the status ends IDLE whatever the
        // outcome.
        mStatus = RecordStatus.STOPRECORDING;
        boolean stop = mRecordService != null && mRecordService.stopRecord();
        if (stop) {
            if (null != mListener) {
                // Reports the path chosen at consent time, which is null if no recording was ever
                // started.
                mListener.onEndRecordSuccess(outFilePath);
            }
        } else {
            if (null != mListener) {
                mListener.onEndRecordFailed("录屏结束失败");
            }
        }
        mStatus = RecordStatus.IDLE;
        return stop;
    }

}
