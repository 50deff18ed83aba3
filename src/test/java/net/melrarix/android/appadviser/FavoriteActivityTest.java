/*
 * Walks the favorites screen through its life: empty after process death, filled from marks set on
 * the main screen, sorted, sending an app on a tap, losing rows on uninstall, unfavorite and hide,
 * and finishing when the last favorite goes. Screen 0 is the main screen and screen 1 the
 * favorites screen, the indices that uninstall and controllers use.
 */
package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavoriteActivityTest extends AppTestBase {
	@Test
	public void listsFavoritesSendsSortsAndClosesWhenNoneIsLeft() throws Exception {
		// Nothing has been loaded before any launch, so a restored favorites screen has no rows.
		assertEquals(0, rowsAfterProcessDeath(FavoriteActivity.class));
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		install("com.example.gamma", "Gamma", 1, 0);
		install("com.example.delta", "Delta", 1, 0);
		install("com.example.epsilon", "Epsilon", 1, 0);
		// Short links are off, so the sent text holds the plain market link.
		setting("chkPrefUseURLShorten", false);
		MelrarixAppAdviser main = launch();
		for (String name : new String[] { "Alpha", "Beta", "Gamma", "Delta", "Epsilon" })
			contextMenu(main.getListView(), name, R.id.itemAddFavorite);

		FavoriteActivity favorites = start(FavoriteActivity.class);
		ListView list = favorites.getListView();
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "Delta", "Epsilon"), names(list));

		shadowOf(favorites).clickMenuItem(R.id.mnuSort);
		// Item 1 of the sort dialog is descending order, as the expected list shows: Gamma,
		// Epsilon, Delta, Beta, Alpha.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("Gamma", "Epsilon", "Delta", "Beta", "Alpha"), names(list));

		tap(list, "Alpha");
		Intent send = chosen(awaitStarted());
		assertEquals("App: Alpha\nLink: market://details?id=com.example.alpha", send.getStringExtra(Intent.EXTRA_TEXT));

		uninstall(1, "Delta", "com.example.delta");
		uninstall(1, "Epsilon", "com.example.epsilon");
		assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(list));
		controllers.get(0).pause().resume();
		// Resuming the main screen drops the two uninstalled apps there as well; the app's own
		// row, App Adviser, stays.
		assertEquals(Arrays.asList("App Adviser", "Alpha", "Beta", "Gamma"), names(main.getListView()));

		contextMenu(list, "Gamma", R.id.itemRemoveFavorite);
		contextMenu(list, "Beta", R.id.itemHide);
		assertEquals(Arrays.asList("Alpha"), names(list));

		shadowOf(favorites).clickMenuItem(R.id.mnuMulti);
		tap(list, "Alpha");
		favorites.findViewById(R.id.btnFavorite).performClick();
		assertFalse(main._itemList.get(position(main.getListView(), "Alpha")).IsFavorite);
		// With its last favorite removed through multi-select, the screen finishes itself.
		assertTrue(favorites.isFinishing());
	}
}
