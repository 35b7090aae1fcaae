/*
 * Hands every received broadcast, in a fixed order, to three referrer receivers from the bundled
 * attribution SDKs, creating each one fresh per call, so a single registered receiver feeds all
 * three.
 */
package com.galtator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igaworks.IgawReceiver;
import com.tenjin.android.TenjinReferrerReceiver;

import it.partytrack.sdk.ReferrerReceiver;

public class MultipleInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new ReferrerReceiver().onReceive(context, intent);
		new IgawReceiver().onReceive(context, intent);
		new TenjinReferrerReceiver().onReceive(context, intent);
	}

}
