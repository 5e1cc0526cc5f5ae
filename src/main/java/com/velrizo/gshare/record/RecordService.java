/*
 * Foreground service that records the screen and microphone into an MP4 file. onStartCommand goes
 * foreground with a notification, reads the consent Intent, output path and size from the starting
 * Intent, then builds the MediaProjection and prepares the MediaRecorder. It mirrors the screen
 * into the recorder's input surface through a VirtualDisplay and then starts recording.
 * stopRecord, reached through the binder by GRecordEngine, finalizes the file, tears all three
 * down through release and stops the service. The display density comes from GRecordEngine's
 * static field, which must be set before the start command arrives.
 */
package com.velrizo.gshare.record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.galmera.offline.gameplus.utils.ResourceFinder;

public class RecordService extends Service {
    private final String TAG = RecordService.class.getSimpleName();
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private String recordFilePath = "";
    /**
     * Set only after start() succeeds, so stopRecord stops the recorder at most once per
     * recording.
     */
    private boolean isRunning = false;
    private int width;
    private int height;

    private MediaProjection createMediaProjection(int resultCode, Intent data) {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return projectionManager.getMediaProjection(resultCode, data);
    }

    private MediaRecorder createMediaRecorder() {
        MediaRecorder mediaRecorder = new MediaRecorder();
        // MediaRecorder needs sources before the output format and the format before encoders,
        // size and rate; another order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//录音
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(width, height);
        int FRAME_RATE = 30;
        mediaRecorder.setVideoFrameRate(FRAME_RATE);
        // bitrate=width*height*fps*motionRank
        double bitRate = width * height * FRAME_RATE * 0.2;
        mediaRecorder.setVideoEncodingBitRate((int) bitRate);
        mediaRecorder.setOutputFile(recordFilePath);
        try {
            // On a prepare failure the recorder is released and null is returned.
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            return null;
        }
        return mediaRecorder;
    }

    private void createNotificationChannel() {

        Notification.Builder builder = new Notification.Builder(this.getApplicationContext()); //获取Notification.Builder对象
        Intent nfIntent = new Intent(); //点击后跳转的界面，可以设置跳转数据
        // Both icons use the drawable named ic_launcher, looked up by name through ResourceFinder.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), ResourceFinder.getDrawableId(this,"ic_launcher"))) // 设置下拉列表中的图标(大图标)
                .setSmallIcon(ResourceFinder.getDrawableId(this,"ic_launcher")) // 设置状态栏内的小图标
                .setContentText("RecordService is running......") // 设置上下文内容
                .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间
        // From Android 8.0 a notification needs a channel; creating it again with the same id on a
        // later start does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android 8.0 适配
            String id = "notification_id";
            String name = "notification_name";
            builder.setChannelId(id);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = builder.build();  // 获取实例
        notification.defaults = Notification.DEFAULT_SOUND;
        // Going foreground before getMediaProjection is called matters on newer Android versions,
        // which refuse screen capture to a service not yet in the foreground.
        startForeground(110, notification);

    }

    private VirtualDisplay createVirtualDisplay() {
        // Must follow createMediaRecorder, since the recorder's surface exists only after
        // prepare(). From Android 14 a projection must have a callback registered before it
        // captures.
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        // The display is sized to the width and height received and draws into the recorder's
        // surface, so what is mirrored is what gets encoded.
        return mediaProjection.createVirtualDisplay(TAG, width, height, GRecordEngine.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the intent is read, so a restart with a null intent still puts the service
        // in the foreground.
        createNotificationChannel();
        if (null != intent) {
            recordFilePath = intent.getStringExtra("path");
            // The 720 by 1080 defaults apply only when the extras are absent; GRecordEngine always
            // sends both.
            width = intent.getIntExtra("width", 720);
            height = intent.getIntExtra("height", 1080);
            // The default of -1 equals Activity.RESULT_OK.
            int resultCode = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");
            mediaProjection = createMediaProjection(resultCode, data);
            mediaRecorder = createMediaRecorder();
            // If prepare failed, release stops the projection and the service ends without
            // recording; isRunning stays false, so a later stopRecord returns false.
            if (mediaRecorder == null) {
                release();
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            virtualDisplay = createVirtualDisplay();
            // The recorder starts only once the display is attached to its surface.
            mediaRecorder.start();
            isRunning = true;
        }
        // START_STICKY lets the system restart the service with a null intent, which then only
        // shows the notification.
        return START_STICKY;
    }

    public void release() {
        // Tears down display, recorder and projection in that order, so the display stops drawing
        // into the surface before the recorder is reset and freed.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null);
            mediaProjection.stop();
            mediaRecorder.reset();
            mediaRecorder.release();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    /**
     * Returns true only for the first call after a recording started, when the recorder stopped
     * cleanly. Later calls return false without touching the recorder.
     */
    public boolean stopRecord() {
        boolean stop = false;
        if (isRunning) {
            isRunning = false;
            if (mediaRecorder != null) {
                // stop() finalizes the MP4 file, so it must come before release(). It throws when
                // nothing was recorded; the recording is then released all the same.
                try {
                    mediaRecorder.stop();
                    stop = true;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                release();
                stopForeground(true);
                stopSelf();
            }
        }
        return stop;
    }

    /**
     * Local binder; GRecordEngine casts the IBinder to this type, which works only for binds from
     * the same process.
     */
    public class RecordBinder extends Binder {

        public RecordService getRecordService() {
            return RecordService.this;
        }
    }

}
