/*
 * Runs the main grid screen. A row of touch-handled tabs switches one PullToRefreshGridView
 * between locally recorded courses and paged server lists of public courses, exams and Q&A. A
 * WebView shows server-rendered course pages. Each tab switch releases the old ItemAdapter and
 * builds a new one with its own column layout and adapter type. It then fills the adapter from
 * DBManager on a background task, or through the loadX methods. Those methods share the page
 * counter, selectedCategoryId, the filter values and a single httpClient, whose pending request is
 * cancelled before each new one. Adapter delegate callbacks route taps to playback, recording,
 * deletion, pushing and zip-and-upload.
 */
package cn.j0;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.j0.adapter.ItemAdapter;
import cn.j0.adapter.ItemAdapter.CourseAdapterTypeDelegate;
import cn.j0.adapter.ItemAdapter.ItemAdapterType;
import cn.j0.adapter.UserSubjectAdapter;
import cn.j0.adapter.UserSubjectAdapter.SubjectAdapterDelegate;
import cn.j0.androidhud.ZProgressHUD;
import cn.j0.bo.Item;
import cn.j0.bo.User;
import cn.j0.component.ChooseUploadDir;
import cn.j0.component.ChooseUploadDir.ChooseDirDelegate;
import cn.j0.component.DB.DBManager;
import cn.j0.component.UI.ActionSheet;
import cn.j0.component.UI.ActionSheet.ActionSheetDelegate;
import cn.j0.component.UI.PopoverView;
import cn.j0.component.UI.UISegmentControl;
import cn.j0.config.Config;
import cn.j0.util.SDCard;
import cn.j0.util.UI;

import com.androidquery.util.AQUtility;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.stay.pull.lib.PullToRefreshBase.OnRefreshListener;
import com.stay.pull.lib.PullToRefreshGridView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 微课的主界面, 主要展示私人课程(包括自己的讲解), 公共课程以及试题库里的东西.
 *
 */
public class MainActivity extends FullScreenLandscapeActivity implements OnTouchListener, CourseAdapterTypeDelegate, ActionSheetDelegate,
		OnCheckedChangeListener {
	/**
	 * Tab codes consulted only by the start-up branch in onCreate, where the chosen value is fixed
	 * to TAB_PRIVATE.
	 */
	private final int TAB_PRIVATE = 1, TAB_PUBLIC = 2, TAB_EXAM = 3, TAB_QA = 4, TAB_GROUP = 5;

	/**
	 * Shared by createNewCourse and createExamExplaination; onActivityResult matches it and then
	 * decides what changed from the resultCode alone.
	 */
	private final int CREATE_COURSE_REQ_CODE = 1024;
	// Views.
	private PullToRefreshGridView pullRefreshGridView;
	/**
	 * Inner grid of pullRefreshGridView; every tab switch resets its column width and column count
	 * before attaching a new adapter.
	 */
	private GridView gridView;
	/**
	 * Created by showSubjectFilter and set to null in didSelectSubject after dismissal, so each
	 * opening of the subject list builds a fresh popover.
	 */
	private PopoverView popoverForCategory;
	/**
	 * Created by showUserInfo; scanPen dismisses it, and the scanPen button only exists inside
	 * this popover's content, so showUserInfo has always run first.
	 */
	private PopoverView popoverForUser;
	/**
	 * Local/online switch for the private tab; shown only while that tab is current and hidden by
	 * every other tab.
	 */
	private UISegmentControl courseTab;
	/**
	 * Hosts both the group page and the online private page; it becomes visible in
	 * GroupCourseViewDelegate.onPageFinished rather than when loading starts.
	 */
	private WebView groupCourseWebView;
	/**
	 * Last selected tab button, null until the first show call; the show methods compare against
	 * it to tell a repeated tap (open a filter) from a real switch.
	 */
	private Button currentTab;

	// video player
	private VideoView player;
	/**
	 * Full-screen black view placed under the VideoView to swallow touches; stopPlayer removes it.
	 */
	private View playerBgMask;

	// Adapters.
	private ItemAdapter itemAdapter;
	/**
	 * Pixel widths computed once in onCreate: the first for the four-column private/public grid,
	 * the second for the two-column exam/Q&A grid.
	 */
	private int columnWidth, columnWidth4Exam;
	/**
	 * Built lazily by initSubjectAdapter and kept for the activity's life, so the subject list and
	 * its selection survive tab switches; resetSubject only asks it to show all subjects again.
	 */
	private UserSubjectAdapter subjectAdapter;
	/**
	 * Recreated on every repeated tap of their tab; clickItemAtIndex compares the calling sheet
	 * against these references by identity to tell which filter was chosen.
	 */
	private ActionSheet qaFilterActionSheet, examFilterActionSheet;

	/**
	 * Local store of recorded courses. It is read both on background threads (showPrivateCourses)
	 * and on the UI thread (response handlers, onActivityResult).
	 */
	private DBManager dbManager;

	// Flags.
	private int examFilterType = 2, qaFilterType = 2;

	// Used by requests.
	private AsyncHttpClient httpClient;
	/**
	 * One-based page counter shared by all paged tabs. Pull-to-refresh increments it before
	 * loading. It goes back down when a later page comes back empty, or when loadQA fails during a
	 * refresh.
	 */
	private int page = 1;
	/**
	 * Sent as page_size on every list request.
	 */
	private int pageSize = 20;
	/**
	 * Category filter sent with list requests; 0 is the value set by onCreate and resetSubject,
	 * and any other value comes from a subject picked in the subject popover.
	 */
	private long selectedCategoryId = 0;

	/**
	 * Interface callback with an empty body; selecting a device triggers nothing on this screen.
	 */
	@Override
	public void didSelectedDevice(String identifier) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Starts AQuery's cache cleanup on a background thread each time the screen is created.
		AQUtility.cleanCacheAsync(this);
		Point screenSize = getScreenSize();
		// With a 1280 px wide screen and dip2px(80) giving 160 px, each of the four columns is
		// (1280 - 160) / 4 = 280 px.
		columnWidth = (screenSize.x - dip2px(80)) / 4;
		// Same 1280 px screen with dip2px(45) giving 90 px: each of the two exam columns is (1280
		// - 90) / 2 = 595 px.
		columnWidth4Exam = (screenSize.x - dip2px(45)) / 2;

		groupCourseWebView = $(R.id.groupCourseWebView, WebView.class);
		WebSettings webSettings = groupCourseWebView.getSettings();
		// JavaScript is enabled for the server pages, and the wide viewport lets the page's own
		// viewport settings decide its layout width.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDisplayZoomControls(false);
		webSettings.setEnableSmoothTransition(true);
		webSettings.setUseWideViewPort(true);

		// The delegate intercepts playcourse: links to play video inline and drives the loading
		// HUD for each page.
		groupCourseWebView.setWebViewClient(new GroupCourseViewDelegate());

		courseTab = $(R.id.courseTab, UISegmentControl.class);
		courseTab.setTintColor(getResources().getColor(R.color.button_color));
		// This activity's onCheckedChanged flips between the local grid and the online WebView.
		courseTab.setOnCheckedChangeListener(this);

		// Every tab and the user avatar use the same onTouch handler, which acts on ACTION_UP;
		// only the user views get a press effect on ACTION_DOWN.
		$(R.id.private_course).setOnTouchListener(this);
		$(R.id.public_course).setOnTouchListener(this);
		$(R.id.exam_lib).setOnTouchListener(this);
		$(R.id.qa).setOnTouchListener(this);
		$(R.id.fav).setOnTouchListener(this);
		$(R.id.user_tab).setOnTouchListener(this);
		$(R.id.user).setOnTouchListener(this);

		dbManager = new DBManager(this);

		pullRefreshGridView = $(R.id.pull_refresh_grid, PullToRefreshGridView.class);
		// Pull-to-refresh means "load the next page". page is incremented before the load, so the
		// request asks for page n+1 and the results are appended. The private tab disables
		// pulling, so it has no branch here.
		pullRefreshGridView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				page++;
				if (itemAdapter.getAdapterType() == ItemAdapterType.PUBLIC) {
					loadPublicCourses(false);
				} else if (itemAdapter.getAdapterType() == ItemAdapterType.EXAM) {
					loadExams(false);
				} else if (itemAdapter.getAdapterType() == ItemAdapterType.QA) {
					loadQA(false);
				} else if (itemAdapter.getAdapterType() == ItemAdapterType.FAV) {
					loadFav(false);
				}
			}
		});
		gridView = pullRefreshGridView.getRefreshableView();
		gridView.setFastScrollEnabled(false);
		// Position 0 of the private grid is the create-course cell, so it never offers a delete
		// button. Returning true consumes the long press so no item click follows it.
		gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemAdapter.getAdapterType() == ItemAdapterType.PRIVATE && position > 0) {
					itemAdapter.showDeleteButton(position);
				}
				return true;
			}
		});
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In the private grid, a tap while the delete button is showing only hides it, so
				// the tap that dismisses delete mode never opens a course.
				if (itemAdapter.getAdapterType() == ItemAdapterType.PRIVATE) {
					if (itemAdapter.isDeleteButtonShowing(position)) {
						itemAdapter.hideDeleteButton();
					} else {
						// Create new course.
						if (position == 0) {
							// Position 0 is the create-course cell.
							createNewCourse();
						}
						// Play the selected course
						else {
							// The grid's row id is passed on as the local course id to replay the
							// recording.
							playTShow(id);
						}
					}
				} else if (itemAdapter.getAdapterType() == ItemAdapterType.PUBLIC) {
					// Public items carry a remote video URL and play in the inline overlay instead
					// of CanvasActivity.
					Item item = itemAdapter.getItemAtPos(position);
					playPublicCourse(item.getCourseVideoURL());
				} else if (itemAdapter.getAdapterType() == ItemAdapterType.QA || itemAdapter.getAdapterType() == ItemAdapterType.EXAM) {
					// Exam and Q&A items only play when the list load marked them as having a
					// local recording; the recording is found again through the exam id.
					Item item = itemAdapter.getItemAtPos(position);
					if (item.isHasTShow()) {
						playTShow(dbManager.getCourseByExamId(item.getId()).getId());
					}
				}
			}
		});

		// Set the default status.
		selectedCategoryId = 0;
		// The start tab is fixed here; the other branches can only run if this value is changed.
		int userTab = TAB_PRIVATE;
		if (userTab == TAB_PRIVATE) {
			showPrivateCourses();
		} else if (userTab == TAB_PUBLIC) {
			showPublicCourses();
		} else if (userTab == TAB_EXAM) {
			showExams();
		} else if (userTab == TAB_QA) {
			showQA();
		} else if (userTab == TAB_GROUP) {
			showGroupCourse();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back stops any inline video and is always consumed, so this activity does not finish
		// through this path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (player != null) {
				stopPlayer();
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	@SuppressLint("NewApi")
	public boolean onTouch(View sender, MotionEvent event) {
		int btnId = sender.getId();

		// The avatar image gets its press highlight on finger down, whether the touch began on the
		// avatar or its surrounding tab area.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (btnId == R.id.user_tab || btnId == R.id.user) {
				applyPressEffect4ImageButton($(R.id.user, ImageButton.class));
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// All actions fire on finger up. scanPen and logout live inside the user popover,
			// whose buttons showUserInfo wires to this same handler.
			switch (btnId) {
			case R.id.user_tab:
			case R.id.user:
				cancelPressEffect4ImageButton($(R.id.user, ImageButton.class));
				showUserInfo();
				break;
			case R.id.private_course:
				// The grid is made visible before switching because the group tab and the online
				// mode hide it.
				pullRefreshGridView.setVisibility(View.VISIBLE);
				showPrivateCourses();
				break;
			case R.id.public_course:
				pullRefreshGridView.setVisibility(View.VISIBLE);
				showPublicCourses();
				break;
			case R.id.exam_lib:
				pullRefreshGridView.setVisibility(View.VISIBLE);
				showExams();
				break;
			case R.id.qa:
				pullRefreshGridView.setVisibility(View.VISIBLE);
				showQA();
				break;
			case R.id.fav:
				// The fav button opens the group course web page.
				showGroupCourse();
				break;
			case R.id.scanPen:
				scanPen();
				break;
			case R.id.logout:
				logout();
				break;
			}
		}
		// Every touch is consumed, so these buttons never receive click events.
		return true;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Local mode shows the grid again. Online mode hides both views, and the WebView appears
		// only once its page finishes loading.
		if (checkedId == R.id.localCourse) {
			pullRefreshGridView.setVisibility(View.VISIBLE);
			groupCourseWebView.setVisibility(View.GONE);
		} else if (checkedId == R.id.onlineCourse) {
			// Check the network connection.
			if (!UI.networkAvailable(this)) {
				// Without a network the selection falls back to local; RadioGroup.check fires this
				// listener again with localCourse, which restores the grid.
				group.check(R.id.localCourse);
				UI.showShortMsgForActivity(this, "没有网络连接!");
			} else {
				pullRefreshGridView.setVisibility(View.GONE);
				groupCourseWebView.setVisibility(View.GONE);
				// The user's own course page is requested with the shared user's id as its only
				// query parameter.
				String url = String.format("http://www.microcourse.example/microcourse/client/getmymicrocourse.html?user_id=%s",
						User.sharedUser().getUserId());
				groupCourseWebView.loadUrl(url);
			}
		}
	}

	/**
	 * Start to scan the pen
	 */
	@SuppressLint("NewApi")
	private void scanPen() {
		// The popover is dismissed first so the scanning flow is not covered by it.
		popoverForUser.dissmissPopover(false);
		// Pen scanning runs only below API 17 (Android 4.2); newer systems get a message instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			startScanningPen();
		} else {
			UI.showLongMsgForActivity(this, "解铃笔不支持4.2及以上版本的Android系统!");
		}
	}

	/**
	 * To change filtering type for private course list
	 */
	@SuppressWarnings("deprecation")
	private void showPrivateCourses() {
		Button sender = $(R.id.private_course, Button.class);
		// A repeated tap on the private tab does nothing; unlike the other list tabs it has no
		// filter.
		if (currentTab != sender) {
			// Restore the pull to refresh grid view when switched from public course tab
			// to other tabs.
			pullRefreshGridView.setPullToRefreshEnabled(false);
			// Disabling pulling and completing any refresh in progress clears a refresh header
			// left over from a paged tab.
			pullRefreshGridView.onRefreshComplete();

			// Hide the arrow.
			hideArrow();

			// Change the tab title back to white color from selected color if the tab
			// changed from another tab.
			restoreCurrentTabStatus();
			currentTab = sender;

			// Change the selected tab's title color to the selected color.
			selectCurrentTab();

			// Release the former adapter.
			if (itemAdapter != null) {
				// The old adapter is released before a new one replaces it.
				itemAdapter.release();
			}
			// Checking localCourse fires onCheckedChanged, which also shows the grid; the
			// visibility lines below set the same state directly.
			courseTab.check(R.id.localCourse);
			courseTab.setVisibility(View.VISIBLE);

			pullRefreshGridView.setVisibility(View.VISIBLE);
			groupCourseWebView.setVisibility(View.GONE);

			// Set the column width for the private course item.
			gridView.setColumnWidth(columnWidth);
			gridView.setNumColumns(4);
			itemAdapter = new ItemAdapter(this, columnWidth);
			itemAdapter.setDelegate(this);
			itemAdapter.setAdapterType(ItemAdapterType.PRIVATE);
			// An empty list is attached first so the grid renders while the database read runs.
			itemAdapter.setDataList(new LinkedList<Item>());
			gridView.setAdapter(itemAdapter);

			// Load local created course.
			new AsyncTask<Void, Void, LinkedList<Item>>() {

				@Override
				protected LinkedList<Item> doInBackground(Void... params) {
					// Runs off the UI thread; the list holds only the current user's local
					// courses.
					return dbManager.getAllCourses(User.sharedUser().getUserId());
				}

				@Override
				protected void onPostExecute(LinkedList<Item> items) {
					// onPostExecute runs on the UI thread and swaps the whole list in at once.
					itemAdapter.setDataList(items);
					itemAdapter.notifyDataSetChanged();
				};
			}.execute();
		}
	}

	/**
	 * Reset the subject.
	 */
	private void resetSubject() {
		// The category is reset even when no subject adapter exists yet, so the next public load
		// asks for category 0.
		selectedCategoryId = 0;
		if (subjectAdapter == null) {
			return;
		}
		subjectAdapter.showAllSubjects();
	}

	/**
	 * Show the group course.
	 */
	@SuppressWarnings("deprecation")
	private void showGroupCourse() {

		// The fav button acts as the group tab; there is no grid for it, only the web page.
		Button sender = $(R.id.fav, Button.class);
		if (currentTab != sender) {
			// Hide the arrow.
			hideArrow();

			restoreCurrentTabStatus();
			currentTab = sender;
			selectCurrentTab();

			// Release the former adapter.
			if (itemAdapter != null) {
				itemAdapter.release();
			}

			// Both the segment control and the grid are hidden; the WebView becomes visible once
			// the page load finishes.
			courseTab.setVisibility(View.GONE);
			pullRefreshGridView.setVisibility(View.GONE);
			// Check the network connection.
			if (!UI.networkAvailable(this)) {
				// The tab is already marked current when this returns, so another tap on it does
				// nothing until a different tab is chosen.
				UI.showShortMsgForActivity(this, "没有网络连接!");
				return;
			} else {
				String url = String.format("http://www.microcourse.example/microcourse/client/getgroupmicrocourse.html?user_id=%s",
						User.sharedUser().getUserId());
				groupCourseWebView.loadUrl(url);
			}
		}
	}

	/**
	 * Show the Q&A list.
	 */
	@SuppressWarnings("deprecation")
	private void showQA() {
		Button sender = $(R.id.qa, Button.class);
		// A second tap on the active Q&A tab opens its filter sheet instead of reloading.
		if (currentTab == sender) {
			showFilterForQA();
		} else {
			// Reset the page number.
			page = 1;

			// Pulling is enabled so the Q&A list can page.
			pullRefreshGridView.setPullToRefreshEnabled(true);
			pullRefreshGridView.onRefreshComplete();

			// The arrow under the Q&A tab marks it as filterable.
			showArrow(R.id.qa_arrow);

			restoreCurrentTabStatus();
			currentTab = sender;
			selectCurrentTab();

			// Release the former adapter.
			if (itemAdapter != null) {
				itemAdapter.release();
			}

			courseTab.setVisibility(View.GONE);
			pullRefreshGridView.setVisibility(View.VISIBLE);
			groupCourseWebView.setVisibility(View.GONE);

			// Q&A uses the wider two-column layout shared with exams.
			gridView.setColumnWidth(columnWidth4Exam);
			gridView.setNumColumns(2);
			itemAdapter = new ItemAdapter(this, columnWidth4Exam);
			itemAdapter.setDelegate(this);
			itemAdapter.setAdapterType(ItemAdapterType.QA);
			itemAdapter.setDataList(new LinkedList<Item>());
			gridView.setAdapter(itemAdapter);
			// Notifying right away clears the previous tab's cells before any data arrives.
			itemAdapter.notifyDataSetChanged();
			// The subject adapter is built on a background thread; the first Q&A page then loads
			// from onPostExecute on the UI thread.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					initSubjectAdapter();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// showHud is true on a tab switch; only pull-to-refresh loads run without the
					// HUD.
					loadQA(true);
				}
			}.execute();
		}
	}

	/**
	 * Show all exams.
	 */
	@SuppressWarnings("deprecation")
	private void showExams() {
		Button sender = $(R.id.exam_lib, Button.class);
		if (currentTab == sender) {
			// A second tap on the active exam tab opens the exam filter sheet.
			showFilterForExam();
		} else {
			// Reset the page number.
			page = 1;
			// Pulling is enabled and any refresh still in progress is completed so the new list
			// starts clean.
			pullRefreshGridView.setPullToRefreshEnabled(true);
			pullRefreshGridView.onRefreshComplete();

			showArrow(R.id.exam_arrow);

			restoreCurrentTabStatus();
			currentTab = sender;
			selectCurrentTab();

			// Release the former adapter.
			if (itemAdapter != null) {
				itemAdapter.release();
			}

			courseTab.setVisibility(View.GONE);
			pullRefreshGridView.setVisibility(View.VISIBLE);
			groupCourseWebView.setVisibility(View.GONE);

			// Set the column width for the exam item.
			gridView.setColumnWidth(columnWidth4Exam);
			gridView.setNumColumns(2);
			itemAdapter = new ItemAdapter(this, columnWidth4Exam);
			itemAdapter.setDelegate(this);
			itemAdapter.setAdapterType(ItemAdapterType.EXAM);
			itemAdapter.setDataList(new LinkedList<Item>());
			gridView.setAdapter(itemAdapter);
			// The exam list is loaded straight away; it does not wait for the subject adapter the
			// way the public and Q&A tabs do.
			itemAdapter.notifyDataSetChanged();

			// Load exams.
			loadExams(true);
		}
	}

	/**
	 * Show all public courses.
	 */
	@SuppressWarnings("deprecation")
	private void showPublicCourses() {
		Button sender = $(R.id.public_course, Button.class);
		// A second tap on the public tab opens the subject list, anchored at the category arrow.
		if (currentTab == sender) {
			// Click the public course tab again. Show the subject filter list for user to
			// select.
			showSubjectFilter($(R.id.category_arrow));
		} else {
			// Reset the page number.
			page = 1;

			// Reset subject list.
			resetSubject();

			// Pulling is enabled and any refresh in progress is completed before the new list is
			// attached.
			pullRefreshGridView.setPullToRefreshEnabled(true);
			pullRefreshGridView.onRefreshComplete();

			// Show the arrow.
			showArrow(R.id.category_arrow);

			// Restore the color of the current title.
			restoreCurrentTabStatus();

			// Mark the public course tab as selected.
			currentTab = sender;

			// Change the selected tab's title color.
			selectCurrentTab();

			// Release the former adapter.
			if (itemAdapter != null) {
				// The old adapter is released before the public adapter replaces it.
				itemAdapter.release();
			}

			courseTab.setVisibility(View.GONE);
			pullRefreshGridView.setVisibility(View.VISIBLE);
			groupCourseWebView.setVisibility(View.GONE);

			// Set the column width for the public course item.
			gridView.setColumnWidth(columnWidth);
			gridView.setNumColumns(4);
			// Public courses use the four-column layout with the narrower column width.
			itemAdapter = new ItemAdapter(this, columnWidth);
			itemAdapter.setDelegate(this);
			itemAdapter.setAdapterType(ItemAdapterType.PUBLIC);
			itemAdapter.setDataList(new LinkedList<Item>());
			gridView.setAdapter(itemAdapter);
			itemAdapter.notifyDataSetChanged();

			// Load public courses.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// Ensures the subject adapter exists before the first public page is loaded.
					initSubjectAdapter();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The first public page loads on the UI thread with the HUD shown.
					loadPublicCourses(true);
				}
			}.execute();
		}
	}

	/**
	 * Stop the player if now is playing someone.
	 */
	private void stopPlayer() {
		// A no-op when nothing is playing, so the error, completion and back-key paths can all
		// call it.
		if (player != null) {
			// Releases the keep-screen-on flag set when playback started.
			player.setKeepScreenOn(false);
			if (player.isPlaying()) {
				player.stopPlayback();
			}
			// The mask and the player are both detached from main_view so the grid underneath is
			// usable again.
			if (playerBgMask != null) {
				$(R.id.main_view, RelativeLayout.class).removeView(playerBgMask);
			}
			if (player != null) {
				$(R.id.main_view, RelativeLayout.class).removeView(player);
			}
			// Clearing the field is what onKeyDown and later calls check to see that no video is
			// active.
			player = null;
		}
	}

	/**
	 * Play TShow.
	 * 
	 * @param courseId
	 */
	private void playTShow(long courseId) {
		// Play the TShow of the course id.
		Intent intent = new Intent(MainActivity.this, CanvasActivity.class);
		// CanvasActivity receives a playback flag plus the local course id to replay.
		intent.putExtra("playback", true);
		intent.putExtra("playbackCourseId", courseId);
		startActivity(intent);
		// The same slide-up transition is used for every CanvasActivity launch.
		overridePendingTransition(R.anim.slideup_in, R.anim.slideup_out);
	}

	/**
	 * Play public courses.
	 * 
	 * @param courseURL
	 */
	private void playPublicCourse(String courseURL) {
		// Show the loading hud.
		final ZProgressHUD loading = ZProgressHUD.getInstance(MainActivity.this);
		loading.setMessage("正在加载微课...");
		loading.show();

		// Init the background mask.
		playerBgMask = new View(MainActivity.this);
		// The mask consumes every touch so the grid behind the video cannot be tapped during
		// playback.
		playerBgMask.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		playerBgMask.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		playerBgMask.setBackgroundColor(Color.BLACK);
		// The mask is added before the player so the video is stacked above it.
		$(R.id.main_view, RelativeLayout.class).addView(playerBgMask);

		player = new VideoView(MainActivity.this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, 15);
		player.setLayoutParams(lp);
		$(R.id.main_view, RelativeLayout.class).addView(player);

		// Prepared callback.
		player.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Preparation finished, so the loading HUD goes away and the player takes focus.
				loading.dismiss();
				// Set to play.
				player.requestFocus();
			}
		});

		// Error callback.
		player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// On failure the HUD shows an error and the overlay is torn down; returning true
				// marks the error handled, so MediaPlayer does not also call the completion
				// listener.
				loading.dismissWithFailure("加载该微课失败!");
				stopPlayer();
				return true;
			}
		});

		// Play complete callback.
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Finishing the video removes the overlay automatically.
				stopPlayer();
			}
		});

		// The video surface is drawn above the window so the black mask view cannot hide it.
		player.setZOrderOnTop(true);
		player.setKeepScreenOn(true);
		player.setMediaController(new MediaController(MainActivity.this));
		// VideoView defers the start request until the stream is prepared, so start can be called
		// right after setting the URI.
		player.setVideoURI(Uri.parse(courseURL));
		player.start();
	}

	/**
	 * Show the arrow view with specific ID.
	 * 
	 * @param arrowId
	 */
	private void showArrow(int arrowId) {
		// All arrows are hidden first so at most one tab shows an arrow.
		hideArrow();
		$(arrowId).setVisibility(View.VISIBLE);
	}

	/**
	 * Hide the arrow view under the tab.
	 */
	private void hideArrow() {
		int[] arrows = {
				R.id.category_arrow, R.id.exam_arrow, R.id.fav_arrow, R.id.qa_arrow
		};
		for (int i = 0; i < arrows.length; i++) {
			// INVISIBLE rather than GONE keeps each arrow's space so the tab row does not shift.
			$(arrows[i]).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Load the Q&A list.
	 * 
	 * @param showHud
	 */
	private void loadQA(final boolean showHud) {
		// Without a network the load returns early, so no HUD appears and the page counter is left
		// as it was.
		if (!UI.networkAvailable(this)) {
			UI.showShortMsgForActivity(this, "请检查网络连接!");
			return;
		}

		// Cancel the current http request if needed.
		if (httpClient != null) {
			// One httpClient is shared by every list load, so starting any load cancels whatever
			// list request is still pending for this activity.
			httpClient.cancelRequests(this, true);
		}

		String userId = User.sharedUser().getUserId();
		// The query sends the category, user id, page, page size, an empty keyword and
		// qaFilterType as qaMcAnswered; %d formats the long category id as well.
		String url = String.format("http://www.microcourse.example/question/getquestions.html?cid=%d&userid=%s&page=%d&page_size=%d&keyword=%s&qaMcAnswered=%d",
				selectedCategoryId, userId, page, pageSize, "", qaFilterType);
		// The HUD is obtained even when it is not shown, so the callbacks can dismiss it
		// conditionally.
		final ZProgressHUD loading = ZProgressHUD.getInstance(MainActivity.this);
		if (showHud) {
			loading.setMessage("正在加载...");
			loading.show();
		}

		httpClient = new AsyncHttpClient();
		// Q&A loads time out after 20000 ms.
		httpClient.setTimeout(20000);
		httpClient.get(this, url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Success is judged by the responseStatus field in the JSON body, not by the
					// HTTP status code.
					if (response.getInt("responseStatus") == 200) {
						JSONArray courses = response.getJSONObject("responseData").getJSONArray("results");
						LinkedList<Item> itemList = new LinkedList<Item>();
						for (int i = 0, len = courses.length(); i < len; i++) {
							JSONObject origCourse = courses.getJSONObject(i);
							Item course = new Item();
							course.setId(origCourse.getInt("course_id"));
							// Q&A cells show the student nickname as their title, where exam cells
							// use course_name.
							course.setName(origCourse.getString("student_nickname"));
							course.setItemCoverURL(origCourse.getString("course_cover"));

							// An item counts as recorded when a local course exists for its id as
							// an exam id; its uploaded flag is copied from that local course.
							Item local = dbManager.getCourseByExamId(course.getId());
							if (local != null) {
								course.setHasTShow(true);
								course.setUploaded(local.isUploaded());
							}
							itemList.add(course);
						}
						// Appends the parsed page and finishes any pull-to-refresh in progress.
						loadItemSuccessCallback(itemList);
						if (showHud) {
							loading.dismiss();
						}

					} else {
						if (showHud) {
							loading.dismissWithFailure("加载失败!");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (showHud) {
						loading.dismissWithFailure("加载失败!");
					}
				}
				// Clearing the client after success lets the next load skip the cancel step.
				httpClient = null;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (showHud) {
					loading.dismissWithFailure("加载失败!");
				}
				// A failed pull-to-refresh rolls page back, so the next pull asks for the same
				// page again.
				if (pullRefreshGridView.isRefreshing()) {
					page--;
					pullRefreshGridView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * Load exams.
	 * 
	 * @param showHud
	 */
	private void loadExams(final boolean showHud) {
		if (!UI.networkAvailable(this)) {
			UI.showShortMsgForActivity(this, "请检查网络连接!");
			return;
		}

		// Cancel the current http request if needed.
		if (httpClient != null) {
			httpClient.cancelRequests(this, true);
		}
		String userId = User.sharedUser().getUserId();
		// Same query shape as Q&A, with examFilterType sent as examMcFinish.
		String url = String.format("http://www.microcourse.example/exam/app/myelib/getexams.html?cid=%d&userid=%s&page=%d&page_size=%d&keyword=%s&examMcFinish=%d",
				selectedCategoryId, userId, page, pageSize, "", examFilterType);
		final ZProgressHUD loading = ZProgressHUD.getInstance(MainActivity.this);
		if (showHud) {
			loading.setMessage("正在加载...");
			loading.show();
		}

		httpClient = new AsyncHttpClient();
		// Exam loads wait up to 30000 ms, longer than the 20000 ms used for Q&A and public lists.
		httpClient.setTimeout(30000);
		httpClient.get(this, url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("responseStatus") == 200) {
						JSONArray courses = response.getJSONObject("responseData").getJSONArray("results");
						LinkedList<Item> itemList = new LinkedList<Item>();
						for (int i = 0, len = courses.length(); i < len; i++) {
							JSONObject origCourse = courses.getJSONObject(i);
							Item course = new Item();
							course.setId(origCourse.getInt("course_id"));
							// Exam cells are titled with course_name.
							course.setName(origCourse.getString("course_name"));
							course.setItemCoverURL(origCourse.getString("course_cover"));

							// The exam id is cross-checked against local recordings, as in the Q&A
							// list.
							Item local = dbManager.getCourseByExamId(course.getId());
							if (local != null) {
								course.setHasTShow(true);
								course.setUploaded(local.isUploaded());
							}
							itemList.add(course);
						}
						loadItemSuccessCallback(itemList);
						if (showHud) {
							loading.dismiss();
						}

					} else {
						if (showHud) {
							loading.dismissWithFailure("加载失败!");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Cleared after a success so the next load has nothing to cancel.
				httpClient = null;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

				if (showHud) {
					loading.dismissWithFailure("加载失败!");
				}
			}
		});
	}

	/**
	 * Load the course user like.
	 * 
	 * @param showHud
	 */
	private void loadFav(final boolean showHud) {
		if (!UI.networkAvailable(this)) {
			UI.showShortMsgForActivity(this, "请检查网络连接!");
			return;
		}

		// Cancel the current http request if needed.
		if (httpClient != null) {
			httpClient.cancelRequests(this, true);
		}

		String userId = User.sharedUser().getUserId();
		// Favorite list query: user id, page, page size, empty keyword and category.
		String url = String.format("http://www.microcourse.example/microcourse/client/myfavorite.html?user_id=%s&page=%d&page_size=%d&keyword=%s&category_id=%d",
				userId, page, pageSize, "", selectedCategoryId);
		final ZProgressHUD loading = ZProgressHUD.getInstance(MainActivity.this);
		if (showHud) {
			loading.setMessage("正在加载...");
			loading.show();
		}

		// No timeout is set here, so the library default applies.
		httpClient = new AsyncHttpClient();
		httpClient.get(this, url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("responseStatus") == 200) {
						JSONArray courses = response.getJSONObject("responseData").getJSONArray("results");
						LinkedList<Item> itemList = new LinkedList<Item>();
						for (int i = 0, len = courses.length(); i < len; i++) {
							JSONObject origCourse = courses.getJSONObject(i);

							Item course = new Item();
							// Favorite items carry a name, cover, like count, duration and video
							// URL, but no id.
							course.setName(origCourse.getString("course_name"));
							course.setItemCoverURL(origCourse.getString("course_cover"));
							course.setLikeCount(origCourse.getInt("favorite_count"));
							course.setDuration(origCourse.getInt("duration"));
							course.setCourseVideoURL(origCourse.getString("video_url"));

							itemList.add(course);
						}
						loadItemSuccessCallback(itemList);
						if (showHud) {
							loading.dismiss();
						}

					} else {
						if (showHud) {
							loading.dismissWithFailure("加载失败!");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Cleared after a success so the next load has nothing to cancel.
				httpClient = null;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (showHud) {
					loading.dismissWithFailure("加载失败!");
				}
			}
		});
	}

	/**
	 * Load the public course list.
	 * 
	 * @param showHud
	 */
	private void loadPublicCourses(final boolean showHud) {
		if (!UI.networkAvailable(this)) {
			UI.showShortMsgForActivity(this, "请检查网络连接!");
			return;
		}

		// Cancel the current http request if needed.
		if (httpClient != null) {
			httpClient.cancelRequests(this, true);
		}

		String userId = User.sharedUser().getUserId();
		// Public list query: user id, page, page size, empty keyword and the selected subject as
		// category_id.
		String url = String.format("http://www.microcourse.example/microcourse/client/microcourselist.html?user_id=%s&page=%d&page_size=%d&keyword=%s&category_id=%d",
				userId, page, pageSize, "", selectedCategoryId);
		final ZProgressHUD loading = ZProgressHUD.getInstance(MainActivity.this);
		if (showHud) {
			loading.setMessage("正在加载...");
			loading.show();
		}

		httpClient = new AsyncHttpClient();
		httpClient.setTimeout(20000);
		httpClient.get(this, url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("responseStatus") == 200) {
						JSONArray courses = response.getJSONObject("responseData").getJSONArray("results");
						LinkedList<Item> itemList = new LinkedList<Item>();
						for (int i = 0, len = courses.length(); i < len; i++) {
							JSONObject origCourse = courses.getJSONObject(i);

							Item course = new Item();
							// Public items carry a video URL, which the item click handler plays
							// inline.
							course.setName(origCourse.getString("course_name"));
							course.setItemCoverURL(origCourse.getString("course_cover"));
							course.setLikeCount(origCourse.getInt("favorite_count"));
							course.setDuration(origCourse.getInt("duration"));
							course.setCourseVideoURL(origCourse.getString("video_url"));

							itemList.add(course);
						}
						// Results are appended and any refresh header is closed by the shared
						// callback.
						loadItemSuccessCallback(itemList);

						if (showHud) {
							loading.dismiss();
						}
					} else {
						if (showHud) {
							loading.dismissWithFailure("加载失败!");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Cleared after a success so the next load has nothing to cancel.
				httpClient = null;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (showHud) {
					loading.dismissWithFailure("加载失败!");
				}
				// Stops the pull-to-refresh header after a failed load.
				pullRefreshGridView.setRefreshing(false);
			}
		});
	}

	/**
	 * The success callback for loading the above 4 tabs' items.
	 * 
	 * @param itemList
	 */
	private void loadItemSuccessCallback(LinkedList<Item> itemList) {
		// Pages are appended, never swapped in. Tab switches and filter changes empty the list
		// first, so appending only grows the list while paging.
		if (itemList.size() > 0) {
			// Append the items to the current list.
			itemAdapter.appendDataList(itemList);
			itemAdapter.notifyDataSetChanged();
		} else {
			// An empty first page means the category has nothing. An empty later page steps page
			// back: page 3 coming back empty sets it to 2, so the next pull requests 3 again.
			if (page == 1) {
				UI.showShortMsgForActivity(MainActivity.this, "该分类下是空的");
			} else {
				page--;
				UI.showShortMsgForActivity(this, "没有更多了...");
			}
		}
		// Finish the pull to refresh.
		if (pullRefreshGridView.isRefreshing()) {
			pullRefreshGridView.onRefreshComplete();
		}
	}

	/**
	 * The callback when the subject was selected.
	 * 
	 * @param subjectId
	 */
	private void subjectSelectedCallback(long subjectId) {
		// A subject choice restarts paging at page 1 with the new category and an empty list.
		selectedCategoryId = subjectId;
		page = 1;
		// Empty the current list and load the new list..
		itemAdapter.setDataList(new LinkedList<Item>());
		// Only the public tab reloads; on other tabs the new category takes effect with their next
		// load.
		if (currentTab == $(R.id.public_course)) {
			loadPublicCourses(true);
		}
	}

	/**
	 * Init the subject adapter
	 */
	private void initSubjectAdapter() {
		// Load subject list if needed.
		if (subjectAdapter == null) {
			// The adapter starts from whatever category is selected when it is first built.
			long categoryId = selectedCategoryId;
			SubjectAdapterDelegate delegate = new SubjectAdapterDelegate() {

				@Override
				public void didAddButtonClicked(int addButtonType, String addName) {
					// Do nothing.
				}

				@Override
				public void didSelectSubject(int subjectId, String subjectName) {
					// Hide the popover.
					popoverForCategory.dissmissPopover(false);

					// Release the popover for category.
					popoverForCategory = null;

					subjectSelectedCallback(subjectId);
				}
			};
			subjectAdapter = new UserSubjectAdapter(MainActivity.this, categoryId, delegate);
			// Allows going back to the "all subjects" entry from within the list.
			subjectAdapter.setCanBackToAllSujects(true);
		}
	}

	/**
	 * Show the filter list for QA
	 */
	private void showFilterForQA() {
		RelativeLayout root = $(R.id.main_view, RelativeLayout.class);
		// A new sheet is built from the qa_filter layout on every repeated tap of the Q&A tab.
		qaFilterActionSheet = new ActionSheet(this, R.layout.qa_filter, "筛选问答");
		qaFilterActionSheet.setContentSizeForViewInPopover(new Point(dip2px(150), dip2px(150)));
		qaFilterActionSheet.setActionSheetDelegate(this);
		// The sheet is anchored at the Q&A arrow's on-screen frame inside main_view.
		qaFilterActionSheet.showPopoverFromRectInViewGroup(root, PopoverView.getFrameForView($(R.id.qa_arrow)), 1,
				true);
	}

	/**
	 * Show the filter list for Exam
	 */
	private void showFilterForExam() {
		RelativeLayout root = $(R.id.main_view, RelativeLayout.class);
		// Same pattern as the Q&A sheet, using the exam_filter layout and anchored at the exam
		// arrow.
		examFilterActionSheet = new ActionSheet(this, R.layout.exam_filter, "筛选题目");
		examFilterActionSheet.setContentSizeForViewInPopover(new Point(dip2px(150), dip2px(150)));
		examFilterActionSheet.setActionSheetDelegate(this);
		examFilterActionSheet.showPopoverFromRectInViewGroup(root, PopoverView.getFrameForView($(R.id.exam_arrow)), 1,
				true);
	}

	/**
	 * Show subject filter.
	 * 
	 * @param anchor
	 */
	private void showSubjectFilter(View anchor) {
		// A new ListView is built each time, while the subject adapter is reused, so the list's
		// state carries over between openings.
		ListView list = new ListView(this);
		list.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Builds the adapter on the UI thread if no tab switch has done so yet; otherwise this
		// does nothing.
		initSubjectAdapter();
		list.setAdapter(subjectAdapter);
		RelativeLayout root = $(R.id.main_view, RelativeLayout.class);
		popoverForCategory = new PopoverView(this, list);
		// The subject list popover is sized to 150 x 300 dp.
		popoverForCategory.setContentSizeForViewInPopover(new Point(dip2px(150), dip2px(300)));
		popoverForCategory.showPopoverFromRectInViewGroup(root, PopoverView.getFrameForView(anchor), 1, true);
	}

	/**
	 * Change the tab title back to white color from selected color if the tab changed from another tab.
	 */
	private void restoreCurrentTabStatus() {
		if (currentTab != null) {
			// Unselected tabs show white titles.
			currentTab.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Change the selected tab's title color to the selected color.
	 */
	private void selectCurrentTab() {
		if (currentTab != null) {
			// The selected tab's title uses the toolbar selected color resource.
			currentTab.setTextColor(getResources().getColor(R.color.tool_bar_selected_color));
		}
	}

	/**
	 * 退出登录
	 */
	private void logout() {
		// To reset the user infomation.
		removeUserInfo();
		// Saved and in-memory user data are cleared before the login screen starts. finish() then
		// removes this screen so Back cannot return to it.
		User.sharedUser().release();

		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.scale_in_back, R.anim.scale_out_back);
		finish();
	}

	/**
	 * 显示用户操作
	 */
	private void showUserInfo() {
		RelativeLayout root = $(R.id.main_view, RelativeLayout.class);
		View contentView = getLayoutInflater().inflate(R.layout.user_action, null);
		TextView userName = (TextView) contentView.findViewById(R.id.userName);
		// The popover header shows the shared user's name.
		userName.setText(User.sharedUser().getUserName());

		// The logout and scanPen buttons inside the popover feed the same onTouch switch as the
		// tabs.
		contentView.findViewById(R.id.logout).setOnTouchListener(this);
		contentView.findViewById(R.id.scanPen).setOnTouchListener(this);

		popoverForUser = new PopoverView(this, contentView);
		popoverForUser.setContentSizeForViewInPopover(new Point(dip2px(200), dip2px(140)));
		popoverForUser.showPopoverFromRectInViewGroup(root, PopoverView.getFrameForView($(R.id.user)), 1, true);
	}

	/**
	 * 创建新课程.
	 */
	private void createNewCourse() {
		Intent intent = new Intent(MainActivity.this, CanvasActivity.class);
		// Launched without extras, unlike playback (playback flag and course id) and exam
		// recording (exam id and cover URL).
		startActivityForResult(intent, CREATE_COURSE_REQ_CODE);
		overridePendingTransition(R.anim.slideup_in, R.anim.slideup_out);
	}

	/**
	 * 重录已经讲解过的试题
	 * 
	 * @param item
	 */
	private void recreateExamExplaination(Item item) {
		// The old recording is looked up by exam id, and its database row and folder are removed
		// before a new recording starts.
		Item explaination = dbManager.getCourseByExamId(item.getId());
		dbManager.deleteCourseById(explaination.getId());

		// For local course 42 the folder is the SD card path plus DATA_PATH plus "42/".
		String dirPath = SDCard.getInstance(this).path() + Config.DATA_PATH + explaination.getId() + "/";
		File imageDir = new File(dirPath);
		try {
			// A failed delete is only printed; recording still proceeds.
			FileUtils.deleteDirectory(imageDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		createExamExplaination(item);
	}

	/**
	 * 创建一个关于试题的讲解
	 * 
	 * @param item
	 */
	private void createExamExplaination(Item item) {
		Intent intent = new Intent(this, CanvasActivity.class);
		// CanvasActivity gets the exam id and the exam's cover image URL so it can record an
		// explanation for that exam.
		intent.putExtra("examId", item.getId());
		intent.putExtra("imageURL", item.getItemCoverURL());
		startActivityForResult(intent, CREATE_COURSE_REQ_CODE);
		overridePendingTransition(R.anim.slideup_in, R.anim.slideup_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A positive resultCode is treated as the exam id of a just-recorded explanation; any
		// other value reloads the private list from the database.
		if (requestCode == CREATE_COURSE_REQ_CODE) {
			// This is the result callback for the exam explaination.
			if (resultCode > 0) {
				// For resultCode 57, the local course for exam 57 is fetched and item 57 is marked
				// recorded with that course's update time. With no course it is marked unrecorded.
				Item courseInfo = dbManager.getCourseByExamId(resultCode);
				// The current adapter must contain an item whose id is that exam id.
				Item item = itemAdapter.getItemById(resultCode);
				if (courseInfo != null) {
					item.setHasTShow(true);
					item.setUpdateDatetime(courseInfo.getUpdateDatetime());
				} else {
					item.setHasTShow(false);
				}
			} else {
				// The private list is reloaded synchronously on the UI thread.
				itemAdapter.setDataList(dbManager.getAllCourses(User.sharedUser().getUserId()));
			}
			// Both branches end by redrawing the grid.
			itemAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 推送至某个班级
	 * 
	 * @param item
	 */
	@Override
	public void didClickedPush(Item item) {
		// Show the push course view.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View pushView = inflater.inflate(R.layout.push_course, null);
		// The push panel is added on top of main_view and slid up.
		$(R.id.main_view, RelativeLayout.class).addView(pushView);
		showViewWithSlideUpAnimation(pushView);

		// This listener is replaced a few lines below; a view keeps only its last touch listener.
		$(R.id.donePush).setOnTouchListener(this);

		// The push page receives the user id and the item's server-side course id, which is set
		// after a successful upload.
		String pushURL = String.format("http://www.microcourse.example/app/push/userselect.html?userid=%s&courseid=%d", User.sharedUser().getUserId(),
				item.getRefCourseId());
		// The lookup searches the activity's view tree, which now includes the inflated push
		// panel.
		WebView view = $(R.id.webView, WebView.class);
		view.getSettings().setJavaScriptEnabled(true);
		view.loadUrl(pushURL);

		$(R.id.donePush).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The Done button slides the push panel back down on finger up.
					hideViewWithSlideDownAnimation(pushView, true);
				}
				return true;
			}
		});
	}

	/**
	 * 重新讲解某道试题
	 * 
	 * @param item
	 */
	@Override
	public void didClickedExplain(final Item item) {

		// An exam that already has a recording asks for confirmation. The negative button
		// re-records; the positive button cancels.
		if (item.isHasTShow()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("该题目已经讲解过");
			builder.setMessage("是否重新讲解?");
			builder.setNegativeButton("重新讲解", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					recreateExamExplaination(item);
				}
			});
			builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		} else {
			// Without an existing recording, recording starts directly.
			createExamExplaination(item);
		}
	}

	/**
	 * Delete the course with a specific id.
	 * 
	 * @param id
	 */
	@Override
	public void didClickedRemove(int id) {
		// Delete the course from db.
		dbManager.deleteCourseById(id);

		// Delete the related TShow files
		String dirPath = SDCard.getInstance(this).path() + Config.DATA_PATH + id + "/";
		// Folder named after the local course id; a failed delete is only printed.
		File imageDir = new File(dirPath);
		try {
			FileUtils.deleteDirectory(imageDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The adapter entry is removed last, after the database row and the files.
		itemAdapter.deleteCourse(id);
	}

	/**
	 * 上传课程
	 * 
	 * @param itemId
	 */
	@Override
	public void didClickedUpload(int itemId) {
		// Private courses need a destination folder and sharing choice before uploading; exam and
		// Q&A uploads skip that step.
		boolean isPrivate = false;
		Item item;
		File dir;
		String uploadURL;
		// Exam and Q&A uploads pass this empty map on, so the privilege, dir and share values read
		// from it later come out null.
		Map<String, String> data = new HashMap<String, String>(2);
		// In the exam and Q&A tabs itemId is an exam id. The local course is found through it, the
		// folder is named after that course's own id, and the upload URL carries the exam id.
		if (itemAdapter.getAdapterType() == ItemAdapterType.EXAM || itemAdapter.getAdapterType() == ItemAdapterType.QA) {
			// Get the item.
			item = dbManager.getCourseByExamId(itemId);

			String dirPath = SDCard.getInstance(this).path() + Config.DATA_PATH + item.getId() + "/";
			dir = new File(dirPath);

			uploadURL = String.format("http://www.microcourse.example/exam/app/myelib/uploadtshow.html?id=%d&userid=%s", itemId, User.sharedUser().getUserId());
		} else {
			// In the private tab itemId is the local course id itself.
			item = dbManager.getCourseById(itemId);

			String dirPath = SDCard.getInstance(this).path() + Config.DATA_PATH + itemId + "/";
			dir = new File(dirPath);

			uploadURL = String.format("http://www.microcourse.example/microcourse/client/upload.html?user_id=%s", User.sharedUser().getUserId());
			isPrivate = true;
		}

		// A missing or non-directory course folder stops the upload before anything is zipped.
		if (!dir.exists() || !dir.isDirectory()) {
			UI.showLongMsgForActivity(this, "目录数据已经损坏,无法上传!");
			return;
		}

		// Private courses need a target directory chosen first.
		if (isPrivate) {
			// The chooser callback continues into startUploadTask once a folder is picked.
			chooseUploadDir(itemId, item, dir, uploadURL);
		} else {
			// The zip sits beside the folder: course 42 zips to DATA_PATH plus "42.zip".
			String zipPath = SDCard.getInstance(this).path() + Config.DATA_PATH + item.getId() + ".zip";
			startUploadTask(itemId, item, dir, uploadURL, zipPath, data);
		}

	}

	/**
	 * Choose the directory to upload the course to.
	 * 
	 * @param itemId
	 * @param item
	 * @param dir
	 * @param uploadURL
	 */
	private void chooseUploadDir(final int itemId, final Item item, final File dir, final String uploadURL) {
		// Load all the directories, user can select one of them.
		final ChooseUploadDir chooseUploadDir = new ChooseUploadDir(MainActivity.this);
		// The chooser view is added over main_view; both delegate callbacks slide it back down.
		$(R.id.main_view, RelativeLayout.class).addView(chooseUploadDir.getView());
		showViewWithSlideUpAnimation(chooseUploadDir.getView());
		chooseUploadDir.setDelegate(new ChooseDirDelegate() {
			@Override
			public void didCanceled() {
				hideViewWithSlideDownAnimation(chooseUploadDir.getView(), true);
			}

			@SuppressLint("NewApi")
			@Override
			public void didSelectedDirAndPrivilege(Map<String, String> data) {
				// Reuses the cancel path to hide the chooser before uploading.
				didCanceled();
				String zipPath = SDCard.getInstance(MainActivity.this).path() + Config.DATA_PATH + item.getId() + ".zip";
				startUploadTask(itemId, item, dir, uploadURL, zipPath, data);
			}
		});
	}

	/**
	 * Start the upload task.
	 * 
	 * @param itemId
	 * @param item
	 * @param dir
	 * @param uploadURL
	 * @param zipFilePath
	 * @param data
	 */
	private void startUploadTask(final int itemId, final Item item, final File dir, final String uploadURL, final String zipFilePath,
			final Map<String, String> data) {

		// Three phases: onPreExecute shows a non-cancelable HUD on the UI thread, doInBackground
		// zips the folder, and onPostExecute posts the zip as a multipart request.
		new AsyncTask<Void, Void, Void>() {

			ZProgressHUD loading;

			@Override
			protected void onPreExecute() {
				loading = ZProgressHUD.getInstance(MainActivity.this);
				loading.setMessage("正在准备数据...");
				loading.setCancelable(false);
				loading.show();

				// Paired with enableIdleTimer(true) in the HTTP handler's onFinish.
				enableIdleTimer(false);
			};

			@Override
			protected Void doInBackground(Void... params) {
				try {
					File f = new File(zipFilePath);
					// Any old zip for this course is removed before a new one is written.
					if (f.exists()) {
						FileUtils.deleteQuietly(f);
					}

					// Stream chain from the outside in: zip entries, then buffering, then CRC32
					// checking, then the file.
					FileOutputStream zipOS = new FileOutputStream(zipFilePath);
					CRC32 crc = new CRC32();
					CheckedOutputStream cs = new CheckedOutputStream(zipOS, crc);
					BufferedOutputStream stream = new BufferedOutputStream(cs);
					ZipOutputStream out = new ZipOutputStream(stream);
					// Each file is copied in 512-byte chunks.
					byte[] buffer = new byte[512];
					int len;
					// 遍历文件夹,获取Stream,进行zip包组装
					for (File file : dir.listFiles()) {
						FileInputStream fileIS = new FileInputStream(file);
						String name = file.getName();
						ZipEntry entry = new ZipEntry(name);
						out.putNextEntry(entry);
						while ((len = fileIS.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						fileIS.close();
						out.closeEntry();
					}
					// Closing the zip stream writes the archive's central directory and closes the
					// whole chain.
					out.close();
				} catch (FileNotFoundException e) {
					// Zip errors are only printed; onPostExecute still runs and uploads whatever
					// file exists.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Void result) {
				loading.setMessage("正在准备上传...");
				File tshow = new File(zipFilePath);

				Date createDate = null;
				try {
					// The stored create time is parsed with the pattern yyyy-MM-dd HH:mm:ss and
					// reformatted below as yyyyMMddHHmmss.
					createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item.getCreateDatetime());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				RequestParams params = new RequestParams();
				params.put("name", item.getName());
				params.put("duration", String.valueOf(item.getDuration()));
				params.put("tags", item.getTag());
				params.put("subject", String.valueOf(item.getSubjectId()));
				params.put("description", item.getDescription());
				params.put("author", item.getAuthor());
				params.put("create_datetime", new SimpleDateFormat("yyyyMMddHHmmss").format(createDate));
				// file_size is the zip's length in bytes.
				params.put("file_size", String.valueOf(tshow.length()));
				params.put("privilege", data.get("privilege"));
				params.put("dir", data.get("dirId"));
				params.put("group_share", data.get("group_share"));
				params.put("school_share", data.get("school_share"));
				try {
					// The zip is attached as the multipart file field tshow.
					params.put("tshow", tshow);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				AsyncHttpClient httpClient = new AsyncHttpClient();
				// Uploads may take up to 300000 ms, five minutes.
				httpClient.setTimeout(300000);
				httpClient.post(uploadURL, params, new AsyncHttpResponseHandler() {
					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish runs after both success and failure, so the idle timer is
						// turned back on whenever the request ends.
						enableIdleTimer(true);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						loading.dismiss();
						// These stay 0 when the response lacks the fields, so the item is marked
						// neither public nor shared.
						int courseId = 0, isPublic = 0, isShare = 0;
						try {
							String content = new String(responseBody, "utf-8");
							JSONParser parser = new JSONParser();
							org.json.simple.JSONObject response;
							response = (org.json.simple.JSONObject) parser.parse(content);
							org.json.simple.JSONObject data = (org.json.simple.JSONObject) response.get("responseData");
							// course_id must be present; is_share is read only when is_public is
							// present.
							courseId = Integer.parseInt(data.get("course_id").toString());
							if (data.get("is_public") != null) {
								isPublic = Integer.parseInt(data.get("is_public").toString());
								isShare = Integer.parseInt(data.get("is_share").toString());
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (org.json.simple.parser.ParseException e) {
							e.printStackTrace();
							// A body that does not parse as JSON reports failure and skips the
							// success callback.
							UI.showShortMsgForActivity(MainActivity.this, "上传失败!");
							return;
						}

						// Nonzero flags become true.
						uploadSuccessCallback(itemId, courseId, isPublic != 0, isShare != 0);
					}

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						super.onProgress(bytesWritten, totalSize);
						if (totalSize > 0) {
							// The long multiply avoids int overflow above about 21 MB. For
							// example, 3,000,000 of 12,000,000 bytes shows 25%.
							loading.setMessage("正在上传" + (int) (bytesWritten * 100L / totalSize) + "%");
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// An HTTP failure leaves the zip on disk; the next upload deletes it
						// before zipping again.
						loading.dismissWithFailure("上传失败!");
					}
				});
				super.onPostExecute(result);
			};
		}.execute();
	}

	/**
	 * The callback after uploading the course.
	 * 
	 * @param itemId
	 * @param isPublic
	 * @param isShare
	 */
	private void uploadSuccessCallback(int itemId, int refCourseId, boolean isPublic, boolean isShare) {
		File tshow;
		// The visible item is updated first so the grid reflects the upload immediately.
		Item item = itemAdapter.getItemById(itemId);
		item.setUploaded(true);
		item.setRefCourseId(refCourseId);
		item.setPublic(isPublic);
		item.setShare(isShare);
		itemAdapter.notifyDataSetChanged();
		// In these tabs the adapter item id is an exam id, so the local course is fetched by exam
		// id and updated separately. Its zip is named after the local course id.
		if (itemAdapter.getAdapterType() == ItemAdapterType.EXAM || itemAdapter.getAdapterType() == ItemAdapterType.FAV
				|| itemAdapter.getAdapterType() == ItemAdapterType.QA) {
			item = dbManager.getCourseByExamId(itemId);

			// Update to db.
			item.setRefCourseId(refCourseId);
			item.setPublic(isPublic);
			item.setShare(isShare);

			item.setUploaded(true);
			dbManager.updateCourse(item);
			tshow = new File(SDCard.getInstance(this).path() + Config.DATA_PATH + item.getId() + ".zip");

		} else {
			// Update to db.
			dbManager.updateCourse(item);

			// In the private tab the adapter item is the local course itself and is written back
			// directly.
			tshow = new File(SDCard.getInstance(this).path() + Config.DATA_PATH + itemId + ".zip");
		}
		// The zip is deleted only after a successful upload.
		if (tshow.exists()) {
			tshow.delete();
		}
	}

	@Override
	public void clickItemAtIndex(ActionSheet actionSheet, int buttonIndex) {
		// Any filter choice restarts at page 1 with an empty, redrawn list.
		page = 1;
		itemAdapter.setDataList(new LinkedList<Item>());
		itemAdapter.notifyDataSetChanged();
		if (actionSheet == qaFilterActionSheet) {
			// Button indexes map to filter values 1→2, 2→3 and 3→1. Any other index keeps the
			// previous value but still reloads.
			if (buttonIndex == 1) {
				qaFilterType = 2;
			} else if (buttonIndex == 2) {
				qaFilterType = 3;
			} else if (buttonIndex == 3) {
				qaFilterType = 1;
			}
			loadQA(true);
		} else if (actionSheet == examFilterActionSheet) {
			if (buttonIndex == 1) {
				// Same index mapping, stored as the exam filter value.
				examFilterType = 2;
			} else if (buttonIndex == 2) {
				examFilterType = 3;
			} else if (buttonIndex == 3) {
				examFilterType = 1;
			}

			loadExams(true);
		}
	}

	/**
	 * Handles the group and online WebView pages: intercepts playcourse: links and shows a HUD
	 * while each page loads.
	 */
	private class GroupCourseViewDelegate extends WebViewClient {
		private ZProgressHUD loading;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The whole URL is decoded, then the scheme prefix is stripped. For example,
			// playcourse:abc%2Fdef.mp4 plays abc/def.mp4 in the inline overlay.
			if (url.startsWith("playcourse:")) {
				String videoURL;
				try {
					videoURL = URLDecoder.decode(url, "utf-8");
					videoURL = videoURL.substring("playcourse:".length());
					playPublicCourse(videoURL);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Returning true stops the WebView from navigating to the playcourse: link.
				return true;
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start replaces the stored HUD reference with a freshly obtained instance.
			loading = ZProgressHUD.getInstance(MainActivity.this);
			loading.setMessage("正在加载...");
			loading.show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The WebView is revealed only after a page finishes, so a blank view is never shown
			// during loading.
			view.setVisibility(View.VISIBLE);
			loading.dismiss();
		}
	}
}
