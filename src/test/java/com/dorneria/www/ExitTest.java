/*
 * Runs InChild in a separate JVM, because the Exit entry ends the process and would otherwise end
 * the test runner with it. The parent starts JUnitCore on InChild with the same class path and
 * library path and writes the child's stdout to a file. It passes only if the child exits with 0
 * and printed the line that follows the volume key.
 */
package com.dorneria.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Exit ends the process, so it is clicked in a JVM of its own, after a key other than back. */
public class ExitTest {
	@RunWith(RobolectricTestRunner.class)
	public static class InChild {
		@Test
		public void exit() {
			NVRActivity menu = Robolectric.setupActivity(NVRActivity.class);
			menu.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
			System.out.println("the menu stayed after a volume key");
			// Clicks menu entry 4; reaching the next line means the process is still alive.
			shadowOf(menu.getListView()).performItemClick(4);
			fail("the process did not end");
		}
	}

	@Test
	public void exitEntryEndsTheProcessAndOtherKeysDoNot() throws Exception {
		File out = new File("target/exit-child.out");
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Drobolectric.usePreinstrumentedJars=false",
				"org.junit.runner.JUnitCore", InChild.class.getName())
				.redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// A child still running after two minutes is killed.
		if (!child.waitFor(120, TimeUnit.SECONDS))
			child.destroyForcibly();
		// JUnitCore's main exits with 1 if fail is reached, so 0 means the process ended before
		// that point.
		assertEquals(0, child.exitValue());
		// The line is printed only after the volume key has been handled, so its presence shows
		// that key did not end the process.
		assertTrue(new String(Files.readAllBytes(out.toPath())).contains("the menu stayed after a volume key"));
	}
}
