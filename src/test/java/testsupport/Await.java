/*
 * Polls a condition while idling Robolectric's main looper, so that callbacks posted from
 * background threads get run, and fails the test after about 15 seconds.
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, as requests answer from background threads. */
public class Await {
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // This last idle drains tasks still queued when the condition first holds.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
