/*
 * Checks the crash handler across screen lifecycles: a recording handler takes the system
 * default's place so forwarding can be seen without ending the run, then the splash and login
 * screens start, the splash is destroyed, and a crash is pushed through whatever handler is
 * installed.
 */
package cn.j0;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The crash handler writes the log and hands on to the old handler while any screen is alive, also after the
 * start's splash is gone; it is removed with the last screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void uncaughtExceptionIsLoggedWhileAScreenLives() throws Exception {
        // The manager keeps the first context of this JVM; this test's app must be the first.
        java.lang.reflect.Field manager = com.weltetia.log.transaction.log.manager.LogManager.class.getDeclaredField("sManager");
        manager.setAccessible(true);
        // Clearing the static lets the next use create a manager bound to this test's app.
        manager.set(null, null);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler system = (t, e) -> handedOn[0] = e;
        Thread.setDefaultUncaughtExceptionHandler(system);
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                    shadowOf(splash.get()).getNextStartedActivity()).setup();
            // Destroying the splash while login lives must leave the handler installed.
            splash.destroy();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertNotSame(system, handler);

            RuntimeException crash = new RuntimeException("画布崩溃");
            // Called directly rather than thrown, so the test thread survives.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            // Exactly one log is expected for the one crash.
            File[] logs = controller.get().getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
            assertTrue(logs.length == 1);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("画布崩溃"));

            controller.destroy();
            // With the last screen gone, the displaced handler is back.
            assertSame(system, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            // Puts back the JVM's own handler even if an assertion fails, so later tests keep it.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
