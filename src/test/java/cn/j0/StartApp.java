/*
 * Runs the app from its launcher intent on a 1280 by 800 landscape screen and saves what its first
 * screen draws. The splash picks the next activity, whose class is loaded by name from the started
 * intent and then built in full. The layout is measured and drawn by hand into a bitmap, which is
 * written as a PNG. When the start.user property is not empty, that user is remembered first, so
 * the splash goes to main instead of login.
 */
package cn.j0;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the server stand-in and the app from its launcher intent, prints the screen it reaches and writes its picture to
 * target/screen.png. With -Dstart.user=NAME that user is remembered first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Wait.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // The empty default means no user is remembered, so the splash goes to login, as StartTest
        // shows.
        String user = System.getProperty("start.user", "");
        if (!user.isEmpty()) {
            MainActivityTest.remember(user);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // Two waits around a half-second sleep give pending loads time to finish before the screen
        // is drawn.
        Wait.until(() -> true);
        Thread.sleep(500);
        Wait.until(() -> true);

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly the configured size makes the decor view fill the
        // bitmap, even though no window draws it.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 800);
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The picture goes under target in the working directory, and that folder must already
        // exist or opening the stream fails.
        File png = new File(System.getProperty("user.dir"), "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reached screen: " + screen.getSimpleName() + ", picture: " + png);
    }
}
