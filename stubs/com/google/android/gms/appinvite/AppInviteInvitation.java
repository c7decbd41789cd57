/*
 * Stand-in for Google's app invitation: builds the intent that starts the invite screen.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteInvitation {

	public static class IntentBuilder {

		private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

		public IntentBuilder(CharSequence title) {
			intent.putExtra("title", title);
		}

		public IntentBuilder setMessage(CharSequence message) {
			intent.putExtra("message", message);
			return this;
		}

		public Intent build() {
			return intent;
		}
	}
}
