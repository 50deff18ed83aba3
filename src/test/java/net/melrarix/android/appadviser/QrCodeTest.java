/*
 * Checks the QR code features of a row: saving a PNG in the app's folder on external storage,
 * asking before overwriting, failing with a toast when storage is absent, and sharing the image
 * through the media store. decode reads a saved PNG back with the zxing reader, so the tests check
 * that the image encodes the market link.
 */
package net.melrarix.android.appadviser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class QrCodeTest extends AppTestBase {
	/**
	 * Turns the PNG's ARGB pixels into a luminance source and decodes it; a file holding no QR
	 * code makes the reader throw.
	 */
	static String decode(File png) throws Exception {
		BufferedImage image = ImageIO.read(png);
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
	}

	/** Opens the QR dialog of Alpha, presses Save and answers the file name. */
	void save(MelrarixAppAdviser main) throws Exception {
		// Two dialogs open in turn through the main looper: the QR dialog, then the file name
		// prompt after its positive button.
		AlertDialog qr = awaitDialog(() -> contextMenu(main.getListView(), "Alpha", R.id.itemQR));
		AlertDialog name = awaitDialog(() -> qr.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		// The proposed name is the prefix default, the label and a .PNG suffix.
		assertEquals("QR_Alpha.PNG", ((EditText) shadowOf(name).getView()).getText().toString());
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void saveWritesPngOfMarketLinkAndAsksBeforeOverwriting() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		install("com.example.alpha", "Alpha", 3, 0);
		MelrarixAppAdviser main = launch();

		save(main);
		File png = new File(Environment.getExternalStorageDirectory(), "Melrarix App Adviser/QR_Alpha.PNG");
		assertEquals("market://details?id=com.example.alpha", decode(png));
		assertEquals(app.getString(R.string.message_save_qrcode), ShadowToast.getTextOfLatestToast());
		// After writing, the app broadcasts a media mounted intent, so the gallery scans the
		// storage again.
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A one-byte file makes a kept file easy to tell from a rewritten one.
		Files.write(png.toPath(), new byte[] { 1 });
		save(main);
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.confirm_overwrite_image), shadowOf(overwrite).getMessage());
		overwrite.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling the overwrite leaves the one-byte file.
		assertEquals(1, png.length());

		save(main);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming rewrites the file with a readable QR code.
		assertEquals("market://details?id=com.example.alpha", decode(png));
	}

	@Test
	public void saveWithoutExternalStorageShowsTheError() throws Exception {
		// With storage removed, the save ends in the error toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		install("com.example.alpha", "Alpha", 3, 0);
		save(launch());
		assertEquals(app.getString(R.string.error_save_qrcode), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendQrSharesTheImageFromTheMediaStore() throws Exception {
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// The stream is registered for the first media store image URI, so the image the app
		// inserts is captured; the send intent must point at that URI.
		shadowOf(app.getContentResolver()).registerOutputStream(
				Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored);
		install("com.example.alpha", "Alpha", 3, 0);
		MelrarixAppAdviser main = launch();

		contextMenu(main.getListView(), "Alpha", R.id.itemSendQR);
		Intent send = chosen(awaitStarted());

		assertEquals("image/png", send.getType());
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The shared text ends in a space after the link, unlike the text of a plain send.
		assertEquals("App: Alpha\nLink: market://details?id=com.example.alpha ", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(stored.size() > 0);
	}
}
