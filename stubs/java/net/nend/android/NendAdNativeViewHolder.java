// Stand-in for nend's NendAdNativeViewHolder: the text views of one ad row, found by the binder.
package net.nend.android;

import android.widget.TextView;

public class NendAdNativeViewHolder {

    final TextView titleView;
    final TextView prView;
    final NendAdNative.AdvertisingExplicitly explicitly;

    NendAdNativeViewHolder(TextView titleView, TextView prView, NendAdNative.AdvertisingExplicitly explicitly) {
        this.titleView = titleView;
        this.prView = prView;
        this.explicitly = explicitly;
    }
}
