package net.melrarix.android.appadviser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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

	<T extends Activity> T start(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** Launches the main screen and waits until its loader thread has ended. */
	MelrarixAppAdviser launch() throws InterruptedException {
		MelrarixAppAdviser main = start(MelrarixAppAdviser.class);
		Thread loader = MelrarixAppAdviser._backThread;
		if (loader != null)
			loader.join(20000);
		idle();
		return main;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a thread of ListUtil, which answers through the main looper. */
	void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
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
