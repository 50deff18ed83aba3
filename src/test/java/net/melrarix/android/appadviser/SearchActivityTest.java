/*
 * Robolectric tests for the search screen. Typing narrows its list, ignoring case, to visible app
 * names that contain the text. An uninstall started from a row's context menu drops that row once
 * the uninstaller's result arrives, and the main list drops it too. The voice button shows a toast
 * when no activity answers the speech-recognition action; otherwise it starts that action, and one
 * result fills the search box while several are offered in a dialog.
 */
package net.melrarix.android.appadviser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTestBase {
	@Test
	public void typingFiltersVisibleAppsAndUninstallDropsTheRow() throws Exception {
		// Before any app is installed, the helper must report no rows for the search screen.
		assertEquals(0, rowsAfterProcessDeath(SearchActivity.class));
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.alps", "Big ALPS", 1, 0);
		install("com.example.beta", "Beta", 1, 0);
		// "Alpine" also contains "alp", but it is hidden from the main list, so the filtered
		// search must leave it out.
		install("com.example.hidden", "Alpine", 1, 0);
		MelrarixAppAdviser main = launch();
		contextMenu(main.getListView(), "Alpine", R.id.itemHide);

		SearchActivity search = start(SearchActivity.class);
		ListView list = search.getListView();
		((EditText) search.findViewById(R.id.edtSearch)).setText("alp");
		// "alp" matches "Alpha" by prefix and "Big ALPS" in the middle and in another case, so the
		// filter is a case-insensitive substring match.
		assertEquals(Arrays.asList("Alpha", "Big ALPS"), names(list));

		contextMenu(list, "Big ALPS", R.id.itemUninstall);
		Intent delete = nextStarted();
		assertEquals("package:com.example.alps", delete.getDataString());
		// The package is removed before the result is delivered, so the reload on RESULT_OK no
		// longer finds it.
		packages().removePackage("com.example.alps");
		shadowOf(search).receiveResult(delete, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("Alpha"), names(list));
		((EditText) search.findViewById(R.id.edtSearch)).setText("al");
		assertEquals(Arrays.asList("Alpha"), names(list));
		// Pausing and resuming the first recorded controller makes the main list reload, and it
		// must reflect the uninstall too.
		controllers.get(0).pause().resume();
		assertFalse(names(main.getListView()).contains("Big ALPS"));
	}

	/**
	 * Builds result data the way a recognizer returns it: the guesses as a string list under
	 * EXTRA_RESULTS, in the given order.
	 */
	Intent recognized(String... results) {
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(results)));
	}

	@Test
	public void voiceButtonNeedsARecognizerAndFillsInItsResult() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		launch();
		SearchActivity search = start(SearchActivity.class);

		search.findViewById(R.id.btnVoice).performClick();
		// No activity resolves ACTION_RECOGNIZE_SPEECH yet, so the click only shows this toast and
		// starts nothing.
		assertEquals("Recognizer not present", ShadowToast.getTextOfLatestToast());

		addActivity(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), "com.example.voice", "com.example.voice.Recognizer");
		search.findViewById(R.id.btnVoice).performClick();
		Intent ask = nextStarted();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());

		// A single guess goes straight into the search box, and the filter runs on it.
		shadowOf(search).receiveResult(ask, Activity.RESULT_OK, recognized("beta"));
		assertEquals("beta", ((EditText) search.findViewById(R.id.edtSearch)).getText().toString());
		assertEquals(Arrays.asList("Beta"), names(search.getListView()));

		shadowOf(search).receiveResult(ask, Activity.RESULT_OK, recognized("alpha", "alfa"));
		// With two guesses the user must pick one, so a dialog lists them in the order received;
		// picking item 0 applies "alpha".
		assertArrayEquals(new CharSequence[] { "alpha", "alfa" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Arrays.asList("Alpha"), names(search.getListView()));
	}
}
