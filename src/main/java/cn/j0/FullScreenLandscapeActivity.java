/*
 * Base activity for full-screen landscape screens: it keeps the signed-in user and a chosen pen's
 * Bluetooth address in the private "MyPreferences" store, offers view, unit and animation helpers,
 * and runs a Bluetooth pen picker. startScanningPen fills devices with bonded devices, shows a
 * chooser, and calls discoverDevices, whose broadcast receivers append newly found devices and
 * refresh the chooser. Picking a row either bonds the device by reflection, with the bond receiver
 * finishing the pick, or goes straight to deviceSelected, which saves the address and hands it to
 * the subclass through didSelectedDevice. The bonding and monitoring flags, shared by the
 * receivers, the dialog and onDestroy, decide when the four receivers are registered and
 * unregistered.
 */
package cn.j0;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.j0.bo.User;
import cn.j0.config.Config;
import cn.j0.util.UI;

import com.weltetia.log.transaction.log.manager.ILogManager;
import com.weltetia.log.transaction.log.manager.LogManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class FullScreenLandscapeActivity extends Activity {

	protected final int ANDROID4_2_CODE = 17;
	protected final int ANDROID4_3_CODE = 18;
	/**
	 * Address that savePreferencesPen refuses to store.
	 */
	private String invalidAddress = "00:00:00:00:00:00";
	private final int SCAN_PERIOD = 5000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ILogManager log = LogManager.getManager(getApplicationContext());
		log.registerCrashHandler();
		// requestWindowFeature only works before content is set, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ILogManager log = LogManager.getManager(getApplicationContext());
		log.unregisterCrashHandler();
		// Unregistering a receiver that is not registered throws, so the flag guards this step.
		if (monitoring) {
			unregisterBluetoothStateMonitor();
		}
	}

	protected void removeUser() {
		SharedPreferences settings = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clears the same three keys userSignedIn reads plus USER_NAME_KEY, then resets the
		// in-memory User as well.
		editor.remove(Config.USER_MD5_KEY);
		editor.remove(Config.USER_NICKNAME_KEY);
		editor.remove(Config.USER_TYPE_KEY);
		editor.remove(Config.USER_NAME_KEY);
		editor.commit();

		User.sharedUser().release();
	}

	protected boolean userSignedIn() {
		boolean ret = false;

		SharedPreferences settings = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		// A missing key yields the empty default, so a user never stored counts as signed out.
		String userId = settings.getString(Config.USER_MD5_KEY, "");
		String userName = settings.getString(Config.USER_NICKNAME_KEY, "");
		String userType = settings.getString(Config.USER_TYPE_KEY, "");

		// Only a non-empty stored id counts as signed in; then the stored fields are copied into
		// the shared User so the rest of the app sees them.
		if (userId != null && userId.length() > 0) {
			User user = User.sharedUser();
			user.setUserId(userId);
			user.setUserName(userName);
			user.setUserType(userType);

			ret = true;
		}

		return ret;
	}

	protected void rememberUser(User user) {
		SharedPreferences settings = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Writes the three keys that userSignedIn reads back.
		editor.putString(Config.USER_MD5_KEY, user.getUserId());
		editor.putString(Config.USER_NICKNAME_KEY, user.getUserName());
		editor.putString(Config.USER_TYPE_KEY, user.getUserType());
		editor.commit();
	}

	public View $(int view_id) {
		return findViewById(view_id);
	}

	public View $(View parent, int view_id) {
		return (parent == null) ? findViewById(view_id) : parent
				.findViewById(view_id);
	}

	public <T extends View> T $(View parent, int view_id, Class<T> clazz) {
		// Class.cast passes null through, so a missing id gives null; a view of another type
		// throws ClassCastException.
		return clazz.cast($(parent, view_id));
	}

	public <T extends View> T $(int id, Class<T> clazz) {
		return clazz.cast($(id));
	}

	public boolean viewContainsPoint(View view, PointF pt) {
		int[] location = new int[2];
		// Screen coordinates, so pt must also be in screen coordinates, not view-local ones.
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		// point is inside view bounds
		return ((pt.x > viewX && pt.x < (viewX + view.getWidth())) && (pt.y > viewY && pt.y < (viewY + view
				.getHeight())));
	}

	public void enableIdleTimer(boolean enable) {
		// enable true lets the screen sleep by dropping keep-screen-on; false keeps the screen on.
		if (enable) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative results to nearest: 3 dp at density
		// 1.5 gives 4.5 + 0.5 = 5 px. Negative values are truncated toward zero instead.
		return (int) (dpValue * scale + 0.5f);
	}

	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public void applyPressEffect4ImageButton(int color, ImageButton button) {
		Drawable drawable = button.getDrawable();
		if (drawable != null) {
			// SRC_ATOP tints only the drawable's opaque pixels with the color;
			// cancelPressEffect4ImageButton removes it again.
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			button.invalidate();
		}
	}

	public void applyPressEffect4ImageButton(ImageButton button) {
		applyPressEffect4ImageButton(Config.TOOLBAR_BUTTON_PRESS_COLOR, button);
	}

	public void cancelPressEffect4ImageButton(ImageButton button) {
		Drawable drawable = button.getDrawable();
		if (drawable != null) {
			drawable.clearColorFilter();
			button.invalidate();
		}
	}

	public void becomeFirstResponder(View view) {
		// The view gets focus first so the soft keyboard has a target to attach to.
		view.requestFocusFromTouch();
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public void resignFirstResponder(View view) {
		view.clearFocus();
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the view's window token, so the view must still be
		// attached to a window.
		keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public void showViewWithSlideUpAnimation(View view) {
		// Starts a full screen height below the final spot and slides into place over 500 ms.
		TranslateAnimation ta = new TranslateAnimation(0, 0,
				getScreenSize().y, 0);
		ta.setDuration(500);
		view.startAnimation(ta);
	}

	public void hideViewWithSlideDownAnimation(final View view,
			boolean removeOnHide) {
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
				getScreenSize().y);
		ta.setDuration(500);
		// A view animation moves only the drawing, not layout or visibility, so without removal
		// the view shows again at its place once the slide ends.
		if (removeOnHide) {
			ta.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					ViewGroup parent = (ViewGroup) view.getParent();
					// Runs when the slide ends, so the view disappears only after it has moved off
					// screen.
					parent.removeView(view);
				}

				public void onAnimationRepeat(Animation animation) {

				}

			});
		}

		view.startAnimation(ta);
	}

	public Point getScreenSize() {
		Point size = new Point();
		Display display = getWindowManager().getDefaultDisplay();
		// Pixel size of the default display in its current orientation, used as the slide
		// distance.
		size.x = display.getWidth();
		size.y = display.getHeight();
		return size;
	}

	public Drawable getDrawableByName(String drawableId) {
		// Looks the name up among this package's drawable resources; an unknown name gives id 0,
		// and getDrawable then throws Resources.NotFoundException.
		return getResources().getDrawable(
				getResources().getIdentifier(drawableId, "drawable",
						getPackageName()));
	}

	/**
	 * Called with the chosen pen's address after savePreferencesPen, either from the chooser or
	 * when bonding finishes.
	 */
	abstract public void didSelectedDevice(String address);

	protected void NSLog(String... logs) {
		// One argument logs under the tag "NSLog"; with more, the first is the tag and each later
		// one is logged separately at error level, and no arguments logs nothing.
		if (logs.length == 1) {
			Log.e("NSLog", logs[0]);
		} else {
			int len = logs.length;
			for (int i = 1; i < len; i++) {
				Log.e(logs[0], logs[i]);
			}
		}
	}

	protected void logMemoryInfo() {
		Runtime runtime = Runtime.getRuntime();
		long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
		long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
	}

	protected void removeUserInfo() {
		SharedPreferences settings = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(Config.USER_MD5_KEY);
		editor.remove(Config.USER_NICKNAME_KEY);
		editor.remove(Config.USER_TYPE_KEY);
		editor.commit();
	}

	protected void savePreferencesPen(String address) {
		// Any other string is stored, and address must not be null.
		if (address.equals(invalidAddress)) {
			// Shows a message and returns without saving; deviceSelected still passes this address
			// on to didSelectedDevice.
			UI.showShortMsgForActivity(this, "不能匹配的解铃笔");
			return;
		}

		SharedPreferences settings = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Config.USER_PEN_KEY, address);
		editor.commit();
	}

	protected void removePreferencesPen() {
		SharedPreferences settings = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(Config.USER_PEN_KEY);
		editor.commit();
	}

	protected String getSavedPreferencesPen() {
		SharedPreferences settings = getSharedPreferences("MyPreferences",
				MODE_PRIVATE);
		// Returns the empty string when no pen has been saved.
		String pen = settings.getString(Config.USER_PEN_KEY, "");
		return pen;
	}

	private BluetoothAdapter btAdapter;
	private AlertDialog bluetoothChooser;
	private BroadcastReceiver discoveryFinishedMonitor;
	private BroadcastReceiver discoveryStartedMonitor;
	private BroadcastReceiver deviceFoundMonitor;
	private BroadcastReceiver deviceBondedMonitor;

	/**
	 * Bonded devices first, then discovered ones appended in order; chooser rows use the same
	 * order, so a row index selects from this list.
	 */
	private ArrayList<BluetoothDevice> devices;
	/**
	 * True from a successful createBond until a bonded or none bond state arrives; keeps the
	 * discovery-finished receiver from unregistering while a bond result is pending.
	 */
	private boolean bonding;
	/**
	 * Whether the four receivers are currently registered.
	 */
	private boolean monitoring;

	@Override
	protected void onPause() {
		// Discovery is stopped whenever the activity leaves the foreground.
		if (btAdapter != null && btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// DO_SCAN_AFTER_ENABLE matches the enable-Bluetooth request in discoverDevices. Discovery
		// restarts only if the user turned Bluetooth on.
		if (requestCode == Config.DO_SCAN_AFTER_ENABLE) {
			if (resultCode == RESULT_OK) {
				discoverDevices();
			}
		}
	}

	protected void startScanningPen() {
		// getDefaultAdapter returns null on devices without Bluetooth; discoverDevices relies on
		// this field being set here first.
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			// Check if bluetooth is supported
			UI.showShortMsgForActivity(this, "蓝牙功能不可用,请开启蓝牙功能!");
		} else {
			devices = new ArrayList<BluetoothDevice>(btAdapter
					.getBondedDevices());
			// Reset so the first device found by discovery creates and shows the chooser when no
			// bonded devices exist.
			bluetoothChooser = null;
			if (devices.size() > 0) {

				bluetoothChooser = createPencilChooser();
				bluetoothChooser.show();
			}

			discoverDevices();
		}
	}

	private void deviceSelected(String address) {
		// Save first, then notify the subclass, so it can read the saved pen through
		// getSavedPreferencesPen.
		savePreferencesPen(address);
		didSelectedDevice(address);
	}

	private void discoverDevices() {
		// When Bluetooth is off this only asks the user to turn it on; onActivityResult calls back
		// here if they agree.
		if (!btAdapter.isEnabled()) {
			// Request that it be enabled
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, Config.DO_SCAN_AFTER_ENABLE);
		} else {
			// A running discovery is cancelled and its receivers dropped so the receivers below
			// are not registered twice.
			if (btAdapter.isDiscovering()) {
				btAdapter.cancelDiscovery();
				unregisterBluetoothStateMonitor();
			}

			registerBluetoothStateMonitor();
			btAdapter.startDiscovery();
		}
	}

	private void initMonitor() {
		// Each receiver is created once and reused across later registrations.
		if (discoveryStartedMonitor == null) {
			discoveryStartedMonitor = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					UI.showShortMsgForActivity(FullScreenLandscapeActivity.this, "正在扫描解铃笔...");
				}

			};
		}

		if (discoveryFinishedMonitor == null) {
			discoveryFinishedMonitor = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// With a bond pending the receivers stay registered so the bond state change
					// still arrives after discovery ends.
					if (!bonding) {
						unregisterBluetoothStateMonitor();
					}
				}
			};
		}

		if (deviceBondedMonitor == null) {
			deviceBondedMonitor = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A missing extra reads as BOND_NONE; BOND_BONDING and other states fall
					// through unchanged.
					int bondState = intent.getIntExtra(
							BluetoothDevice.EXTRA_BOND_STATE,
							BluetoothDevice.BOND_NONE);
					if (bondState == BluetoothDevice.BOND_BONDED) {
						BluetoothDevice bDevice = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						// The bond result completes the pick that the chooser began, so the
						// address is saved and passed on here.
						deviceSelected(bDevice.getAddress());
						unregisterBluetoothStateMonitor();
						bonding = false;
					} else if (bondState == BluetoothDevice.BOND_NONE) {
						// Bonding did not complete; the flag is cleared but receivers stay
						// registered.
						bonding = false;
					}
				}
			};
		}

		if (deviceFoundMonitor == null) {
			deviceFoundMonitor = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// When discovery finds a device
					if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
						// Get the BluetoothDevice object from the Intent
						BluetoothDevice device = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						// Duplicates by address, including already bonded devices, are ignored so
						// each device shows once.
						for (BluetoothDevice btDev : devices) {
							if (btDev.getAddress().equals(device.getAddress())) {
								return;
							}
						}

						devices.add(device);

						if (bluetoothChooser == null) {
							bluetoothChooser = createPencilChooser();
							bluetoothChooser.show();
						} else {
							ListView listView = bluetoothChooser.getListView();
							// Rebuilding the adapter after appending keeps earlier indices valid,
							// so a row picked before the refresh still maps to the same device.
							listView.setAdapter(getPenAdapter());
						}
					}
				}
			};
		}
	}

	private void registerBluetoothStateMonitor() {
		initMonitor();
		// Each receiver gets its own filter, one per broadcast action.
		registerReceiver(discoveryStartedMonitor, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		registerReceiver(discoveryFinishedMonitor, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		registerReceiver(deviceFoundMonitor, new IntentFilter(
				BluetoothDevice.ACTION_FOUND));
		registerReceiver(deviceBondedMonitor, new IntentFilter(
				BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		monitoring = true;
	}

	private void unregisterBluetoothStateMonitor() {
		unregisterReceiver(discoveryStartedMonitor);
		unregisterReceiver(discoveryFinishedMonitor);
		unregisterReceiver(deviceFoundMonitor);
		unregisterReceiver(deviceBondedMonitor);
		monitoring = false;
	}

	private ArrayAdapter<String> getPenAdapter() {
		String[] deviceInfo = new String[devices.size()];
		int len = devices.size();
		for (int i = 0; i < len; i++) {
			BluetoothDevice device = devices.get(i);
			String name = device.getName();
			// Devices whose name is null or empty are listed as "Unknown".
			if (name == null || "".equals(name)) {
				name = "Unknown";
			}
			deviceInfo[i] = name;
		}

		// Create a single-choice list adapter of the device names
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_single_choice,
				deviceInfo);
		return spinnerArrayAdapter;
	}

	private void showBondFailedMessage() {
		// Receivers and dialog callbacks may call this, so the message is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UI.showLongMsgForActivity(FullScreenLandscapeActivity.this, "配对失败,请在系统设置里蓝牙功能里配对这支解铃笔!");
			}
		});
	}

	private AlertDialog blePenChooser;
	private BluetoothAdapter bleAdapter;
	private Handler bleStopScanHandler;

	private AlertDialog createNewPencilChooser() {
		final int selected[] = new int[1];
		selected[0] = -1;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择解铃笔");
		builder.setSingleChoiceItems(getPenAdapter(), -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selected[0] = which;
					}
				});
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK
				int index = selected[0];
				if (index != -1) {
					BluetoothDevice bDevice = devices.get(index);
					String address = bDevice.getAddress();
					deviceSelected(address);
				}
			}

		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				blePenChooser.dismiss();
			}
		});
		return builder.create();
	}

	private AlertDialog createPencilChooser() {
		// One-element array so the listeners can update the chosen row; -1 means nothing picked,
		// and confirming then does nothing.
		final int selected[] = new int[1];
		selected[0] = -1;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择解铃笔");
		builder.setSingleChoiceItems(getPenAdapter(), -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selected[0] = which;
					}
				});
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User clicked OK
				int index = selected[0];
				if (index != -1) {
					BluetoothDevice bDevice = devices.get(index);
					// An unbonded device is not selected yet; the bond receiver selects it once
					// bonding succeeds.
					if (bDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						try {
							// createBond is looked up and called by reflection; any failure here
							// shows the bond-failed message.
							Method createBondMethod = BluetoothDevice.class
									.getMethod("createBond");
							Boolean returnValue = (Boolean) createBondMethod
									.invoke(bDevice);
							if (returnValue.booleanValue()) {
								// The bonding flag is set only when createBond returns true.
								// Otherwise nothing keeps the receivers alive past the end of
								// discovery. A scan that has already ended registers them again.
								bonding = true;
								if (!monitoring) {
									registerBluetoothStateMonitor();
								}
							}
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
							showBondFailedMessage();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							showBondFailedMessage();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
							showBondFailedMessage();
						}
					} else {
						// Already bonded or bonding devices are selected immediately.
						String address = devices.get(index).getAddress();
						deviceSelected(address);
					}
				}
			}
		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Callers store the dialog built here in bluetoothChooser, which is what gets
				// dismissed.
				bluetoothChooser.dismiss();
			}
		});
		return builder.create();
	}
}
