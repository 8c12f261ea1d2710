/*
 * Recolours its radio buttons on every selection change. It listens to itself and forwards each
 * change to the listener set by a caller, after applyTint has run.
 */
package cn.j0.component.UI;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 分段选择控件: 选中的一段用主题色填充, 其他段用主题色文字.
 */
public class UISegmentControl extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    private int tintColor = Color.BLUE;
    private OnCheckedChangeListener listener;

    public UISegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This goes to RadioGroup directly because the override below only stores the caller's
        // listener; without this call, applyTint would never run on a change.
        super.setOnCheckedChangeListener(this);
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        applyTint();
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        applyTint();
        if (listener != null) {
            listener.onCheckedChanged(group, checkedId);
        }
    }

    private void applyTint() {
        // Children that are not RadioButtons keep their colours. With nothing checked (-1), every
        // button gets a white background and tinted text.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                boolean checked = child.getId() == getCheckedRadioButtonId();
                child.setBackgroundColor(checked ? tintColor : Color.WHITE);
                ((RadioButton) child).setTextColor(checked ? Color.WHITE : tintColor);
            }
        }
    }
}
