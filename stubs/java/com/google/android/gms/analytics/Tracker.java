// Stand-in for Google Analytics' Tracker: send() records each hit, with its tracking id under
// "tid" and the screen name set before it under "screen", in SENT (shared by all trackers) for
// tests to read. No network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public static final List<Map<String, String>> SENT = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("tid", mTrackingId);
        if (mScreenName != null) {
            hit.put("screen", mScreenName);
        }
        SENT.add(hit);
    }
}
