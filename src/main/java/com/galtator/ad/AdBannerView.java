/*
 * Banner meant for layouts: the constructor that inflation uses builds an AdMob AdView with the
 * unit ID from resources and a fixed 320 by 50 size, centres it and requests an ad at once, so
 * each inflated instance loads its own banner.
 */
package com.galtator.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.galtator.R;

/**
 * レイアウトに置くだけで自分でバナーを読み込むView
 */
public class AdBannerView extends FrameLayout {

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AdView adView = new AdView(context);
        adView.setAdUnitId(context.getString(R.string.admob_banner_unit_id));
        adView.setAdSize(new AdSize(320, 50));
        addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        adView.loadAd(new AdRequest.Builder().build());
    }
}
