/*
 * Static logging front end that passes each call to every registered LogAdapter with a fixed
 * level: debug 10, info 20, warn 30, error 40, fault 50. Filtering is left to each adapter's own
 * threshold. addAdapter keeps at most one adapter per concrete class, and the static list is
 * shared by all callers.
 */
package com.galmera.offline.gameplus.utils.log;

import java.util.ArrayList;

public class Log {
    private static ArrayList<LogAdapter> listAdapter = new ArrayList<>();

    public static void addAdapter(LogAdapter adapter) {
        if (adapter != null) {
            // replace LogAdapter if same class exist
            for (int i = 0; i < listAdapter.size(); i++) {
                // Matching uses the exact runtime class, so a subclass instance counts as a
                // different adapter. The replaced adapter is removed and the new one is added at
                // the end, which changes the order in which adapters are called.
                if (adapter.getClass() == listAdapter.get(i).getClass()) {
                    listAdapter.remove(i);
                    break;
                }
            }

            listAdapter.add(adapter);
        }
    }

    public static void removeAdapter(LogAdapter adapter) {
        for (int i = 0; i < listAdapter.size(); i++) {
            // Removal compares identity, not class: a different instance of the same class removes
            // nothing.
            if (adapter == listAdapter.get(i)) {
                listAdapter.remove(i);
                break;
            }
        }
    }

    public static void debug(String tag, String message) {
        for (int i = 0; i < listAdapter.size(); i++) {
            // Adapters are called in list order, so a throwing adapter stops the ones after it.
            listAdapter.get(i).log(10, tag, message);
        }
    }

    public static void info(String tag, String message) {
        for (int i = 0; i < listAdapter.size(); i++) {
            listAdapter.get(i).log(20, tag, message);
        }
    }

    public static void warn(String tag, String message) {
        for (int i = 0; i < listAdapter.size(); i++) {
            listAdapter.get(i).log(30, tag, message);
        }
    }

    public static void error(String tag, String message) {
        for (int i = 0; i < listAdapter.size(); i++) {
            listAdapter.get(i).log(40, tag, message);
        }
    }

    public static void fault(String tag, String message) {
        for (int i = 0; i < listAdapter.size(); i++) {
            listAdapter.get(i).log(50, tag, message);
        }
    }

}
