/*
 * Drives the row context menu of the main screen the way a user does, through the long-press
 * helper of AppTestBase, and checks each item by its visible effect: the favorite flag and star
 * icon, clipboard text and toast, hiding, starting the app or its market page, and uninstalling.
 * Both tests install two ordinary apps and launch only after the loader thread has finished, so
 * every row exists before a menu is opened.
 */
package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContextMenuTest extends AppTestBase {
	@Test
	public void favoriteCopyLinkAndHide() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		MelrarixAppAdviser main = launch();

		contextMenu(main.getListView(), "Alpha", R.id.itemAddFavorite);
		// The item is taken while Alpha is still listed; holding the reference lets its flags be
		// checked after hiding removes the row.
		AppItem alpha = main._itemList.get(position(main.getListView(), "Alpha"));
		assertTrue(alpha.IsFavorite);
		assertEquals(View.VISIBLE, row(main.getListView(), position(main.getListView(), "Alpha")).findViewById(R.id.imgFav).getVisibility());

		contextMenu(main.getListView(), "Alpha", R.id.itemCopyLink);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("market://details?id=com.example.alpha", clipboard.getText().toString());
		assertEquals(app.getString(R.string.copylink_success), ShadowToast.getTextOfLatestToast());

		contextMenu(main.getListView(), "Alpha", R.id.itemHide);
		assertFalse(names(main.getListView()).contains("Alpha"));
		assertTrue(alpha.IsHidden);
		// Hiding also clears the favorite mark, so the app is not both hidden and a favorite.
		assertFalse(alpha.IsFavorite);
	}

	@Test
	public void startMarketAndUninstall() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		addActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.alpha"),
				"com.example.alpha", "com.example.alpha.Main");
		MelrarixAppAdviser main = launch();

		contextMenu(main.getListView(), "Alpha", R.id.itemStart);
		assertEquals("com.example.alpha.Main", nextStarted().getComponent().getClassName());
		// Beta has no launcher activity registered, so Start opens nothing and no intent is
		// queued.
		contextMenu(main.getListView(), "Beta", R.id.itemStart);
		assertNull(nextStarted());

		contextMenu(main.getListView(), "Alpha", R.id.itemMarket);
		assertEquals("market://details?id=com.example.alpha", nextStarted().getDataString());

		// Screen 0 is the main screen, the first one started; uninstall resumes it, and that
		// resume drops the removed package's row.
		uninstall(0, "Beta", "com.example.beta");
		assertFalse(names(main.getListView()).contains("Beta"));
		assertTrue(names(main.getListView()).contains("Alpha"));
	}
}
