// Stand-in for the Tapjoy SDK's Tapjoy class: connect succeeds at once (on the main looper) for any
// non-empty SDK key and fails for an empty one; getPlacement hands out TJPlacement stand-ins, which
// show their content over the activity last reported by onActivityStart.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {

    private static boolean sConnected;
    private static boolean sLogging;
    /** The activity content is shown over: the last one started and not yet stopped. */
    static Activity sActivity;

    public static boolean isConnected() {
        return sConnected;
    }

    public static void connect(Context context, final String sdkKey, Hashtable<String, Object> flags,
                               final TJConnectListener listener) {
        sLogging = "true".equals(flags.get(TapjoyConnectFlag.ENABLE_LOGGING));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sConnected = sdkKey != null && !sdkKey.isEmpty();
                log("connect " + sdkKey + ": " + sConnected);
                if (sConnected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void onActivityStart(Activity activity) {
        log("activity start " + activity);
        sActivity = activity;
    }

    public static void onActivityStop(Activity activity) {
        log("activity stop " + activity);
        if (sActivity == activity) {
            sActivity = null;
        }
    }

    static void log(String message) {
        if (sLogging) {
            Log.d("Tapjoy", message);
        }
    }
}
