/*
 * Exercises the main screen's server-backed tabs after a sign-in that runs through the splash and
 * login screens. A tab opens when its button is touched, and touching it again opens its filter
 * sheet. waitForCount polls the shared grid's ItemAdapter until both the item count and a hidden
 * HUD match. The tests cover public courses that page in on a pull past the end, exams and
 * questions filtered by explained state, a group web page whose links play video, and public
 * courses played in a VideoView added to the main view.
 */
package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import cn.j0.adapter.ItemAdapter;
import cn.j0.androidhud.ZProgressHUD;
import cn.j0.component.DB.DBManager;

import com.stay.pull.lib.PullToRefreshGridView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Public courses, exams, questions, group and online courses, and playing a public course. */
@RunWith(RobolectricTestRunner.class)
public class ServerTabsTest {

    /**
     * The main screen reached after login and its course grid, set in openMain and used by every
     * helper.
     */
    private MainActivity main;
    private GridView grid;

    /** Signs in on the login screen that the start opens, so the app keeps the server's subject data. */
    @Before
    public void openMain() {
        Wait.startServer();
        // The splash sends a signed-out user to login, and login is built from that intent so the
        // chain matches a real launch.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText("teacher");
        ((EditText) login.findViewById(R.id.etPassword)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        // Login finishes once the server answers. Main is then built from the intent that login
        // started.
        Wait.until(login::isFinishing);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        grid = MainActivityTest.grid(main);
    }

    /** Picks a subject or knowledge point in the filter that the public tab opens again. */
    private void filterBy(String name) {
        // Touching the public tab again opens the filter, and an exact-text match then picks the
        // entry.
        MainActivityTest.touch(main.findViewById(R.id.public_course));
        MainActivityTest.touch(findByText((ViewGroup) main.findViewById(R.id.main_view), name));
    }

    private ItemAdapter adapter() {
        return (ItemAdapter) grid.getAdapter();
    }

    private void waitForCount(int count) {
        Wait.until(() -> adapter().getCount() == count && !ZProgressHUD.getInstance(main).isShowing());
    }

    /** The view that shows just this text; course titles may contain it too. */
    private View findByText(ViewGroup root, String text) {
        // Idling the main looper first lets a just-opened filter add its views before the search.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any text that contains the string, ignoring case, so only
        // exact matches are kept. An empty result throws at get(0).
        found.removeIf(view -> !text.equals(((TextView) view).getText().toString()));
        return found.get(0);
    }

    /** Scrolls to the end of the grid, then pulls up past it. */
    private void pullUp() {
        // Selecting the last item brings the grid to its end. The drag from y 400 up to 100 then
        // counts as a pull up past the end, not a scroll.
        grid.setSelection(adapter().getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PullToRefreshGridView pull = (PullToRefreshGridView) main.findViewById(R.id.pull_refresh_grid);
        long now = android.os.SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 400, 0));
        pull.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void publicCoursesPageOnPullAndFilterBySubject() {
        MainActivityTest.touch(main.findViewById(R.id.public_course));
        // The first page holds 20 courses and one pull brings a 21st. A second pull finds no more,
        // shows the end toast and leaves the count at 21.
        waitForCount(20);
        pullUp();
        waitForCount(21);
        pullUp();
        Wait.until(() -> "没有更多了...".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, adapter().getCount());

        // Each filter narrows the list: the subject leaves 20 courses, the branch 11, and the
        // knowledge point 1.
        filterBy("数学");
        Wait.until(() -> adapter().getCount() == 20);
        filterBy("代数");
        Wait.until(() -> adapter().getCount() == 11);
        filterBy("一元一次方程");
        waitForCount(1);
        assertEquals("移项与合并同类项", adapter().getItemAtPos(0).getName());
    }

    @Test
    public void examFilterSheetAndExplainedExamPlays() {
        // A local course tied to exam 202 makes that exam count as explained. Its row id is what
        // playback must receive.
        int explanation = MainActivityTest.addCourse(new DBManager(main), "u1001", "讲解202", 202);
        MainActivityTest.touch(main.findViewById(R.id.exam_lib));
        waitForCount(3);

        // The second touch opens the filter sheet, and the explained option leaves only exam 202.
        MainActivityTest.touch(main.findViewById(R.id.exam_lib));
        MainActivityTest.touch(main.findViewById(R.id.explained));
        waitForCount(1);
        assertTrue(adapter().getItemAtPos(0).isHasTShow());
        // Clicking an explained exam starts the canvas in playback with the local course's id, not
        // the exam id.
        grid.performItemClick(null, 0, 202);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(CanvasActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(explanation, play.getLongExtra("playbackCourseId", 0));
    }

    @Test
    public void questionFilterSheetShowsUnanswered() {
        // Questions show 2 items, and the unexplained filter leaves one, checked by its name.
        MainActivityTest.touch(main.findViewById(R.id.qa));
        waitForCount(2);
        MainActivityTest.touch(main.findViewById(R.id.qa));
        MainActivityTest.touch(main.findViewById(R.id.unexplained));
        waitForCount(1);
        assertEquals("王同学", adapter().getItemAtPos(0).getName());
    }

    @Test
    public void groupPageLinkPlaysVideoAndOnlineNeedsNetwork() {
        MainActivityTest.touch(main.findViewById(R.id.fav));
        // The group tab loads its page with the user id in the query.
        WebView web = (WebView) main.findViewById(R.id.groupCourseWebView);
        assertEquals("http://www.microcourse.example/microcourse/client/getgroupmicrocourse.html?user_id=u1001",
                shadowOf(web).getLastLoadedUrl());
        // A link with the playcourse scheme carries a percent-encoded video address. The client
        // decodes it and plays it in a VideoView on the main view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "playcourse:http%3A%2F%2Fwww.microcourse.example%2Fvideo%2F101.mp4");
        VideoView video = findVideo();
        assertEquals("http://www.microcourse.example/video/101.mp4", shadowOf(video).getVideoURIString());

        MainActivityTest.touch(main.findViewById(R.id.private_course));
        // With no active network, picking the online tab shows a toast and the tab group returns
        // to local courses.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RadioGroup courseTab = (RadioGroup) main.findViewById(R.id.courseTab);
        courseTab.check(R.id.onlineCourse);
        assertEquals("没有网络连接!", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.localCourse, courseTab.getCheckedRadioButtonId());
    }

    /**
     * Returns the first VideoView among the main view's direct children, or null when none is
     * shown. Nested views are not searched.
     */
    private VideoView findVideo() {
        ViewGroup root = (ViewGroup) main.findViewById(R.id.main_view);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof VideoView) {
                return (VideoView) root.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void publicCourseVideoClosesOnBackAndShowsError() {
        MainActivityTest.touch(main.findViewById(R.id.public_course));
        waitForCount(20);
        grid.performItemClick(null, 0, 0);
        assertEquals("http://www.microcourse.example/video/101.mp4", shadowOf(findVideo()).getVideoURIString());
        // Back removes the video from the main view.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(findVideo());

        grid.performItemClick(null, 1, 0);
        // An error from the player removes the video and puts the failure text in the HUD.
        shadowOf(findVideo()).getOnErrorListener().onError(null, 1, 0);
        assertNull(findVideo());
        TextView message = (TextView) ZProgressHUD.getInstance(main).findViewById(R.id.textview_message);
        assertEquals("加载该微课失败!", message.getText().toString());
    }
}
