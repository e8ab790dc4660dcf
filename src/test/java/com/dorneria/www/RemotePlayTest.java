/*
 * Tests playback of recordings in RemotePlayActivity: the control dialog for device, camera, date
 * and begin and end times, the recorder's file list, seeking, saving to SAVE_DIR, file rollover,
 * and refusals. setUp lists the files already in SAVE_DIR, and tearDown deletes any file not in
 * that list, so each test sees only what it saved. The date picker is always set to one fixed day,
 * whose month and day appear as 1214 in saved names.
 */
package com.dorneria.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayTest extends TwoDevicesBase {
	static final File SAVE_DIR = new File("/sdcard/NVRClient");
	ActivityController<RemotePlayActivity> controller;
	RemotePlayActivity remote;
	List<String> before;

	@Before
	public void setUp() throws Exception {
		before = savedFiles();
		controller = Robolectric.buildActivity(RemotePlayActivity.class).setup();
		remote = controller.get();
	}

	/** Closes the screen and opens a new one, as a user leaving and coming back. */
	void reopen() {
		controller.destroy();
		controller = Robolectric.buildActivity(RemotePlayActivity.class).setup();
		remote = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		controller.destroy();
		for (String name : newFiles())
			new File(SAVE_DIR, name).delete();
	}

	static List<String> savedFiles() {
		// list gives null when the directory is missing or unreadable, and that counts as no
		// files.
		String[] names = SAVE_DIR.list();
		return names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
	}

	List<String> newFiles() {
		List<String> now = savedFiles();
		// Drops every name present at setUp and sorts the rest; names differ only in fixed-width
		// time digits, so after a rollover the earlier file comes first.
		now.removeAll(before);
		now.sort(null);
		return now;
	}

	void click(int id) {
		remote.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void select(int window) {
		long t = SystemClock.uptimeMillis();
		remote.mDisplayManager.getSurfaceView(window).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Play, then the control dialog filled in and OK pressed. */
	void playControl(String device, int camera, String begin, String end) {
		click(R.id.remoteplayactivity_startplaybtn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner devices = (Spinner) dialog.findViewById(R.id.spinner_remoteplaydevsvrname);
		for (int i = 0; i < devices.getCount(); i++)
			if (devices.getItemAtPosition(i).equals(device))
				devices.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) dialog.findViewById(R.id.spinner_remoteplaycameralist)).setSelection(camera);
		shadowOf(Looper.getMainLooper()).idle();
		((DatePicker) dialog.findViewById(R.id.datepiker_remoteplay)).updateDate(2026, 11, 14);
		int[] ids = { R.id.edittext_remoteplay_begintime_h, R.id.edittext_remoteplay_begintime_m, R.id.edittext_remoteplay_begintime_s,
				R.id.edittext_remoteplay_endtime_h, R.id.edittext_remoteplay_endtime_m, R.id.edittext_remoteplay_endtime_s };
		// Joins begin and end into six h, m, s fields for the six edit texts: 10::00 gives an
		// empty minute. split drops trailing empty strings, so a string with fewer than six fields
		// throws ArrayIndexOutOfBoundsException.
		String[] values = (begin + ":" + end).split(":");
		for (int i = 0; i < ids.length; i++)
			((EditText) dialog.findViewById(ids[i])).setText(values[i]);
		dialog.findViewById(R.id.remoteplaycontrol_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void timeOutOfRangeOrEndBeforeBeginIsRefused() {
		// Three entries must each show the date/time toast: end before begin, 60 seconds, and an
		// empty minute. reset between them keeps a stale toast from passing the next check.
		playControl("ipc", 0, "10:00:00", "09:59:59");
		assertEquals(app.getString(R.string.remoteplay_date_time_tipinfo), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		playControl("ipc", 0, "10:00:60", "11:00:00");
		assertEquals(app.getString(R.string.remoteplay_date_time_tipinfo), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		playControl("ipc", 0, "10::00", "11:00:00");
		assertEquals(app.getString(R.string.remoteplay_date_time_tipinfo), ShadowToast.getTextOfLatestToast());
		assertFalse(remote.mDisplayManager.isPlaying(0));
	}

	@Test
	public void recorderListsItsRecordingsPlaysOneAndSavesIt() throws Exception {
		Frames frames = Frames.record(remote.mDisplayManager, 0);
		playControl("nvr", 1, "09:30:00", "12:00:00");
		Dialog files = ShadowDialog.getLatestDialog();
		ListView list = (ListView) files.findViewById(R.id.remoteplay_fileinfo_list);
		// For a 09:30-12:00 query, the asserts expect three hourly files from 9 to 12; the second,
		// 10:00-11:00, is played.
		assertEquals(3, list.getCount());
		assertEquals("file-1--[9:0:0--10:0:0]", list.getItemAtPosition(0));
		assertEquals("file-3--[11:0:0--12:0:0]", list.getItemAtPosition(2));
		shadowOf(list).performItemClick(1);
		files.findViewById(R.id.remoteplay_fileinfosel_ok).performClick();
		assertTrue(remote.mDisplayManager.isPlaying(0));
		Frames.Frame frame = frames.next();
		assertEquals(320, frame.width);
		assertEquals(LiveViewBase.GREEN, frame.background());

		click(R.id.remoteplayactivity_startsavebtn);
		// Saves for 1200 ms. The name must carry nvr, camera 1 as CH02, the fixed day and a time
		// of 10:00:00 to 10:00:03, and the file must be at least 8 + 28 * 2 = 64 bytes.
		Drive.sleep(1200);
		click(R.id.remoteplayactivity_stopsavebtn);
		List<String> saved = newFiles();
		assertEquals(1, saved.size());
		assertTrue(saved.get(0), saved.get(0).matches("nvr_CH02_1214-1000(0[0-3])\\.mp4"));
		assertTrue(new File(SAVE_DIR, saved.get(0)).length() >= 8 + 28 * 2);

		click(R.id.remoteplayactivity_stopplaybtn);
		assertFalse(remote.mDisplayManager.isPlaying(0));
		assertFalse(app.native_B_questStopFile("nvr", 1, 1));

		reopen();
		playControl("nvr", 1, "09:30:00", "12:00:00");
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.remoteplay_fileinfo_list);
		// After reopening, the dialog must show the file played before, index 1, as checked.
		assertEquals(1, list.getCheckedItemPosition());
	}

	@Test
	public void cameraPlaysARangeWithProgressSeekSaveAndRollover() throws Exception {
		Frames frames = Frames.record(remote.mDisplayManager, 0);
		playControl("ipc", 1, "10:00:00", "11:00:00");
		assertTrue(remote.mDisplayManager.isPlaying(0));
		SeekBar bar = (SeekBar) remote.findViewById(R.id.playback_playseekbar);
		Frames.Frame frame = frames.next();
		assertEquals(160, frame.width);
		assertEquals(LiveViewBase.GREEN, frame.background());
		// Progress must appear and stay below 50 at first, and after a seek to 50 it must reach 50
		// or more.
		Drive.waitFor(() -> bar.getProgress() > 0);
		assertTrue(bar.getProgress() < 50);
		remote.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(remote.mDisplayManager.isPlaying(0));

		// Calls the listener directly with fromUser true; setProgress would report fromUser as
		// false.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 50, true);
		Drive.waitFor(() -> bar.getProgress() >= 50);

		click(R.id.remoteplayactivity_startsavebtn);
		Drive.waitFor(() -> newFiles().size() == 1);
		String first = newFiles().get(0);
		// The save starts after the seek to the middle of 10:00-11:00, so the time in the name is
		// 10:3x:xx.
		assertTrue(first, first.matches("ipc_CH02_1214-103\\d\\d\\d\\.mp4"));

		select(1);
		// The file rolls over on the first ten-second tick after 300 s of recording have played
		// since the save began, at whatever speed it plays: wait as long as the recording plays on.
		long[] played = { -1, 0 };
		Drive.waitFor(Long.MAX_VALUE / 2, () -> {
			// played[0] is the highest played time seen and played[1] the wall-clock time it last
			// rose; the assertion fails the test once 10 s pass with no rise.
			long now = app.native_D_dahuaGetPlayedTime("ipc", 1);
			if (now > played[0]) {
				played[0] = now;
				played[1] = System.currentTimeMillis();
			}
			assertTrue("the recording stopped before its file rolled over", System.currentTimeMillis() - played[1] < 10000);
			return newFiles().size() == 2;
		});
		String second = newFiles().get(1);
		int firstSeconds = seconds(first), secondSeconds = seconds(second);
		// The second file's time must be at least 300 s after the first's and before 11:00:00, the
		// end of the range.
		assertTrue(first + " " + second, secondSeconds >= firstSeconds + 300 && secondSeconds < 11 * 3600);
		assertTrue(new File(SAVE_DIR, first).length() > 8 + 28 * 100);
	}

	static int seconds(String name) {
		// Reads the six HHMMSS digits after the first '-': ipc_CH02_1214-103512.mp4 gives 103512,
		// and 10 * 3600 + 35 * 60 + 12 = 38112. This relies on no '-' in the device name.
		String t = name.substring(name.indexOf('-') + 1, name.indexOf('-') + 7);
		return Integer.parseInt(t.substring(0, 2)) * 3600 + Integer.parseInt(t.substring(2, 4)) * 60 + Integer.parseInt(t.substring(4, 6));
	}

	@Test
	public void aChannelPlayingElsewhereACameraWithoutLoginOrASecondSaveIsRefused() throws Exception {
		// ipc-off is registered at a port where nothing listens, so its login can't succeed; the
		// screen is reopened after it is added.
		Drive.connect(app, Drive.CAMERA, "ipc-off", Listener.closedPort());
		reopen();
		playControl("ipc", 0, "10:00:00", "11:00:00");
		select(1);
		// The same device and channel in window 1 must be refused with the repeat-channel toast.
		playControl("ipc", 0, "10:00:00", "11:00:00");
		assertEquals(app.getString(R.string.remoteplay_repeat_channel), ShadowToast.getTextOfLatestToast());
		assertFalse(remote.mDisplayManager.isPlaying(1));
		playControl("ipc-off", 0, "10:00:00", "11:00:00");
		assertFalse(remote.mDisplayManager.isPlaying(1));

		playControl("ipc", 2, "10:00:00", "11:00:00");
		assertTrue(remote.mDisplayManager.isPlaying(1));
		// With window 1 saving, a save started from window 0 must be refused with the
		// close-another-save toast.
		click(R.id.remoteplayactivity_startsavebtn);
		Drive.waitFor(() -> newFiles().size() == 1);
		select(0);
		click(R.id.remoteplayactivity_startsavebtn);
		assertEquals(app.getString(R.string.remoteplay_close_another_save), ShadowToast.getTextOfLatestToast());
		assertFalse(remote.mDisplayManager.isSaving(0));
	}
}
