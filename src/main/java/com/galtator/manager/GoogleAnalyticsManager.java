/*
 * Sends screen views and events to Google Analytics through one Tracker, built on first use from
 * the tracking ID resource. The methods need App.onCreate to have run, since the tracker is made
 * from App.getInstance.
 */
package com.galtator.manager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galtator.App;
import com.galtator.R;

/**
 * Google Analyticsへの画面・イベント送信
 */
public class GoogleAnalyticsManager {

    private static Tracker _mTracker = null;

    /**
     * Synchronized so that first calls arriving together create only one tracker.
     */
    private static synchronized Tracker getTracker() {
        if (_mTracker == null) {
            _mTracker = GoogleAnalytics.getInstance(App.getInstance())
                    .newTracker(App.getInstance().getString(R.string.ga_tracking_id));
        }
        return _mTracker;
    }

    public static void sendScreen(String screenName) {
        Tracker tracker = getTracker();
        // The name stays on the shared tracker, so later hits carry it too until another
        // sendScreen changes it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void sendEvent(String category, String action, String label) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
