/*
 * Covers how the main screen starts: which installed apps become rows, how the list survives
 * rotation and recreation, what happens when the screen changes while the loader thread is held
 * mid-way, how rows are cached in the database and refreshed when a package changes, and how the
 * favorites and hiddens backup files on external storage give the marks back after the database is
 * deleted. HeldIcon pauses the loader on Alpha's icon so screen changes happen while it is still
 * loading.
 */
package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class LaunchTest extends AppTestBase {
	@Test
	public void listsInstalledAppsButNotSystemApps() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		// Beta gets an icon that is no bitmap, and must still get a row.
		packages().setApplicationIcon("com.example.beta", new ColorDrawable(Color.BLUE));
		// FLAG_SYSTEM marks a system app, which must appear neither by label nor by package name.
		install("com.example.system", "System Thing", 1, ApplicationInfo.FLAG_SYSTEM);

		MelrarixAppAdviser main = launch();

		List<String> names = names(main.getListView());
		assertTrue(names.toString(), names.contains("Alpha"));
		assertTrue(names.contains("Beta"));
		assertFalse(names.contains("System Thing"));
		assertFalse(names.contains("com.example.system"));
	}

	@Test
	public void rotatingKeepsTheList() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		MelrarixAppAdviser main = launch();
		contextMenu(main.getListView(), "Alpha", R.id.itemHide);
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// A configuration change keeps the same activity, as assertSame shows, and the hidden app
		// stays out of the list.
		controllers.get(0).configurationChange(landscape);
		controllers.get(0).pause().resume();
		assertSame(main, controllers.get(0).get());
		assertEquals(Arrays.asList("App Adviser"), names(main.getListView()));

		// recreate builds a new activity, whose loader runs again; the hidden mark must survive
		// that.
		controllers.get(0).recreate();
		awaitLoader();
		assertEquals(Arrays.asList("App Adviser"), names(((MelrarixAppAdviser) controllers.get(0).get()).getListView()));
	}

	/** An icon that is no bitmap and holds the loader while it draws, until released or for 2 s. */
	static class HeldIcon extends ColorDrawable {
		/**
		 * drawing opens once the loader reaches the icon; release lets draw return, and the 2 s
		 * timeout keeps a test from hanging when nobody releases it.
		 */
		final CountDownLatch drawing = new CountDownLatch(1), release = new CountDownLatch(1);

		@Override
		public void draw(Canvas canvas) {
			drawing.countDown();
			try {
				release.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Starts the main screen on three apps and returns once the loader is held at Alpha, the second row. */
	HeldIcon startHeldAtAlpha() throws InterruptedException {
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		install("com.example.gamma", "Gamma", 1, 0);
		HeldIcon held = new HeldIcon();
		packages().setApplicationIcon("com.example.alpha", held);
		start(MelrarixAppAdviser.class);
		// Blocks until draw has begun, so the loader is certainly inside Alpha's row when the
		// caller acts.
		held.drawing.await();
		return held;
	}

	@Test
	public void recreatingWhileLoadingKeepsTheRows() throws Exception {
		startHeldAtAlpha();
		// Recreated while the first loader is held; once its 2 s timeout passes it ends, and every
		// row must appear on the new activity.
		controllers.get(0).recreate();
		awaitLoader();
		assertEquals(Arrays.asList("App Adviser", "Alpha", "Beta", "Gamma"),
				names(((MelrarixAppAdviser) controllers.get(0).get()).getListView()));
	}

	@Test
	public void uninstallingWhileLoadingDropsTheRowOnceLoaded() throws Exception {
		HeldIcon held = startHeldAtAlpha();
		// While the loader is held, Beta's row is found under its package name, not its label.
		uninstall(0, "com.example.beta", "com.example.beta");
		// Releasing the icon lets the loader finish; the resume after it must still drop Beta,
		// which was listed when it was removed.
		held.release.countDown();
		awaitLoader();
		controllers.get(0).pause().resume();
		assertEquals(Arrays.asList("App Adviser", "Alpha", "Gamma"), names(((MelrarixAppAdviser) controllers.get(0).get()).getListView()));
	}

	/**
	 * Closes every screen and forgets its controller, so the next launch starts a new main screen
	 * at index 0.
	 */
	void leave() {
		closeScreens();
		controllers.clear();
	}

	@Test
	public void rowsAreKeptAndReusedUntilThePackageChanges() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		install("com.example.gamma", "Gamma", 1, 0);
		launch();
		// This launch starts with no stored rows and shows the update history dialog.
		assertEquals(app.getString(R.string.update_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		leave();

		DbAdapter db = new DbAdapter(app).open(false);
		assertEquals("Beta", db.getItem("com.example.beta").Name);
		// Four rows: the three installed apps and the app itself.
		assertEquals(4, db.getAllApps().size());
		db.close();

		packages().removePackage("com.example.alpha");
		// Beta comes back with version code 2 and a new label, Gamma with the same version code
		// and a new label, to show which change refreshes a cached row.
		install("com.example.beta", "Beta Two", 2, 0);
		install("com.example.gamma", "Gamma Renamed", 1, 0);
		ShadowAlertDialog.reset();
		MelrarixAppAdviser main = launch();

		// Rows were stored, so no update dialog this time.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		List<String> names = names(main.getListView());
		// Gamma kept its version code, so its cached label is shown; Beta's version changed, so
		// its new label is read.
		assertTrue(names.toString(), names.contains("Gamma"));
		assertTrue(names.contains("Beta Two"));
		assertFalse(names.contains("Alpha"));
		db = new DbAdapter(app).open(false);
		assertNull(db.getItem("com.example.alpha"));
		// While the screen runs, the removed and the changed package have no stored row; after
		// leaving, Beta's row is stored again with the new label.
		assertNull(db.getItem("com.example.beta"));
		db.close();
		leave();
		db = new DbAdapter(app).open(false);
		assertEquals("Beta Two", db.getItem("com.example.beta").Name);
		db.close();
	}

	@Test
	public void backupFilesGiveTheMarksBackToANewInstall() throws Exception {
		// The backup files live on external storage, which must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		MelrarixAppAdviser main = launch();
		contextMenu(main.getListView(), "Alpha", R.id.itemAddFavorite);
		contextMenu(main.getListView(), "Beta", R.id.itemHide);
		leave();

		File folder = new File(Environment.getExternalStorageDirectory(), "Melrarix App Adviser");
		String favorites = new String(Files.readAllBytes(new File(folder, "favorites.xml").toPath()));
		String hiddens = new String(Files.readAllBytes(new File(folder, "hiddens.xml").toPath()));
		assertTrue(favorites, favorites.contains("<app>com.example.alpha</app>"));
		assertFalse(favorites.contains("com.example.beta"));
		assertTrue(hiddens, hiddens.contains("<app>com.example.beta</app>"));

		// With the database gone, only the backup files can bring the marks back.
		assertTrue(app.deleteDatabase("appList.db"));
		main = launch();
		AppItem alpha = main._itemList.get(position(main.getListView(), "Alpha"));
		assertTrue(alpha.IsFavorite);
		assertFalse(names(main.getListView()).contains("Beta"));
	}

	@Test
	public void anAppInBothBackupsComesBackHiddenNotFavorite() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		install("com.example.alpha", "Alpha", 3, 0);
		File folder = new File(Environment.getExternalStorageDirectory(), "Melrarix App Adviser");
		folder.mkdirs();
		// The package name is written in other case, and the restore still matches it.
		byte[] backup = "<apps><app>COM.example.alpha</app></apps>".getBytes();
		Files.write(new File(folder, "favorites.xml").toPath(), backup);
		Files.write(new File(folder, "hiddens.xml").toPath(), backup);

		MelrarixAppAdviser main = launch();
		// Hidden wins: the app is not listed, and its item is hidden and not a favorite.
		assertFalse(names(main.getListView()).contains("Alpha"));
		for (AppItem item : app.getAppItems()) {
			if (item.PackageName.equals("com.example.alpha")) {
				assertTrue(item.IsHidden);
				assertFalse(item.IsFavorite);
			}
		}
	}
}
