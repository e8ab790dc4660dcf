/*
 * Shared helpers for the tests. connect builds a DevInfo and connects it directly without the
 * dialog, while addDevice goes through the UI by way of StartApp at 127.0.0.1. waitFor polls a
 * condition while idling the main looper, and sleep waits in real time and then idles. These serve
 * results that arrive in real time and then have to run on the main looper.
 */
package com.dorneria.www;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.dorneria.display.DevInfo;
import com.dorneria.host.StartApp;

import java.util.concurrent.Callable;

/** Drives the app as a user would, for the tests. */
public class Drive {
	/**
	 * The type strings as the Add dialog's spinner and the saved rows hold them.
	 */
	public static final String RECORDER = "Hybrid NDVR";
	public static final String CAMERA = "Embedded DVR/IPC";

	/** Puts a device in the application's map and connects it, as DeviceActivity's Add does. */
	public static DevInfo connect(NVRApplication app, String type, String name, int port) {
		DevInfo devinfo = new DevInfo();
		devinfo.setDevType(type);
		devinfo.setDeviceName(name);
		devinfo.setIpAddress("127.0.0.1");
		devinfo.setLoginPort(port);
		devinfo.setUserName("admin");
		// The map entry, keyed by name, is in place before connectDev is called.
		app.mMapDevInfoMgr.put(name, devinfo);
		app.connectDev(devinfo);
		return devinfo;
	}

	/** Idles the main looper until the condition holds, for up to ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(10000, condition);
	}

	public static void waitFor(long ms, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Idling before each check lets results already posted take effect. A condition that
			// throws ends the wait with that exception.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// Checks run about every 20 ms, and the wait fails with "timed out" once the deadline
			// passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds the device through DeviceActivity's Add dialog, at 127.0.0.1. */
	public static Dialog addDevice(DeviceActivity activity, String type, String name, int port) {
		return StartApp.addDevice(activity, type, name, "127.0.0.1", port);
	}
}
