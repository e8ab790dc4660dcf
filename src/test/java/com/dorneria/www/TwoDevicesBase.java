/*
 * Before each test it opens two loopback listeners and connects the app to them as recorder nvr
 * and camera ipc. After each test it logs out, removes both devices from the app, then closes the
 * listeners. JUnit runs superclass @Before methods first, so subclass setUp always finds both
 * devices connected.
 */
package com.dorneria.www;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A recorder "nvr" and a camera "ipc" online at listeners on 127.0.0.1, and gone after each test. */
public abstract class TwoDevicesBase {
	final NVRApplication app = (NVRApplication) RuntimeEnvironment.getApplication();
	Listener recorder, camera;

	@Before
	public void connectDevices() throws Exception {
		recorder = new Listener();
		camera = new Listener();
		Drive.connect(app, Drive.RECORDER, "nvr", recorder.port());
		Drive.connect(app, Drive.CAMERA, "ipc", camera.port());
	}

	@After
	public void disconnectDevices() throws Exception {
		app.logoutAllDevice();
		app.native_DelDevice("nvr");
		app.native_D_dahuaDelDecObj("ipc");
		recorder.close();
		camera.close();
	}
}
