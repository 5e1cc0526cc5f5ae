/*
 * Steps of a screen recording, whose ordinal numbers are reported as the status.
 */
package com.velrizo.gshare.record;

/**
 * 录屏状态，GRecordEngine.getRecordStatus 返回其序号：0 空闲，1 录屏中，2 正在结束录屏。
 */
public enum RecordStatus {
    IDLE,
    RECORDING,
    STOPRECORDING
}
