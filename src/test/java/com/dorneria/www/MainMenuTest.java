/*
 * Checks NVRActivity's menu: the five rows, by their module_name text, and that clicking each of
 * the first four starts its screen, compared by the class name of the next started intent. Exit,
 * the fifth row, is never clicked.
 */
package com.dorneria.www;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private static final Class<?>[] SCREENS = { DeviceActivity.class, PlayActivity.class, RemotePlayActivity.class, FilePlayActivity.class };

	@Test
	public void startShowsTheFiveEntries() {
		ListView list = Robolectric.setupActivity(NVRActivity.class).getListView();
		assertEquals(5, list.getAdapter().getCount());
		String[] expected = { "Device management", "Live video", "Remote playback", "File playback", "Exit" };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], ((Map<?, ?>) list.getAdapter().getItem(i)).get("module_name"));
		}
	}

	@Test
	public void eachEntryAsksForItsScreen() {
		NVRActivity menu = Robolectric.setupActivity(NVRActivity.class);
		ListView list = menu.getListView();
		for (int i = 0; i < SCREENS.length; i++) {
			shadowOf(list).performItemClick(i);
			// getNextStartedActivity takes the intent off Robolectric's list, so each pass sees
			// only the intent from its own click.
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(SCREENS[i].getName(), next.getComponent().getClassName());
		}
	}
}
