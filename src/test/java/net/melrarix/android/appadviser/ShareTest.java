/*
 * Robolectric tests for sharing app links through ACTION_SEND, with the subject taken from
 * settings and the text holding an app name and a link. Links are shortened through a local
 * TinyUrlStub, which is started once per class on a free port and made known through the
 * tinyurl.api system property. Each returned short link is checked by asking the stub where it
 * redirects. The tests cover a single tap, multi-select with and without checked rows, shortening
 * switched off, and a service that rejects the request.
 */
package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.robolectric.shadows.ShadowToast;

import tinyurl.TinyUrlStub;

public class ShareTest extends AppTestBase {
	static TinyUrlStub shortener;

	@BeforeClass
	public static void startShortener() throws Exception {
		// Port 0 lets the system choose a free port; apiAddress reads the bound port back.
		shortener = new TinyUrlStub(0);
		System.setProperty("tinyurl.api", shortener.apiAddress());
	}

	@AfterClass
	public static void stopShortener() {
		// Cleared before stopping, so later test classes do not send requests to a closed port.
		System.clearProperty("tinyurl.api");
		shortener.stop();
	}

	static String redirectOf(String shortUrl) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(shortUrl).openConnection();
		// With redirects off, the request returns the stub's 301 itself, so Location holds the
		// long URL instead of the page behind it.
		conn.setInstanceFollowRedirects(false);
		return conn.getHeaderField("Location");
	}

	@Test
	public void tapSendsShortLinkWithSingleSubject() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		setting("edtPrefSingleMsg", "One app");
		setting("edtPrefMultiMsg", "Many apps");
		MelrarixAppAdviser main = launch();

		ListView list = main.getListView();
		tap(list, "Alpha");
		Intent send = chosen(awaitStarted());

		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("One app", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(app.getString(R.string.advice_appname) + " Alpha\n"));
		String shortUrl = text.substring(text.lastIndexOf(' ') + 1);
		assertTrue(shortUrl, shortUrl.startsWith("http://127.0.0.1:"));
		// The app shortens the market link wrapped in a redirect.example URL, and the stub maps
		// the short code back to exactly that string.
		assertEquals("http://redirect.example/share?uri=market://details?id=com.example.alpha", redirectOf(shortUrl));

		// A row not loaded yet gets its name and icon on the way, whatever kind of icon its app has.
		install("com.example.beta", "Beta", 1, 0);
		packages().setApplicationIcon("com.example.beta", new ColorDrawable(Color.BLUE));
		AppItem beta = new AppItem();
		beta.PackageName = "com.example.beta";
		ListUtil.sendAppLink(main, beta);
		text = chosen(awaitStarted()).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith(app.getString(R.string.advice_appname) + " Beta\n"));
	}

	@Test
	public void withoutShorteningTheMarketLinkIsSent() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		setting("chkPrefUseURLShorten", false);
		MelrarixAppAdviser main = launch();

		ListView list = main.getListView();
		tap(list, "Alpha");
		Intent send = chosen(awaitStarted());

		// Shortening is off and no single-message subject is set, so the subject comes from the
		// advice_message string, and the raw market link is sent without the redirect wrapper.
		assertEquals(app.getString(R.string.advice_message), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("App: Alpha\nLink: market://details?id=com.example.alpha", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void multiSelectSendsCheckedLinksInOneMessage() throws Exception {
		install("com.example.alpha", "Alpha", 3, 0);
		install("com.example.beta", "Beta", 1, 0);
		install("com.example.gamma", "Gamma", 1, 0);
		setting("edtPrefMultiMsg", "Many apps");
		MelrarixAppAdviser main = launch();
		ListView list = main.getListView();

		shadowOf(main).clickMenuItem(R.id.mnuMulti);
		main.findViewById(R.id.btnSend).performClick();
		// With nothing checked, Send only shows this toast and starts no activity.
		assertEquals(app.getString(R.string.text_nochecked), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		tap(list, "Alpha");
		tap(list, "Gamma");
		main.findViewById(R.id.btnSend).performClick();
		Intent send = chosen(awaitStarted());

		assertEquals("Many apps", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Entries are joined by a blank line, one for each checked app, so the unchecked Beta
		// yields no part.
		String[] parts = send.getStringExtra(Intent.EXTRA_TEXT).split("\n\n");
		assertEquals(2, parts.length);
		assertTrue(parts[0], parts[0].startsWith("App: Alpha\nLink: http://127.0.0.1:"));
		assertTrue(parts[1], parts[1].startsWith("App: Gamma\nLink: http://127.0.0.1:"));
		// Each checked app gets its own code, and Gamma's redirects to Gamma's wrapped market
		// link.
		assertEquals("http://redirect.example/share?uri=market://details?id=com.example.gamma",
				redirectOf(parts[1].substring(parts[1].lastIndexOf(' ') + 1)));
	}

	@Test
	public void whenTheServiceRefusesTheRedirectLinkIsSent() throws Exception {
		// Renaming the parameter leaves the stub without a url value, so it answers 400, and the
		// app falls back to the unshortened redirect link.
		System.setProperty("tinyurl.api", shortener.apiAddress().replace("url=", "link="));
		try {
			install("com.example.alpha", "Alpha", 3, 0);
			MelrarixAppAdviser main = launch();
			ListView list = main.getListView();
			tap(list, "Alpha");

			assertEquals("App: Alpha\nLink: http://redirect.example/share?uri=market://details?id=com.example.alpha",
					chosen(awaitStarted()).getStringExtra(Intent.EXTRA_TEXT));
		} finally {
			// Restored in finally so a failed assertion does not break the shortener for later
			// tests.
			System.setProperty("tinyurl.api", shortener.apiAddress());
		}
	}
}
