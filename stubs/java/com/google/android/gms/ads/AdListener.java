// Stand-in for the Google Mobile Ads SDK's AdListener: callbacks an ad reports to; all do nothing
// unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
