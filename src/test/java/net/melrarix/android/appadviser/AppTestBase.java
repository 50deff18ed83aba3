package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Plays the phone: installed apps, the loader thread, the screens that the tests open. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	final AppAdviserApp app = (AppAdviserApp) RuntimeEnvironment.getApplication();
	final List<ActivityController<?>> controllers = new ArrayList<>();

	ShadowPackageManager packages() {
		return shadowOf(app.getPackageManager());
	}

	void install(String pkg, String label, int versionCode, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		packages().installPackage(info);
		setIcon(pkg);
	}

	/** Icons are BitmapDrawables, as on the phones the app was written for; this app's too. */
	@Before
	public void setIcon() {
		setIcon(app.getPackageName());
	}

	void setIcon(String pkg) {
		packages().setApplicationIcon(pkg, new BitmapDrawable(app.getResources(),
				Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
	}

	/** An activity of another package that answers intent. */
	void addActivity(Intent intent, String pkg, String name) {
		ResolveInfo resolve = new ResolveInfo();
		resolve.activityInfo = new ActivityInfo();
		resolve.activityInfo.packageName = pkg;
		resolve.activityInfo.name = name;
		packages().addResolveInfoForIntent(intent, resolve);
	}

	<T extends Activity> T start(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** The rows of a screen brought back after the process was killed: a saved state, nothing retained, no list. */
	int rowsAfterProcessDeath(Class<? extends ListActivity> screen) {
		return Robolectric.buildActivity(screen).setup(new Bundle()).get().getListView().getCount();
	}

	/** Launches the main screen and waits until its loader thread has ended. */
	MelrarixAppAdviser launch() throws InterruptedException {
		MelrarixAppAdviser main = start(MelrarixAppAdviser.class);
		awaitLoader();
		return main;
	}

	/** Waits until the loader thread has ended, and checks that it got to the end of its work. */
	void awaitLoader() throws InterruptedException {
		Thread loader = MelrarixAppAdviser._backThread;
		if (loader != null)
			loader.join(20000);
		idle();
		assertNotNull("the loader ended before its work was done", app.getAppItems());
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a thread of ListUtil, which answers through the main looper. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); ++i) {
			Thread.sleep(25);
			idle();
		}
	}

	List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
			names.add(((AppItem) list.getAdapter().getItem(i)).Name);
		return names;
	}

	/** The row view of a position, once the list is laid out. */
	View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	int position(ListView list, String name) {
		return names(list).indexOf(name);
	}

	void tap(ListView list, String name) {
		list.performItemClick(row(list, position(list, name)), position(list, name), 0);
	}

	/** Long-presses a row and picks an item of the context menu that opens, as a user does. */
	void contextMenu(ListView list, String name, int itemId) {
		list.showContextMenuForChild(row(list, position(list, name)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); ++i) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no such item in the context menu");
	}

	/** Waits for a new dialog, which the app's threads show through the main looper. */
	AlertDialog awaitDialog(Runnable action) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Uninstalls a row's app from the context menu of screen (an index of controllers), then resumes it. */
	void uninstall(int screen, String name, String pkg) {
		contextMenu(((ListActivity) controllers.get(screen).get()).getListView(), name, R.id.itemUninstall);
		Intent delete = nextStarted();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + pkg, delete.getDataString());
		packages().removePackage(pkg);
		controllers.get(screen).pause().resume();
	}

	void setting(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
	}

	/** Waits for the next started activity, which the app's threads start through the main looper. */
	Intent awaitStarted() throws InterruptedException {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return nextStarted();
	}

	/** The intent inside a chooser. */
	static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@After
	public void closeScreens() {
		for (int i = controllers.size() - 1; i >= 0; --i) {
			ActivityController<?> c = controllers.get(i);
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		}
		idle();
	}
}
