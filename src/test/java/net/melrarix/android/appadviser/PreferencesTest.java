/*
 * Changes settings by tapping their rows on the settings screen, then checks that the main screen,
 * launched afterwards, reads them: the QR button hidden, the check button shown, the share subject
 * set and short links off. The tap helper lays the list out and clicks the row whose adapter item
 * is the setting's Preference.
 */
package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesTest extends AppTestBase {
	/** Taps the row of a setting on the settings screen. */
	@SuppressWarnings("deprecation")
	void tap(Preferences settings, String key) {
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); ++i) {
			// Rows are matched by identity, since the adapter's items are the Preference objects
			// themselves.
			if (rows.getItem(i) == preference) {
				list.performItemClick(row(list, i), i, rows.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError(key + " is not on the settings screen");
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsAreStoredAndChangeTheJobsThatReadThem() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		Preferences settings = start(Preferences.class);
		// The QR prefix default is QR_, which QrCodeTest sees in its file names.
		assertEquals("QR_", ((EditTextPreference) settings.findPreference("edtPrefQRPrefix")).getText());

		// Each tap flips a checkbox; the results below show both were on before: the link comes
		// out plain and the QR button is gone.
		tap(settings, "chkPrefUseURLShorten");
		tap(settings, "chkPrefShowQRBtn");
		tap(settings, "edtPrefSingleMsg");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditTextPreference) settings.findPreference("edtPrefSingleMsg")).getEditText().setText("Look at this");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		MelrarixAppAdviser main = launch();
		ListView list = main.getListView();
		View row = row(list, position(list, "Alpha"));
		assertEquals(View.GONE, row.findViewById(R.id.imgBtnQR).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgBtnChk).getVisibility());

		tap(list, "Alpha");
		Intent send = chosen(awaitStarted());
		assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("App: Alpha\nLink: market://details?id=com.example.alpha", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
