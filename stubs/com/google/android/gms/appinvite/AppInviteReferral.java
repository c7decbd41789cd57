/*
 * Stand-in for Google's app invite referral: reads the invitation id from the intent's extra
 * "invitation_id"; an intent that carries the install referrer's extra "referrer" was opened from
 * the Play Store.
 */
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteReferral {

	public static boolean hasReferral(Intent intent) {
		return getInvitationId(intent) != null;
	}

	public static String getInvitationId(Intent intent) {
		return intent.getStringExtra("invitation_id");
	}

	public static boolean isOpenedFromPlayStore(Intent intent) {
		return intent.hasExtra("referrer");
	}
}
