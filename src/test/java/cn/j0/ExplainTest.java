/*
 * Runs the explain flow end to end against the started server: the exam tab loads three exams, the
 * first one's explain button opens the canvas for exam 201 with the exam picture as a draggable
 * child, and a drawn, titled save is stored as a course tied to that exam. Explaining the same
 * exam again asks first; the negative button deletes the stored course and its folder and reopens
 * the canvas, and backing out of that canvas leaves the exam unexplained.
 */
package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import cn.j0.adapter.ItemAdapter;
import cn.j0.androidhud.ZProgressHUD;
import cn.j0.bo.Item;
import cn.j0.component.DB.DBManager;
import cn.j0.component.UI.CanvasView;
import cn.j0.component.UI.DraggableImageView;
import cn.j0.util.SDCard;

import java.io.File;

import org.apache.commons.io.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Explain an exam drawing on its picture and see it explained; a second explain re-records, or leaves it unexplained. */
@RunWith(RobolectricTestRunner.class)
public class ExplainTest {

    @Test
    public void explainSavesWithExamIdThenReexplainReplacesIt() throws Exception {
        Wait.startServer();
        MainActivityTest.remember("u1001");
        MainActivity main = MainActivityTest.launchMain();
        GridView grid = MainActivityTest.grid(main);
        MainActivityTest.touch(main.findViewById(R.id.exam_lib));
        // Waiting for the HUD too makes sure loading has finished, not only that the adapter
        // filled.
        Wait.until(() -> grid.getAdapter().getCount() == 3 && !ZProgressHUD.getInstance(main).isShowing());

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.explain).performClick();
        Intent explain = shadowOf(main).getNextStartedActivity();
        assertEquals(201, explain.getIntExtra("examId", 0));
        CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, explain).setup().get();
        CanvasView board = (CanvasView) canvas.findViewById(R.id.CanvasContext);
        // The stroke is drawn only once the picture has been added to the board.
        Wait.until(() -> board.getChildCount() == 1);
        assertTrue(board.getChildAt(0) instanceof DraggableImageView);
        CanvasTest.idle(100);
        CanvasTest.draw(board, 20, 20, 200);
        canvas.findViewById(R.id.home).performClick();
        ((EditText) canvas.findViewById(R.id.meta_title)).setText("3x+5=20 的解法");
        canvas.findViewById(R.id.meta_save).performClick();
        // The canvas reports the exam id as its result code.
        assertEquals(201, shadowOf(canvas).getResultCode());
        shadowOf(main).receiveResult(explain, 201, null);

        DBManager db = new DBManager(main);
        Item explanation = db.getCourseByExamId(201);
        File dir = new File(SDCard.getInstance(main).path() + "/TShow/" + explanation.getId() + "/");
        // The saved course file records strokes as tab-separated lines.
        assertTrue(FileUtils.readFileToString(new File(dir, "tshow.txt"), "utf-8").contains("\tstroke\t"));
        assertTrue(((ItemAdapter) grid.getAdapter()).getItemById(201).isHasTShow());

        grid.getAdapter().getView(0, null, grid).findViewById(R.id.explain).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        // The negative button chooses re-recording: the record and folder go, and a new canvas for
        // the same exam starts.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted before the checks.
        CanvasTest.idle(0);
        assertNull(db.getCourseByExamId(201));
        assertFalse(dir.exists());
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(201, again.getIntExtra("examId", 0));

        // Left without saving: the exam stays in its list, not explained.
        canvas = Robolectric.buildActivity(CanvasActivity.class, again).setup().get();
        canvas.onBackPressed();
        // Going back without saving gives a result that leaves the exam marked as not explained.
        shadowOf(main).receiveResult(again, shadowOf(canvas).getResultCode(), null);
        assertFalse(((ItemAdapter) grid.getAdapter()).getItemById(201).isHasTShow());
    }
}
