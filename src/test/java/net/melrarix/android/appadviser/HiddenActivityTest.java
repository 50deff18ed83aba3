/*
 * Checks the hidden apps screen: it is empty after process death, lists what the main screen hid,
 * loses rows on uninstall or Show, and finishes once nothing is hidden; the main screen, resumed
 * afterwards, lists the shown apps again.
 */
package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;

public class HiddenActivityTest extends AppTestBase {
	@Test
	public void showsHiddenAppsAgainAndClosesWhenNoneIsLeft() throws Exception {
		assertEquals(0, rowsAfterProcessDeath(HiddenActivity.class));
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		install("com.example.gamma", "Gamma", 1, 0);
		MelrarixAppAdviser main = launch();
		contextMenu(main.getListView(), "Alpha", R.id.itemHide);
		contextMenu(main.getListView(), "Beta", R.id.itemHide);
		contextMenu(main.getListView(), "Gamma", R.id.itemHide);
		// With all three hidden, only the app's own row is left.
		assertEquals(Arrays.asList("App Adviser"), names(main.getListView()));

		HiddenActivity hidden = start(HiddenActivity.class);
		ListView list = hidden.getListView();
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(list));
		uninstall(1, "Gamma", "com.example.gamma");
		assertEquals(Arrays.asList("Alpha", "Beta"), names(list));

		contextMenu(list, "Alpha", R.id.itemShow);
		assertEquals(Arrays.asList("Beta"), names(list));

		shadowOf(hidden).clickMenuItem(R.id.mnuMulti);
		tap(list, "Beta");
		hidden.findViewById(R.id.btnShow).performClick();
		// Beta was the last hidden app, so showing it closes the screen.
		assertTrue(hidden.isFinishing());

		controllers.get(0).pause().resume();
		assertEquals(Arrays.asList("App Adviser", "Alpha", "Beta"), names(main.getListView()));
	}
}
