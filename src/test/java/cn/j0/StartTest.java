/*
 * Checks the splash screen's two outcomes. It always finishes at once and starts the next
 * activity: login for a new user, main once a user is remembered. The first test also shows that
 * the splash creates the cache and temporary data folders under the SDCard path.
 */
package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.j0.config.Config;
import cn.j0.util.SDCard;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher activity makes the data folders and picks login or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds the splash with no intent, asserts that it has finished, and returns the intent it
     * started for the caller to check.
     */
    private Intent start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void newUserGoesToLoginAndFoldersExist() {
        Intent next = start();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        String root = SDCard.getInstance(RuntimeEnvironment.getApplication()).path();
        // The expected folders are the Config cache and tmp paths appended directly to the SDCard
        // root.
        assertTrue(new File(root + Config.DATA_CACHE_PATH).isDirectory());
        assertTrue(new File(root + Config.DATA_TMP_PATH).isDirectory());
    }

    @Test
    public void rememberedUserGoesToMain() {
        MainActivityTest.remember("u1");
        assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
    }
}
