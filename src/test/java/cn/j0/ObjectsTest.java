/*
 * Drives one canvas session end to end under Robolectric. A new course is opened from the main
 * grid, and a document image, a text, a chemistry shape and a video are added, with a stroke drawn
 * beside them. The course is then saved and reopened for playback. The test relies on the canvas
 * adding children in creation order, so child 0 is the image and child 1 is the text. Files
 * written under the SDCard path serve as the picked document and video, and the saved course
 * folder and its recording are checked before playback.
 */
package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.j0.component.UI.CanvasView;
import cn.j0.component.UI.DraggableImageView;
import cn.j0.component.UI.DraggableTextView;
import cn.j0.component.UI.DraggableVideoView;
import cn.j0.util.SDCard;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A document image, text, a shape, a video and a stroke beside them go into the course and come back in
 * playback, the moved image where it was moved to.
 */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {

    /**
     * Counts canvas children that are instances of type, so subclasses count too. An ImageView
     * count therefore includes every DraggableImageView, which the playback check subtracts.
     */
    private static int count(CanvasView canvas, Class<?> type) {
        int n = 0;
        for (int i = 0; i < canvas.getChildCount(); i++) {
            n += type.isInstance(canvas.getChildAt(i)) ? 1 : 0;
        }
        return n;
    }

    /**
     * Sends one event whose down time and event time are the same, with no meta state.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void objectsAreRecordedSavedAndPlayedBack() throws Exception {
        // Remembers user u1 before launching, since StartTest shows that a remembered user goes
        // straight to the main screen.
        MainActivityTest.remember("u1");
        MainActivity main = MainActivityTest.launchMain();
        // Clicking grid position 0 starts a new course. Its intent is kept so that the canvas
        // result can be handed back to main at the end.
        MainActivityTest.grid(main).performItemClick(null, 0, 0);
        Intent create = shadowOf(main).getNextStartedActivity();
        CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class, create).setup().get();
        CanvasView canvas = (CanvasView) activity.findViewById(R.id.CanvasContext);

        // An image from the documents.
        activity.findViewById(R.id.chooseImg).performClick();
        activity.findViewById(R.id.selectDoc).performClick();
        Intent selectDoc = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectDocActivity.class.getName(), selectDoc.getComponent().getClassName());
        // A 60 by 40 PNG is written into TShow/Tmp. Its path is returned under the images extra,
        // the same extra that SelectDocTest reads from a real picker result.
        File picture = new File(SDCard.getInstance(activity).path() + "/TShow/Tmp/doc.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<CharSequence> images = new ArrayList<CharSequence>();
        images.add(picture.getPath());
        shadowOf(activity).receiveResult(selectDoc, Activity.RESULT_OK, new Intent().putCharSequenceArrayListExtra("images", images));
        // Idling lets the image be added before child 0 is read. Its frame is kept to check the
        // later move and the playback position.
        CanvasTest.idle(100);
        DraggableImageView image = (DraggableImageView) canvas.getChildAt(0);
        float[] frame = image.frame();

        // Beside the image a tap places a text, typed and dragged.
        activity.findViewById(R.id.text).performClick();
        // With the text tool chosen, a tap at (40, 50) adds the text as child 1.
        touch(canvas, MotionEvent.ACTION_DOWN, 40, 50);
        touch(canvas, MotionEvent.ACTION_UP, 40, 50);
        DraggableTextView text = (DraggableTextView) canvas.getChildAt(1);
        text.setText("牛顿定律");
        text.clearFocus();
        // Dragging from (45, 55) to (85, 95) moves the text by 40 in each direction, so its x goes
        // from 40 to 80.
        touch(text, MotionEvent.ACTION_DOWN, 45, 55);
        touch(text, MotionEvent.ACTION_MOVE, 85, 95);
        touch(text, MotionEvent.ACTION_UP, 85, 95);
        assertEquals(80f, text.getPosition().x, 0.1);

        // On the image a finger moves it.
        float x = frame[0] + frame[2] / 2, y = frame[1] + frame[3] / 2;
        touch(canvas, MotionEvent.ACTION_DOWN, x, y);
        touch(canvas, MotionEvent.ACTION_MOVE, x + 30, y + 20);
        touch(canvas, MotionEvent.ACTION_UP, x + 30, y + 20);
        assertEquals(frame[0] + 30, image.frame()[0], 0.1);

        // A chemistry shape.
        activity.findViewById(R.id.chooseImg).performClick();
        activity.findViewById(R.id.math_shapes).performClick();
        ((RadioGroup) activity.findViewById(R.id.shape_filter)).check(R.id.chem);
        GridView shapes = (GridView) activity.findViewById(R.id.mathShapeGrid);
        // The chemistry filter lists 24 shapes, and picking position 3 adds a second
        // DraggableImageView.
        assertEquals(24, shapes.getAdapter().getCount());
        shapes.performItemClick(null, 3, 3);
        assertEquals(2, count(canvas, DraggableImageView.class));

        // A video from the system's picker.
        activity.findViewById(R.id.chooseImg).performClick();
        activity.findViewById(R.id.selectVideo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The movie file only has to exist. The picker result carries it as a file URI in the
        // intent data.
        File movie = new File(SDCard.getInstance(activity).path() + "/movie.mp4");
        FileUtils.writeStringToFile(movie, "not really a movie", "utf-8");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(movie)));
        assertEquals(1, count(canvas, DraggableVideoView.class));

        // Beside every object a finger draws.
        CanvasTest.idle(100);
        // CanvasTest.draw is called only after idling. The 1000 ms idle after it lets time pass
        // before the course is saved.
        CanvasTest.draw(canvas, 10, 380, 100);

        CanvasTest.idle(1000);
        // Home, then a title and save, ends the canvas. Its result code is fed back to main by
        // hand, because the two activities were built separately.
        activity.findViewById(R.id.home).performClick();
        ((android.widget.EditText) activity.findViewById(R.id.meta_title)).setText("物体");
        activity.findViewById(R.id.meta_save).performClick();
        shadowOf(main).receiveResult(create, shadowOf(activity).getResultCode(), null);
        // The saved course takes grid position 1, and its item id names its folder under TShow.
        long id = MainActivityTest.grid(main).getAdapter().getItemId(1);
        File dir = new File(SDCard.getInstance(activity).path() + "/TShow/" + id + "/");
        // Saved files are numbered by object order: image 1, text 2, shape 3, video 4. The stroke
        // shows up only as a stroke line in tshow.txt.
        for (String name : new String[]{"image1.png", "text2.png", "image3.png", "video4.mp4"}) {
            assertTrue(name, new File(dir, name).exists());
        }
        String recording = FileUtils.readFileToString(new File(dir, "tshow.txt"), "utf-8");
        assertTrue(recording.contains("\tstroke\t"));

        MainActivityTest.grid(main).performItemClick(null, 1, id);
        CanvasActivity player = Robolectric.buildActivity(CanvasActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        CanvasView shown = (CanvasView) player.findViewById(R.id.CanvasContext);
        CanvasTest.idle(500);
        // In playback the image and the shape come back as DraggableImageView, plus exactly one
        // plain ImageView, found as the difference of the two counts.
        assertEquals(1, count(shown, ImageView.class) - count(shown, DraggableImageView.class));
        assertEquals(2, count(shown, DraggableImageView.class));
        assertEquals(1, count(shown, DraggableVideoView.class));
        View shownText = shown.getChildAt(1);
        // The text's placement returns as a left margin of 80, matching the drag, within one
        // pixel.
        assertEquals(80, ((android.widget.RelativeLayout.LayoutParams) shownText.getLayoutParams()).leftMargin, 1);
        float[] place = new float[9];
        ((ImageView) shown.getChildAt(0)).getImageMatrix().getValues(place);
        assertEquals(frame[0] + 30, place[Matrix.MTRANS_X], 0.1);
        assertEquals(frame[1] + 20, place[Matrix.MTRANS_Y], 0.1);
    }
}
