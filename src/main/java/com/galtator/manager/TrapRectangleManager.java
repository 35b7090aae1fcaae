/*
 * Keeps one medium-rectangle banner loaded and places it inside a freshly inflated FullAdView over
 * an activity or a dialog. setup must run before show or hide, since both use the AdView it
 * creates. Each show first detaches the banner from its current container, then adds it to a new
 * FullAdView attached to the given root content view.
 */
package com.galtator.manager;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.galtator.App;
import com.galtator.R;
import com.galtator.ui.FullAdView;

public class TrapRectangleManager {

    private static TrapRectangleManager instance = new TrapRectangleManager();
    public static TrapRectangleManager getInstance(){
        return instance;
    }

    /**
     * A single AdView reused for every showing, so it can sit in only one container at a time.
     */
    private AdView _mAdView = null;

    public TrapRectangleManager() {
        instance = this;
    }

    public void setup(){
        // Built on the application context, so the banner is not tied to any one activity.
        _mAdView = new AdView(App.getInstance().getApplicationContext());
        _mAdView.setAdUnitId(App.getInstance().getString(R.string.admob_rectangle_unit_id));
        _mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        _mAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The dialog overlay passes needBackground false, while the activity version passes true.
     */
    public void show(Dialog dialog, FullAdView.FullAdViewListener listener){
        ViewGroup parent = (ViewGroup)dialog.findViewById(android.R.id.content);
        LayoutInflater inflater = dialog.getLayoutInflater();
        show(parent, inflater, false, listener);
    }

    public void show(Activity activity, FullAdView.FullAdViewListener listener){
        ViewGroup parent = (ViewGroup)activity.findViewById(android.R.id.content);
        LayoutInflater inflater = activity.getLayoutInflater();
        show(parent, inflater, true, listener);
    }

    public void show(ViewGroup parent, LayoutInflater inflater, boolean needBackground, FullAdView.FullAdViewListener listener){
        hide();

        // Inflated with a null root; the FullAdView is attached only by parent.addView below.
        FullAdView fullAdView = (FullAdView)inflater.inflate(R.layout.full_ad, null);
        fullAdView.getAdContainer().addView(_mAdView);
        fullAdView.setListener(listener);
        fullAdView.moveRandom();
        if(!needBackground) {
            fullAdView.hiddenBackground();
        }
        parent.addView(fullAdView);
    }

    /**
     * An Android view accepts only one parent, so adding _mAdView in show while it is still
     * attached elsewhere would throw IllegalStateException. Only the banner is detached here.
     */
    public void hide(){
        // 親からはずすのは必須
        ViewGroup viewParent = (ViewGroup)_mAdView.getParent();
        if(viewParent != null) {
            viewParent.removeView(_mAdView);
        }
    }
}
