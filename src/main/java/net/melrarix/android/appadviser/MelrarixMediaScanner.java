package net.melrarix.android.appadviser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

/**
 * Asks the media scanner to scan the external storage again, so saved images show in the gallery.
 */
public final class MelrarixMediaScanner {
	static public void StartMediaScan(Context context) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.parse("file://" + Environment.getExternalStorageDirectory().getAbsolutePath())));
	}
}
