package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import java.util.List;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
	@Test
	public void listsInstalledAppsButNotSystemApps() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		install("com.example.system", "System Thing", 1, ApplicationInfo.FLAG_SYSTEM);

		MelrarixAppAdviser main = launch();

		List<String> names = names(main.getListView());
		assertTrue(names.toString(), names.contains("Alpha"));
		assertTrue(names.contains("Beta"));
		assertFalse(names.contains("System Thing"));
		assertFalse(names.contains("com.example.system"));
	}
}
