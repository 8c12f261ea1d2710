/*
 * Records a lesson on a drawing canvas or plays one back; onCreate picks the mode once from the
 * "playback" extra. While recording, each canvas action becomes a tab-separated line in events,
 * stamped by now(). Inserted objects wait in a staging folder, and save() writes the lines, voice,
 * objects and cover into the course folder. Playback reads that file into steps, one per stroke
 * point, and a 40 ms tick applies every step up to the clock while MediaPlayer plays the voice. A
 * backward seek resets the canvas and replays from the first step.
 */
package cn.j0;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.j0.adapter.MathImageAdapter;
import cn.j0.adapter.UserSubjectAdapter;
import cn.j0.adapter.UserSubjectAdapter.SubjectAdapterDelegate;
import cn.j0.bo.Item;
import cn.j0.bo.User;
import cn.j0.component.DB.DBManager;
import cn.j0.component.UI.CanvasView;
import cn.j0.component.UI.CanvasView.Stroke;
import cn.j0.component.UI.ColorPopoverView;
import cn.j0.component.UI.ColorPopoverView.ColorPopoverViewDelegate;
import cn.j0.component.UI.DraggableImageView;
import cn.j0.component.UI.DraggableTextView;
import cn.j0.component.UI.DraggableTextView.DraggableTextViewDelegate;
import cn.j0.component.UI.DraggableVideoView;
import cn.j0.component.UI.DraggableVideoView.DraggableVideoViewDelegate;
import cn.j0.component.UI.PopoverView;
import cn.j0.config.Config;
import cn.j0.util.BitmapTools;
import cn.j0.util.SDCard;
import cn.j0.util.UI;

import com.rallavio.sdk.adp601.hid.OnPenConnectListener;
import com.rallavio.sdk.adp601.hid.OnPenStreamListener;
import com.rallavio.sdk.adp601.hid.PG_Service;
import com.rallavio.sdk.adp601.hid.PenManager;
import com.rallavio.sdk.adp601.hid.PenState;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 画布: 录制和回放微课.
 *
 * A course's folder SDCard/TShow/&lt;id&gt;/ holds:
 * <pre>
 *   tshow.txt  the recording, one event a line, its fields split by tabs; the first field is the
 *              time in ms from the start of the recording:
 *                0     size    canvas width    canvas height            (first line)
 *                t     stroke  colour  width  eraser(0/1)  x,y,dt;x,y,dt;...  (dt: ms after t)
 *                t     undo | redo | clear
 *                t     page    page index
 *                t     text    text id  x  y       a text, shown from text&lt;id&gt;.png
 *                t     move    text id  x  y       the text moved
 *                t     image   file name           an image (centred)
 *                t     video   file name           a video (centred), played from here
 *                t     frame   file name  x  y  width  height    the video or image moved or resized
 *                duration      end                                        (last line)
 *              Objects belong to the page that shows when they are added.
 *   voice.3gp  the recorded voice; text&lt;id&gt;.png, image*.png, video*.*: the objects
 *   cover.png  the first page, the cover that the course list shows
 * </pre>
 */
public class CanvasActivity extends FullScreenLandscapeActivity implements View.OnClickListener,
		CanvasView.StrokeListener, ColorPopoverViewDelegate, SeekBar.OnSeekBarChangeListener, DraggableTextViewDelegate,
		DraggableVideoViewDelegate, OnPenConnectListener {

	/**
	 * Request codes that onActivityResult uses to tell a picked document's images from a picked
	 * video.
	 */
	private static final int SELECT_DOC_REQ_CODE = 2, SELECT_VIDEO_REQ_CODE = 3;

	/**
	 * Pencil buttons; index i pairs with PENCIL_COLORS[i] and pencilColors[i], so the three arrays
	 * must stay six long.
	 */
	private static final int[] PENCILS = {R.id.pencil1, R.id.pencil2, R.id.pencil3, R.id.pencil4, R.id.pencil5, R.id.pencil6};
	private static final int[] PENCIL_COLORS = {R.color.pencil_1, R.color.pencil_2, R.color.pencil_3, R.color.pencil_4,
			R.color.pencil_5, R.color.pencil_6};

	/**
	 * Main-thread handler that runs timeTick and playTick; onDestroy drops all of its pending
	 * posts.
	 */
	private final Handler handler = new Handler();
	private CanvasView canvas;
	/**
	 * Exam being explained, 0 when none; it is returned as the result code and stored in the saved
	 * course.
	 */
	private int examId;

	// Recording.
	private final ArrayList<String> events = new ArrayList<String>();
	/**
	 * Colours of the six pencils, loaded from resources in onCreate and replaced as a whole when a
	 * colour group is chosen.
	 */
	private int[] pencilColors = new int[6];
	private int selectedPencil;
	/**
	 * Pencil width in dp; selectPencil converts it to pixels.
	 */
	private float lineWidth = Config.LINE_WIDTH_DEFAULT;
	private MediaRecorder recorder;
	private boolean recording;
	/**
	 * recordStart is the uptime at which the recording clock read 0 and moves forward on each
	 * resume; recordedMillis holds the clock while paused and is the length written on the end
	 * line.
	 */
	private long recordStart, recordedMillis;
	private int subjectId;
	private View metaInfo;
	/**
	 * True from a tap on the text button until the next finger lift on the canvas.
	 */
	private boolean textMode;
	/**
	 * One counter numbers texts, images and videos, so text ids and object file names never repeat
	 * within a recording.
	 */
	private int objectCount;
	private PopoverView insertPopover;
	/**
	 * Every added object, keyed by file name for images and videos and by text id for texts;
	 * save() walks it and applyUntil looks objects up in it for frame and move steps.
	 */
	private final HashMap<String, View> objects = new HashMap<String, View>();
	private PenManager penManager;
	/**
	 * Set by onPendown so that the next coordinate starts a stroke; penDownTime is that stroke's
	 * start and the base of each point's delay.
	 */
	private boolean penDown;
	private long penDownTime;

	// Playback.
	private File courseDir;
	/**
	 * Playback steps in file order, with field 0 the time in ms; a stroke line is stored as one
	 * step per point with fields time, down/point/up/dot, colour, width, eraser, x, y, delay.
	 */
	private final ArrayList<String[]> steps = new ArrayList<String[]>();
	/**
	 * Index of the first step not yet applied.
	 */
	private int nextStep;
	/**
	 * playOffset is the position when play last started, paused or seeked, and playStart is the
	 * uptime at that moment; appliedUntil is the last time steps were applied up to, which seek
	 * compares against.
	 */
	private long duration, playStart, playOffset, appliedUntil;
	/**
	 * Canvas width at recording time, read from the size line; if it stays 0 the scale stays 1.
	 */
	private float recordedWidth;
	private boolean playing;
	private MediaPlayer player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		examId = getIntent().getIntExtra("examId", 0);
		// Playback mode disables drawing, loads the course named by playbackCourseId and starts
		// playing at once.
		if (getIntent().getBooleanExtra("playback", false)) {
			setContentView(R.layout.activity_canvas_preview);
			canvas = $(R.id.CanvasContext, CanvasView.class);
			canvas.setTouchDrawingEnabled(false);
			for (int id : new int[]{R.id.togglePlay, R.id.done}) {
				$(id).setOnClickListener(this);
			}
			$(R.id.playProgress, SeekBar.class).setOnSeekBarChangeListener(this);
			loadPlayback(getIntent().getLongExtra("playbackCourseId", 0));
			play();
		} else {
			setContentView(R.layout.activity_canvas);
			// Every exit of an explanation hands the exam id back, saved or not.
			setResult(examId);
			canvas = $(R.id.CanvasContext, CanvasView.class);
			canvas.setStrokeListener(this);
			// Each pencil's resource colour is cached so that a colour group can replace it later.
			for (int i = 0; i < PENCILS.length; i++) {
				pencilColors[i] = getResources().getColor(PENCIL_COLORS[i]);
				$(PENCILS[i]).setOnClickListener(this);
			}
			for (int id : new int[]{R.id.home, R.id.toggleRecord, R.id.changeColorGroup, R.id.eraser, R.id.undo, R.id.redo,
					R.id.clear, R.id.prev_canvas, R.id.next_canvas, R.id.text, R.id.chooseImg}) {
				$(id).setOnClickListener(this);
			}
			// Returning textMode swallows every touch while in text mode, so nothing is drawn; the
			// finger lift places the text and ends the mode.
			canvas.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// In text mode a tap places a text instead of drawing.
					if (textMode && event.getAction() == MotionEvent.ACTION_UP) {
						textMode = false;
						insertText(event.getX(), event.getY());
						return true;
					}
					return textMode;
				}
			});
			// Pencil 0 sets the first pen before any stroke can be drawn.
			selectPencil(0);
			penManager = PenManager.createInstance(this, this);
			// Explaining an exam: its picture is the first object.
			String imageURL = getIntent().getStringExtra("imageURL");
			// The exam picture, fetched with AQuery, becomes an ordinary image object and is
			// recorded at the clock's time when it arrives, which is 0 unless recording has
			// already started.
			if (imageURL != null) {
				new AQuery(this).ajax(imageURL, Bitmap.class, new AjaxCallback<Bitmap>() {
					@Override
					public void callback(String url, Bitmap bitmap, AjaxStatus status) {
						if (bitmap != null) {
							insertImage(bitmap);
						} else {
							UI.showShortMsgForActivity(CanvasActivity.this, "加载试题失败!");
						}
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pending ticks are stopped before the recorder and player they might touch are released.
		handler.removeCallbacksAndMessages(null);
		if (penManager != null) {
			penManager.closeInstance();
		}
		if (recorder != null) {
			recorder.release();
		}
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	@Override
	public void didSelectedDevice(String address) {
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Pencil ids are matched first; none of them appears in the if-chain below, so a pencil
		// click goes no further.
		for (int i = 0; i < PENCILS.length; i++) {
			if (id == PENCILS[i]) {
				selectPencil(i);
			}
		}
		if (id == R.id.home) {
			home();
		} else if (id == R.id.toggleRecord) {
			toggleRecord();
		} else if (id == R.id.changeColorGroup) {
			ColorPopoverView colorPopover = new ColorPopoverView(this, R.layout.color_picker);
			colorPopover.setColorPopoverViewDelegate(this);
			colorPopover.setLineWidth(lineWidth);
			colorPopover.setContentSizeForViewInPopover(new Point(dip2px(300), dip2px(260)));
			colorPopover.showPopoverFromRectInViewGroup((ViewGroup) canvas.getParent(), PopoverView.getFrameForView(view), 1, true);
		} else if (id == R.id.eraser) {
			// White eraser pen; strokes drawn with it record the eraser flag, and picking any
			// pencil restores a normal pen.
			canvas.setPen(0xFFFFFFFF, Config.ERASER_WIDTH, true);
		} else if (id == R.id.undo) {
			// Recorded only when the canvas actually undid something, so playback repeats the same
			// number of undos; redo follows the same rule.
			if (canvas.undo()) {
				record("undo");
			}
		} else if (id == R.id.redo) {
			if (canvas.redo()) {
				record("redo");
			}
		} else if (id == R.id.clear) {
			canvas.clear();
			record("clear");
		} else if (id == R.id.prev_canvas || id == R.id.next_canvas) {
			// Page turns step by one, and only a page below 0 is refused here: prev on page 0
			// gives -1, and nothing happens.
			int page = canvas.getPageIndex() + (id == R.id.next_canvas ? 1 : -1);
			if (page >= 0) {
				canvas.showPage(page);
				record("page", String.valueOf(page));
			}
		} else if (id == R.id.text) {
			textMode = true;
			UI.showShortMsgForActivity(this, "点击画布插入文字");
		} else if (id == R.id.chooseImg) {
			// The popover is kept in a field because its buttons come back to this onClick, which
			// must dismiss it.
			insertPopover = new PopoverView(this, R.layout.img_action);
			for (int button : new int[]{R.id.selectDoc, R.id.math_shapes, R.id.selectVideo}) {
				insertPopover.getContentViewInPopover().findViewById(button).setOnClickListener(this);
			}
			insertPopover.setContentSizeForViewInPopover(new Point(dip2px(160), dip2px(170)));
			insertPopover.showPopoverFromRectInViewGroup((ViewGroup) canvas.getParent(), PopoverView.getFrameForView(view), 1, true);
		} else if (id == R.id.selectDoc) {
			insertPopover.dissmissPopover(true);
			startActivityForResult(new Intent(this, SelectDocActivity.class), SELECT_DOC_REQ_CODE);
		} else if (id == R.id.selectVideo) {
			insertPopover.dissmissPopover(true);
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), SELECT_VIDEO_REQ_CODE);
		} else if (id == R.id.math_shapes) {
			insertPopover.dissmissPopover(true);
			showMathShapes();
		} else if (id == R.id.meta_save) {
			save();
		} else if (id == R.id.meta_cancel) {
			finish();
		} else if (id == R.id.meta_subject) {
			chooseSubject(view);
		} else if (id == R.id.togglePlay) {
			if (playing) {
				pause();
			} else {
				play();
			}
		} else if (id == R.id.done) {
			finish();
		}
	}

	// ---- recording ----

	private long now() {
		// Recording clock: time since recordStart while recording, frozen at recordedMillis while
		// paused. For example, after 5 s of recording and a pause, events are stamped 5000; on
		// resume recordStart moves, so the clock goes on from 5000.
		return recording ? SystemClock.uptimeMillis() - recordStart : recordedMillis;
	}

	/**
	 * Appends one events line: the clock time, then each field after a tab; record("page", "2") at
	 * 7300 ms gives 7300, tab, page, tab, 2.
	 */
	private void record(String... fields) {
		StringBuilder line = new StringBuilder().append(now());
		for (String field : fields) {
			line.append('\t').append(field);
		}
		events.add(line.toString());
	}

	/**
	 * Marks the chosen pencil by dimming the others to 40% alpha, then sets the pen to its colour
	 * and pixel width, which also leaves eraser mode.
	 */
	private void selectPencil(int index) {
		selectedPencil = index;
		for (int i = 0; i < PENCILS.length; i++) {
			$(PENCILS[i]).setAlpha(i == index ? 1f : 0.4f);
		}
		canvas.setPen(pencilColors[index], dip2px(lineWidth), false);
	}

	/**
	 * A chosen group replaces all six colours and repaints the buttons; reselecting the current
	 * pencil applies its new colour.
	 */
	@Override
	public void didSelectedColorGroup(int[] colors, int colorGroupIndex) {
		pencilColors = colors;
		for (int i = 0; i < PENCILS.length; i++) {
			$(PENCILS[i]).setBackgroundColor(colors[i]);
		}
		selectPencil(selectedPencil);
	}

	@Override
	public void lineWidthChangeTo(float lineWidth) {
		// The width from the colour popover takes effect through the current pencil.
		this.lineWidth = lineWidth;
		selectPencil(selectedPencil);
	}

	// ---- the pen ----

	@Override
	public void onPenServiceStarted() {
		// Pen strokes are streamed to penListener; a saved pen address is reconnected at once.
		penManager.penRegisterStreamingListener(penListener);
		String pen = getSavedPreferencesPen();
		// A Bluetooth pen works below Android 4.2 only (as MainActivity's scan pen says).
		if (pen.length() > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			penManager.penBtConnectReq(pen);
		}
	}

	@Override
	public void onConnected(PenState.PEN_TYPE penType) {
		// Connection callbacks arrive off the UI thread, so the message is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UI.showShortMsgForActivity(CanvasActivity.this, "解铃笔已连接");
			}
		});
	}

	@Override
	public void onConnectFailed(PG_Service.PG_CONNECT_RESULT_CODE errorcode) {
	}

	/** Pen events come on the pen's thread; they draw on the canvas like a finger. */
	private final OnPenStreamListener penListener = new OnPenStreamListener() {
		@Override
		public int onDisconnected() {
			return 0;
		}

		@Override
		public int onNewSession(long nTimeStamp, int nVid, int nPid, String penSerial) {
			return 0;
		}

		@Override
		public int onCoord(long nTimeStamp, long ullPageAddress, final short nX, final short nY, byte nForce) {
			// Every coordinate is handled on the UI thread in arrival order, so penDown,
			// penDownTime and the canvas are only touched there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Converted from pen units to pixels of the canvas's current size.
					float x = UI.getAnotoAuToPixelX(nX, canvas.getWidth());
					float y = UI.getAnotoAuToPixelY(nY, canvas.getHeight());
					// The first coordinate after pen-down starts the stroke; later ones carry
					// their delay from that start.
					if (penDown) {
						penDown = false;
						penDownTime = SystemClock.uptimeMillis();
						canvas.beginStroke(x, y);
					} else {
						canvas.addPoint(x, y, SystemClock.uptimeMillis() - penDownTime);
					}
				}
			});
			return 0;
		}

		@Override
		public int onPendown() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					penDown = true;
				}
			});
			return 0;
		}

		@Override
		public int onPenup() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A finished pen stroke is recorded exactly like a finger stroke; a null from
					// endStroke means there is nothing to record.
					Stroke stroke = canvas.endStroke();
					if (stroke != null) {
						didDrawStroke(stroke);
					}
				}
			});
			return 0;
		}

		@Override
		public int onNoCoord(int m_nEventType) {
			return 0;
		}
	};

	// ---- objects ----

	private File staging() {
		// Images and videos wait here until save() moves or writes them into the course folder and
		// then deletes the folder.
		return new File(SDCard.getInstance(this).path() + Config.DATA_TMP_PATH + "objects/");
	}

	/** Adds an object to the page that shows. */
	private void addObject(View view, String name, ViewGroup.LayoutParams params) {
		// The tag stores the page the object belongs to.
		view.setTag(canvas.getPageIndex());
		objects.put(name, view);
		canvas.addView(view, params);
	}

	/**
	 * Full-size params used for draggable images and videos.
	 */
	private static RelativeLayout.LayoutParams fill() {
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	}

	private void insertText(float x, float y) {
		DraggableTextView textView = new DraggableTextView(this, new PointF(x, y));
		// The pre-incremented id is shared by the view, the objects key, the recorded line and the
		// text<id>.png that save() writes.
		textView.setTid(++objectCount);
		textView.setPid(canvas.getPageIndex());
		textView.setDelegate(this);
		addObject(textView, String.valueOf(objectCount), textView.getLayoutParams());
		record("text", String.valueOf(objectCount), String.valueOf(x), String.valueOf(y));
		becomeFirstResponder(textView);
	}

	@Override
	public void textViewDidFrameChanged(DraggableTextView textView) {
		// Recorded each time the text's frame changes, with its new top-left position.
		PointF position = textView.getPosition();
		record("move", String.valueOf(textView.getTid()), String.valueOf(position.x), String.valueOf(position.y));
	}

	private void insertImage(Bitmap bitmap) {
		// The number is taken before the write, so a failed write still uses it up and names stay
		// unique.
		String name = "image" + (++objectCount) + ".png";
		try {
			// The PNG is staged first; if writing fails, nothing is added or recorded.
			staging().mkdirs();
			FileOutputStream out = new FileOutputStream(new File(staging(), name));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			UI.showShortMsgForActivity(this, "插入图片失败!");
			return;
		}
		final DraggableImageView imageView = new DraggableImageView(this, bitmap);
		imageView.setName(name);
		imageView.setPid(canvas.getPageIndex());
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// The image's place once a drag or a pinch ends.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					float[] frame = imageView.frame();
					record("frame", imageView.getName(), String.valueOf(frame[0]), String.valueOf(frame[1]), String.valueOf(frame[2]),
							String.valueOf(frame[3]));
				}
				// Returning false leaves the touch to the image's own drag and pinch handling;
				// only the lift is observed.
				return false;
			}
		});
		addObject(imageView, name, fill());
		record("image", name);
	}

	private void insertVideo(String path, String name) {
		// Videos start at 320 by 240 dp; while recording, the path is the staged copy.
		DraggableVideoView videoView = new DraggableVideoView(this, path, dip2px(320), dip2px(240));
		videoView.setName(name);
		videoView.setPid(canvas.getPageIndex());
		videoView.setDelegate(this);
		addObject(videoView, name, fill());
		record("video", name);
	}

	private void showMathShapes() {
		final PopoverView popover = new PopoverView(this, R.layout.math_shapes);
		View content = popover.getContentViewInPopover();
		GridView grid = (GridView) content.findViewById(R.id.mathShapeGrid);
		final MathImageAdapter adapter = new MathImageAdapter(this, dip2px(64));
		adapter.setDataType(1);
		grid.setAdapter(adapter);
		((RadioGroup) content.findViewById(R.id.shape_filter)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Shape sets: 2 for the chem button, 3 for phy, 1 otherwise.
				adapter.setDataType(checkedId == R.id.chem ? 2 : checkedId == R.id.phy ? 3 : 1);
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid shows thumbnails; dropping "_thumb" from the name gives the full
				// drawable, which is scaled to fit half the screen.
				String picture = ((String) adapter.getItem(position)).replace("_thumb", "");
				int resId = getResources().getIdentifier(picture, "drawable", getPackageName());
				Point size = getScreenSize();
				insertImage(BitmapTools.getSuitableBitmap(getResources(), resId, size.x / 2, size.y / 2));
				popover.dissmissPopover(true);
			}
		});
		popover.setContentSizeForViewInPopover(new Point(dip2px(300), dip2px(320)));
		popover.showPopoverFromRectInViewGroup((ViewGroup) canvas.getParent(), PopoverView.getFrameForView($(R.id.chooseImg)), 1, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == SELECT_DOC_REQ_CODE) {
			Point size = getScreenSize();
			// Each chosen document page becomes its own image object, fitted to the screen.
			for (CharSequence path : data.getCharSequenceArrayListExtra("images")) {
				insertImage(BitmapTools.getSuitableBitmap(path.toString(), size.x, size.y));
			}
		} else if (requestCode == SELECT_VIDEO_REQ_CODE) {
			String type = getContentResolver().getType(data.getData());
			// A content type ending in 3gpp keeps a .3gp extension and any other type gets .mp4;
			// for example video/3gpp as the fifth object gives video5.3gp.
			String name = "video" + (++objectCount) + (type != null && type.endsWith("3gpp") ? ".3gp" : ".mp4");
			File copy = new File(staging(), name);
			try {
				FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(data.getData()), copy);
			} catch (IOException e) {
				UI.showShortMsgForActivity(this, "无法读取视频!");
				return;
			}
			insertVideo(copy.getPath(), name);
		}
	}

	@Override
	public boolean moviePlayerCanBeEdit(DraggableVideoView player) {
		// Videos are editable only while recording.
		return !getIntent().getBooleanExtra("playback", false);
	}

	@Override
	public void moviePlayerDidLoaded(DraggableVideoView player) {
	}

	@Override
	public void moviePlayerDidPlaybackDone(DraggableVideoView player) {
	}

	@Override
	public void moviePlayerBeginDragging(DraggableVideoView player) {
	}

	@Override
	public void moviePlayerEndDragging(DraggableVideoView player) {
		// Drag ends and pinch ends both record the video's new frame as x, y, width, height.
		int[] frame = player.frame();
		record("frame", player.getName(), String.valueOf(frame[0]), String.valueOf(frame[1]), String.valueOf(frame[2]),
				String.valueOf(frame[3]));
	}

	@Override
	public void moviePlayerBeginPinching(DraggableVideoView player) {
	}

	@Override
	public void moviePlayerEndPinching(DraggableVideoView player) {
		moviePlayerEndDragging(player);
	}

	@Override
	public void didDrawStroke(Stroke stroke) {
		// Points are written as x,y,delay joined by semicolons, with the delay cut to whole ms,
		// e.g. 10.0,20.0,0;12.5,21.0,16.
		StringBuilder points = new StringBuilder();
		for (float[] point : stroke.points) {
			points.append(points.length() > 0 ? ";" : "").append(point[0]).append(',').append(point[1]).append(',').append((long) point[2]);
		}
		// The stroke is delivered when it ends, so its start is the clock minus its length, never
		// below 0: a clock of 12000 and an 800 ms stroke give 11200.
		long start = Math.max(0, now() - stroke.duration());
		events.add(start + "\tstroke\t" + stroke.color + "\t" + stroke.width + "\t" + (stroke.eraser ? 1 : 0) + "\t" + points);
	}

	private File voiceFile() {
		// Temp voice file, kept across pause and resume and moved into the course folder by
		// save().
		return new File(SDCard.getInstance(this).path() + Config.DATA_TMP_PATH + "voice.3gp");
	}

	private final Runnable timeTick = new Runnable() {
		@Override
		public void run() {
			$(R.id.timeLabel, TextView.class).setText(formatTime(now()));
			// The label refreshes once a second while recording; the first run after a pause shows
			// the frozen time and posts no more.
			if (recording) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	private void toggleRecord() {
		// Pausing freezes the clock first, so events made while paused take the pause time.
		if (recording) {
			recordedMillis = now();
			recording = false;
			recorder.pause();
			$(R.id.toggleRecord, Button.class).setText("录音");
			return;
		}
		try {
			// The first start creates and starts the recorder; later starts resume it, so the
			// voice stays in one file.
			if (recorder == null) {
				voiceFile().getParentFile().mkdirs();
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setOutputFile(voiceFile().getPath());
				recorder.prepare();
				recorder.start();
			} else {
				recorder.resume();
			}
		} catch (IOException e) {
			UI.showShortMsgForActivity(this, "无法录音!");
			return;
		}
		// Moves the clock's origin so that it continues from recordedMillis rather than from 0.
		recordStart = SystemClock.uptimeMillis() - recordedMillis;
		recording = true;
		$(R.id.toggleRecord, Button.class).setText("暂停");
		handler.post(timeTick);
	}

	private void home() {
		// With nothing recorded there is nothing to save, so home just leaves.
		if (events.isEmpty() && recordedMillis == 0 && !recording) {
			finish();
			return;
		}
		// Recording is paused before the save form shows, which fixes recordedMillis as the
		// length.
		if (recording) {
			toggleRecord();
		}
		// The form is built once and laid over the canvas; a later home() leaves it as it is.
		if (metaInfo == null) {
			metaInfo = getLayoutInflater().inflate(R.layout.meta_info, null);
			for (int id : new int[]{R.id.meta_save, R.id.meta_cancel, R.id.meta_subject}) {
				metaInfo.findViewById(id).setOnClickListener(this);
			}
			((ViewGroup) canvas.getParent()).addView(metaInfo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	private void chooseSubject(final View anchor) {
		// Without the user's subject file there is no list to choose from, so the click does
		// nothing.
		if (!new File(SDCard.getInstance(this).path() + Config.USER_SUBJECT_FILE_PATH).exists()) {
			return;
		}
		ListView list = new ListView(this);
		final PopoverView popover = new PopoverView(this, list);
		list.setAdapter(new UserSubjectAdapter(this, 0, new SubjectAdapterDelegate() {
			@Override
			public void didSelectSubject(int subjectId, String subjectName) {
				// The chosen id goes into the saved course, and the button shows the subject's
				// name.
				CanvasActivity.this.subjectId = subjectId;
				((TextView) anchor).setText(subjectName);
				popover.dissmissPopover(true);
			}

			@Override
			public void didAddButtonClicked(int subjectId, String subjectName) {
			}
		}));
		popover.setContentSizeForViewInPopover(new Point(dip2px(200), dip2px(300)));
		popover.showPopoverFromRectInViewGroup((ViewGroup) canvas.getParent(), PopoverView.getFrameForView(anchor), 1, true);
	}

	private String text(int id) {
		return ((EditText) metaInfo.findViewById(id)).getText().toString().trim();
	}

	private void save() {
		String title = text(R.id.meta_title);
		// A title is required; without one, nothing is stopped or written.
		if (title.length() == 0) {
			UI.showShortMsgForActivity(this, "请输入标题");
			return;
		}
		// Stopping closes the voice file so that it can be moved; setting the field to null keeps
		// onDestroy from releasing it again.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		Item item = new Item();
		item.setName(title);
		item.setAuthor(text(R.id.meta_author));
		item.setDescription(text(R.id.meta_desc));
		item.setSubjectId(subjectId);
		// Length in whole seconds, rounded to the nearest: 61499 ms gives 61 and 61500 gives 62.
		item.setDuration((int) ((recordedMillis + 500) / 1000));
		item.setUserId(User.sharedUser().getUserId());
		item.setExamId(examId);
		item.setCreateDatetime(time);
		item.setUpdateDatetime(time);
		// The database id names the course folder.
		int id = new DBManager(this).addCourse(item);

		File dir = new File(SDCard.getInstance(this).path() + Config.DATA_PATH + id + "/");
		try {
			List<String> lines = new ArrayList<String>();
			// The size line lets playback scale coordinates to a canvas of another width.
			lines.add("0\tsize\t" + canvas.getWidth() + "\t" + canvas.getHeight());
			lines.addAll(events);
			// The end line carries the length, which playback uses as the duration.
			lines.add(recordedMillis + "\tend");
			FileUtils.writeLines(new File(dir, "tshow.txt"), "utf-8", lines);
			if (voiceFile().exists()) {
				FileUtils.moveFile(voiceFile(), new File(dir, "voice.3gp"));
			}
			for (View object : objects.values()) {
				if (object instanceof DraggableTextView) {
					DraggableTextView textView = (DraggableTextView) object;
					// Texts are saved as read-only images named text<id>.png, which is how
					// playback shows them.
					textView.setReadonly(true);
					textView.saveAsImage(dir.getPath() + "/", "text" + textView.getTid() + ".png");
				} else if (object instanceof DraggableImageView) {
					FileUtils.moveFileToDirectory(new File(staging(), ((DraggableImageView) object).getName()), dir, true);
				} else {
					DraggableVideoView videoView = (DraggableVideoView) object;
					videoView.writeToFile(dir.getPath() + "/" + videoView.getName());
				}
			}
			// The staging folder is deleted once every object has been moved or written out.
			FileUtils.deleteQuietly(staging());
			// Page 0 becomes the cover; each side is at least 1 px because Bitmap.createBitmap
			// rejects a zero size.
			Bitmap cover = Bitmap.createBitmap(Math.max(canvas.getWidth(), 1), Math.max(canvas.getHeight(), 1), Bitmap.Config.ARGB_8888);
			canvas.renderPage(0, new Canvas(cover));
			FileOutputStream out = new FileOutputStream(new File(dir, "cover.png"));
			cover.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (IOException e) {
			// A write error is only logged; the course row already exists, and the activity still
			// closes.
			e.printStackTrace();
		}
		finish();
	}

	// ---- playback ----

	private void loadPlayback(long courseId) {
		File dir = new File(SDCard.getInstance(this).path() + Config.DATA_PATH + courseId + "/");
		courseDir = dir;
		try {
			for (String line : FileUtils.readLines(new File(dir, "tshow.txt"), "utf-8")) {
				String[] fields = line.split("\t");
				// Field 0 is the time and field 1 the kind; the size and end lines set fields and
				// add no step.
				if ("size".equals(fields[1])) {
					recordedWidth = Float.parseFloat(fields[2]);
				} else if ("end".equals(fields[1])) {
					duration = Long.parseLong(fields[0]);
				} else if ("stroke".equals(fields[1])) {
					// One step a point, at its own time.
					String[] points = fields[5].split(";");
					long start = Long.parseLong(fields[0]);
					for (int i = 0; i < points.length; i++) {
						String[] point = points[i].split(",");
						// Three points at start 1000 with delays 0, 30 and 60 give a down step at
						// 1000, a point at 1030 and an up at 1060; a single point gives one dot.
						String kind = points.length == 1 ? "dot" : i == 0 ? "down" : i == points.length - 1 ? "up" : "point";
						steps.add(new String[]{String.valueOf(start + Long.parseLong(point[2])), kind, fields[2], fields[3], fields[4],
								point[0], point[1], point[2]});
					}
				} else {
					steps.add(fields);
				}
			}
		} catch (IOException e) {
			// readLines fails before any line is handled, so there are no steps and duration stays
			// 0.
			UI.showShortMsgForActivity(this, "课程数据已经损坏!");
		}
		File voice = new File(dir, "voice.3gp");
		// A missing or unreadable voice file leaves player null, and playback runs silent.
		if (voice.exists()) {
			try {
				player = new MediaPlayer();
				player.setDataSource(voice.getPath());
				player.prepare();
			} catch (IOException e) {
				player = null;
			}
		}
		// The progress bar counts milliseconds.
		$(R.id.playProgress, SeekBar.class).setMax((int) duration);
	}

	/** Applies every step up to the time, in order. */
	private void applyUntil(long time) {
		// Scale from the recorded width to the current width, applied to stroke points and text
		// positions; 1280 recorded and shown on 960 gives 0.75.
		float scale = recordedWidth > 0 && canvas.getWidth() > 0 ? canvas.getWidth() / recordedWidth : 1;
		// The loop stops at the first later step, so steps are taken in file order.
		while (nextStep < steps.size() && Long.parseLong(steps.get(nextStep)[0]) <= time) {
			String[] step = steps.get(nextStep++);
			String kind = step[1];
			if ("down".equals(kind) || "dot".equals(kind)) {
				// down and dot open a stroke with its colour, width and eraser flag at the first
				// point.
				canvas.beginStroke(Integer.parseInt(step[2]), Float.parseFloat(step[3]), "1".equals(step[4]),
						Float.parseFloat(step[5]) * scale, Float.parseFloat(step[6]) * scale);
			} else if ("point".equals(kind) || "up".equals(kind)) {
				canvas.addPoint(Float.parseFloat(step[5]) * scale, Float.parseFloat(step[6]) * scale, Long.parseLong(step[7]));
			} else if ("undo".equals(kind)) {
				canvas.undo();
			} else if ("redo".equals(kind)) {
				canvas.redo();
			} else if ("clear".equals(kind)) {
				canvas.clear();
			} else if ("page".equals(kind)) {
				canvas.showPage(Integer.parseInt(step[2]));
			} else if ("video".equals(kind)) {
				DraggableVideoView videoView = new DraggableVideoView(this, new File(courseDir, step[2]).getPath(), dip2px(320), dip2px(240));
				// The video cannot be dragged and plays from the moment its step is applied.
				videoView.setDisabled(true);
				videoView.setDelegate(this);
				addObject(videoView, step[2], fill());
				videoView.play();
			} else if ("frame".equals(kind) && objects.get(step[2]) instanceof DraggableImageView) {
				DraggableImageView imageView = (DraggableImageView) objects.get(step[2]);
				Matrix matrix = new Matrix();
				matrix.setScale(Float.parseFloat(step[5]) / imageView.getBitmap().getWidth(),
						Float.parseFloat(step[6]) / imageView.getBitmap().getHeight());
				matrix.postTranslate(Float.parseFloat(step[3]), Float.parseFloat(step[4]));
				imageView.setImageMatrix(matrix);
			} else if ("frame".equals(kind)) {
				((DraggableVideoView) objects.get(step[2])).setFrame(new int[]{Integer.parseInt(step[3]), Integer.parseInt(step[4]),
						Integer.parseInt(step[5]), Integer.parseInt(step[6])});
			} else if ("text".equals(kind) || "image".equals(kind)) {
				// Texts are read from text<id>.png and keyed by id so that later move steps find
				// them; images are keyed by file name, as frame steps name them.
				String name = "text".equals(kind) ? "text" + step[2] + ".png" : step[2];
				Bitmap bitmap = BitmapFactory.decodeFile(new File(courseDir, name).getPath());
				if ("image".equals(kind) && bitmap != null) {
					DraggableImageView imageView = new DraggableImageView(this, bitmap);
					imageView.setDisabled(true);
					addObject(imageView, name, fill());
				} else if (bitmap != null) {
					ImageView textView = new ImageView(this);
					textView.setImageBitmap(bitmap);
					// A text keeps its own size and is placed by its margins.
					addObject(textView, step[2], new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					moveText(step, scale);
				}
			} else if ("move".equals(kind) && objects.containsKey(step[2])) {
				moveText(step, scale);
			}
			// up and dot also close the stroke after their point.
			if ("up".equals(kind) || "dot".equals(kind)) {
				canvas.endStroke();
			}
		}
		appliedUntil = time;
	}

	private void moveText(String[] step, float scale) {
		// Places a text by its left and top margins, scaled to the current canvas.
		View textView = objects.get(step[2]);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		params.setMargins((int) (Float.parseFloat(step[3]) * scale), (int) (Float.parseFloat(step[4]) * scale), 0, 0);
		textView.setLayoutParams(params);
	}

	private long position() {
		// Playback clock: while playing, the time elapsed since playStart is added to playOffset;
		// the result never exceeds duration.
		return Math.min(duration, playing ? playOffset + SystemClock.uptimeMillis() - playStart : playOffset);
	}

	private final Runnable playTick = new Runnable() {
		@Override
		public void run() {
			long time = position();
			// At the end every step left is applied: a stroke's points lie after its start time.
			applyUntil(time >= duration ? Long.MAX_VALUE : time);
			$(R.id.playProgress, SeekBar.class).setProgress((int) time);
			$(R.id.remainTime, TextView.class).setText(formatTime(duration - time));
			// Reaching the end pauses, which leaves playOffset at duration, so the next play
			// starts over.
			if (time >= duration) {
				pause();
			} else if (playing) {
				handler.postDelayed(this, 40);
			}
		}
	};

	private void play() {
		// Pressing play at the end restarts from 0.
		if (position() >= duration) {
			seek(0);
		}
		// The clock resumes from playOffset as of now.
		playStart = SystemClock.uptimeMillis();
		playing = true;
		if (player != null) {
			player.start();
		}
		$(R.id.togglePlay, Button.class).setText("暂停");
		handler.post(playTick);
	}

	private void pause() {
		playOffset = position();
		playing = false;
		if (player != null && player.isPlaying()) {
			player.pause();
		}
		// Removing the tick stops further steps until play posts it again.
		handler.removeCallbacks(playTick);
		$(R.id.togglePlay, Button.class).setText("播放");
	}

	private void seek(long time) {
		// Applied steps cannot be taken back, so a backward seek clears the canvas and objects and
		// replays from step 0; a forward seek applies only the steps in between.
		if (time < appliedUntil) {
			canvas.reset();
			objects.clear();
			nextStep = 0;
		}
		applyUntil(time);
		playOffset = time;
		playStart = SystemClock.uptimeMillis();
		if (player != null) {
			player.seekTo((int) time);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; playTick's own setProgress calls arrive with fromUser false.
		if (fromUser) {
			seek(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private static String formatTime(long millis) {
		// 125000 ms gives 02:05; minutes are not capped, so 3700 s gives 61:40.
		long seconds = millis / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
