/*
 * Covers uploading local courses and pushing an uploaded one. Before each test the server is
 * started, user u1001 is remembered and a DBManager is opened on the app. course adds a course row
 * and writes a two-line file into its TShow folder, named tshow.txt only when a recording is
 * wanted. Private courses upload through a folder page in the web view, whose selectdir link
 * starts the upload, while exam explanations upload at once. Results are read back from the
 * database by course id.
 */
package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import cn.j0.adapter.ItemAdapter;
import cn.j0.androidhud.ZProgressHUD;
import cn.j0.bo.Item;
import cn.j0.component.DB.DBManager;
import cn.j0.util.SDCard;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Upload a private course and an exam explanation, push an uploaded course. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Opened in signIn on the application context and used both to seed rows and to read upload
     * results.
     */
    private DBManager db;

    @Before
    public void signIn() {
        Wait.startServer();
        Context app = RuntimeEnvironment.getApplication();
        MainActivityTest.remember("u1001");
        db = new DBManager(app);
    }

    /** A course row and its folder, with a recording when withRecording. */
    private int course(String name, int examId, boolean withRecording) throws Exception {
        int id = MainActivityTest.addCourse(db, "u1001", name, examId);
        File dir = new File(SDCard.getInstance(RuntimeEnvironment.getApplication()).path() + "/TShow/" + id + "/");
        // A size line of 320 by 240 at time 0 and an end line at 1000. When withRecording is false
        // the same lines go to notes.txt, so the folder exists but holds no tshow.txt.
        FileUtils.writeStringToFile(new File(dir, withRecording ? "tshow.txt" : "notes.txt"), "0\tsize\t320\t240\n1000\tend\n", "utf-8");
        return id;
    }

    private View cellButton(MainActivity main, int position, int id) {
        GridView grid = MainActivityTest.grid(main);
        // Builds a new cell for the position through the adapter, not the one on screen, and
        // returns the view with the given id inside it.
        return grid.getAdapter().getView(position, null, grid).findViewById(id);
    }

    private WebView webView(MainActivity main) {
        return (WebView) main.findViewById(R.id.webView);
    }

    /** The page fills the main screen: its web view spans the width, from under the bar to the bottom. */
    private void assertPageFillsScreen(MainActivity main) {
        CanvasTest.idle(100);
        View screen = main.findViewById(R.id.main_view);
        assertEquals(screen.getWidth(), webView(main).getMeasuredWidth());
        // The web view sits under a 48 dp bar, so its height is the main view's height minus
        // dip2px(48).
        assertEquals(screen.getHeight() - main.dip2px(48), webView(main).getMeasuredHeight());
    }

    private String hudMessage(MainActivity main) {
        return ((TextView) ZProgressHUD.getInstance(main).findViewById(R.id.textview_message)).getText().toString();
    }

    @Test
    public void privateCourseGoesToChosenFolderAndIsMarkedUploaded() throws Exception {
        int id = course("一次函数", 0, true);
        MainActivity main = MainActivityTest.launchMain();
        // Position 0 is the entry that creates a course, as in ObjectsTest, so the added course is
        // at position 1.
        Wait.until(() -> MainActivityTest.grid(main).getAdapter().getCount() == 2);
        cellButton(main, 1, R.id.upload).performClick();
        assertPageFillsScreen(main);
        WebView web = webView(main);
        assertEquals("http://www.courseware.example/microcourse/client/selectfolder.html?user_id=u1001", shadowOf(web).getLastLoadedUrl());

        // The link picks folder 2 with privilege 1 and group share 1. The course must then come
        // back public and shared, with a server id above 1000 and no zip left in TShow.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "selectdir:dirId=2&privilege=1&group_share=1&school_share=0");
        Wait.until(() -> db.getCourseById(id).isUploaded());
        Item uploaded = db.getCourseById(id);
        assertTrue(uploaded.getRefCourseId() > 1000);
        assertTrue(uploaded.isPublic());
        assertTrue(uploaded.isShare());
        assertFalse(new File(SDCard.getInstance(main).path() + "/TShow/" + id + ".zip").exists());
        assertEquals(View.VISIBLE, cellButton(main, 1, R.id.push).getVisibility());
    }

    @Test
    public void examExplanationUploadsAtOnce() throws Exception {
        int explanation = course("讲解201", 201, true);
        MainActivity main = MainActivityTest.launchMain();
        MainActivityTest.touch(main.findViewById(R.id.exam_lib));
        // The exam tab lists three exams, and position 0 is exam 201, whose explanation uploads
        // without the folder page.
        Wait.until(() -> MainActivityTest.grid(main).getAdapter().getCount() == 3 && !ZProgressHUD.getInstance(main).isShowing());
        cellButton(main, 0, R.id.upload).performClick();
        Wait.until(() -> db.getCourseById(explanation).isUploaded());
        assertTrue(((ItemAdapter) MainActivityTest.grid(main).getAdapter()).getItemById(201).isUploaded());
    }

    @Test
    public void missingFolderAndRejectedZipShowMessages() throws Exception {
        int broken = course("坏课", 0, false);
        // A row added without files has no folder, which main reports with a toast before any page
        // opens.
        int missing = MainActivityTest.addCourse(db, "u1001", "没有目录", 0);
        MainActivity main = MainActivityTest.launchMain();
        Wait.until(() -> MainActivityTest.grid(main).getAdapter().getCount() == 3);

        main.didClickedUpload(missing);
        assertEquals("目录数据已经损坏,无法上传!", ShadowToast.getTextOfLatestToast());

        // The folder without tshow.txt still reaches the folder page. The upload then fails with a
        // message in the HUD and leaves the row not uploaded.
        main.didClickedUpload(broken);
        WebView web = webView(main);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "selectdir:dirId=1&privilege=0&group_share=0&school_share=0");
        Wait.until(() -> "上传失败!".equals(hudMessage(main)));
        assertFalse(db.getCourseById(broken).isUploaded());
    }

    @Test
    public void pushPageOpensForUploadedCourseAndDoneClosesIt() throws Exception {
        int id = course("已上传", 0, true);
        // Marking the row uploaded with server id 1055 makes the push button act, and 1055 appears
        // in the push page address.
        Item item = db.getCourseById(id);
        item.setUploaded(true);
        item.setRefCourseId(1055);
        db.updateCourse(item);
        MainActivity main = MainActivityTest.launchMain();
        Wait.until(() -> MainActivityTest.grid(main).getAdapter().getCount() == 2);

        cellButton(main, 1, R.id.push).performClick();
        assertEquals("http://www.microcourse.example/app/push/userselect.html?userid=u1001&courseid=1055",
                shadowOf(webView(main)).getLastLoadedUrl());
        assertPageFillsScreen(main);
        ViewGroup root = (ViewGroup) main.findViewById(R.id.main_view);
        // The push page adds one child to the main view, and done removes it again.
        int withPush = root.getChildCount();
        MainActivityTest.touch(main.findViewById(R.id.donePush));
        Wait.until(() -> root.getChildCount() == withPush - 1);
    }
}
