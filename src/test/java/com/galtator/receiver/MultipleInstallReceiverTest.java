/*
 * Sends one INSTALL_REFERRER broadcast to the app's own package and checks that each of the three
 * referrer receivers recorded its "referrer" extra. Each receiver class keeps a static REFERRERS
 * list. The lists are cleared first, so only this broadcast's entries count.
 */
package com.galtator.receiver;

import android.content.Intent;

import com.igaworks.IgawReceiver;
import com.tenjin.android.TenjinReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import it.partytrack.sdk.ReferrerReceiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultipleInstallReceiverTest {

    @Test
    public void installReferrerBroadcastReachesAllThreeReceivers() {
        List<List<String>> received = Arrays.asList(ReferrerReceiver.REFERRERS, IgawReceiver.REFERRERS, TenjinReferrerReceiver.REFERRERS);
        for (List<String> list : received) list.clear();
        // setPackage limits delivery to receivers in this app's package.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=store"));
        // Broadcasts are delivered on the main looper, so idling runs the receivers before the
        // checks.
        shadowOf(getMainLooper()).idle();
        // singletonList requires exactly one entry per receiver, so a missed or doubled delivery
        // fails.
        for (List<String> list : received) assertEquals(Collections.singletonList("utm_source=store"), list);
    }
}
