/*
 * Wraps one VAMP rewarded-video instance for a configured ad id: the constructor attaches an
 * internal listener and starts loading, and callers check isReady and then call show. The isReward
 * flag records whether onComplete fired during the current showing. onClose reports onReward only
 * when it did, then onFinish, and then reloads for the next show.
 */
package com.galtator.ad;

import android.app.Activity;

import com.galtator.App;
import com.galtator.R;

import java.util.EventListener;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VAMPListener;

public class AdMovieReward {
    private VAMP mVideoReward = null;
    public interface AdMovieRewardListener extends EventListener {
        void onFinish();
        void onReady();
        void onReward();
    }
    private AdMovieRewardListener _mListener = null;

    public AdMovieReward(final Activity activity, final AdMovieRewardListener listener) {
        mVideoReward = VAMP.getVampInstance(activity, App.getInstance().getString(R.string.adg_movie_reward));
        // Field initializers run before the constructor body, so mListener, although declared
        // below, is already set here.
        mVideoReward.setVAMPListener(mListener);
        _mListener = listener;
        mVideoReward.load();
    }

    private boolean	isReward = false;

    private VAMPListener mListener = new VAMPListener() {
        // 広告の取得完了
        public void onReceive(String adNetwork, String appID) {
            isReward = false;
            if (_mListener != null) {
                _mListener.onReady();
            }
        }
        // 広告の取得失敗
        public void onFail(String adNetwork, VAMPError error) {
            isReward = false;
            App.Log("AdMovieReward >>> onFailed " + error);
        }
        // 報酬の処理
        public void onComplete(String adNetwork, String appID) {
            App.Log("AdMovieReward >>> onReward");
            isReward = true;
        }

        // 広告を閉じたタイミングで呼ばれるListener
        public void onClose(String adNetwork, String appID) {
            App.Log("AdMovieReward >>> onClose");
            // If a completed video is closed, the caller gets onReward and then onFinish; if it is
            // closed early, it gets only onFinish.
            if (isReward && _mListener != null) {
                _mListener.onReward();
            }
            if (_mListener != null) {
                _mListener.onFinish();
            }
            isReward = false;
            // Reloading after each close and each expiry keeps an ad ready for the next show.
            mVideoReward.load();
        }

        // 広告のエクスパイアタイミングで呼ばれるListener
        public void onExpired(String adNetwork) {
            App.Log("AdMovieReward >>> onExpired");
            isReward = false;
            mVideoReward.load();
        }
    };

    public void show() {
        isReward = false;
        // If no ad is ready, nothing is shown and no caller callback fires.
        if (mVideoReward.isReady()) {
            App.Log("AdMovieReward >>> onStart");
            mVideoReward.show();
        }
    }

    public boolean isReady() {
        return mVideoReward.isReady();
    }
}
