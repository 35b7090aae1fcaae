package com.lanrivia.sdk;

import org.json.JSONObject;

/**
 * Reports of a LanriVia house ad. Load results arrive on the main thread.
 */
public interface LanriViaListener {
    /**
     * Gets the JSON field failure or the Volley error of a load.
     */
    void onError(Throwable throwable);

    void onDisplayed(String registrationId);

    void onStarted(String registrationId);

    void onLoaded(JSONObject jsonObject);

    void onClosed(String registrationId);
}
