/*
 * Writes log messages to Android logcat, mapping the numeric levels used by Log to logcat
 * priorities and dropping messages below the adapter's threshold, which setLevel can change.
 */
package com.galmera.offline.gameplus.utils.log;

public class ConsoleAdapter implements LogAdapter {

    private int level;

    public ConsoleAdapter(int level) {
        this.level = level;
    }

    @Override
    public void log(int level, String tag, String message) {
        // The threshold is inclusive: with level 30, warn, error and fault pass, while debug and
        // info are dropped, as are null messages.
        if (null == message || level < this.level) {
            return;
        }

        // 10 debug, 20 info, 30 warn, 40 error, 50 fault
        if (level == 10) {
            android.util.Log.d(tag, message);
        } else if (level == 20) {
            android.util.Log.i(tag, message);
        } else if (level == 30) {
            android.util.Log.w(tag, message);
        } else if (level == 40 || level == 50){
            android.util.Log.e(tag, message);
        }
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }
}
