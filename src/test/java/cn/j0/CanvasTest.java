package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.j0.adapter.ItemAdapter;
import cn.j0.bo.Item;
import cn.j0.component.DB.DBManager;
import cn.j0.component.UI.CanvasView;
import cn.j0.util.SDCard;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/** J5 create a course, J8 play it back, and the canvas rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CanvasTest {

    private MainActivity main;

    @Before
    public void signIn() {
        MainActivityTest.remember("u1");
        main = MainActivityTest.launchMain();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger stroke of three points over the given time. */
    static void draw(CanvasView canvas, float x, float y, long millis) {
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(millis / 2);
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + millis / 2, MotionEvent.ACTION_MOVE, x + 20, y + 10, 0));
        idle(millis / 2);
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x + 40, y + 30, 0));
    }

    private Intent createIntent() {
        MainActivityTest.grid(main).performItemClick(null, 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    private void click(CanvasActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Records two strokes on two pages with the voice on, saves under the title, lists it. */
    private int recordCourse(String title) {
        Intent intent = createIntent();
        CanvasActivity canvasActivity = Robolectric.buildActivity(CanvasActivity.class, intent).setup().get();
        CanvasView canvas = (CanvasView) canvasActivity.findViewById(R.id.CanvasContext);
        click(canvasActivity, R.id.toggleRecord);
        ShadowMediaRecorder recorder = org.robolectric.shadow.api.Shadow.extract(getRecorder(canvasActivity));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        idle(1000);
        click(canvasActivity, R.id.pencil2);
        draw(canvas, 10, 10, 400);
        idle(1000);
        click(canvasActivity, R.id.next_canvas);
        draw(canvas, 50, 50, 400);
        idle(1200);
        assertEquals("00:03", ((TextView) canvasActivity.findViewById(R.id.timeLabel)).getText().toString());
        click(canvasActivity, R.id.home);
        ((EditText) canvasActivity.findViewById(R.id.meta_title)).setText(title);
        click(canvasActivity, R.id.meta_save);
        assertTrue(canvasActivity.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(canvasActivity).getResultCode(), null);
        ItemAdapter adapter = (ItemAdapter) MainActivityTest.grid(main).getAdapter();
        return (int) adapter.getItemId(1);
    }

    private static Object getRecorder(CanvasActivity activity) {
        try {
            java.lang.reflect.Field field = CanvasActivity.class.getDeclaredField("recorder");
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void recordedCourseIsSavedAndListed() {
        int id = recordCourse("分数的加法");
        Item saved = new DBManager(main).getCourseById(id);
        assertEquals("分数的加法", saved.getName());
        assertEquals(4, saved.getDuration());
        assertEquals(0, saved.getExamId());
        File dir = new File(SDCard.getInstance(main).path() + "/TShow/" + id + "/");
        assertTrue(new File(dir, "tshow.txt").exists());
        assertTrue(new File(dir, "cover.png").exists());
        ItemAdapter adapter = (ItemAdapter) MainActivityTest.grid(main).getAdapter();
        assertEquals("分数的加法", adapter.getItemAtPos(1).getName());
    }

    @Test
    public void playbackRedrawsStrokesAndPagesAtTheirTimes() {
        int id = recordCourse("回放");
        ItemAdapter adapter = (ItemAdapter) MainActivityTest.grid(main).getAdapter();
        MainActivityTest.grid(main).performItemClick(null, 1, adapter.getItemId(1));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(id, play.getLongExtra("playbackCourseId", 0));
        CanvasActivity player = Robolectric.buildActivity(CanvasActivity.class, play).setup().get();
        CanvasView canvas = (CanvasView) player.findViewById(R.id.CanvasContext);

        assertEquals(0, canvas.getStrokes().size());
        idle(1300);
        assertEquals(1, canvas.getStrokes().size());
        assertEquals(main.getResources().getColor(R.color.pencil_2), canvas.getStrokes().get(0).color);
        assertEquals(0, canvas.getPageIndex());
        idle(1300);
        assertEquals(1, canvas.getPageIndex());
        idle(1600);
        assertEquals(1, canvas.getStrokes().size());
        assertEquals("00:00", ((TextView) player.findViewById(R.id.remainTime)).getText().toString());
        click(player, R.id.done);
        assertTrue(player.isFinishing());
    }

    @Test
    public void undoRedoClearPagesColourGroupAndEmptyTitle() {
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class, createIntent()).setup().get();
        CanvasView canvas = (CanvasView) activity.findViewById(R.id.CanvasContext);
        click(activity, R.id.home);
        assertTrue("nothing recorded: home just leaves", activity.isFinishing());

        activity = Robolectric.buildActivity(CanvasActivity.class, createIntent()).setup().get();
        canvas = (CanvasView) activity.findViewById(R.id.CanvasContext);
        draw(canvas, 10, 10, 100);
        draw(canvas, 30, 30, 100);
        click(activity, R.id.undo);
        assertEquals(1, canvas.getStrokes().size());
        click(activity, R.id.redo);
        assertEquals(2, canvas.getStrokes().size());
        click(activity, R.id.redo);
        assertEquals(2, canvas.getStrokes().size());

        click(activity, R.id.prev_canvas);
        assertEquals(0, canvas.getPageIndex());
        click(activity, R.id.next_canvas);
        assertEquals(1, canvas.getPageIndex());
        assertEquals(0, canvas.getStrokes().size());
        click(activity, R.id.prev_canvas);
        assertEquals(2, canvas.getStrokes().size());
        click(activity, R.id.clear);
        assertEquals(0, canvas.getStrokes().size());
        click(activity, R.id.undo);
        assertEquals(0, canvas.getStrokes().size());

        click(activity, R.id.changeColorGroup);
        View group = activity.findViewById(R.id.colorGroup3);
        long now = SystemClock.uptimeMillis();
        group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(0xFFB71C1C, canvas.getPenColor());
        assertNull(activity.findViewById(R.id.colorGroup3));

        click(activity, R.id.home);
        click(activity, R.id.meta_save);
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, new DBManager(activity).getAllCourses("u1").size());
    }
}
