/*
 * Shows the update notes once per new version. CheckUpdate compares the installed versionCode with
 * the one last saved in the private "VER" preferences, and when the installed code is higher it
 * shows ShowUpdate's dialog and saves that code.
 */
package net.melrarix.android.appadviser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class MelrarixUpdateChecker
{
	/**
	 * SharedPreferencesを使って前回リリースの新機能を表示
	 *
	 * @param context
	 */
	static public void CheckUpdate(Context context)
	{
		final SharedPreferences pref = context.getSharedPreferences("VER", Context.MODE_PRIVATE);
		try
		{
			// バージョンコードを取得する。
			final PackageManager pm = context.getPackageManager();
			final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			final int VERSION = packageInfo.versionCode;
			// A missing key reads as 0, so on a first run any positive versionCode shows the
			// notes.
			final int OLD_VER = pref.getInt("version", 0);
			if (OLD_VER < VERSION)
			{
				// アップデート内容を表示
				ShowUpdate(context);

				// 今のバージョンを保存
				final SharedPreferences.Editor editor = pref.edit();
				editor.putInt("version", VERSION);
				// The code is saved only after the dialog is shown, and an exception before that
				// leaves the old value.
				editor.commit();
			}
		}
		catch (Exception e)
		{
		}
	}

	static public void ShowUpdate(Context context)
	{
		new AlertDialog.Builder(context)
				.setTitle(R.string.update_title)
				.setMessage(R.string.update_text)
				.setPositiveButton(R.string.button_ok, null)
				.show();
	}
}
