/*
 * Tests the main screen and holds helpers the other tests share: remember writes a signed-in user
 * into the app's preferences, addCourse stores a course row directly, launchMain starts the app
 * from its splash with the pen service bindable, grid unwraps the pull-to-refresh list, and touch
 * sends a tap as raw down and up events. Each test seeds preferences, database, files or Bluetooth
 * shadows first, then launches and checks what the screen shows or stores.
 */
package cn.j0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import cn.j0.adapter.ItemAdapter;
import cn.j0.bo.Item;
import cn.j0.component.DB.DBManager;
import cn.j0.util.SDCard;

import com.stay.pull.lib.PullToRefreshGridView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Private courses, deleting a course, the user menu and the pen scan. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;
    private DBManager db;

    @Before
    public void signIn() {
        // Each test gets a fresh application, so the user is remembered again before every launch.
        app = RuntimeEnvironment.getApplication();
        remember("u1");
        db = new DBManager(app);
    }

    /** A user signed in before: the start takes them to the main screen. */
    static void remember(String userId) {
        // commit writes synchronously, so the splash started next sees the user.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putString("kUserMd5Key", userId).putString("kUserNameKey", "张老师").commit();
    }

    static int addCourse(DBManager db, String userId, String name, int examId) {
        Item item = new Item();
        item.setName(name);
        item.setUserId(userId);
        item.setExamId(examId);
        // 65 seconds, shown in a cell as 01:05.
        item.setDuration(65);
        item.setCreateDatetime("2026-12-01 10:00:00");
        item.setUpdateDatetime("2026-12-01 10:00:00");
        // Returns the new row's id, which the tests use as both the course id and the folder name.
        return db.addCourse(item);
    }

    /**
     * Starts the app from its launcher and returns the main screen it opens. The host's part: the
     * pen service that the canvas binds to.
     */
    static MainActivity launchMain() {
        // The service is created and its binder registered, so a canvas that binds to the service
        // gets this binder instead of a failed bind.
        com.rallavio.sdk.adp601.hid.PG_Service pen = Robolectric.buildService(com.rallavio.sdk.adp601.hid.PG_Service.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), com.rallavio.sdk.adp601.hid.PG_Service.class),
                pen.onBind(null));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With a user remembered, the splash's next intent opens main.
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
    }

    static GridView grid(MainActivity main) {
        // The grid itself sits inside the pull-to-refresh wrapper.
        return ((PullToRefreshGridView) main.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
    }

    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A down then an up at (1,1) inside the view, for views that react to raw touches rather
        // than clicks.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void privateTabListsCreateCellThenOwnCoursesNewestFirst() {
        int older = addCourse(db, "u1", "旧课", 0);
        int newer = addCourse(db, "u1", "新课", 0);
        // Of these four, only the two plain courses of u1 are listed: the other user's course and
        // the one tied to exam 7 are left out.
        addCourse(db, "u2", "别人的课", 0);
        addCourse(db, "u1", "讲解", 7);

        MainActivity main = launchMain();
        GridView grid = grid(main);
        // Three cells: the create cell with id 0, then the newer course before the older.
        Wait.until(() -> grid.getAdapter().getCount() == 3);
        ItemAdapter adapter = (ItemAdapter) grid.getAdapter();
        assertEquals(0, adapter.getItemId(0));
        assertEquals(newer, adapter.getItemId(1));
        assertEquals(older, adapter.getItemId(2));
        View cell = adapter.getView(1, null, grid);
        assertEquals("新课", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertEquals("01:05", ((TextView) cell.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void longPressThenDeleteRemovesRowAndFolder() throws Exception {
        int id = addCourse(db, "u1", "要删的课", 0);
        File dir = new File(SDCard.getInstance(app).path() + "/TShow/" + id + "/");
        dir.mkdirs();
        new File(dir, "cover.png").createNewFile();

        MainActivity main = launchMain();
        GridView grid = grid(main);
        Wait.until(() -> grid.getAdapter().getCount() == 2);
        ItemAdapter adapter = (ItemAdapter) grid.getAdapter();

        // A tap elsewhere only hides the button.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, id);
        // Tapping the create cell while the delete button shows only hides it; no activity starts.
        grid.performItemClick(null, 0, 0);
        assertFalse(adapter.isDeleteButtonShowing(1));
        assertNull(shadowOf(main).getNextStartedActivity());

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, id);
        View delete = adapter.getView(1, null, grid).findViewById(R.id.deleteButton);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // Delete removes the row and the course folder, leaving only the create cell.
        delete.performClick();

        assertNull(db.getCourseById(id));
        assertFalse(dir.exists());
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void userMenuShowsNameScanPenRefusesAndLogoutForgetsUser() {
        MainActivity main = launchMain();
        touch(main.findViewById(R.id.user));
        TextView name = (TextView) main.findViewById(R.id.userName);
        assertEquals("张老师", name.getText().toString());

        touch(main.findViewById(R.id.scanPen));
        // On this runtime's Android version the scan is refused with a toast.
        assertEquals("解铃笔不支持4.2及以上版本的Android系统!", ShadowToast.getTextOfLatestToast());

        touch(main.findViewById(R.id.user));
        touch(main.findViewById(R.id.logout));
        // Logout empties the remembered id, starts login and finishes main.
        assertEquals("", app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("kUserMd5Key", ""));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void subjectFilterOpensWithoutSubjectData() {
        // A user remembered from before has no subject file in TShow.
        MainActivity main = launchMain();
        ViewGroup root = (ViewGroup) main.findViewById(R.id.main_view);
        touch(main.findViewById(R.id.public_course));
        // Child count after the first touch; the second touch adds one view to the root even with
        // no subject file.
        int shown = root.getChildCount();
        touch(main.findViewById(R.id.public_course));
        assertEquals(shown + 1, root.getChildCount());
    }

    @Test
    public void penScanChooserBondsAfterDiscoveryEndsAndNextScanShowsAgain() {
        MainActivity main = launchMain();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth on, a named remote device, and bonding set to succeed.
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice pen = bluetooth.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(pen).setName("PGD-601");
        shadowOf(pen).setCreatedBond(true);

        // What scanPen does below Android 4.2: no pen is bonded, so the first one found opens the chooser.
        main.startScanningPen();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pen));
        // Broadcasts are delivered on the main looper, so each one is followed by idle.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());

        // Discovery ends before the user picks the pen; pairing it still saves it once bonded.
        bluetooth.cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Selects the only found device and presses the negative button.
        shadowOf(chooser).clickOnItem(0);
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bonded broadcast arrives after discovery has ended and still saves the pen's address
        // under kUserPenKey.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, pen)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:11:22:33:44:66", app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("kUserPenKey", ""));

        // A later scan finds the pen again and shows a chooser of its own.
        chooser.dismiss();
        // The first scan's chooser is dismissed, so the new scan must open a different dialog that
        // is showing.
        main.startScanningPen();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pen));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != chooser && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
