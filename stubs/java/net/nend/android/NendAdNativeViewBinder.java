// Stand-in for nend's NendAdNativeViewBinder: the ids of the title and PR text views, and the
// PR wording, made by its Builder.
package net.nend.android;

import android.view.View;
import android.widget.TextView;

/**
 * Binds only a title and a PR text view, while nend's binder also takes ids for ad images, content
 * text and the action button.
 */
public class NendAdNativeViewBinder {

    private final int mTitleId;
    private final int mPrId;
    private final NendAdNative.AdvertisingExplicitly mExplicitly;

    private NendAdNativeViewBinder(Builder builder) {
        mTitleId = builder.mTitleId;
        mPrId = builder.mPrId;
        mExplicitly = builder.mExplicitly;
    }

    public NendAdNativeViewHolder createViewHolder(View view) {
        return new NendAdNativeViewHolder((TextView) view.findViewById(mTitleId),
                (TextView) view.findViewById(mPrId), mExplicitly);
    }

    public static class Builder {
        private int mTitleId;
        private int mPrId;
        private NendAdNative.AdvertisingExplicitly mExplicitly = NendAdNative.AdvertisingExplicitly.PR;

        public Builder titleId(int id) {
            mTitleId = id;
            return this;
        }

        public Builder prId(int id, NendAdNative.AdvertisingExplicitly explicitly) {
            mPrId = id;
            mExplicitly = explicitly;
            return this;
        }

        public NendAdNativeViewBinder build() {
            return new NendAdNativeViewBinder(this);
        }
    }
}
