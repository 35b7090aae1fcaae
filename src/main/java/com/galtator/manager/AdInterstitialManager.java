/*
 * Keeps one interstitial ad loaded, shows it behind a brief progress dialog, and spaces showings
 * with a counter stored in shared preferences. setup creates the ad once and starts the first
 * load, and its listener reloads after each close and retries after failures. showIfNeed counts
 * calls and hands off to show once every StatusManager.mInterstitialCount calls. show puts up the
 * dialog, which the close callback later dismisses before loading the next ad.
 */
package com.galtator.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.galtator.App;
import com.galtator.R;

public class AdInterstitialManager {

    /**
     * The instance is created eagerly, and the constructor reassigns it, so any later new
     * AdInterstitialManager() becomes the shared one.
     */
    private static AdInterstitialManager instance = new AdInterstitialManager();
    public static AdInterstitialManager getInstance(){
        return instance;
    }

    private ProgressDialog _mProgressDialog;

    /**
     * Counts consecutive load failures since the last close; failure retries stop once it reaches
     * 10.
     */
    private int _mCountReload = 0;
    private InterstitialAd _mInterstitial;

    public AdInterstitialManager(){
        instance = this;
    }

    public void setup(Context context){
        if(_mInterstitial == null){
            _mInterstitial = new InterstitialAd(context);
            _mInterstitial.setAdUnitId(App.getInstance().getString(R.string.admob_interstitial_unit_id));
            _mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Closing resets the failure count, so the next ad again gets up to nine
                    // retries.
                    _mCountReload = 0;

                    // Dialog cleanup and the reload are posted to the main looper so they run on
                    // the UI thread, whichever thread delivers the callback.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_mProgressDialog != null) {
                                if (_mProgressDialog.isShowing())
                                    _mProgressDialog.dismiss();
                                _mProgressDialog = null;
                            }
                            AdInterstitialManager.this.load();
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    _mCountReload++;
                    // The count is incremented first, so failures 1 through 9 schedule a retry and
                    // the 10th does not: the first load plus nine retries gives at most ten
                    // attempts until an ad is closed.
                    if(_mCountReload < 10) {
                        // ロード開始
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AdInterstitialManager.this.load();
                            }
                        });
                    }
                }
            });

            // Runs only on the first setup; later calls find _mInterstitial set and do nothing.
            load();
        }
    }

    public void showIfNeed(Context context){
        // Calls made while no ad is loaded do not advance the stored counter.
        if(_mInterstitial != null && _mInterstitial.isLoaded()) {
            boolean need = false;

            SharedPreferences sp = App.getInstance().getSharedPreferences();
            int count = sp.getInt("count_interstitial", 0);
            count++;

            // Example with mInterstitialCount 6: a stored 5 becomes 6, meets the limit, shows the
            // ad and saves 0; a stored 2 just saves 3.
            if (count >= StatusManager.getInstance().mInterstitialCount) {
                need = true;
                count = 0;
            }

            sp.edit().putInt("count_interstitial", count).commit();

            if(need){
                show(context);
            }
        }
    }

    public void show(Context context){
        // A dialog left from an earlier show is dismissed before a new one is created.
        if (_mProgressDialog != null) {
            if (_mProgressDialog.isShowing())
                _mProgressDialog.dismiss();
            _mProgressDialog = null;
        }

        if(_mInterstitial != null && _mInterstitial.isLoaded()) {
            // ダイアログ：プログレス（くるくる）
            _mProgressDialog = new ProgressDialog(context);
            // ダイアログのメッセージ
            _mProgressDialog.setMessage("Loading...");
            _mProgressDialog.setCancelable(false);
            _mProgressDialog.show();

            // Handler() binds to the calling thread's looper, so show must be called from a thread
            // that has one, normally the UI thread.
            Handler handler = new Handler();
            // The ad appears 500 ms after the dialog, and the dialog stays up under the ad until
            // onAdClosed dismisses it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _mInterstitial.show();
                }
            }, 500);
        }
    }


    /**
     * Needs _mInterstitial from setup; it is called from setup and from the listener only.
     */
    private void load(){
        AdRequest adRequest = new AdRequest.Builder().build();
        _mInterstitial.loadAd(adRequest);
    }
}
