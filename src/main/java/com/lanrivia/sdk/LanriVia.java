package com.lanrivia.sdk;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a house ad (JSON with "image_url" and "link_url") for a registration id and shows it in
 * LanriViaDialog. The request goes through Volley; results are delivered on the main thread.
 */
public class LanriVia {
    private final String _mRegistrationId;
    private final String _mUrl;
    private final LanriViaListener _mListener;
    private final Context _mContext;

    // Raised by cancel() so a load started earlier delivers nothing.
    private int _mLoadId = 0;
    private boolean _mCanceled = false;
    private String _mImageUrl = null;
    private String _mLinkUrl = null;

    public LanriVia(Context context, String registrationId, String url, LanriViaListener listener) {
        _mContext = context;
        _mRegistrationId = registrationId;
        _mUrl = url;
        _mListener = listener;
    }

    public void load() {
        // Each load gets its own id; a callback whose id is no longer current belongs to a later
        // load or a cancel() and is dropped.
        final int loadId = ++_mLoadId;
        // A new load lifts an earlier cancel().
        _mCanceled = false;
        final String url = Uri.parse(_mUrl).buildUpon()
                .appendQueryParameter("registration_id", _mRegistrationId).build().toString();
        // A fresh queue serves each load, and either callback stops it once its single request
        // answers.
        final RequestQueue queue = Volley.newRequestQueue(_mContext);
        queue.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                queue.stop();
                // The id is checked after stopping the queue, so a dropped response still stops
                // it.
                if (loadId != _mLoadId) return;
                try {
                    // Both fields must be present. Neither is stored unless both read, so a
                    // half-read ad is never kept.
                    String imageUrl = response.getString("image_url");
                    String linkUrl = response.getString("link_url");
                    _mImageUrl = imageUrl;
                    _mLinkUrl = linkUrl;
                } catch (JSONException e) {
                    _mListener.onError(e);
                    return;
                }
                _mListener.onLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                if (loadId == _mLoadId) _mListener.onError(error);
            }
        }));
    }

    /**
     * Stops a pending load (no callback follows) and keeps a loaded ad from being displayed.
     */
    public void cancel() {
        // Bumping the id makes the pending callback's id stale.
        _mLoadId++;
        _mCanceled = true;
    }

    /**
     * Shows the loaded ad; does nothing if none is loaded or after cancel().
     */
    public void displayInterstitialAdWithRegistrationID(Activity activity, FragmentManager fragmentManager) {
        // Only the image URL is checked, since the link URL is always set together with it.
        if (_mCanceled || _mImageUrl == null) return;
        LanriViaDialog.createDialog(_mImageUrl, _mLinkUrl).show(fragmentManager, "lanrivia_" + _mRegistrationId);
        // Reported right after show() is called on the dialog.
        _mListener.onDisplayed(_mRegistrationId);
    }
}
