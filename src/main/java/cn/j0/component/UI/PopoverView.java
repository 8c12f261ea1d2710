/*
 * Shows a content view as an overlay. showPopoverFromRectInViewGroup adds the content to this
 * layout at a margin derived from the anchor, then adds this layout to the group so that it fills
 * the group. dissmissPopover undoes both steps. Taps that reach the overlay itself close it.
 */
package cn.j0.component.UI;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.j0.R;

/**
 * 弹出框: 盖在整个 ViewGroup 上, 内容放在给定矩形的下方; 点内容以外的地方关闭.
 */
public class PopoverView extends RelativeLayout implements View.OnTouchListener {

    private View contentView;
    private Point contentSize;

    public PopoverView(Context context, int layoutResID) {
        this(context, LayoutInflater.from(context).inflate(layoutResID, null));
    }

    public PopoverView(Context context, View contentView) {
        super(context);
        this.contentView = contentView;
        contentView.setBackgroundResource(R.drawable.background_popover);
        setOnTouchListener(this);
    }

    public View getContentViewInPopover() {
        return contentView;
    }

    public void setContentSizeForViewInPopover(Point size) {
        contentSize = size;
    }

    /**
     * @param rect            the anchor, in the group's coordinates
     * @param arrowDirections where the anchor is seen from the popover (1: above it)
     */
    public void showPopoverFromRectInViewGroup(ViewGroup group, Rect rect, int arrowDirections, boolean animated) {
        int width = contentSize == null ? LayoutParams.WRAP_CONTENT : contentSize.x;
        int height = contentSize == null ? LayoutParams.WRAP_CONTENT : contentSize.y;
        LayoutParams lp = new LayoutParams(width, height);
        int groupWidth = group.getWidth();
        // The content is centred on the anchor and clamped inside the group. For example, an
        // anchor centre of 200, a width of 300 and a group width of 400 give min(50, 100) = 50.
        // WRAP_CONTENT is negative, so the width counts as 0 and the left edge sits at the
        // anchor's centre, but never below 0.
        lp.leftMargin = Math.max(0, Math.min(rect.centerX() - Math.max(width, 0) / 2, groupWidth - Math.max(width, 0)));
        lp.topMargin = rect.bottom;
        addView(contentView, lp);
        // MATCH_PARENT makes the overlay cover the whole group, so taps outside the content land
        // on it.
        group.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The frame of a view in screen coordinates.
     */
    public static Rect getFrameForView(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public void dissmissPopover(boolean animated) {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        // Taking the content out of this layout lets it be added again on the next show, because
        // addView refuses a view that already has a parent.
        removeView(contentView);
    }

    /**
     * Touches inside the content are kept; a tap on the rest of the overlay closes it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view == this && event.getAction() == MotionEvent.ACTION_UP) {
            dissmissPopover(true);
        }
        // This always returns true, so no touch on the overlay passes through to the views beneath
        // it.
        return true;
    }
}
