/*
 * Shows a popover menu whose buttons carry integer tags, and reports which button was released.
 * The constructor walks the inflated content tree once. It gives every Button this touch listener
 * and every other TextView the title. Touching a button highlights it on down. On up it clears the
 * highlight, passes the button's tag to the delegate and dismisses the popover. disableAction
 * hides a button, and the view just before it, by the same tag.
 */
package cn.j0.component.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.j0.config.Config;

public class ActionSheet extends PopoverView implements View.OnTouchListener
{
	private ActionSheetDelegate actionSheetDelegate;
	private String title;

	public void setActionSheetDelegate(ActionSheetDelegate actionSheetDelegate)
	{
		this.actionSheetDelegate = actionSheetDelegate;
	}

	public ActionSheet(Context context, int layoutResID, String title)
	{
		super(context, layoutResID);
		// The title must be set before the walk below, because the walk copies it into the
		// layout's text views.
		this.title = title;
		RelativeLayout actionSheetLayout = (RelativeLayout) getContentViewInPopover();
		bindActionButtonTouchListener(actionSheetLayout);
	}

	/**
	 * index is zero-based and matches the button tagged index + 1, so disableAction(0) hides the
	 * button tagged 1.
	 */
	public void disableAction(int index)
	{
		RelativeLayout actionSheetLayout = (RelativeLayout) getContentViewInPopover();
		findActionAndDisableByIndex(actionSheetLayout, index);
	}

	private void findActionAndDisableByIndex(ViewGroup v, int index)
	{
		int len = v.getChildCount();
		for (int i = 0; i < len; i++)
		{
			View child = v.getChildAt(i);
			if (child instanceof Button)
			{
				int clickPosition = Integer.parseInt(child.getTag().toString());
				if (clickPosition == index + 1)
				{
					child.setVisibility(View.GONE);
					// The sibling just before the button in the same parent is hidden together
					// with it.
					v.getChildAt(i - 1).setVisibility(View.GONE);
				}
			}
			else if (child instanceof ViewGroup)
			{
				findActionAndDisableByIndex((ViewGroup) child, index);
			}
		}
	}

	private void bindActionButtonTouchListener(ViewGroup v)
	{
		int len = v.getChildCount();
		for (int i = 0; i < len; i++)
		{
			View child = v.getChildAt(i);
			// Button is a subclass of TextView, so this test has to come first; otherwise buttons
			// would receive the title as their text.
			if (child instanceof Button)
			{
				child.setOnTouchListener(this);
			}
			else if (child instanceof TextView)
			{
				((TextView) child).setText(title);
			}
			else if (child instanceof ViewGroup)
			{
				bindActionButtonTouchListener((ViewGroup) child);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (v instanceof Button)
			{
				Button btn = (Button) v;
				btn.setBackgroundColor(Config.ACTION_SHEET_BUTTON_PRESSED_COLOR);
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (v instanceof Button)
			{
				Button btn = (Button) v;
				// The delegate receives the raw tag, which is one more than the index
				// disableAction takes for the same button.
				int clickPosition = Integer.parseInt(btn.getTag().toString());
				btn.setBackgroundColor(Color.TRANSPARENT);
				if (actionSheetDelegate != null)
				{
					actionSheetDelegate.clickItemAtIndex(ActionSheet.this, clickPosition);
				}
				dissmissPopover(true);
			}
		}
		return super.onTouch(v, event);
	}

	public interface ActionSheetDelegate
	{
		public void clickItemAtIndex(ActionSheet actionSheet, int index);
	}
}
