/*
 * Names the platforms a share can go to; SDK_CHOOSE_PLATFORM shows a chooser instead of naming one
 * platform.
 */
package com.velrizo.gshare;

/**
 * 分享平台类型。SDK_CHOOSE_PLATFORM 表示先弹出平台选择框，由用户选择具体平台。
 */
public enum GSharePlatformType {
    WEIXIN_PLATFORM,
    WEIXIN_CIRCLE_PLATFORM,
    QQ_PLATFORM,
    QZONE_PLATFORM,
    SINA_WB_PLATFORM,
    SDK_CHOOSE_PLATFORM
}
