/*
 * Checks PlayActivity's alarm output tab with two extra recorders added to the base class's
 * devices: one reachable and one at a closed port. rows turns the DOControlActivity list into text
 * and appends + or - only where a row's toggle is visible, so device rows carry their bare name.
 * The test expands and collapses devices by clicking their rows and toggles one output through its
 * row view. It then compares the list text with what the application reports for each device.
 */
package com.dorneria.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmOutputTest extends LiveViewBase {
	DOControlActivity outputs;

	/** Each row as its text, with "+" or "-" for an output's state. */
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = outputs.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, outputs.getListView());
			ToggleButton button = (ToggleButton) row.findViewById(R.id.do_btn);
			String text = ((TextView) row.findViewById(R.id.do_text)).getText().toString();
			// For example, a recorder row reads nvr2, and its third output switched on reads Alarm
			// Out 3+.
			rows.add(button.getVisibility() == View.VISIBLE ? text + (button.isChecked() ? "+" : "-") : text);
		}
		return rows;
	}

	@Test
	public void outputsListUnderTheirRecorderAndToggleAlone() throws Exception {
		Listener second = new Listener();
		Drive.connect(app, Drive.RECORDER, "nvr2", second.port());
		// closedPort gives a port with nothing listening, so nvr-off cannot connect.
		Drive.connect(app, Drive.RECORDER, "nvr-off", Listener.closedPort());
		try {
			play.findViewById(R.id.btn_preview_doctrl).performClick();
			outputs = (DOControlActivity) play.getLocalActivityManager().getActivity("DOCtrl");
			List<String> servers = rows();
			// Only the online recorders nvr and nvr2 are listed; the offline one and the ipc
			// device are left out.
			assertEquals(2, servers.size());
			assertFalse(servers.contains("nvr-off"));
			assertFalse(servers.contains("ipc"));

			ListView list = outputs.getListView();
			int row = rows().indexOf("nvr2");
			shadowOf(list).performItemClick(row);
			// Expanding nvr2 puts its four outputs directly after its row.
			assertEquals("Alarm Out 1-", rows().get(row + 1));
			assertEquals("Alarm Out 4-", rows().get(row + 4));
			int other = rows().indexOf("nvr");
			shadowOf(list).performItemClick(other);
			// With both recorders expanded, two device rows plus four outputs each give 10 rows.
			assertEquals(10, rows().size());

			row = rows().indexOf("nvr2");
			list.getAdapter().getView(row + 3, null, list).findViewById(R.id.do_btn).performClick();
			// The state changes asynchronously, so the list is re-read until nvr2's third output
			// shows +.
			Drive.waitFor(() -> rows().get(rows().indexOf("nvr2") + 3).equals("Alarm Out 3+"));
			List<String> now = rows();
			assertEquals(1, now.stream().filter(r -> r.endsWith("+")).count());
			// iDOStatus is indexed from 0, so index 2 is Alarm Out 3; the same output on nvr stays
			// 0.
			assertEquals(1, app.native_R_getDoInformations("nvr2").iDOStatus[2]);
			assertEquals(0, app.native_R_getDoInformations("nvr").iDOStatus[2]);

			row = now.indexOf("nvr2");
			shadowOf(list).performItemClick(row);
			// Collapsing nvr2 removes its four rows, and 10 - 4 leaves 6.
			assertEquals(6, rows().size());
		} finally {
			// Runs even when an assertion fails, so the added devices and the listener do not
			// carry into later tests.
			app.native_DelDevice("nvr2");
			app.native_DelDevice("nvr-off");
			second.close();
		}
	}
}
