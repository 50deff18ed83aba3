/*
 * Shows a spinner-only dialog kept as one shared instance. Each show overload fills in defaults
 * and reaches the six-argument form. On first use that form builds the dialog and its progress
 * bar, and on every call it updates the title, cancelability and cancel listener before showing.
 * dismissDialog closes the dialog and clears the instance, so the next show builds a fresh one
 * with that caller's context.
 */
package net.melrarix.android.appadviser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class MelrarixProgressDialog	extends Dialog {
	private static MelrarixProgressDialog _progDlg = null;

	public static MelrarixProgressDialog show(Context context,
			CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	public static MelrarixProgressDialog show(Context context,
			CharSequence title, CharSequence message, boolean indeterminate) {
		return show(context, title, message, indeterminate, false, null);
	}

	public static MelrarixProgressDialog show(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		return show(context, title, message, indeterminate, cancelable, null);
	}

	public static MelrarixProgressDialog show(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// The context from the first call is kept. Later calls with another context still reuse
		// this dialog, and its one progress bar, until dismissDialog runs.
		if (null == _progDlg) {
			_progDlg = new MelrarixProgressDialog(context);

			ProgressBar progress = new ProgressBar(context);
			// プログレスバー設置
			_progDlg.addContentView(progress, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		_progDlg.setTitle(title);
		_progDlg.setCancelable(cancelable);
		// A null listener replaces any listener an earlier call left on the shared dialog.
		_progDlg.setOnCancelListener(cancelListener);

		_progDlg.show();

		return _progDlg;
	}
	
	public static void dismissDialog() {
		// Calling this when nothing is shown does nothing.
		if (null != _progDlg) {
			_progDlg.dismiss();
			_progDlg = null;
		}
	}

	public MelrarixProgressDialog(Context context) {
		// The style resource gives the dialog its look, but the constructor adds no content, so a
		// dialog built directly has no progress bar.
		super(context, R.style.MelrarixProgressDialog);
	}

}
