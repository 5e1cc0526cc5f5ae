/*
 * Interface that a Log sink implements: it receives leveled messages and a threshold level.
 */
package com.galmera.offline.gameplus.utils.log;

/**
 * A sink for Log. Levels are 10 debug, 20 info, 30 warn, 40 error, 50 fault.
 */
public interface LogAdapter {
    void log(int level, String tag, String message);

    void setLevel(int level);
}
