/*
 * Tests FilePlayActivity's local playback against recordings the test writes under
 * /sdcard/NVRClient: a 10-frame file and a 4-frame file, one frame per second. Each test builds a
 * new activity and deletes both files afterward. open clicks Open and then clicks the matching row
 * in the file list dialog. The tests play, pause, step, seek and stop, comparing the seek bar with
 * the application's playback state and with the frames Frames records. They also remove files with
 * the Delete button and its long press.
 */
package com.dorneria.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class FilePlayTest {
	static final File SAVE_DIR = new File("/sdcard/NVRClient");
	/**
	 * Packed as 0xRRGGBB, written as three bytes per frame and expected back as the drawn
	 * background.
	 */
	static final int BLUE = 0x1E88E5;
	final NVRApplication app = (NVRApplication) RuntimeEnvironment.getApplication();
	final File[] files = { new File(SAVE_DIR, "test-a.mp4"), new File(SAVE_DIR, "test-b.mp4") };
	ActivityController<FilePlayActivity> controller;
	FilePlayActivity player;
	SeekBar bar;

	/** A recording as the stand-ins save it: a header, then one 28-byte frame block a second. */
	static void writeRecording(File file, int frames) throws Exception {
		// 8 header bytes plus 28 per frame, all little endian: the NVRF tag, two shorts for
		// 160x120, four color bytes, four zero shorts and an 8-byte time in ms. For example, 10
		// frames give 288 bytes.
		ByteBuffer b = ByteBuffer.allocate(8 + 28 * frames).order(ByteOrder.LITTLE_ENDIAN);
		b.put("HEADER\0\0".getBytes("US-ASCII"));
		for (int i = 0; i < frames; i++) {
			b.put("NVRF".getBytes("US-ASCII")).putShort((short) 160).putShort((short) 120);
			b.put((byte) (BLUE >> 16)).put((byte) (BLUE >> 8)).put((byte) BLUE).put((byte) 0);
			b.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
			// Frames are one second apart, and the seek bar gets 1000 per frame: 10000 for 10
			// frames, 4000 for 4.
			b.putLong(1765706400000L + i * 1000L);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
	}

	@Before
	public void setUp() throws Exception {
		SAVE_DIR.mkdirs();
		writeRecording(files[0], 10);
		writeRecording(files[1], 4);
		controller = Robolectric.buildActivity(FilePlayActivity.class).setup();
		player = controller.get();
		bar = (SeekBar) player.findViewById(R.id.fileplayactivity_playseekbar);
	}

	@After
	public void tearDown() {
		controller.destroy();
		for (File f : files)
			f.delete();
	}

	void click(int id) {
		player.findViewById(id).performClick();
		// Idling runs the click's posted work before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Open, then the file chosen in the list; returns the dialog. */
	Dialog open(String name) {
		click(R.id.fileplayactivity_openbtn);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.fileplay_fileinfo_list);
		// Every matching row is clicked. An empty or unlisted name clicks nothing, leaving
		// whatever row the dialog checked itself.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(name))
				shadowOf(list).performItemClick(i);
		return dialog;
	}

	boolean listed(Dialog dialog, String name) {
		ListView list = (ListView) dialog.findViewById(R.id.fileplay_fileinfo_list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i).equals(name))
				return true;
		return false;
	}

	static long timerThreads() {
		// Counts threads by java.util.Timer's default name, to check that playback's timers end
		// after Stop.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void savedFileIsListedOpenedAndPlayed() throws Exception {
		// Frames records what display window 0 draws, and the timer count is taken before playback
		// starts.
		Frames frames = Frames.record(player.mDisplayManager, 0);
		long timers = timerThreads();
		Dialog dialog = open("test-a.mp4");
		assertTrue(listed(dialog, "test-b.mp4"));
		dialog.findViewById(R.id.fileplay_fileinfosel_ok).performClick();
		// OK loads the file: 10 frames at 1000 each give a max of 10000.
		assertEquals(10000, bar.getMax());

		click(R.id.fileplayactivity_playbtn);
		// Play is pressed twice before the first frame is read, and playback is expected to run
		// after the second press.
		click(R.id.fileplayactivity_playbtn);
		Frames.Frame frame = frames.next();
		assertEquals(160, frame.width);
		assertEquals(120, frame.height);
		assertEquals(BLUE, frame.background());
		// Progress is polled until one second has played.
		Drive.waitFor(() -> bar.getProgress() >= 1000);
		assertTrue(app.native_P_playStatus());

		click(R.id.fileplayactivity_pausebtn);
		assertFalse(app.native_P_playStatus());
		// While paused, neither the played time nor the bar moves during 700 ms.
		long paused = app.native_P_getPlayedTime();
		Drive.sleep(700);
		assertEquals(paused, bar.getProgress());
		long frameNum = app.native_P_getCurrentFrameNum();
		// Next steps exactly one frame while paused and draws it.
		click(R.id.fileplayactivity_nextbtn);
		assertEquals(frameNum + 1, app.native_P_getCurrentFrameNum());
		assertEquals(BLUE, frames.next().background());

		// Setting the progress alone does not seek; onStopTrackingTouch does, and 7000 of 10000
		// lands on frame 7.
		bar.setProgress(7000);
		player.onStopTrackingTouch(bar);
		assertEquals(7, app.native_P_getCurrentFrameNum());
		Drive.sleep(700);
		// Playback is still paused, so the bar stays at 7000.
		assertEquals(7000, bar.getProgress());

		click(R.id.fileplayactivity_stopbtn);
		// Stop resets the bar, leaves window 0 not playing and lets the timer threads end.
		assertEquals(0, bar.getProgress());
		assertFalse(player.mDisplayManager.isPlaying(0));
		Drive.waitFor(() -> timerThreads() <= timers);
	}

	@Test
	public void theCheckedRowIsTheFileThatOpensAndIsDeleted() throws Exception {
		click(R.id.fileplayactivity_openbtn);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fileplay_fileinfo_list);
		// Row 1 is checked and opened, and its file is then deleted outside the app.
		shadowOf(list).performItemClick(1);
		File second = new File(SAVE_DIR, (String) list.getItemAtPosition(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.fileplay_fileinfosel_ok).performClick();
		second.delete();
		// The dialog is reopened with nothing clicked. The deleted file is gone from the list, row
		// 0 is checked, and OK opens the remaining file.
		Dialog dialog = open("");
		assertTrue(dialog.isShowing());
		assertEquals(0, list.getCheckedItemPosition());
		dialog.findViewById(R.id.fileplay_fileinfosel_ok).performClick();
		// If the deleted file was test-a, test-b remains with 4000; otherwise test-a remains with
		// 10000.
		assertEquals(second.equals(files[0]) ? 4000 : 10000, bar.getMax());

		// The deleted file is written back, chosen again as row 1, and the activity is rebuilt.
		// Whatever row the new dialog checks is then deleted.
		writeRecording(second, 4);
		click(R.id.fileplayactivity_openbtn);
		shadowOf(list).performItemClick(1);
		dialog.findViewById(R.id.fileplay_fileinfosel_ok).performClick();
		controller.destroy();
		controller = Robolectric.buildActivity(FilePlayActivity.class).setup();
		player = controller.get();
		dialog = open("");
		list = (ListView) dialog.findViewById(R.id.fileplay_fileinfo_list);
		File checked = new File(SAVE_DIR, (String) list.getItemAtPosition(list.getCheckedItemPosition()));
		dialog.findViewById(R.id.fileplay_fileinfosel_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(checked.exists());
		// One file remains listed after the confirmed delete.
		assertEquals(1, list.getCount());
	}

	@Test
	public void deleteRemovesTheChosenFileAndLongPressRemovesAll() throws Exception {
		Dialog dialog = open("test-b.mp4");
		// Delete asks for confirmation first, and the positive button removes only test-b.
		dialog.findViewById(R.id.fileplay_fileinfosel_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(files[1].exists());
		assertTrue(files[0].exists());
		assertFalse(listed(dialog, "test-b.mp4"));
		assertTrue(listed(dialog, "test-a.mp4"));

		// A long press on Delete, once confirmed, removes every listed file and empties the list.
		dialog.findViewById(R.id.fileplay_fileinfosel_delete).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(files[0].exists());
		assertEquals(0, ((ListView) dialog.findViewById(R.id.fileplay_fileinfo_list)).getCount());
	}
}
