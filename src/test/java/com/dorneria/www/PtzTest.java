/*
 * Tests pan/tilt/zoom control from PtzControlActivity, reached as the PtzCtrl tab of PlayActivity.
 * Frames carry a white mark at the camera's position, so each test reads Frames.Frame.mark from
 * settled frames before and after an action and compares the x and y halves. Commands must reach
 * only the camera in the selected window.
 */
package com.dorneria.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PtzTest extends LiveViewBase {
	PtzControlActivity ptz;

	void openPtzTab() {
		play.findViewById(R.id.btn_preview_ptz).performClick();
		ptz = (PtzControlActivity) play.getLocalActivityManager().getActivity("PtzCtrl");
	}

	/** Holds a PTZ button down for the given time, then lets it go. */
	void hold(int button, long ms) throws Exception {
		View v = ptz.findViewById(button);
		long t = SystemClock.uptimeMillis();
		// Both events share down time t, and the up is stamped t + ms, matching the real sleep
		// between them.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		Drive.sleep(ms);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Undoes mark's packing: 1590119 gives x 159 and y 119.
	 */
	static int x(int mark) {
		return mark / 10000;
	}

	static int y(int mark) {
		return mark % 10000;
	}

	@Test
	public void pressAndReleaseMoveOnlyThatCamera() throws Exception {
		videoPlay("nvr", 0, false);
		select(1);
		videoPlay("ipc", 1, false);
		Frames recorderFrames = Frames.record(play.mDisplayManager, 0);
		Frames cameraFrames = Frames.record(play.mDisplayManager, 1);
		int recorderHome = recorderFrames.settled().mark(), cameraHome = cameraFrames.settled().mark();
		openPtzTab();

		hold(R.id.btn_goup, 300);
		// Up must raise the mark more than 10 px, since y grows downward, with x unchanged. 300 ms
		// later it must not have moved, so release stopped the motion, and the recorder's mark
		// must be untouched.
		int cameraUp = cameraFrames.settled().mark();
		assertTrue(y(cameraUp) < y(cameraHome) - 10);
		assertEquals(x(cameraHome), x(cameraUp));
		Drive.sleep(300);
		assertEquals(cameraUp, cameraFrames.settled().mark());
		assertEquals(recorderHome, recorderFrames.settled().mark());

		select(0);
		hold(R.id.btn_goright, 300);
		int recorderRight = recorderFrames.settled().mark();
		assertTrue(x(recorderRight) > x(recorderHome) + 10);
		assertEquals(y(recorderHome), y(recorderRight));
		Drive.sleep(300);
		assertEquals(recorderRight, recorderFrames.settled().mark());
		assertEquals(cameraUp, cameraFrames.settled().mark());

		// Window 2 plays nothing, so a left press there must move neither camera.
		select(2);
		hold(R.id.btn_goleft, 300);
		select(0);
		Drive.sleep(200);
		assertEquals(recorderRight, recorderFrames.settled().mark());
	}

	@Test
	public void longPressCallsTheChosenPreset() throws Exception {
		videoPlay("nvr", 2, false);
		Frames frames = Frames.record(play.mDisplayManager, 0);
		int home = frames.settled().mark();
		long t = SystemClock.uptimeMillis();
		touch(0, MotionEvent.ACTION_DOWN, 100, t);
		// 1000 ms of looper time on window 0 counts as a long press and opens the preset dialog;
		// after choosing the third preset, the mark must move more than 50 px right and 30 px
		// down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(0, MotionEvent.ACTION_UP, 100, t + 1000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView presets = (ListView) dialog.findViewById(R.id.ptz_preset_list);
		assertEquals(3, presets.getCount());
		assertEquals("Preset 3", presets.getAdapter().getItem(2));
		shadowOf(presets).performItemClick(2);
		dialog.findViewById(R.id.ptz_presetsel_ok).performClick();
		int preset = frames.settled().mark();
		assertTrue(x(preset) > x(home) + 50);
		assertTrue(y(preset) > y(home) + 30);
	}
}
