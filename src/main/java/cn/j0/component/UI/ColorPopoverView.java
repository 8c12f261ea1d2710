/*
 * Lets the user pick one of five color groups or one of three line widths from a popover, and
 * reports the choice to a delegate. The constructor finds the width SeekBar and the five group
 * layouts in the content view and registers itself for their events. Releasing a touch on a group
 * reads the background colors of its children and reports them with the group's index. Releasing
 * the SeekBar snaps it to 0, 50 or 100 and reports the matching width. Both paths dismiss the
 * popover afterwards, whether or not a delegate is set.
 */
package cn.j0.component.UI;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import cn.j0.R;
import cn.j0.config.Config;

@SuppressWarnings("deprecation")
public class ColorPopoverView extends PopoverView implements SeekBar.OnSeekBarChangeListener {

    private ColorPopoverViewDelegate colorPopoverViewDelegate;
    private SeekBar lineWidthSeekBar;


    public void setColorPopoverViewDelegate(ColorPopoverViewDelegate colorPopoverViewDelegate) {
        this.colorPopoverViewDelegate = colorPopoverViewDelegate;
    }

    public ColorPopoverView(Context context, int LayoutResID) {
        super(context, LayoutResID);

        View rootView = getContentViewInPopover();
        lineWidthSeekBar = (SeekBar) rootView.findViewById(R.id.lineWidthSeekBar);
        lineWidthSeekBar.setOnSeekBarChangeListener(this);

        // The switch in onTouch maps these ids to the indices 0 to 4 on its own, so adding a group
        // means extending both this array and that switch.
        int[] groupIds = {R.id.colorGroup1,
                R.id.colorGroup2,
                R.id.colorGroup3,
                R.id.colorGroup4,
                R.id.colorGroup5};

        for (int i = 0; i < groupIds.length; i++) {
            rootView.findViewById(groupIds[i]).setOnTouchListener(this);
        }
    }

    /**
     * Only exact matches of the three width constants move the bar; any other value leaves its
     * progress unchanged. The positions 0, 50 and 100 are the same ones onStopTrackingTouch snaps
     * to.
     */
    public void setLineWidth(float lineWidth) {
        if (lineWidth == Config.LINE_WIDTH_SMALL) {
            lineWidthSeekBar.setProgress(0);
        } else if (lineWidth == Config.LINE_WIDTH_DEFAULT) {
            lineWidthSeekBar.setProgress(50);
        } else if (lineWidth == Config.LINE_WIDTH_BIG) {
            lineWidthSeekBar.setProgress(100);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A group is chosen on release only; down and move events go straight to the superclass.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            switch (view.getId()) {
                case R.id.colorGroup1:
                    getColors(view, 0);
                    break;
                case R.id.colorGroup2:
                    getColors(view, 1);
                    break;
                case R.id.colorGroup3:
                    getColors(view, 2);
                    break;
                case R.id.colorGroup4:
                    getColors(view, 3);
                    break;
                case R.id.colorGroup5:
                    getColors(view, 4);
                    break;
                default:
                    break;
            }
        }
        return super.onTouch(view, event);
    }

    private void getColors(View v, int groupIndex) {
        LinearLayout rootGroup = (LinearLayout) v;
        // There are six fixed slots. A group with fewer children leaves the remaining slots at 0,
        // and every child's background must be a ColorDrawable for the cast to hold.
        int[] colorsInGroup = new int[6];
        for (int i = 0, len = rootGroup.getChildCount(); i < len; i++) {
            ColorDrawable cd = (ColorDrawable) rootGroup.getChildAt(i).getBackground();
            colorsInGroup[i] = cd.getColor();
        }
        if (colorPopoverViewDelegate != null) {
            colorPopoverViewDelegate.didSelectedColorGroup(colorsInGroup, groupIndex);
        }
        dissmissPopover(true);
    }

    /**
     * Intermediate progress is ignored; the width is decided only when the drag ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        // There are three bands: below 25 snaps to small, 25 through 74 to default, and 75 and up
        // to big. For example, a release at 60 animates back to 50 and reports LINE_WIDTH_DEFAULT.
        if (progress < 25) {
            setLineWidthSeekBarProgress(0);
            if (colorPopoverViewDelegate != null) {
                colorPopoverViewDelegate.lineWidthChangeTo(Config.LINE_WIDTH_SMALL);
            }
        } else if (progress >= 25 && progress < 75) {
            setLineWidthSeekBarProgress(50);
            if (colorPopoverViewDelegate != null) {
                colorPopoverViewDelegate.lineWidthChangeTo(Config.LINE_WIDTH_DEFAULT);
            }
        } else {
            setLineWidthSeekBarProgress(100);
            if (colorPopoverViewDelegate != null) {
                colorPopoverViewDelegate.lineWidthChangeTo(Config.LINE_WIDTH_BIG);
            }
        }
        dissmissPopover(true);
    }

    private void setLineWidthSeekBarProgress(int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // ObjectAnimator drives the "progress" property through the bar's setProgress, moving
            // it over 500 ms and slowing near the end. API levels before Honeycomb lack
            // ObjectAnimator, so there the bar jumps straight to the value.
            ObjectAnimator animation = ObjectAnimator.ofInt(lineWidthSeekBar, "progress", progress);
            animation.setDuration(500);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
        } else {
            lineWidthSeekBar.setProgress(progress);
        }
    }

    /**
     * colors holds six ARGB ints in child order, zero-filled past the group's children;
     * colorGroupIndex runs from 0 to 4; lineWidth is one of the three Config width constants.
     */
    public interface ColorPopoverViewDelegate {
        public void didSelectedColorGroup(int[] colors, int colorGroupIndex);

        public void lineWidthChangeTo(float lineWidth);
    }
}
