package cn.j0;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: background tasks and HTTP answers land there. */
final class Wait {

    /** The school server stand-in, on the port that stubs/hosts names the web hosts at. */
    static void startServer() {
        try {
            schoolserver.SchoolServer.start(80);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
