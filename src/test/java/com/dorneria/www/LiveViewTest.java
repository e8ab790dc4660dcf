/*
 * Tests live viewing in PlayActivity against the devices from TwoDevicesBase: streams started and
 * stopped in separate windows, the play button image following the selected window, failure
 * reporting, and touch gestures that select windows, toggle the grid and change channel by fling.
 * Frames.record is attached to a window, and frame size and background colour tell which device,
 * channel and stream a window shows.
 */
package com.dorneria.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends LiveViewBase {
	@Test
	public void recorderAndCameraPlayInWindowsWithTheirOwnFrames() throws Exception {
		Frames first = Frames.record(play.mDisplayManager, 0);
		videoPlay("nvr", 0, false);
		assertTrue(play.mDisplayManager.isPlaying(0));
		assertEquals(R.drawable.video_stop, playButtonImage());
		Frames.Frame frame = first.next();
		assertEquals(320, frame.width);
		assertEquals(240, frame.height);
		assertEquals(RED, frame.background());
		// A volume key must leave window 0 playing.
		play.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(play.mDisplayManager.isPlaying(0));

		// Window 1 is selected first, so the next VideoPlay starts there and not in window 0.
		select(1);
		Frames second = Frames.record(play.mDisplayManager, 1);
		videoPlay("ipc", 3, true);
		assertTrue(play.mDisplayManager.isPlaying(1));
		frame = second.next();
		assertEquals(160, frame.width);
		assertEquals(120, frame.height);
		assertEquals(YELLOW, frame.background());
		assertEquals(RED, first.next().background());

		// VideoPlay with the same choice on a playing window stops it, and the button turns back
		// to play.
		videoPlay("ipc", 3, true);
		assertFalse(play.mDisplayManager.isPlaying(1));
		assertEquals(R.drawable.video_play, playButtonImage());
		assertFalse(app.native_D_dahuaStop("ipc", 3));
		// After a 100 ms grace for frames already in flight, the count must not grow over the next
		// 300 ms: no frames reach window 1 once it is stopped.
		Drive.sleep(100);
		int queued = second.count();
		Drive.sleep(300);
		assertEquals(queued, second.count());
		assertTrue(play.mDisplayManager.isPlaying(0));
	}

	@Test
	public void playButtonStopsTheSelectedWindowAfterATabRoundTrip() throws Exception {
		videoPlay("nvr", 0, false);
		play.findViewById(R.id.btn_preview_ptz).performClick();
		play.findViewById(R.id.btn_preview_doctrl).performClick();
		play.findViewById(R.id.btn_preview_device).performClick();
		// The reference is refreshed after the tab round trip, so playButtonImage reads the list
		// that is shown now.
		list = (DeviceListActivity) play.getLocalActivityManager().getActivity("DevList");
		assertEquals(R.drawable.video_stop, playButtonImage());
		press();
		assertFalse(play.mDisplayManager.isPlaying(0));
		assertEquals(R.drawable.video_play, playButtonImage());
	}

	@Test
	public void failedStartIsReported() throws Exception {
		choose("ipc", 0, false);
		// Closing the listener drops the connection; waiting until the app sees the camera offline
		// makes press start on a device that is gone.
		camera.close();
		Drive.waitFor(() -> !app.isRealConState("ipc"));
		press();
		assertFalse(play.mDisplayManager.isPlaying(0));
		assertEquals(app.getString(R.string.playcontrol_operator_tipinfo),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Two taps 150 ms apart, each 50 ms long and all at one point, then one idle so the gesture's
	 * posted work runs.
	 */
	void doubleTap(int window) {
		long t = SystemClock.uptimeMillis();
		touch(window, MotionEvent.ACTION_DOWN, 50, t);
		touch(window, MotionEvent.ACTION_UP, 50, t + 50);
		touch(window, MotionEvent.ACTION_DOWN, 50, t + 150);
		touch(window, MotionEvent.ACTION_UP, 50, t + 200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void touchSelectsAWindowAndDoubleTapTogglesTheGrid() throws Exception {
		videoPlay("nvr", 1, false);
		assertEquals(R.drawable.video_stop, playButtonImage());
		select(2);
		assertEquals(R.drawable.video_play, playButtonImage());
		select(0);
		assertEquals(R.drawable.video_stop, playButtonImage());

		// The columns start empty; a double tap moves two windows into each and hides the flipper,
		// and a second double tap moves them out, with window 0 back in the flipper.
		ViewGroup column13 = (ViewGroup) play.findViewById(R.id.playactivity_lineLayoutwnd13);
		assertEquals(0, column13.getChildCount());
		doubleTap(0);
		assertEquals(2, column13.getChildCount());
		assertEquals(2, ((ViewGroup) play.findViewById(R.id.playactivity_lineLayoutwnd24)).getChildCount());
		assertEquals(View.GONE, play.findViewById(R.id.flipper).getVisibility());
		doubleTap(0);
		assertEquals(0, column13.getChildCount());
		assertEquals(play.mDisplayManager.getSurfaceView(0).getParent(), play.findViewById(R.id.flipper));
	}

	@Test
	public void flingMovesToTheNextChannelWithWrapAroundAndStopsTheSameCameraElsewhere() throws Exception {
		select(1);
		videoPlay("nvr", 3, false);
		select(0);
		videoPlay("nvr", 3, false);
		Frames frames = Frames.record(play.mDisplayManager, 0);
		assertEquals(YELLOW, frames.next().background());

		// Window 0 is on channel 3, the last of the four, so the next channel wraps to 0, whose
		// frames are RED; window 1, which played channel 3 as well, must not be playing.
		flingLeft(0);
		assertEquals(0, play.mDisplayManager.getiChannel(0));
		assertTrue(play.mDisplayManager.isPlaying(0));
		assertFalse(play.mDisplayManager.isPlaying(1));
		assertEquals(RED, frames.next().background());
	}

	void flingLeft(int window) throws Exception {
		// x falls from 400 to 250 in 30 ms, 5 px per ms, over four events that share one down
		// time.
		long t = SystemClock.uptimeMillis();
		touch(window, MotionEvent.ACTION_DOWN, 400, t);
		touch(window, MotionEvent.ACTION_MOVE, 350, t + 10);
		touch(window, MotionEvent.ACTION_MOVE, 300, t + 20);
		touch(window, MotionEvent.ACTION_UP, 250, t + 30);
		Drive.sleep(200);
		// Robolectric draws no frames, so the flipper's animation is stepped here as drawing would.
		Animation in = ((ViewFlipper) play.findViewById(R.id.flipper)).getInAnimation();
		// The first getTransformation sets the start time, and the second, a full duration later,
		// ends the animation as drawing would.
		in.initialize(320, 240, 320, 240);
		in.getTransformation(SystemClock.uptimeMillis(), new Transformation());
		in.getTransformation(SystemClock.uptimeMillis() + in.getDuration(), new Transformation());
	}

	@Test
	public void aChannelChangeThatFailsLeavesTheOtherCameraWindowPlaying() throws Exception {
		// ipc2 is added and the activity rebuilt after it; finally removes ipc2 because
		// TwoDevicesBase removes only nvr and ipc.
		Listener camera2 = new Listener();
		try {
			Drive.connect(app, Drive.CAMERA, "ipc2", camera2.port());
			controller.destroy();
			setUp();
			select(1);
			videoPlay("ipc", 1, true);
			select(0);
			videoPlay("ipc2", 0, true);
			Frames other = Frames.record(play.mDisplayManager, 1);
			assertEquals(GREEN, other.next().background());
			// With ipc2 gone, the fling's channel change in window 0 fails; window 1 must keep
			// playing, and settled makes sure the GREEN frame was taken after the fling.
			camera2.close();
			Drive.waitFor(() -> !app.isRealConState("ipc2"));
			flingLeft(0);
			assertFalse(play.mDisplayManager.isPlaying(0));
			assertEquals(GREEN, other.settled().background());
		} finally {
			camera2.close();
			app.native_D_dahuaDelDecObj("ipc2");
		}
	}
}
