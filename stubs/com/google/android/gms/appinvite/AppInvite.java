/*
 * Stand-in for Google's app invites API: the invitation calls are logged. No invite server is
 * reached.
 */
package com.google.android.gms.appinvite;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppInvite {

	public static final Object API = new Object();

	public static final AppInviteApi AppInviteApi = new AppInviteApi();

	public static class AppInviteApi {

		public void updateInvitationOnInstall(GoogleApiClient client, String invitationId) {
			Log.i("AppInviteApi", "updateInvitationOnInstall " + invitationId);
		}

		public void convertInvitation(GoogleApiClient client, String invitationId) {
			Log.i("AppInviteApi", "convertInvitation " + invitationId);
		}
	}
}
