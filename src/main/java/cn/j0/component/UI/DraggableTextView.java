/*
 * Provides an editable text box that the user can drag inside a RelativeLayout by moving its left
 * and top margins. On down, its touch listener records the finger's offset from the margins. On
 * each move it shifts the margins, as long as the box is neither being typed into nor read-only.
 * On up it tells the delegate if the box moved. saveAsImage renders the view through its drawing
 * cache to a PNG and remembers the file name. pid, tid, saved and hexColor are only stored and
 * returned here.
 */
package cn.j0.component.UI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.j0.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

@SuppressLint("ClickableViewAccessibility")
public class DraggableTextView extends EditText
{
	/**
	 * The offset between finger and margin at touch-down, in screen pixels, so the box keeps the
	 * same grip point while it is dragged.
	 */
	private int _xDelta, _yDelta;
	private boolean posChanged, saved, readonly;
	private long tid;
	private int pid;

	private LinkedList<String> imageNames;
	private DraggableTextViewDelegate delegate;

	private String hexColor = "#000000";

	public DraggableTextViewDelegate getDelegate()
	{
		return delegate;
	}

	public void setDelegate(DraggableTextViewDelegate delegate)
	{
		this.delegate = delegate;
	}

	public LinkedList<String> getImageNames()
	{
		return imageNames;
	}

	public Bitmap getImageBitmap()
	{
		// The drawing cache is switched on at the first call and left on.
		if (!isDrawingCacheEnabled())
		{
			setDrawingCacheEnabled(true);
			buildDrawingCache();
		}
		return getDrawingCache();
	}

	public boolean saveAsImage(String path, String filename)
	{
		boolean ret = true;
		try
		{
			// path and filename are joined directly, so path needs its trailing separator. The
			// name is recorded only if writing finished without an exception, and imageNames stays
			// null until the first success.
			FileOutputStream out = new FileOutputStream(path + filename);
			Bitmap bmp = getImageBitmap();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			if (imageNames == null)
			{
				imageNames = new LinkedList<String>();
			}
			imageNames.add(filename);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			ret = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	public boolean isPosChanged()
	{
		return posChanged;
	}

	public void setPosChanged(boolean posChanged)
	{
		this.posChanged = posChanged;
	}

	public String getHexColor()
	{
		return hexColor;
	}

	public void setHexColor(String hexColor)
	{
		this.hexColor = hexColor;
	}

	public int getPid()
	{
		return pid;
	}

	public void setPid(int pid)
	{
		this.pid = pid;
	}

	public boolean isSaved()
	{
		return saved;
	}

	public void setSaved(boolean saved)
	{
		this.saved = saved;
	}

	public long getTid()
	{
		return tid;
	}

	public void setTid(long tid)
	{
		this.tid = tid;
	}

	public RectF frame()
	{
		// Requires RelativeLayout.LayoutParams; the four margins are placed directly into the
		// rect's left, top, right and bottom.
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) getLayoutParams();
		return new RectF(lParams.leftMargin, lParams.topMargin, lParams.rightMargin, lParams.bottomMargin);
	}

	public boolean isReadonly()
	{
		return readonly;
	}

	public void setReadonly(boolean readonly)
	{
		this.readonly = readonly;
		// Read-only drops the border, while editable restores the same border and padding that the
		// constructor sets. Read-only also stops dragging in the touch listener.
		if (this.readonly)
		{
			setBackgroundDrawable(null);
		}
		else
		{

			setBackgroundResource(R.drawable.text_view_border);
			setPadding(10, 5, 10, 5);
		}
	}

	private boolean isFirstResponder()
	{
		// True while this view is the input method's target, that is, while it is being typed
		// into; the touch listener skips dragging then.
		return isInputMethodTarget();
	}

	public DraggableTextView(Context context)
	{
		super(context);
		setMinHeight(30);
		setMinWidth(100);
		setTextSize(18);
		setBackgroundResource(R.drawable.text_view_border);
		setPadding(10, 5, 10, 5);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Raw screen coordinates are used because view-local coordinates shift as the view
				// itself moves under the finger.
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
					case MotionEvent.ACTION_DOWN:
						RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
						// Example: a left margin of 50 and a finger at raw x 80 give _xDelta 30;
						// moving the finger to 200 then sets the margin to 170.
						_xDelta = X - lParams.leftMargin;
						_yDelta = Y - lParams.topMargin;
						break;
					case MotionEvent.ACTION_UP:
						// The delegate hears about the drop only if a move actually repositioned
						// the box; the flag is then cleared for the next gesture.
						if (isPosChanged() && delegate != null)
						{
							delegate.textViewDidFrameChanged((DraggableTextView) v);
						}
						setPosChanged(false);
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						break;
					case MotionEvent.ACTION_POINTER_UP:
						break;
					case MotionEvent.ACTION_MOVE:
						if (!isFirstResponder() && !isReadonly())
						{
							setPosChanged(true);
							// Focus is switched off once a drag starts, and this class does not
							// turn it back on.
							v.setFocusable(false);
							v.setFocusableInTouchMode(false);
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
							layoutParams.leftMargin = X - _xDelta;
							layoutParams.topMargin = Y - _yDelta;
							v.setLayoutParams(layoutParams);
						}
						break;
				}
				// Returning true consumes every event, so EditText's own touch handling never runs
				// for touches that reach this listener.
				return true;
			}
		});
	}

	public DraggableTextView(Context context, PointF p)
	{
		// The chained constructor sets up styling and the listener first, then gives the box
		// layout params at p.
		this(context);
		setPosition(p);
	}

	public PointF getPosition()
	{
		// Like frame, this requires layout params to be set already, for example by setPosition.
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) getLayoutParams();
		return new PointF(lParams.leftMargin, lParams.topMargin);
	}

	public void setPosition(PointF p)
	{
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) getLayoutParams();
		// The first placement builds wrap-content params. Right and bottom margins are reset to 0,
		// and coordinates are truncated to whole pixels.
		if (lParams == null)
		{
			lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		lParams.setMargins((int) p.x, (int) p.y, 0, 0);
		setLayoutParams(lParams);
	}

	public interface DraggableTextViewDelegate
	{
		public void textViewDidFrameChanged(DraggableTextView textView);
	}
}
