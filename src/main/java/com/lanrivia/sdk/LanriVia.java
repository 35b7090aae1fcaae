package com.lanrivia.sdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Loads a house ad (JSON with "image_url" and "link_url") for a registration id and shows it in
 * LanriViaDialog. The request runs on its own thread; results are delivered on the main thread.
 */
public class LanriVia {
    private static final int TIMEOUT_MS = 10000;

    private final String _mRegistrationId;
    private final String _mUrl;
    private final LanriViaListener _mListener;
    private final Handler _mHandler = new Handler(Looper.getMainLooper());

    // Raised by cancel() so a load started earlier delivers nothing.
    private int _mLoadId = 0;
    private boolean _mCanceled = false;
    private String _mImageUrl = null;
    private String _mLinkUrl = null;

    public LanriVia(Context context, String registrationId, String url, LanriViaListener listener) {
        _mRegistrationId = registrationId;
        _mUrl = url;
        _mListener = listener;
    }

    public void load() {
        final int loadId = ++_mLoadId;
        _mCanceled = false;
        final String url = Uri.parse(_mUrl).buildUpon()
                .appendQueryParameter("registration_id", _mRegistrationId).build().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                String imageUrl = null;
                String linkUrl = null;
                Throwable error = null;
                try {
                    json = new JSONObject(fetch(url));
                    imageUrl = json.getString("image_url");
                    linkUrl = json.getString("link_url");
                } catch (Exception e) {
                    error = e;
                }
                final JSONObject result = json;
                final String resultImageUrl = imageUrl;
                final String resultLinkUrl = linkUrl;
                final Throwable failure = error;
                _mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadId != _mLoadId) return;
                        if (failure != null) {
                            _mListener.onError(failure);
                            return;
                        }
                        _mImageUrl = resultImageUrl;
                        _mLinkUrl = resultLinkUrl;
                        _mListener.onLoaded(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Stops a pending load (no callback follows) and keeps a loaded ad from being displayed.
     */
    public void cancel() {
        _mLoadId++;
        _mCanceled = true;
    }

    /**
     * Shows the loaded ad; does nothing if none is loaded or after cancel().
     */
    public void displayInterstitialAdWithRegistrationID(Activity activity, FragmentManager fragmentManager) {
        if (_mCanceled || _mImageUrl == null) return;
        LanriViaDialog.createDialog(_mImageUrl, _mLinkUrl).show(fragmentManager, "lanrivia_" + _mRegistrationId);
        _mListener.onDisplayed(_mRegistrationId);
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
