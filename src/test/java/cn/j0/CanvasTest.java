/*
 * Drives CanvasActivity as a user would, with idle() running the main looper forward in time,
 * which moves the clock that stroke timestamps and playback timers read. recordCourse opens a
 * blank canvas from the grid's first cell, draws one stroke on each of two pages, saves through
 * the title form and hands the result back to the main screen. The playback checks sample pixels
 * that lie on the recorded lines at chosen times.
 */
package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import cn.j0.config.Config;
import cn.j0.util.SDCard;

import java.io.File;
import java.time.Duration;

import org.apache.commons.io.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** Create a course, play it back, and the canvas rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CanvasTest {

    private MainActivity main;

    @Before
    public void signIn() {
        MainActivityTest.remember("u1");
        main = MainActivityTest.launchMain();
    }

    /**
     * Advances the clock and runs whatever main-looper work falls due in that span, so recording
     * and playback timers fire.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger stroke of three points over the given time. */
    static void draw(CanvasView canvas, float x, float y, long millis) {
        // All three events share the down time, and their event times add the idled spans, so the
        // stroke lasts millis and the move lands midway.
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(millis / 2);
        // The points run (x,y), (x+20,y+10), (x+40,y+30); with x=y=10 the first segment passes
        // through (20,15), the pixel sampled later.
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + millis / 2, MotionEvent.ACTION_MOVE, x + 20, y + 10, 0));
        idle(millis / 2);
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x + 40, y + 30, 0));
    }

    private Intent createIntent() {
        // Position 0 is the create cell, so this starts a canvas for a new course.
        MainActivityTest.grid(main).performItemClick(null, 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    private void click(CanvasActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The colour that a view shows at the point. */
    static int shown(View view, int x, int y) {
        // Renders the whole view into an offscreen bitmap and reads one pixel, so checks see what
        // is actually drawn.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture.getPixel(x, y);
    }

    private File courseDir(int id) {
        return new File(SDCard.getInstance(main).path() + "/TShow/" + id + "/");
    }

    /** Records two strokes on two pages, with the voice on if asked, saves under the title, lists it. */
    private int recordCourse(String title, boolean voice) throws Exception {
        Intent intent = createIntent();
        CanvasActivity canvasActivity = Robolectric.buildActivity(CanvasActivity.class, intent).setup().get();
        CanvasView canvas = (CanvasView) canvasActivity.findViewById(R.id.CanvasContext);
        // Recording starts at time 0; the first stroke runs 1000 to 1400 ms, the page turns at
        // 2400, the second stroke runs 2400 to 2800 and home is pressed at 4000.
        if (voice) {
            click(canvasActivity, R.id.toggleRecord);
        }
        idle(1000);
        click(canvasActivity, R.id.pencil2);
        draw(canvas, 10, 10, 400);
        idle(1000);
        click(canvasActivity, R.id.next_canvas);
        draw(canvas, 50, 50, 400);
        idle(1200);
        if (voice) {
            assertEquals("00:03", ((TextView) canvasActivity.findViewById(R.id.timeLabel)).getText().toString());
            // What the microphone gave, where the recorder writes it.
            FileUtils.writeStringToFile(new File(SDCard.getInstance(main).path() + Config.DATA_TMP_PATH + "voice.3gp"), "#!AMR", "utf-8");
        }
        // Because something was recorded, home opens the title form instead of leaving; saving
        // with a title finishes the canvas.
        click(canvasActivity, R.id.home);
        ((EditText) canvasActivity.findViewById(R.id.meta_title)).setText(title);
        click(canvasActivity, R.id.meta_save);
        assertTrue(canvasActivity.isFinishing());
        // Feeding the result back makes the main screen refresh the list that position 1 is read
        // from.
        shadowOf(main).receiveResult(intent, shadowOf(canvasActivity).getResultCode(), null);
        ItemAdapter adapter = (ItemAdapter) MainActivityTest.grid(main).getAdapter();
        return (int) adapter.getItemId(1);
    }

    @Test
    public void recordedCourseIsSavedAndListed() throws Exception {
        int id = recordCourse("分数的加法", true);
        Item saved = new DBManager(main).getCourseById(id);
        assertEquals("分数的加法", saved.getName());
        // Recording lasted 4000 ms, stored as 4 seconds.
        assertEquals(4, saved.getDuration());
        assertEquals(0, saved.getExamId());
        for (String name : new String[]{"tshow.txt", "cover.png", "voice.3gp"}) {
            assertTrue(name, new File(courseDir(id), name).exists());
        }
        ItemAdapter adapter = (ItemAdapter) MainActivityTest.grid(main).getAdapter();
        assertEquals("分数的加法", adapter.getItemAtPos(1).getName());
    }

    private CanvasActivity play(int id) {
        MainActivityTest.grid(main).performItemClick(null, 1, id);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(id, play.getLongExtra("playbackCourseId", 0));
        return Robolectric.buildActivity(CanvasActivity.class, play).setup().get();
    }

    @Test
    public void playbackRedrawsStrokesAndPagesAtTheirTimesWithTheVoice() throws Exception {
        int id = recordCourse("回放", true);
        // The host's media player knows the recorded voice.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(courseDir(id), "voice.3gp").getPath()),
                new ShadowMediaPlayer.MediaInfo(3600, 0));
        // The one-slot array lets the lambda hand out the shadow of the player the activity
        // creates.
        ShadowMediaPlayer[] voice = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> voice[0] = shadow);
        CanvasActivity player = play(id);
        View canvas = player.findViewById(R.id.CanvasContext);
        int pencil2 = main.getResources().getColor(R.color.pencil_2);

        // With voice, playback starts the player at once; at time 0 the first stroke is not drawn
        // yet.
        assertEquals(ShadowMediaPlayer.State.STARTED, voice[0].getState());
        assertEquals(Color.WHITE, shown(canvas, 20, 15));
        // At 1300 ms the segment from (10,10) to (30,20), recorded between 1000 and 1200, covers
        // (20,15).
        idle(1300);
        assertEquals(pencil2, shown(canvas, 20, 15));
        click(player, R.id.togglePlay);
        assertEquals(ShadowMediaPlayer.State.PAUSED, voice[0].getState());
        // While paused, 2000 ms pass but the page does not turn, so playback time stays at 1300.
        idle(2000);
        assertEquals(pencil2, shown(canvas, 20, 15));
        click(player, R.id.togglePlay);
        assertEquals(ShadowMediaPlayer.State.STARTED, voice[0].getState());
        // Playback time reaches 2600, past the page turn at 2400, so the second page shows and
        // (20,15) is blank.
        idle(1300);
        assertEquals("page 1", Color.WHITE, shown(canvas, 20, 15));
        // At 4200 the second stroke's segment from (70,60) to (90,80) covers (80,70), and the
        // remaining time reads zero.
        idle(1600);
        assertEquals(pencil2, shown(canvas, 80, 70));
        assertEquals("00:00", ((TextView) player.findViewById(R.id.remainTime)).getText().toString());
        click(player, R.id.done);
        assertTrue(player.isFinishing());
    }

    @Test
    public void courseWithoutVoiceShowsWholeAtTheEndOfPlayback() throws Exception {
        // Without voice, 100 ms after opening, the last page already shows its stroke while
        // (20,15) stays blank.
        CanvasActivity player = play(recordCourse("无声", false));
        idle(100);
        View canvas = player.findViewById(R.id.CanvasContext);
        assertEquals(main.getResources().getColor(R.color.pencil_2), shown(canvas, 80, 70));
        assertEquals("page 1", Color.WHITE, shown(canvas, 20, 15));
    }

    @Test
    public void undoRedoClearPagesColourGroupAndEmptyTitle() {
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class, createIntent()).setup().get();
        CanvasView canvas = (CanvasView) activity.findViewById(R.id.CanvasContext);
        // With nothing drawn, home finishes at once without asking for a title.
        click(activity, R.id.home);
        assertTrue("nothing recorded: home just leaves", activity.isFinishing());

        activity = Robolectric.buildActivity(CanvasActivity.class, createIntent()).setup().get();
        canvas = (CanvasView) activity.findViewById(R.id.CanvasContext);
        draw(canvas, 10, 10, 100);
        draw(canvas, 10, 100, 100);
        // Strokes are black before any pencil is chosen; undo removes only the later stroke at
        // y=100.
        click(activity, R.id.undo);
        assertEquals(Color.BLACK, shown(canvas, 20, 15));
        assertEquals(Color.WHITE, shown(canvas, 20, 105));
        // A second redo leaves the restored stroke in place.
        click(activity, R.id.redo);
        click(activity, R.id.redo);
        assertEquals(Color.BLACK, shown(canvas, 20, 105));

        // On the first page prev keeps that page; next opens a new blank one and prev returns to
        // it.
        click(activity, R.id.prev_canvas);
        assertEquals(Color.BLACK, shown(canvas, 20, 15));
        click(activity, R.id.next_canvas);
        assertEquals(Color.WHITE, shown(canvas, 20, 15));
        click(activity, R.id.prev_canvas);
        assertEquals(Color.BLACK, shown(canvas, 20, 105));
        // Undo right after clear does not bring the two strokes back.
        click(activity, R.id.clear);
        click(activity, R.id.undo);
        assertEquals(Color.WHITE, shown(canvas, 20, 15));
        assertEquals(Color.WHITE, shown(canvas, 20, 105));

        click(activity, R.id.changeColorGroup);
        View group = activity.findViewById(R.id.colorGroup3);
        long now = SystemClock.uptimeMillis();
        // A group is picked by an ACTION_UP on it; the picker then closes, so its view is gone,
        // and later strokes take the group's colour.
        group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        draw(canvas, 10, 200, 100);
        assertEquals(0xFFB71C1C, shown(canvas, 20, 205));
        assertNull(activity.findViewById(R.id.colorGroup3));

        click(activity, R.id.home);
        // Saving with an empty title is refused: a toast, the canvas stays open and no course is
        // stored for the user.
        click(activity, R.id.meta_save);
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, new DBManager(activity).getAllCourses("u1").size());
    }
}
