// Stand-in for the Partytrack SDK's install-referrer ReferrerReceiver: records the "referrer"
// extra of each intent it is handed in REFERRERS for tests to read.
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReferrerReceiver extends BroadcastReceiver {

    public static final List<String> REFERRERS = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onReceive(Context context, Intent intent) {
        REFERRERS.add(intent.getStringExtra("referrer"));
    }
}
