// Stand-in for nend's NendAdNativeClient: loadAd answers at once on the main looper with a
// placeholder ad ("AD 1", "AD 2", ... counted per client), or with a NendError when the spot id
// or API key is unusable. No network.
package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class NendAdNativeClient {

    public interface Callback {
        void onSuccess(NendAdNative ad);

        void onFailure(NendError error);
    }

    public static class NendError {
        private final String mMessage;

        NendError(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    private final int mSpotId;
    private final String mApiKey;
    private int mLoadCount;

    public NendAdNativeClient(Context context, int spotId, String apiKey) {
        mSpotId = spotId;
        mApiKey = apiKey;
    }

    public void loadAd(final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mSpotId <= 0 || TextUtils.isEmpty(mApiKey)) {
                    callback.onFailure(new NendError("invalid spot id or api key"));
                } else {
                    mLoadCount++;
                    callback.onSuccess(new NendAdNative("AD " + mLoadCount));
                }
            }
        });
    }
}
