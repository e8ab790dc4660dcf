/*
 * Exercises Device management end to end against local Listener sockets. Devices are added through
 * the Add dialog, and the test then reads the tree list, the application's map and connection
 * state, and the ndvr.db file. Each test gets a new DeviceActivity from the field initializers.
 * tearDown logs out and deletes every device, destroys the activity and closes the listeners, so
 * each test starts from an empty map. rows tells device state and camera rows apart by the
 * resource each row's icon was decoded from.
 */
package com.dorneria.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
	/**
	 * Every Listener a test opens, whether through device() or on a fixed port; all are closed in
	 * tearDown.
	 */
	private final List<Listener> devices = new ArrayList<Listener>();
	private ActivityController<DeviceActivity> controller = Robolectric.buildActivity(DeviceActivity.class).setup();
	private DeviceActivity activity = controller.get();
	private NVRApplication app = (NVRApplication) RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Cleared so a test that turned on real spinner selection does not pass that setting to
		// the next test.
		System.clearProperty("robolectric.useRealSpinnerSelection");
		app.logoutAllDevice();
		for (String name : app.mMapDevInfoMgr.keySet())
			app.native_DelDevice(name);
		controller.destroy();
		for (Listener l : devices)
			l.close();
	}

	private Listener device() throws Exception {
		Listener l = new Listener();
		devices.add(l);
		return l;
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, activity.getListView());
			// The icon's bitmap records the resource it was created from: server means online,
			// serverdis means offline, and anything else marks a camera row.
			int icon = shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap()).getCreatedFromResId();
			String state = icon == R.drawable.server ? "online" : icon == R.drawable.serverdis ? "offline" : "camera";
			// Row text is label:state, for example nvr-a:online or Channel 01:camera.
			rows.add(((TextView) row.findViewById(R.id.text)).getText() + ":" + state);
		}
		return rows;
	}

	private List<String> savedNames() {
		List<String> names = new ArrayList<String>();
		// Opens the app's database read-only on a separate connection and closes it, so each call
		// sees what the app has written so far.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("ndvr.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT devicename, devtype, loginport, channelNO FROM dev_info ORDER BY devicename", null);
		// Each row reads name/type/port/channels, sorted by name.
		while (c.moveToNext())
			names.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getInt(2) + "/" + c.getInt(3));
		c.close();
		db.close();
		return names;
	}

	@Test
	public void addedDevicesConnectShowTheirCamerasAndAreSaved() throws Exception {
		Listener recorder = device(), camera = device();
		Drive.addDevice(activity, Drive.RECORDER, "nvr-a", recorder.port());
		Drive.addDevice(activity, Drive.CAMERA, "ipc-a", camera.port());
		assertTrue(app.isRealConState("nvr-a"));
		assertTrue(app.isRealConState("ipc-a"));
		// Both devices connect while addDevice idles the looper, so they show online with no
		// waiting.
		assertTrue(rows().contains("nvr-a:online"));
		assertTrue(rows().contains("ipc-a:online"));

		int recorderRow = rows().indexOf("nvr-a:online");
		shadowOf(activity.getListView()).performItemClick(recorderRow);
		// Clicking a recorder row expands it, and its four channels follow it directly.
		assertEquals("Channel 01:camera", rows().get(recorderRow + 1));
		assertEquals("Channel 04:camera", rows().get(recorderRow + 4));
		// Clicking a camera row toasts its label, here the second channel's.
		shadowOf(activity.getListView()).performItemClick(recorderRow + 2);
		assertEquals("Channel 02", ShadowToast.getTextOfLatestToast());
		shadowOf(activity.getListView()).performItemClick(recorderRow);
		// Clicking the recorder again collapses it, leaving the two device rows.
		assertEquals(2, rows().size());

		int cameraRow = rows().indexOf("ipc-a:online");
		shadowOf(activity.getListView()).performItemClick(cameraRow);
		assertEquals("Camera 01:camera", rows().get(cameraRow + 1));

		List<String> saved = savedNames();
		assertEquals(2, saved.size());
		// Sorted by name, the camera comes first, and both devices are saved with 4 channels.
		assertEquals("ipc-a/Embedded DVR/IPC/" + camera.port() + "/4", saved.get(0));
		assertEquals("nvr-a/Hybrid NDVR/" + recorder.port() + "/4", saved.get(1));
	}

	@Test
	public void typeFillsItsDefaultPort() {
		// An empty name is refused with the first tip toast and the dialog stays open, still
		// showing the default port the camera type filled in.
		Dialog dialog = Drive.addDevice(activity, Drive.CAMERA, "", 0);
		assertEquals("37777", ((EditText) dialog.findViewById(R.id.add_login_port)).getText().toString());
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.dev_add_tipinfo_1), ShadowToast.getTextOfLatestToast());
		// Switching the type to recorder replaces the port. Neither attempt adds anything to the
		// map.
		dialog = Drive.addDevice(activity, Drive.RECORDER, "", 0);
		assertEquals("5100", ((EditText) dialog.findViewById(R.id.add_login_port)).getText().toString());
		assertTrue(app.mMapDevInfoMgr.isEmpty());
	}

	@Test
	public void addOpensAnEmptyDialogAndLeavesTheTreeAsItIs() throws Exception {
		Listener recorder = device();
		// The spinner then fires its callback only when the selection changes, as on a phone.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Drive.addDevice(activity, Drive.RECORDER, "nvr-i", recorder.port());
		ListView list = activity.getListView();
		// A long press on row 0 opens nvr-i's edit dialog, and idling runs its posted work.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicking row 0 expands nvr-i, so the tree gains four channel rows.
		shadowOf(list).performItemClick(0);
		// Add must then show an empty dialog with the recorder's default port, even though the
		// previous dialog held nvr-i's values.
		shadowOf(activity).clickMenuItem(DeviceActivity.MENU_ADD);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("", ((EditText) dialog.findViewById(R.id.add_device_name)).getText().toString());
		assertEquals("5100", ((EditText) dialog.findViewById(R.id.add_login_port)).getText().toString());
		// One device plus four channels: the tree stays expanded through Add.
		assertEquals(5, rows().size());
	}

	@Test
	public void duplicateNameIsRefused() throws Exception {
		Listener recorder = device();
		Drive.addDevice(activity, Drive.RECORDER, "nvr-b", recorder.port());
		// The same name with a different type is refused with the second tip. The map keeps the
		// recorder and the database keeps one row.
		Drive.addDevice(activity, Drive.CAMERA, "nvr-b", recorder.port());
		assertEquals(activity.getString(R.string.dev_add_tipinfo_2), ShadowToast.getTextOfLatestToast());
		assertEquals(Drive.RECORDER, app.getDevInfoFromMap("nvr-b").getDevType());
		assertEquals(1, savedNames().size());
	}

	@Test
	public void deviceAtClosedPortIsOfflineUntilRefreshFindsIt() throws Exception {
		int port = Listener.closedPort();
		// Both devices point at a port with no listener, so they show offline but are still saved.
		Drive.addDevice(activity, Drive.RECORDER, "nvr-c", port);
		Drive.addDevice(activity, Drive.CAMERA, "ipc-c", port);
		assertTrue(rows().contains("nvr-c:offline"));
		assertTrue(rows().contains("ipc-c:offline"));
		assertEquals(2, savedNames().size());

		// A listener now opens on that port, MENU_FRESH reconnects, and the rows are polled until
		// both devices are online.
		devices.add(new Listener(port));
		shadowOf(activity).clickMenuItem(DeviceActivity.MENU_FRESH);
		Drive.waitFor(() -> rows().contains("nvr-c:online") && rows().contains("ipc-c:online"));
	}

	@Test
	public void timedReconnectFindsADeviceThatCameUp() throws Exception {
		int port = Listener.closedPort();
		Drive.addDevice(activity, Drive.RECORDER, "nvr-h", port);
		assertTrue(rows().contains("nvr-h:offline"));
		devices.add(new Listener(port));
		// Advancing the main looper's clock five seconds runs the work scheduled in that span,
		// which includes a reconnect attempt whose result is then polled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Drive.waitFor(() -> rows().contains("nvr-h:online"));
	}

	@Test
	public void longPressDeletesFromTreeMapAndDatabase() throws Exception {
		Listener recorder = device();
		Drive.addDevice(activity, Drive.RECORDER, "nvr-d", recorder.port());
		Drive.addDevice(activity, Drive.RECORDER, "nvr-e", recorder.port());
		int row = rows().indexOf("nvr-d:online");
		ListView list = activity.getListView();
		// A long press opens the edit dialog for that row, with the name filled in and disabled.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("nvr-d", ((EditText) dialog.findViewById(R.id.add_device_name)).getText().toString());
		assertFalse(dialog.findViewById(R.id.add_device_name).isEnabled());
		((Button) dialog.findViewById(R.id.btndelete)).performClick();
		// Delete removes nvr-d from the tree, the map, the database and the native camera list,
		// leaving only nvr-e.
		assertEquals(1, rows().size());
		assertFalse(app.mMapDevInfoMgr.containsKey("nvr-d"));
		assertEquals(1, savedNames().size());
		assertEquals(0, app.native_R_getServerObjCameraInfo("nvr-d").length);
	}

	@Test
	public void savedDevicesAreReadBackAndConnectedAtStart() throws Exception {
		Listener recorder = device(), camera = device();
		Drive.addDevice(activity, Drive.RECORDER, "nvr-f", recorder.port());
		Drive.addDevice(activity, Drive.CAMERA, "ipc-f", camera.port());
		// The application is taken down as if restarted: nvr-f is dropped natively and the map is
		// nulled. onCreate must then rebuild and reconnect both devices from the database.
		app.logoutAllDevice();
		app.native_DelDevice("nvr-f");
		app.mMapDevInfoMgr = null;
		app.onCreate();
		Drive.waitFor(() -> app.isRealConState("nvr-f") && app.isRealConState("ipc-f"));
		// The port read back is the saved one, and the camera reports its four channels once
		// connected.
		assertEquals(recorder.port(), app.getDevInfoFromMap("nvr-f").getLoginPort());
		assertEquals(4, app.getDevInfoFromMap("ipc-f").getTotalCamNum());
	}

	@Test
	public void cameraDeviceGoesOfflineWhenItsConnectionDrops() throws Exception {
		Listener camera = device(), recorder = device();
		Drive.addDevice(activity, Drive.RECORDER, "nvr-g", recorder.port());
		Drive.addDevice(activity, Drive.CAMERA, "ipc-g", camera.port());
		assertTrue(rows().contains("ipc-g:online"));
		// Only the camera's listener is closed, so only its connection drops while the recorder
		// stays online.
		camera.close();
		Drive.waitFor(() -> rows().contains("ipc-g:offline"));
		assertFalse(app.isRealConState("ipc-g"));
		assertTrue(rows().contains("nvr-g:online"));
	}
}
