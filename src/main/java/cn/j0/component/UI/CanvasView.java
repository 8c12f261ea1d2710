/*
 * Keeps strokes per page, each page with its own redo stack, and draws only the current page; a
 * child view stays visible only when its tag is the current page index. Touch handling and
 * external callers build a stroke through beginStroke, addPoint and endStroke. beginStroke adds
 * the stroke to the page at once, so it is drawn while it grows. undo, redo and clear act on the
 * current page only, and renderPage can draw any page onto another Canvas.
 */
package cn.j0.component.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The drawing surface of the canvas (R.id.CanvasContext): pages of strokes under the objects that
 * are its children, each tagged with the index of its page. Finger strokes are reported to the listener when they end; playback and the
 * pen draw through beginStroke / addPoint / endStroke.
 */
public class CanvasView extends RelativeLayout {

    public interface StrokeListener {
        public void didDrawStroke(Stroke stroke);
    }

    /**
     * A stroke keeps its points for replay and a Path for drawing; beginStroke and addPoint extend
     * both together.
     */
    public static class Stroke {
        public final int color;
        public final float width;
        public final boolean eraser;
        /** x, y and the time in ms after the stroke began, for each point. */
        public final ArrayList<float[]> points = new ArrayList<float[]>();
        final Path path = new Path();

        Stroke(int color, float width, boolean eraser) {
            this.color = color;
            this.width = width;
            this.eraser = eraser;
        }

        /**
         * The first point is stored at time 0, so the last point's time is the stroke's length:
         * points at 0, 40 and 95 ms give 95.
         */
        public long duration() {
            return points.isEmpty() ? 0 : (long) points.get(points.size() - 1)[2];
        }
    }

    /**
     * pages and redoStacks always have the same size because only showPage grows them, and it
     * grows both together; pageIndex is always a valid index into both.
     */
    private final ArrayList<LinkedList<Stroke>> pages = new ArrayList<LinkedList<Stroke>>();
    private final ArrayList<LinkedList<Stroke>> redoStacks = new ArrayList<LinkedList<Stroke>>();
    private int pageIndex;
    private Stroke current;
    private int penColor = Color.BLACK;
    private float penWidth = 3;
    private boolean eraser;
    private boolean touchDrawingEnabled = true;
    private StrokeListener strokeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, and this call lets the strokes paint beneath the
        // children.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        reset();
    }

    public void setStrokeListener(StrokeListener strokeListener) {
        this.strokeListener = strokeListener;
    }

    public void setTouchDrawingEnabled(boolean enabled) {
        touchDrawingEnabled = enabled;
    }

    public void setPen(int color, float width, boolean eraser) {
        penColor = color;
        penWidth = width;
        this.eraser = eraser;
    }

    /** Back to one empty page, without objects. */
    public void reset() {
        removeAllViews();
        pages.clear();
        redoStacks.clear();
        pageIndex = 0;
        showPage(0);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /** Shows the page, adding empty pages up to it. */
    public void showPage(int index) {
        // For example, showPage(3) with one page adds pages 1 to 3. Children whose tag is not the
        // Integer of the index are hidden, and that includes untagged children.
        while (pages.size() <= index) {
            pages.add(new LinkedList<Stroke>());
            redoStacks.add(new LinkedList<Stroke>());
        }
        pageIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(Integer.valueOf(index).equals(getChildAt(i).getTag()) ? VISIBLE : GONE);
        }
        invalidate();
    }

    public void beginStroke(int color, float width, boolean eraser, float x, float y) {
        current = new Stroke(color, width, eraser);
        current.path.moveTo(x, y);
        current.points.add(new float[]{x, y, 0});
        pages.get(pageIndex).add(current);
        // A new stroke drops the page's redo history, so redo only restores strokes undone since
        // the last new stroke.
        redoStacks.get(pageIndex).clear();
        invalidate();
    }

    /** Begins a stroke with the pen that the finger draws with. */
    public void beginStroke(float x, float y) {
        beginStroke(penColor, penWidth, eraser, x, y);
    }

    public void addPoint(float x, float y, long time) {
        if (current != null) {
            current.path.lineTo(x, y);
            current.points.add(new float[]{x, y, time});
            invalidate();
        }
    }

    /**
     * Returns null when no stroke was begun. The stroke stays on its page; only the in-progress
     * reference is dropped.
     */
    public Stroke endStroke() {
        Stroke stroke = current;
        current = null;
        return stroke;
    }

    public boolean undo() {
        if (pages.get(pageIndex).isEmpty()) {
            return false;
        }
        // The last stroke goes to the top of the redo stack, and redo pops it back. With strokes A
        // and B, undo leaves A with B stacked, and redo gives A and B again.
        redoStacks.get(pageIndex).push(pages.get(pageIndex).removeLast());
        invalidate();
        return true;
    }

    public boolean redo() {
        if (redoStacks.get(pageIndex).isEmpty()) {
            return false;
        }
        pages.get(pageIndex).add(redoStacks.get(pageIndex).pop());
        invalidate();
        return true;
    }

    /**
     * Both lists are emptied, so a clear cannot be undone.
     */
    public void clear() {
        pages.get(pageIndex).clear();
        redoStacks.get(pageIndex).clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchDrawingEnabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                beginStroke(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The ACTION_UP position is added as the final point before the stroke is handed
                // to the listener. Point times are milliseconds since the finger went down.
                addPoint(event.getX(), event.getY(), event.getEventTime() - event.getDownTime());
                if (event.getAction() == MotionEvent.ACTION_UP && strokeListener != null) {
                    strokeListener.didDrawStroke(endStroke());
                }
                break;
        }
        return true;
    }

    /** Draws a page's strokes on a white ground. */
    public void renderPage(int index, Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // The strokes are drawn onto an offscreen layer, so an eraser's CLEAR mode wipes only
        // stroke pixels and the white ground shows through when the layer is merged back.
        int layer = canvas.saveLayer(null, null);
        for (Stroke stroke : pages.get(index)) {
            paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.width);
            // All strokes share one Paint, so the mode is reset to null for ordinary strokes.
            paint.setXfermode(stroke.eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
            canvas.drawPath(stroke.path, paint);
        }
        canvas.restoreToCount(layer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        renderPage(pageIndex, canvas);
    }
}
