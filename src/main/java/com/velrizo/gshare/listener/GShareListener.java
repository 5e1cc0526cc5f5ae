/*
 * Callbacks of one share, each given the platform the event belongs to, so one listener can serve
 * shares to several platforms.
 */
package com.velrizo.gshare.listener;

import com.velrizo.gshare.GSharePlatformType;

/**
 * 分享回调：打开平台、分享完成、取消、出错。
 */
public interface GShareListener {

    void onOpen(GSharePlatformType platformType);

    void onComplete(GSharePlatformType platformType);

    void onCancel(GSharePlatformType platformType);

    void onError(GSharePlatformType platformType, String strErrorMsg);
}
