// Stand-in for the IGAWorks SDK's install-referrer IgawReceiver: records the "referrer" extra of
// each intent it is handed in REFERRERS for tests to read.
package com.igaworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IgawReceiver extends BroadcastReceiver {

    public static final List<String> REFERRERS = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void onReceive(Context context, Intent intent) {
        REFERRERS.add(intent.getStringExtra("referrer"));
    }
}
