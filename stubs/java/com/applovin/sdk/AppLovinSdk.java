// Stand-in for the AppLovin SDK's AppLovinSdk: initializeSdk only records that it ran
// (INITIALIZED, for tests). No network.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    public static volatile boolean INITIALIZED;

    public static void initializeSdk(Context context) {
        INITIALIZED = true;
    }
}
