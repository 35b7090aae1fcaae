// Stand-in for the AppLovin SDK's AppLovinSdk: initializeSdk has nothing to set up. No network.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    /**
     * Empty, unlike the SDK's real start-up.
     */
    public static void initializeSdk(Context context) {
    }
}
