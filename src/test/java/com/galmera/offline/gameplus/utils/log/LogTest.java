/*
 * Tests how Log hands lines to its adapters: adding an adapter of a class already registered
 * replaces the old one, each adapter drops lines below its level, and a fault reaches the report
 * adapter. The Log adapter list lives across tests, so each test adds its own console adapter and
 * thereby replaces any console adapter left from an earlier test.
 */
package com.galmera.offline.gameplus.utils.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * Counts the lines that Robolectric captured for one tag.
     */
    private static int count(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        return items.size();
    }

    @Test
    public void adapterOfTheSameClassReplacesTheFirst() {
        // Level 0 would pass everything, but the level-30 adapter below replaces it.
        ConsoleAdapter first = new ConsoleAdapter(0);
        Log.addAdapter(first);
        Log.addAdapter(new ConsoleAdapter(30));
        // Info falls below level 30 and is dropped, while warn passes, so one line is captured.
        Log.info("LogTest", "dropped");
        Log.warn("LogTest", "kept");
        assertEquals(1, count("LogTest"));
        // first is no longer registered, so removing it changes nothing and the level-30 adapter
        // still writes the error.
        Log.removeAdapter(first);
        Log.error("LogTest", "still kept");
        assertEquals(2, count("LogTest"));
    }

    @Test
    public void levelsReachTheirAdapters() {
        ConsoleAdapter console = new ConsoleAdapter(0);
        Log.addAdapter(console);
        // Writes under the tag "GReport" and takes only lines at level 40 or above, so the debug
        // line here never reaches it.
        Log.addAdapter(new GReportAdapter(RuntimeEnvironment.getApplication(), 40));
        Log.debug("Levels", "d");
        Log.fault("Levels", "f");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Levels");
        // Debug is written as an Android DEBUG line and fault as an ERROR line.
        assertEquals(android.util.Log.DEBUG, items.get(0).type);
        assertEquals(android.util.Log.ERROR, items.get(1).type);
        assertEquals(1, count("GReport"));
        // At level 50 the console drops the error, so the count stays at 2.
        console.setLevel(50);
        Log.error("Levels", "e");
        assertEquals(2, count("Levels"));
        Log.removeAdapter(console);
    }
}
