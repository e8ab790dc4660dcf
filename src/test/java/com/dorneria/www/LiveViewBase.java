/*
 * Builds a fresh PlayActivity for each test on top of the devices from TwoDevicesBase, and gives
 * helpers that drive it as a user would. choose picks a device and camera in the embedded
 * device-list tab, press clicks VideoPlay, and touch and select send touches to a display window.
 * Helpers that set off posted work idle the main looper afterwards, so the UI has settled before
 * assertions.
 */
package com.dorneria.www;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** Live view with a recorder "nvr" and a camera "ipc" online, for the tests that play in PlayActivity. */
public abstract class LiveViewBase extends TwoDevicesBase {
	static final int RED = 0xE53935, GREEN = 0x43A047, YELLOW = 0xFDD835;
	ActivityController<PlayActivity> controller;
	PlayActivity play;
	DeviceListActivity list;

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildActivity(PlayActivity.class).setup();
		play = controller.get();
		// The device list is an activity held by PlayActivity's LocalActivityManager under
		// DevList; tests that switch tabs fetch it again.
		list = (DeviceListActivity) play.getLocalActivityManager().getActivity("DevList");
	}

	@After
	public void tearDown() throws Exception {
		controller.destroy();
	}

	/** Chooses the device and camera in the device list, then presses VideoPlay. */
	void videoPlay(String device, int camera, boolean subStream) {
		choose(device, camera, subStream);
		press();
	}

	void choose(String device, int camera, boolean subStream) {
		ListView servers = (ListView) list.findViewById(R.id.server_list);
		for (int i = 0; i < servers.getCount(); i++)
			if (device.equals(((Map<?, ?>) servers.getAdapter().getItem(i)).get("server")))
				shadowOf(servers).performItemClick(i);
		shadowOf((ListView) list.findViewById(R.id.camera_list)).performItemClick(camera);
		((CheckBox) list.findViewById(R.id.checkSubStream)).setChecked(subStream);
	}

	void press() {
		list.findViewById(R.id.VideoPlay).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void touch(int window, int action, float x, long time) {
		// A single-pointer event at x, y 100 with no meta state; recycled after dispatch because
		// obtain takes it from a pool.
		MotionEvent e = MotionEvent.obtain(time, time, action, x, 100, 0);
		play.mDisplayManager.getSurfaceView(window).dispatchTouchEvent(e);
		e.recycle();
	}

	void select(int window) {
		touch(window, MotionEvent.ACTION_DOWN, 10, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
	}

	int playButtonImage() {
		return shadowOf(list.findViewById(R.id.VideoPlay).getBackground()).getCreatedFromResId();
	}
}
