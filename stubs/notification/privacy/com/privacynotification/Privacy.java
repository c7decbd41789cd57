/*
 * Stand-in for the privacy-notice library: shows the app's privacy notice, a dialog titled with
 * the app name, until the user accepts it; the acceptance is kept in the app's preferences for
 * that version of the notice.
 */
package notification.privacy.com.privacynotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Privacy {

	private static AlertDialog dialog;

	public static void init(Activity activity, int appNameId, int version) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final String key = "privacy_accepted_" + version;
		if (prefs.getBoolean(key, false)) {
			return;
		}
		dialog = new AlertDialog.Builder(activity)
				.setTitle(appNameId)
				.setMessage("This app shows ads and sends anonymous usage statistics.")
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						prefs.edit().putBoolean(key, true).commit();
					}
				}).create();
		dialog.show();
	}

	public static void destroy() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
