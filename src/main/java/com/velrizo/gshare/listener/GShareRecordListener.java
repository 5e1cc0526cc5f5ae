/*
 * Callbacks of a screen recording, one success and one failure callback for each of its start and
 * end steps.
 */
package com.velrizo.gshare.listener;

/**
 * 录屏回调：开始录屏成功/失败，结束录屏成功（带视频路径）/失败。
 */
public interface GShareRecordListener {

    void onStartRecordSuccess();

    void onStartRecordFailed(String strErrorMsg);

    void onEndRecordSuccess(String strRecordFilePath);

    void onEndRecordFailed(String strErrorMsg);
}
