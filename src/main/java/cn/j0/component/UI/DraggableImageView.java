/*
 * Displays a bitmap whose on-screen placement comes from a transformation matrix: one finger drags
 * it and two fingers scale it. The image starts centered on the display. At touch-down each
 * gesture copies the current matrix into savedMatrix. On every move it rebuilds the scratch
 * matrix1 from that snapshot and copies the result back to matrix, which is then applied to the
 * view. frame and containsPoint read position and size back out of matrix, so touches that miss
 * the image are left for other views. release and reinit free and reload the bitmap while keeping
 * the matrix.
 */
package cn.j0.component.UI;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.j0.util.BitmapTools;

public class DraggableImageView extends ImageView {

    /**
     * Gesture state: NONE between gestures, DRAG after the first finger lands, and ZOOM once a
     * second finger joins.
     */
    int mode = NONE;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    PointF start;
    PointF mid;
    float oldDist = 1f;
    float oldRotation = 0;
    /**
     * matrix is what is displayed, matrix1 is scratch space for the candidate transform, and
     * savedMatrix is the snapshot from the last touch-down that each move starts from.
     */
    Matrix matrix;
    Matrix matrix1;
    Matrix savedMatrix;
    float x_down = 0;
    float y_down = 0;
    boolean matrixCheck = false;
    Bitmap bitmap;
    private boolean disabled;
    private int pid;
    private int zIndex;
    private boolean saved;
    private String name;
    /**
     * Set once the bitmap has been recycled; it stops release from recycling twice and tells
     * reinit that a reload is needed.
     */
    private boolean released;
    int widthScreen;
    int heightScreen;
    private int bitmapW, bitmapH;

    public DraggableImageView(Activity activity, Bitmap bitmap) {
        super(activity);
        start = new PointF();
        mid = new PointF();
        matrix = new Matrix();
        matrix1 = new Matrix();
        savedMatrix = new Matrix();
        this.bitmap = bitmap;
        bitmapW = bitmap.getWidth();
        bitmapH = bitmap.getHeight();
        setImageBitmap(bitmap);
        setScaleType(ScaleType.MATRIX);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        widthScreen = dm.widthPixels;
        heightScreen = dm.heightPixels;

        // Example: on a 1080 x 1920 screen a 400 x 300 bitmap is translated to (340, 810). Integer
        // division drops the half pixel for odd sizes.
        int xC = widthScreen / 2 - bitmap.getWidth() / 2;
        int yC = heightScreen / 2 - bitmap.getHeight() / 2;
        matrix.postTranslate(xC, yC);
        setImageMatrix(matrix);
    }

    public void release() {
        if (!released && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            setImageBitmap(null);
            released = true;
        }
    }

    /**
     * Reloads only after release. matrix is left untouched, so the new bitmap appears with the old
     * position and scale; bitmapW and bitmapH are refreshed so that frame uses the new size.
     */
    public void reinit(String assetPath) {

        if (released) {
            bitmap = BitmapTools.getSuitableBitmap(assetPath, widthScreen, heightScreen);
            setImageBitmap(bitmap);
            bitmapW = bitmap.getWidth();
            bitmapH = bitmap.getHeight();
            released = false;
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getzIndex() {
        return zIndex;
    }

    public void setzIndex(int index) {
        this.zIndex = index;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The pivot is the bitmap center mapped through savedMatrix, which is where the center sat at
     * the last touch-down. savedMatrix is not changed here, so repeated calls with no touch in
     * between give the same single quarter turn rather than adding up.
     */
    public void rotate90() {
        matrix1.set(savedMatrix);
        float[] center = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        savedMatrix.mapPoints(center);
        matrix1.postRotate(90, center[0], center[1]);
        matrix.set(matrix1);
        setImageMatrix(matrix);
    }

    /**
     * Bounds are inclusive and axis-aligned, and the point must be in the view's own coordinates,
     * as MotionEvent.getX and getY give them.
     */
    public boolean containsPoint(PointF p) {

        float[] frame = frame();
        float x = frame[0];
        float y = frame[1];
        float width = frame[2]; // apparent size
        float height = frame[3];
        return ((p.x >= x && p.y >= y) && (p.x <= x + width && p.y <= y + height));
    }

    /**
     * Translation is read from entries 2 and 5 and scale from entries 0 and 4. The scale entries
     * equal the on-screen scale only while the matrix holds no rotation. For example, scale 1.5 on
     * a 400-pixel-wide bitmap gives a width of 600.
     */
    public float[] frame() {
        float[] f = new float[9];
        matrix.getValues(f);// [5] is y, [2] is x
        float x = f[2];
        float y = f[5];
        float width = f[0] * bitmapW;
        float height = f[4] * bitmapH;
        return new float[]{x, y, width, height};
    }

    // always reports no rotation
    @Override
    public float getRotation() {
        return 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        bitmapW = bitmap.getWidth();
        bitmapH = bitmap.getHeight();

        int xC = widthScreen / 2 - bitmap.getWidth() / 2;
        int yC = heightScreen / 2 - bitmap.getHeight() / 2;
        matrix = new Matrix();
        matrix.postTranslate(xC, yC);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        // A disabled view still consumes every touch, so it neither moves nor lets the touch
        // through to views behind it.
        if (disabled) {
            return true;
        }
        // A touch that starts outside the image goes on to what lies behind it.
        if (rawEvent.getAction() == MotionEvent.ACTION_DOWN && !containsPoint(new PointF(rawEvent.getX(), rawEvent.getY()))) {
            return false;
        }

        // Masking strips the pointer-index bits so that second-finger down and up events match
        // their cases.
        switch (rawEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                x_down = rawEvent.getX();
                y_down = rawEvent.getY();
                // The snapshot makes every move apply to the matrix as it was at touch-down,
                // rather than stacking on the previous move.
                savedMatrix.set(matrix);
                break;


            case MotionEvent.ACTION_UP:

            // Lifting any one finger ends the gesture, and a remaining finger will not drag until
            // a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                oldDist = spacing(rawEvent);
                oldRotation = rotation(rawEvent);
                // Distance, angle, matrix and midpoint are captured as the pinch baseline; the
                // midpoint stays fixed as the scale pivot for the whole pinch.
                savedMatrix.set(matrix);
                midPoint(mid, rawEvent);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    matrix1.set(savedMatrix);
                    float rotation = rotation(rawEvent) - oldRotation;
                    float newDist = spacing(rawEvent);
                    // Example: fingers 200 px apart at pointer-down and 300 px apart now give
                    // scale 1.5 around mid, applied to the snapshot so it is not compounded on
                    // each move.
                    float scale = newDist / oldDist;
                    matrix1.postScale(scale, scale, mid.x, mid.y);
                    matrixCheck = matrixCheck();
                    if (matrixCheck == false) {
                        matrix.set(matrix1);
                    }
                } else if (mode == DRAG) {
                    matrix1.set(savedMatrix);
                    // Example: a touch down at (100, 200) with the finger now at (130, 180) shifts
                    // the snapshot by (30, -20).
                    matrix1.postTranslate(rawEvent.getX() - x_down, rawEvent.getY() - y_down);
                    matrixCheck = matrixCheck();
                    if (matrixCheck == false) {
                        matrix.set(matrix1);
                    }
                }
                break;
        }
        // matrix is applied after every event, including events that did not change it.
        setImageMatrix(matrix);
        return true;
    }

    /**
     * Checks whether the pending matrix should be rejected; currently always accepts it.
     */
    private boolean matrixCheck() {
        return false;
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Needs at least two pointers; it is only reached from pointer-down and from ZOOM moves,
        // when a second finger is down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Calculate the degree to be rotated by the first two fingers
     */
    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        // atan2 gives the angle of the line from the second finger to the first, in the range -180
        // to 180 degrees.
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
}
