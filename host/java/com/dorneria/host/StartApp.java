/*
 * A JUnit entry point, run under Robolectric, that boots the app and prints the launcher menu's
 * entries. When the device property is given, it also drives Device management to add and connect
 * one device. start finds the launcher activity through the package manager and reads each adapter
 * item as a map. It then opens the menu's first entry and hands the resulting activity to
 * addDevice, which relies on the dialog the options menu has just opened. Both methods idle the
 * main looper so that posted callbacks run before any result is read.
 */
package com.dorneria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import com.dorneria.display.DevInfo;
import com.dorneria.www.DeviceActivity;
import com.dorneria.www.NVRApplication;
import com.dorneria.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Starts the app under Robolectric as a phone would: Robolectric creates NVRApplication from the
 * manifest, then this opens the manifest's launcher activity and prints the main menu. With
 * -Ddevice=NAME,TYPE,ADDRESS,PORT it also adds that device through Device management's Add dialog
 * and prints the device list once the connection is tried.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		NVRApplication app = (NVRApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is loaded by name and must be a ListActivity. setup runs create,
		// start and resume, so the list adapter exists before it is read.
		ListActivity menu = (ListActivity) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(ListActivity.class), launch).setup().get();
		System.out.println("Main menu:");
		ListAdapter entries = menu.getListView().getAdapter();
		// Each menu row is a map whose module_name value is the entry's label.
		for (int i = 0; i < entries.getCount(); i++)
			System.out.println("  " + (i + 1) + ". " + ((Map<?, ?>) entries.getItem(i)).get("module_name"));

		String device = System.getProperty("device");
		if (device == null || device.isEmpty())
			return;
		// The property order is NAME,TYPE,ADDRESS,PORT, so d[1] is passed as the type and d[0] as
		// the name. Fewer than four fields throws, and a non-numeric port fails in parseInt.
		String[] d = device.split(",");
		// Entry 0 of the main menu is clicked, and the intent it started is replayed into a new
		// DeviceActivity.
		shadowOf(menu.getListView()).performItemClick(0);
		Intent next = shadowOf(menu).getNextStartedActivity();
		DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class, next).setup().get();
		addDevice(devices, d[1], d[0], d[2], Integer.parseInt(d[3]));
		System.out.println("Devices:");
		for (DevInfo info : app.mMapDevInfoMgr.values()) {
			System.out.println("  " + info.getDeviceName() + " (" + info.getDevType() + ", " + info.getIpAddress() + ":"
					+ info.getLoginPort() + "): " + (info.isR_OnlineStatus() ? "online" : "offline"));
			// The loop condition checks the status on every pass, so cameras are printed only for
			// an online device.
			for (int i = 0; info.isR_OnlineStatus() && i < info.getTotalCamNum(); i++)
				System.out.println("    " + info.getCameraDesList()[i]);
		}
	}

	/** Options menu Add, then the dialog filled in as a user would and Add pressed; returns the dialog. */
	public static Dialog addDevice(DeviceActivity activity, String type, String name, String address, int port) {
		// MENU_ADD opens the Add dialog. getLatestDialog then returns that dialog, so no other
		// dialog may be shown in between.
		shadowOf(activity).clickMenuItem(DeviceActivity.MENU_ADD);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner types = (Spinner) dialog.findViewById(R.id.add_device_type);
		// Position 0 is the PC DVR type and any other type string picks position 1. Idling runs
		// the selection callback, which fills in the type's default port before the fields below
		// are set.
		types.setSelection(type.equals(activity.getString(R.string.dev_type_pcdvr)) ? 0 : 1);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.add_device_name)).setText(name);
		((EditText) dialog.findViewById(R.id.add_ip_address)).setText(address);
		// A port of 0 or less leaves the port the type filled in, which is how tests read the
		// defaults.
		if (port > 0)
			((EditText) dialog.findViewById(R.id.add_login_port)).setText(Integer.toString(port));
		((EditText) dialog.findViewById(R.id.add_user_name)).setText("admin");
		dialog.findViewById(R.id.btnadd).performClick();
		// Idling again runs what the Add click posted, such as the connection attempt's result,
		// before the dialog is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}
}
