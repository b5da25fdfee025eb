package R;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One progress dialog at a time, kept in a static slot.
 */
public class ProgressHelper {
	private static ProgressDialog dialog;

	/**
	 * Shows an indeterminate, cancelable dialog, replacing one that is still shown.
	 */
	public static void showDialog(Activity activity, String message) {
		dismissDialog();
		dialog = ProgressDialog.show(activity, null, message, true, true);
	}

	/**
	 * Dismisses the dialog if one is shown; safe when there is none.
	 */
	public static void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				// its window is already gone
			}
		}
		dialog = null;
	}
}
