package tmn.convertvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hands an install referral on to MainActivity's deep-link receiver as a local broadcast.
 */
public class ReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent("tmn.convertvideo.DEEP_LINK_ACTION").putExtras(intent));
	}
}
