/*
 * Exercises the main screen's row buttons, options menu, sort dialog, multi-select mode and the QR
 * button's network check. Each test installs apps and launches with the loader finished, except
 * menuIsDisabledUntilLoaded, which sets _itemOriginal to null so the menu finds no loaded list.
 */
package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {
	@Test
	public void rowButtonsOpenMarketAndQrDialog() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		MelrarixAppAdviser main = launch();
		View row = row(main.getListView(), position(main.getListView(), "Alpha"));

		// The check button opens the app's market page with a view intent.
		row.findViewById(R.id.imgBtnChk).performClick();
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.alpha", market.getDataString());

		// The QR dialog is shown from another thread through the main looper, hence awaitDialog;
		// its message is the label, and the row's item keeps the built QR code.
		AlertDialog qr = awaitDialog(() -> row.findViewById(R.id.imgBtnQR).performClick());
		assertEquals("Alpha", shadowOf(qr).getMessage());
		assertNotNull(main._itemList.get(position(main.getListView(), "Alpha")).QRCode);
	}

	@Test
	public void optionsMenuWaitsForTheLoaderThenOpensScreens() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		MelrarixAppAdviser main = launch();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.mnuSearch).isEnabled());
		assertTrue(menu.findItem(R.id.mnuMulti).isEnabled());

		// The two arrays are parallel: each menu item is paired with the screen class it must
		// start.
		int[] items = { R.id.mnuFavorite, R.id.mnuSearch, R.id.mnuShowHidden, R.id.mnuSettings };
		Class<?>[] screens = { FavoriteActivity.class, SearchActivity.class, HiddenActivity.class, Preferences.class };
		for (int i = 0; i < items.length; ++i) {
			shadowOf(main).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}

		shadowOf(main).clickMenuItem(R.id.mnuHelp);
		Intent help = nextStarted();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// Help opens a fixed web page with a view intent.
		assertEquals("http://www.app-help.example/guide", help.getDataString());

		shadowOf(main).clickMenuItem(R.id.mnuUpdatehistory);
		assertEquals(app.getString(R.string.update_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void menuIsDisabledUntilLoaded() throws Exception {
		MelrarixAppAdviser main = start(MelrarixAppAdviser.class);
		// With _itemOriginal null, sort is disabled while settings stays enabled.
		main._itemOriginal = null;
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.mnuSort).isEnabled());
		assertTrue(menu.findItem(R.id.mnuSettings).isEnabled());
	}

	@Test
	public void sortAscendingAndDescending() throws Exception {
		install("com.example.b", "Bravo", 1, 0);
		install("com.example.c", "charlie", 1, 0);
		install("com.example.a", "alpha", 1, 0);
		MelrarixAppAdviser main = launch();

		shadowOf(main).clickMenuItem(R.id.mnuSort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Ascending order ignores case: alpha comes before App Adviser, and charlie after Bravo.
		assertEquals(Arrays.asList("alpha", "App Adviser", "Bravo", "charlie"), names(main.getListView()));

		shadowOf(main).clickMenuItem(R.id.mnuSort);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Item 1 of the dialog gives the reverse order.
		assertEquals(Arrays.asList("charlie", "Bravo", "App Adviser", "alpha"), names(main.getListView()));

		AppItem lower = new AppItem(), upper = new AppItem();
		lower.Name = "alpha";
		upper.Name = "ALPHA";
		AppItemComparable comparer = new AppItemComparable();
		// Names that differ only in case must compare with opposite signs each way, so the
		// comparer stays consistent for sorting.
		assertEquals(-Integer.signum(comparer.compare(lower, upper)), Integer.signum(comparer.compare(upper, lower)));
	}

	@Test
	public void multiSelectFavoritesHidesAndBackLeavesTheModeFirst() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		MelrarixAppAdviser main = launch();
		ListView list = main.getListView();

		shadowOf(main).clickMenuItem(R.id.mnuMulti);
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearMulti).getVisibility());
		main.findViewById(R.id.btnSelectAll).performClick();
		// Select all checks every row, the app's own included.
		assertEquals(list.getCount(), list.getCheckedItemCount());
		main.findViewById(R.id.btnSelectNone).performClick();
		assertEquals(0, list.getCheckedItemCount());

		tap(list, "Alpha");
		main.findViewById(R.id.btnFavorite).performClick();
		// The favorite button marks the checked rows and confirms with a toast.
		assertTrue(main._itemList.get(position(list, "Alpha")).IsFavorite);
		assertEquals(app.getString(R.string.text_favorite_add), ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.btnSelectNone).performClick();
		tap(list, "Beta");
		main.findViewById(R.id.btnHide).performClick();
		assertFalse(names(list).contains("Beta"));

		// The first back press only leaves multi-select mode; the second finishes the screen.
		main.onBackPressed();
		assertEquals(View.GONE, main.findViewById(R.id.linearMulti).getVisibility());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void qrCodeNeedsANetwork() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		MelrarixAppAdviser main = launch();
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Null network info for both wifi and mobile leaves no connection, so the QR button shows
		// a toast in place of the dialog.
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

		row(main.getListView(), position(main.getListView(), "Alpha")).findViewById(R.id.imgBtnQR).performClick();
		assertEquals(app.getString(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
	}
}
