// Stand-in for nend's NendAdNative: one loaded native ad (a placeholder title) that fills the
// title and PR text views it is bound to.
package net.nend.android;

import android.view.View;

public class NendAdNative {

    public enum AdvertisingExplicitly {
        PR("PR");

        private final String mText;

        AdvertisingExplicitly(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }
    }

    private final String mTitle;

    NendAdNative(String title) {
        mTitle = title;
    }

    public void intoView(NendAdNativeViewHolder holder) {
        if (holder.titleView != null) {
            holder.titleView.setText(mTitle);
        }
        if (holder.prView != null) {
            holder.prView.setText(holder.explicitly.getText());
        }
    }

    public void intoView(View view, NendAdNativeViewBinder binder) {
        intoView(binder.createViewHolder(view));
    }
}
