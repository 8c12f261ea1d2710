/*
 * Covers the document picker that the canvas opens. Before each test, a new course's canvas is
 * opened and the picker intent it starts is kept. The picker's grid of folders and documents is
 * then driven against the server that Wait starts. waitForDocs polls until the grid holds the
 * expected count and the progress HUD is hidden. returnToCanvas waits for the picker to finish,
 * checks the downloaded file and passes the result back to the canvas by hand.
 */
package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.j0.androidhud.ZProgressHUD;
import cn.j0.component.UI.CanvasView;
import cn.j0.component.UI.DraggableImageView;
import cn.j0.util.SDCard;

import java.io.File;

import org.apache.commons.io.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Documents from the server, through folders, an image and a document's page, back to the canvas. */
@RunWith(RobolectricTestRunner.class)
public class SelectDocTest {

    /**
     * The canvas and the intent it started for a result. Both are set before every test and reused
     * to build the picker and to return its result.
     */
    private CanvasActivity canvas;
    private Intent selectDoc;

    @Before
    public void openFromCanvas() {
        // The server is started before sign-in, since the picker loads its lists from it.
        Wait.startServer();
        MainActivityTest.remember("u1001");
        MainActivity main = MainActivityTest.launchMain();
        MainActivityTest.grid(main).performItemClick(null, 0, 0);
        canvas = Robolectric.buildActivity(CanvasActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        canvas.findViewById(R.id.chooseImg).performClick();
        canvas.findViewById(R.id.selectDoc).performClick();
        selectDoc = shadowOf(canvas).getNextStartedActivityForResult().intent;
    }

    /** Opens the documents and waits for the top folder of my documents: a folder and two documents. */
    private SelectDocActivity open() {
        SelectDocActivity activity = Robolectric.buildActivity(SelectDocActivity.class, selectDoc).setup().get();
        // The top level shows three entries: one folder and two documents.
        waitForDocs(activity, (GridView) activity.findViewById(R.id.docGridView), 3);
        return activity;
    }

    private static void waitForDocs(SelectDocActivity activity, GridView grid, int count) {
        // Checking the hidden HUD as well as the count keeps a test from moving on while a load is
        // still showing progress.
        Wait.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count
                && !ZProgressHUD.getInstance(activity).isShowing());
    }

    /** Waits for the download, then hands the chosen file back to the canvas. */
    private void returnToCanvas(SelectDocActivity activity) {
        // The picker finishes only after the download. The first path under images must then exist
        // on disk.
        Wait.until(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(new File(result.getCharSequenceArrayListExtra("images").get(0).toString()).exists());
        shadowOf(canvas).receiveResult(selectDoc, shadowOf(activity).getResultCode(), result);
    }

    @Test
    public void foldersOpenAndBackThenDocumentPageReturnsToCanvas() {
        SelectDocActivity activity = open();
        GridView docs = (GridView) activity.findViewById(R.id.docGridView);
        // The folder at position 0 opens to two entries, and its own first folder opens to one.
        // Back is visible inside a folder and returns to the two-entry level.
        docs.performItemClick(null, 0, 0);
        waitForDocs(activity, docs, 2);
        docs.performItemClick(null, 0, 0);
        waitForDocs(activity, docs, 1);
        View back = activity.findViewById(R.id.backDoc);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        waitForDocs(activity, docs, 2);

        // Position 1 at this level is a paged document. Its page grid appears with two pages, and
        // picking page 1 downloads it and finishes the picker.
        docs.performItemClick(null, 1, 0);
        GridView pages = (GridView) activity.findViewById(R.id.docPageGridView);
        assertEquals(View.VISIBLE, pages.getVisibility());
        assertEquals(2, pages.getAdapter().getCount());
        pages.performItemClick(null, 1, 0);
        returnToCanvas(activity);
        CanvasView board = (CanvasView) canvas.findViewById(R.id.CanvasContext);
        assertTrue(board.getChildAt(0) instanceof DraggableImageView);
    }

    @Test
    public void imageDocumentDownloadsItsOriginal() {
        SelectDocActivity activity = open();
        GridView docs = (GridView) activity.findViewById(R.id.docGridView);
        // Position 1 at the top level is an image document. Picking it downloads the original and
        // returns it the same way a page is returned.
        docs.performItemClick(null, 1, 0);
        returnToCanvas(activity);
    }

    @Test
    public void imageThatCannotBeSavedShowsFailureAndStays() throws Exception {
        SelectDocActivity activity = open();
        // Deleting TShow/Tmp leaves the download nowhere to be written. The picker then shows its
        // failure toast and does not finish.
        FileUtils.deleteDirectory(new File(SDCard.getInstance(activity).path() + "/TShow/Tmp"));
        ((GridView) activity.findViewById(R.id.docGridView)).performItemClick(null, 1, 0);
        Wait.until(() -> "下载失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    /**
     * Reads the title of a cell for position 0 that the adapter builds fresh, not a laid-out
     * child.
     */
    private static String shownTitle(GridView docs) {
        return ((TextView) docs.getAdapter().getView(0, null, docs).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void groupTabListsItsFolder() {
        SelectDocActivity activity = open();
        ((RadioGroup) activity.findViewById(R.id.docTab)).check(R.id.groupDoc);
        GridView docs = (GridView) activity.findViewById(R.id.docGridView);
        waitForDocs(activity, docs, 1);
        assertEquals("教研组资料", shownTitle(docs));
        docs.performItemClick(null, 0, 0);
        waitForDocs(activity, docs, 1);
        assertEquals("集体备课", shownTitle(docs));
    }
}
